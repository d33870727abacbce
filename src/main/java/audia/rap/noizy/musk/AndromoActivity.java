/*
 * Provides the shared setup behind every screen of the app. onCreate installs the layout through
 * setContentView and then wires up the toolbar. onPostCreate passes the toolbar colours to
 * onToolbarSwatchReady. onOptionsItemSelected sends Up to the first parent the subclass names. The
 * field set in onRestart and read in onResume turns each return from the stopped state into one
 * onDelayedAdLoad call. The subclass supplies the layout, the parents, their reachability and
 * whether the toolbar is used.
 */
package audia.rap.noizy.musk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the app's screens. It sets the screen's content view, makes the layout's toolbar the
 * action bar, offers Up to the parent the screen names, tells the screen the toolbar's colours and
 * asks it to load its ad again when it comes back after a restart.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a context's theme belongs to a theme family. The app's themes are AppCompat
     * ones, the material family, which is the family that defines colorPrimary.
     */
    public static class ThemeHelper {

        /**
         * Checks the name first, so any name but "material" gives false without touching the
         * theme. For "material", the result is true only when the context's theme resolves
         * colorPrimary.
         */
        public boolean isTheme(Context context, String themeName) {
            // Scratch value that resolveAttribute fills; only the success flag is used.
            TypedValue value = new TypedValue();
            return "material".equals(themeName)
                    && context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        }
    }

    /** Set by a restart, so the next resume asks the screen to load its ad again. */
    private boolean adReloadPending;

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the screen's parents; the first one is where Up goes. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called once the toolbar's colours are known: the colour of the swatch taken from a header
     * image and the colour of the items on the toolbar, -1 for a colour there is none of.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int itemColor);

    /** Sets the screen's layout; onCreate calls it before anything looks up a view. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, or the toolbar lookup finds no view and gets null.
        setContentView();

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        // A layout without a toolbar view skips both branches, so the toolbar is neither installed
        // nor hidden.
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setSupportActionBar(toolbar);
                // The Up arrow appears only when getUpClassName gives a parent. An empty parent
                // array or an unreachable parent leaves it off, which matches the home handling in
                // onOptionsItemSelected.
                getSupportActionBar().setDisplayHomeAsUpEnabled(getUpClassName() != null);
            }
            else {
                // A disabled toolbar is never made the action bar, so onPostCreate finds no action
                // bar and does not report colours.
                toolbar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The screens have no header image to take a palette from, so there is no swatch colour (-1),
     * and the items take the toolbar theme's control colour (-1 when no toolbar theme is set).
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs only when onCreate installed the toolbar as the action bar.
        if (getSupportActionBar() != null) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // With a toolbar theme set, the items get that theme's control colour; with none
            // (resolved id 0), both arguments are -1.
            onToolbarSwatchReady(-1,
                    toolbarTheme != 0 ? ThemeUtils.getControlColor(ThemeUtils.createTheme(this, toolbarTheme)) : -1);
        }
    }

    protected void setToolbarTitle(int titleResId) {
        // AppCompat passes the window title on to the toolbar that is the action bar.
        setTitle(titleResId);
    }

    /**
     * Completes the options menu the screen has inflated with inflater. The base has no items of
     * its own to add (the screens pass false for addBaseItems), so it returns whether the menu is
     * shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String upClassName = getUpClassName();
        // Home is handled here only when there is a parent to go to; otherwise it falls through to
        // AppCompat.
        if (item.getItemId() == android.R.id.home && upClassName != null) {
            Intent intent = new Intent().setClassName(this, upClassName);
            // CLEAR_TOP makes an existing instance of the parent come to the top with the screens
            // above it removed, so repeated Up does not stack parents. finish() also drops this
            // screen when the parent is started fresh.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The parent Up goes to, or null when the screen names none or cannot reach it. */
    private String getUpClassName() {
        String[] parents = getParentClassNamesArray();
        // Takes the first entry only. For example, {"A", "B"} with a reachable parent gives "A",
        // and {} gives null before isParentReachable is even called.
        return parents.length > 0 && isParentReachable() ? parents[0] : null;
    }

    /**
     * Called when the screen shows again after a restart, which is when the screens reset their ad
     * state; the screen loads its ad again.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart runs only when a stopped screen starts again, never after the first onCreate,
        // so the first resume does not reload the ad.
        adReloadPending = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adReloadPending) {
            // Cleared before the call, so each restart gives exactly one onDelayedAdLoad, on the
            // next resume.
            adReloadPending = false;
            onDelayedAdLoad();
        }
    }
}
