/*
 * An ImageView that, while measuring, resizes itself to keep its drawable's intrinsic aspect
 * ratio. Depending on the adjust attribute, it derives the height from the width, the width from
 * the height, or scales both to fit. The available space is the measure-spec size minus padding.
 * When a target ancestor is set, that space can be capped further to a fraction of the ancestor's
 * size. The fitted size, with padding added back, is passed to ImageView.onMeasure as EXACTLY
 * specs.
 */
package audia.rap.noizy.musk;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

@SuppressWarnings({"unused"})
public class AspectRatioImageView extends ImageView {

    private final boolean adjustWidth, adjustHeight;
    private final int targetViewId;
    private final double widthRatio, heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray attrArray = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);
        // adjust is read as bit flags: bit 1 sets adjustWidth and bit 2 sets adjustHeight. A value
        // of 3 sets both, and 0 sets neither, which makes the view measure like a plain ImageView.
        adjustWidth = (1 == (attrArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1));
        adjustHeight = (2 == (attrArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2));
        // NO_ID means no target ancestor, so the ancestor cap below is skipped.
        targetViewId = attrArray.getResourceId(R.styleable.AspectRatioImageView_targetViewId, View.NO_ID);
        // Both ratios default to 1, and while both are 1 the ancestor cap is skipped even if
        // targetViewId is set.
        widthRatio = attrArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = attrArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        attrArray.recycle();
    }

    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int paddingHorizontal = getPaddingLeft() + getPaddingRight();
        final int paddingVertical = getPaddingTop() + getPaddingBottom();
        double availWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal;
        double availHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;

        // Walks up the parents to the first view whose id is targetViewId. A fixed layout size
        // (positive, unlike MATCH_PARENT or WRAP_CONTENT) is used if present, otherwise the
        // measured size; the ratio is applied and padding subtracted. Example: lp.width 1000,
        // widthRatio 0.5 and padding 20 give maxWidth 480.
        if (targetViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            for (ViewParent vp = getParent(); vp != null; vp = vp.getParent()) {
                // stop at the view root, which is not a View
                if (!(vp instanceof View)) break;
                View parentView = (View) vp;
                if (parentView.getId() == targetViewId) {
                    ViewGroup.LayoutParams lp = parentView.getLayoutParams();
                    if (lp != null) {
                        double maxWidth = (lp.width > 0 ? lp.width : parentView.getMeasuredWidth()) * widthRatio - paddingHorizontal;
                        double maxHeight = (lp.height > 0 ? lp.height : parentView.getMeasuredHeight()) * heightRatio - paddingVertical;
                        // A non-positive cap, such as from an ancestor not yet measured, is
                        // ignored, and the cap only ever shrinks the space.
                        if (maxWidth > 0 && availWidth > maxWidth) {
                            availWidth = maxWidth;
                        }
                        if (maxHeight > 0 && availHeight > maxHeight) {
                            availHeight = maxHeight;
                        }
                    }
                    break;
                }
            }
        }

        final Drawable d = getDrawable();
        if (d != null) {
            if (adjustWidth && adjustHeight) {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();
                if (w > 0 && h > 0) {
                    // The smaller scale keeps the whole drawable inside the space. Example:
                    // 400x300 available with a 200x100 drawable gives scale min(2, 3) = 2, so the
                    // result is 400x200.
                    double scale = Math.min(Math.abs(availWidth / w), Math.abs(availHeight / h));
                    int newW = (int) (w * scale + 0.5);
                    int newH = (int) (h * scale + 0.5);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(newW + paddingHorizontal, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(newH + paddingVertical, MeasureSpec.EXACTLY));
                } else {
                    // A drawable without an intrinsic size reports -1, so measurement falls back
                    // to the incoming specs.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                double w = d.getIntrinsicWidth();
                if (w > 0) {
                    // The width spec is kept and the height follows the ratio, rounded. Example:
                    // availWidth 300 with a 200x100 drawable gives 150, plus vertical padding.
                    int newH = (int) (availWidth * d.getIntrinsicHeight() / w + 0.5);
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newH + paddingVertical, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                double h = d.getIntrinsicHeight();
                if (h > 0) {
                    // This mirrors the adjustWidth case: the height spec is kept and the width is
                    // availHeight times width over height, rounded.
                    int newW = (int) (availHeight * d.getIntrinsicWidth() / h + 0.5);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(newW + paddingHorizontal, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
