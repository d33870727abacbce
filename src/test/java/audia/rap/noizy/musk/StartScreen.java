/*
 * One test method reads the screen name from a system property, starts the stub server on 8765 and
 * registers the two services. It then builds that activity by class name, runs the services it
 * started and idles the looper, so the rows printed are the ones it has filled. Next it forces a
 * 480 by 800 layout of the window's decor view, draws that into a bitmap and writes it as a PNG.
 * Last, it stops the server.
 */
package audia.rap.noizy.musk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import stubserver.StubServer;

/**
 * The README's start command: runs one screen (-Dscreen=Audio572618, Audio572629 or Audio572632) in Robolectric,
 * the app's host here, prints the titles its list shows and draws the screen to target/<screen>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio572618");
        StubServer.start(8765);
        AppHost.bindable(AudioService.class);
        AppHost.bindable(SoundboardService.class);
        Activity activity = Robolectric.buildActivity(
                Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class))
                .setup().get();
        AppHost.runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = activity.findViewById(R.id.recycler);
        System.out.println(activity.getTitle() + ":");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + ((TextView) row.findViewById(R.id.row_title)).getText());
        }

        View root = activity.getWindow().getDecorView();
        // The explicit EXACTLY measure and layout fix the view at 480 by 800 pixels, the size of
        // the bitmap it is drawn into, whatever display Robolectric configures.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target folder must already exist, or FileOutputStream throws FileNotFoundException.
        File png = new File("target", screen + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so Android ignores the quality argument of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Drawn to " + png.getAbsolutePath());
        StubServer.stop();
    }
}
