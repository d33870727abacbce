/*
 * Robolectric tests that open each of three screens and check that the titles in its RecyclerView
 * rows match the screen's string-array resources. Before each test, setUp resets AppHost and
 * registers the two bindable services. shownTitles then builds the activity, runs the services it
 * started and idles the main looper before it reads the rows. The music screen's test starts the
 * stub server first, and it expects the first three array titles followed by two episode titles.
 * The server is stopped once, after the whole class.
 */
package audia.rap.noizy.musk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/** Each screen starts and lists its tracks, read from its resource arrays (on a screen tall enough for all rows). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ScreensTest {

    @Before
    public void setUp() {
        AppHost.reset();
        AppHost.bindable(AudioService.class);
        AppHost.bindable(SoundboardService.class);
    }

    @AfterClass
    public static void stopServer() {
        // StubServer.stop returns at once when the server was never started, so this is harmless
        // after tests that never start it.
        StubServer.stop();
    }

    private static List<String> shownTitles(Class<? extends Activity> screen) throws Exception {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        AppHost.runStartedServices();
        // Idling runs the messages posted during setup and by the services, so the rows are filled
        // before they are counted.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // getChildCount counts only attached rows, so a row laid out below the screen would be
        // missing from the result.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private static List<String> titles(int arrayId) {
        return Arrays.asList(RuntimeEnvironment.getApplication().getResources().getStringArray(arrayId));
    }

    @Test
    public void musicScreenListsItsTracksWithThePodcastExpanded() throws Exception {
        StubServer.start(8765);
        // Only the array's first three titles are expected here, and the two episode titles follow
        // them in this order.
        List<String> expected = new ArrayList<>(titles(R.array.Audio572618_track_titles).subList(0, 3));
        expected.addAll(Arrays.asList("Episode 1: First Beats", "Episode 2: Late Night Loops"));
        assertEquals(expected, shownTitles(Audio572618.class));
    }

    @Test
    public void mixScreenListsItsTracks() throws Exception {
        assertEquals(titles(R.array.Audio572629_track_titles), shownTitles(Audio572629.class));
    }

    @Test
    public void soundboardListsItsTracks() throws Exception {
        assertEquals(titles(R.array.Audio572632_track_titles), shownTitles(Audio572632.class));
    }
}
