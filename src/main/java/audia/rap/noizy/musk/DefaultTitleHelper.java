/*
 * Two static lookups: the label resource named in the application info, and the string a resource
 * id stands for.
 */
package audia.rap.noizy.musk;

import android.content.Context;

/**
 * The app's own title, which the share texts fall back on when a track gives none.
 */
public class DefaultTitleHelper {

    /** The string resource of the app's label. */
    public static int getTitleResId(Context context) {
        // labelRes is 0 when the application's label is not given as a resource.
        return context.getApplicationInfo().labelRes;
    }

    public static String getTitle(Context context, int titleResId) {
        return context.getString(titleResId);
    }
}
