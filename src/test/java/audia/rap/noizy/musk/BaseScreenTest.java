/*
 * Robolectric tests of the behaviour the three screen classes share, with each screen built
 * through a controller and brought up by open before its toolbar, Up navigation, control tints or
 * ad reloads are checked. open brings the activity to resumed and then drains the main looper, so
 * work the screen posted has already run. ChildScreen hooks into the base to name a parent and can
 * block it before creation, and NotedScreen records the swatch and counts delayed ad loads while
 * still calling through. setUp resets AppHost and registers both playback services as bindable
 * before any screen is built.
 */
package audia.rap.noizy.musk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** The base screen (AndromoActivity) as the screens use it: toolbar, menu, Up, toolbar colours, ad slot. */
@RunWith(RobolectricTestRunner.class)
public class BaseScreenTest {

    /** The soundboard screen with a parent named, as a screen below the app's home screen would be. */
    public static class ChildScreen extends Audio572632 {
        /**
         * Read by isParentReachable; a test clears it on the controller's instance before setup,
         * so the check made while the screen is created already sees false.
         */
        boolean reachable = true;

        @Override
        public String[] getParentClassNamesArray() {
            // Names the music player as the parent; the Up test expects the started intent to
            // target exactly this class name.
            return new String[] {Audio572618.class.getName()};
        }

        @Override
        protected boolean isParentReachable() {
            // Up needs both this flag and the base's own check to pass, so clearing the flag alone
            // is enough to hide it.
            return reachable && super.isParentReachable();
        }
    }

    /** The music player, noting the swatch the base hands it and the delayed ad loads it asks for. */
    public static class NotedScreen extends Audio572618 {
        int[] swatch;
        int delayedAdLoads;

        @Override
        protected void onToolbarSwatchReady(int swatchColor, int itemColor) {
            // Captured before calling super so the test holds exactly the values the base handed
            // over, whatever the superclass then does with them.
            swatch = new int[] {swatchColor, itemColor};
            super.onToolbarSwatchReady(swatchColor, itemColor);
        }

        @Override
        public void onDelayedAdLoad() {
            // Counted before delegating, so the real load still runs; the restart test expects
            // zero after the first start and one after a single restart cycle.
            delayedAdLoads++;
            super.onDelayedAdLoad();
        }
    }

    @Before
    public void setUp() {
        AppHost.reset();
        AppHost.bindable(AudioService.class);
        AppHost.bindable(SoundboardService.class);
    }

    private static <T extends Activity> T open(ActivityController<T> controller) {
        // setup() runs create, start, postCreate, resume and visible, and idling afterwards runs
        // anything posted during those steps.
        T activity = controller.setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static boolean upShown(Activity activity) {
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        // Masking with DISPLAY_HOME_AS_UP tests only the Up bit, whatever other display options
        // the base sets.
        return (actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void eachScreenOpensWithItsTitleAndMenuInTheToolbarAsATopLevelScreen() {
        Activity[] screens = {
                open(Robolectric.buildActivity(Audio572618.class)),
                open(Robolectric.buildActivity(Audio572629.class)),
                open(Robolectric.buildActivity(Audio572632.class))};
        // Listed in the same order as screens, so index i pairs each screen with its own title.
        int[] titles = {R.string.Audio572618_activity_title, R.string.Audio572629_activity_title,
                R.string.Audio572632_activity_title};
        for (int i = 0; i < screens.length; i++) {
            Activity screen = screens[i];
            Toolbar toolbar = screen.findViewById(R.id.toolbar);
            assertEquals(screen.getString(titles[i]), toolbar.getTitle().toString());
            assertNotNull(toolbar.getMenu().findItem(R.id.stop));
            assertNotNull(toolbar.getMenu().findItem(R.id.repeat_mode));
            // activity_000_classes names no parent: no Up
            assertFalse(upShown(screen));
            // the ad stand-in leaves the slot empty and the screen running
            assertEquals(0, ((LinearLayout) screen.findViewById(R.id.contentAdLayout)).getChildCount());
            assertFalse(screen.isFinishing());
        }
        // only the music players' menu has the shuffle submenu
        assertNotNull(((Toolbar) screens[1].findViewById(R.id.toolbar)).getMenu().findItem(R.id.shuffle_mode));
        assertNull(((Toolbar) screens[2].findViewById(R.id.toolbar)).getMenu().findItem(R.id.shuffle_mode));
    }

    @Test
    public void upIsOfferedForANamedReachableParentAndGoesThere() {
        ChildScreen screen = open(Robolectric.buildActivity(ChildScreen.class));
        assertTrue(upShown(screen));

        // The home item is what Up sends; a true return means the base consumed it rather than
        // passing it on.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Audio572618.class.getName(), up.getComponent().getClassName());
        // CLEAR_TOP makes an existing parent come to the front instead of a new copy stacking
        // above the child.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void upIsNotOfferedForAParentThatCannotBeReached() {
        ActivityController<ChildScreen> controller = Robolectric.buildActivity(ChildScreen.class);
        // Must be set before open, because setup creates the screen and the Up decision is made
        // during creation.
        controller.get().reachable = false;
        ChildScreen screen = open(controller);
        assertFalse(upShown(screen));

        // Even when home arrives directly, nothing may start and the screen must stay open.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void controlsTakeTheToolbarThemeColoursAndShuffleAndRepeatTheInactiveOneWhenOff() {
        NotedScreen screen = open(Robolectric.buildActivity(NotedScreen.class));
        // toolbar theme ThemeOverlay.AppCompat.Dark.ActionBar: its items are white; no header image,
        // so no swatch colour. Inactive is white at the theme's disabledAlpha 0.26 (alpha 66 = 0x42).
        assertArrayEquals(new int[] {-1, 0xFFFFFFFF}, screen.swatch);
        // SRC_IN keeps each icon's shape and replaces its colour, so the filter's colour and mode
        // are the whole tint that is compared.
        PorterDuffColorFilter active = new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
        PorterDuffColorFilter inactive = new PorterDuffColorFilter(0x42FFFFFF, PorterDuff.Mode.SRC_IN);
        for (int id : new int[] {R.id.play, R.id.prev, R.id.next}) {
            assertEquals(active, ((ImageView) screen.findViewById(id)).getColorFilter());
        }
        assertEquals(0xFFFFFFFF, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
        // Shuffle and repeat start off, so they alone take the inactive tint while play, prev and
        // next take the active one.
        assertEquals(inactive, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(inactive, ((ImageView) screen.findViewById(R.id.indicator_repeat)).getColorFilter());
    }

    @Test
    public void theAdIsLoadedAgainWhenTheScreenComesBackAfterARestart() {
        ActivityController<NotedScreen> controller = Robolectric.buildActivity(NotedScreen.class);
        NotedScreen screen = open(controller);
        assertEquals(0, screen.delayedAdLoads);

        // A full round trip back to resumed; the count must rise on the way back, not on the first
        // start.
        controller.pause().stop().restart().start().resume();
        // The reload is posted, so the looper is drained before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, screen.delayedAdLoads);
        // with the stand-in the slot stays empty and the screen keeps running
        assertEquals(0, ((LinearLayout) screen.findViewById(R.id.contentAdLayout)).getChildCount());
        assertFalse(screen.isFinishing());
    }
}
