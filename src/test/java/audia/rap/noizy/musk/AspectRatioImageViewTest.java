/*
 * Checks how AspectRatioImageView measures itself around a 200 by 100 drawable, so each expected
 * size follows from the 2:1 ratio. One test gives only a fixed width; the other caps the size
 * through the ratios of a named ancestor.
 */
package audia.rap.noizy.musk;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * Setting the intrinsic size gives the view a known 200x100 source to scale.
     */
    private static AspectRatioImageView viewWith200x100Drawable(AttributeSet attrs) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    @Test
    public void adjustWidthDerivesTheHeightFromTheSlotWidth() {
        AspectRatioImageView view = viewWith200x100Drawable(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width")
                .build());

        // An exact width of 300 with an unspecified height gives 300 / 2 = 150 tall.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void targetAncestorCapsTheSizeByItsRatios() {
        // Fit in both directions, capped at half the width of the grandparent named by targetViewId.
        AspectRatioImageView view = viewWith200x100Drawable(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.targetViewId, "@android:id/content")
                .build());
        // The target is the grandparent, with view inside slot inside target, and its layout
        // params give the 200x200 size the ratios are taken of.
        FrameLayout target = new FrameLayout(RuntimeEnvironment.getApplication());
        target.setId(android.R.id.content);
        target.setLayoutParams(new ViewGroup.LayoutParams(200, 200));
        FrameLayout slot = new FrameLayout(RuntimeEnvironment.getApplication());
        target.addView(slot);
        slot.addView(view);

        // The parent offers exactly 300 wide and up to 300 tall, more than either cap, so the caps
        // decide the size.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));

        // width cap 200 * 0.5 = 100, height cap 200 * 1.0: the drawable scales by 0.5
        assertEquals(100, view.getMeasuredWidth());
        assertEquals(50, view.getMeasuredHeight());
    }
}
