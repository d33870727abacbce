/*
 * Static helpers that look up attributes in a theme: resource ids and colours from a context's
 * theme, and the control and disabled colours from any Theme, such as one built by createTheme.
 * Each TypedArray is recycled as soon as its one value is read.
 */
package audia.rap.noizy.musk;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads styles and colours from themes.
 */
public class ThemeUtils {

    /** The resource the context's theme gives attr, or 0 when the theme does not set it. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value; a theme value that is
        // a literal rather than a resource also leaves resourceId at 0.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context's theme with the style themeResId applied on top, as a view with android:theme gets it. */
    public static Resources.Theme createTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copying the context's theme first keeps its attributes wherever the applied style sets
        // none.
        theme.setTo(context.getTheme());
        // force true lets the style's values replace ones the copied theme already has.
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /** The colour the theme draws controls and icons in (colorControlNormal). */
    public static int getControlColor(Resources.Theme theme) {
        TypedArray attrArray = theme.obtainStyledAttributes(new int[] {R.attr.colorControlNormal});
        // Gives 0, fully transparent, when the theme lacks colorControlNormal.
        int color = attrArray.getColor(0, 0);
        attrArray.recycle();
        return color;
    }

    /** activeColor as the theme draws it disabled: its alpha scaled by the theme's disabledAlpha. */
    public static int getDisabledColor(Resources.Theme theme, int activeColor) {
        TypedArray attrArray = theme.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        // Defaults to 1, which leaves the colour as it is. Example: alpha 255 with disabledAlpha
        // 0.5 gives round(127.5) = 128.
        float disabledAlpha = attrArray.getFloat(0, 1f);
        attrArray.recycle();
        return Color.argb(Math.round(Color.alpha(activeColor) * disabledAlpha),
                Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
    }

    /** The colour the context's theme gives attr, or 0 when the theme does not set it. */
    public static int resolveColor(Context context, int attr) {
        TypedArray attrArray = context.obtainStyledAttributes(new int[] {attr});
        int color = attrArray.getColor(0, 0);
        attrArray.recycle();
        return color;
    }
}
