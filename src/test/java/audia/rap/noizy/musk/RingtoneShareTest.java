/*
 * Drives setting a row's audio as ringtone, notification sound or alarm, and sharing it, through
 * the row context menus and the options menu of two screens under Robolectric. setUp resets the
 * host, starts the stub server, mounts storage, grants the storage permission, and records
 * SetRingtoneService's RINGTONE_SET and ERROR broadcasts in results. choose builds a row's context
 * menu, picks a group's item and runs the started services. assertSoundSet then checks through
 * RingtoneManager and the media store that the default sound was written correctly. Other helpers
 * step through the permission dialogs, the refusal toasts and the share intents.
 */
package audia.rap.noizy.musk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore.Audio.Media;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Set as ringtone / notification sound / alarm through both screens' context menus, and share. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {
    /**
     * The receiver strips this prefix, so results holds the bare names "RINGTONE_SET" or "ERROR".
     */
    static final String SERVICE = "audia.rap.noizy.musk.SetRingtoneService.";
    static final String REMOTE = "http://127.0.0.1:8765/audio/remote.wav";
    // context menu groups; 1 to 3 index the sound kinds below
    static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4;
    /**
     * TYPES, FLAGS and DIRS are indexed by kind 1 to 3; slot 0 of FLAGS is the file path column,
     * and slot 0 of the others is unused.
     */
    static final int[] TYPES = {0, RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    static final String[] FLAGS = {Media.DATA, Media.IS_RINGTONE, Media.IS_NOTIFICATION, Media.IS_ALARM};
    static final String[] DIRS = {null, Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
            Environment.DIRECTORY_ALARMS};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        StubServer.start(8765);
        // By default storage is writable and the permission is granted; the permission and refusal
        // tests take these away afterwards.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().substring(SERVICE.length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    /**
     * The screen is set up and the services it starts are run before it is returned, so its list
     * is filled.
     */
    private Activity start(Class<? extends Activity> screen) throws Exception {
        AppHost.bindable(AudioService.class);
        AppHost.bindable(SoundboardService.class);
        Activity a = Robolectric.buildActivity(screen).setup().get();
        AppHost.runStartedServices();
        return a;
    }

    /** Chooses the group's item in the row's context menu (false if absent), then runs the started services. */
    private static boolean choose(Activity a, int row, int group) throws Exception {
        RecyclerView list = a.findViewById(R.id.recycler);
        // The row view fills this menu through createContextMenu, as a long press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Only the first item of the group is chosen; false means the screen did not offer
            // that group for this row.
            if (menu.getItem(i).getGroupId() == group) {
                a.onContextItemSelected(menu.getItem(i));
                AppHost.runStartedServices();
                return true;
            }
        }
        return false;
    }

    private static AudioItem item(Activity a, int row) {
        RecyclerView list = a.findViewById(R.id.recycler);
        return (AudioItem) ((AudioListAdapter) list.getAdapter()).getItem(row);
    }

    private byte[] clip(Activity a) throws Exception {
        // Row 0 is an asset stored under a folder named after the screen class, e.g.
        // "Audio572618/" plus the row's uri.
        try (InputStream in = app.getAssets().open(a.getClass().getSimpleName() + "/" + item(a, 0).uri)) {
            return in.readAllBytes();
        }
    }

    private void allowSettingsWrites(boolean allowed) {
        // MODE_ERRORED refuses WRITE_SETTINGS to this app's uid, so the screen must ask for it
        // first.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The default sound is a media-store entry of that kind only, in its public directory, holding the audio. */
    private void assertSoundSet(int kind, byte[] audio) throws Exception {
        // Only the latest broadcast is checked, so earlier results do not interfere.
        assertEquals("RINGTONE_SET", results.get(results.size() - 1));
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, TYPES[kind]);
        try (Cursor entry = app.getContentResolver().query(uri, FLAGS, null, null, null)) {
            assertTrue(entry.moveToFirst());
            // Only the kind's own flag is set: for kind 2, IS_RINGTONE is 0, IS_NOTIFICATION is 1
            // and IS_ALARM is 0.
            for (int i = 1; i < 4; i++)
                assertEquals(FLAGS[i], i == kind ? 1 : 0, entry.getInt(i));
            // Column 0 is the file path, whose parent folder must be the public directory for the
            // kind.
            assertEquals(DIRS[kind], new File(entry.getString(0)).getParentFile().getName());
        }
        // Reading through the default uri must give back exactly the source bytes.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(audio, in.readAllBytes());
        }
    }

    private void setsEachSound(Class<? extends Activity> screen) throws Exception {
        results.clear();
        Activity a = start(screen);
        // All three kinds use row 0, so results ends with one RINGTONE_SET per kind.
        for (int kind = RINGTONE; kind <= ALARM; kind++) {
            assertTrue(choose(a, 0, kind));
            assertSoundSet(kind, clip(a));
        }
        assertEquals(3, results.size());
    }

    @Test
    public void eachScreenSetsEachSound() throws Exception {
        setsEachSound(Audio572618.class);
        setsEachSound(Audio572632.class);
    }

    @Test
    public void remoteFileIsFetchedAndAFailedFetchAnswersError() throws Exception {
        Activity a = start(Audio572632.class);
        // Row 2 of this screen is the remote file, so the stored bytes must equal the file the
        // stub server serves.
        assertTrue(choose(a, 2, NOTIFICATION));
        assertSoundSet(NOTIFICATION, Files.readAllBytes(new File("stubs/www/audio/remote.wav").toPath()));
        StubServer.stop();
        // With the server stopped, the fetch fails and the second broadcast is ERROR.
        assertTrue(choose(a, 2, ALARM));
        assertEquals("ERROR", results.get(1));
    }

    private Dialog confirm(int message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's message view must show the expected string resource.
        assertEquals(app.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    private static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        // Idling lets the work posted by the click handler run before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Write-settings dialog, the settings screen, then the storage rationale and permission request. */
    private void permissionSteps(Class<? extends Activity> screen) throws Exception {
        Activity a = start(screen);
        ShadowActivity shadow = shadowOf(a);
        allowSettingsWrites(false);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);

        // refused at each step: the dialog, the settings screen, the permission request
        choose(a, 0, NOTIFICATION);
        // Refusing the dialog opens no settings screen.
        press(confirm(R.string.write_settings_permission_request), DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadow.getNextStartedActivityForResult());
        choose(a, 0, NOTIFICATION);
        // Accepting the dialog starts the system screen for managing write settings, addressed to
        // this package.
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:audia.rap.noizy.musk", settings.intent.getDataString());
        // A cancelled settings screen leaves no dialog showing and sends nothing on.
        shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // With settings writes now allowed, the flow reaches the storage step, and the rationale
        // dialog shows before the request.
        allowSettingsWrites(true);
        choose(a, 0, ALARM);
        press(confirm(R.string.file_save_permission_request), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // The request code is the menu group, here ALARM (3), so the permission result can be
        // traced back to the sound kind.
        assertEquals(ALARM, request.requestCode);
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        AppHost.runStartedServices();
        // Every refusal ended the flow before the service was reached.
        assertTrue(results.isEmpty());

        // granted at each step (a new screen: the system takes one permission request at a time)
        a = start(screen);
        shadow = shadowOf(a);
        allowSettingsWrites(false);
        choose(a, 0, RINGTONE);
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Writes are allowed before the settings result is delivered, so RESULT_OK leads on to the
        // storage step.
        allowSettingsWrites(true);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        press(confirm(R.string.file_save_permission_request), DialogInterface.BUTTON_POSITIVE);
        request = shadow.getLastRequestedPermission();
        assertEquals(RINGTONE, request.requestCode);
        // The permission is granted in the shadow as well as in the result array, so the service
        // can write the file.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        AppHost.runStartedServices();
        assertEquals(1, results.size());
        assertSoundSet(RINGTONE, clip(a));
    }

    @Test
    public void musicScreenPermissionSteps() throws Exception {
        permissionSteps(Audio572618.class);
    }

    @Test
    public void soundboardPermissionSteps() throws Exception {
        permissionSteps(Audio572632.class);
    }

    /** No mounted storage, a live stream, a ringtone without a phone: each ends with its toast. */
    private void refusals(Class<? extends Activity> screen, int stream) throws Exception {
        Activity a = start(screen);
        // Storage that is only mounted read-only refuses the alarm with a toast naming the sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        choose(a, 0, ALARM);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The live stream is row 2 on one screen and row 3 on the other, so the caller passes its
        // index.
        choose(a, stream, NOTIFICATION);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        // With no phone type, the ringtone item is not offered in the menu.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(choose(a, 0, RINGTONE));
        RoboMenuItem ringtone = new RoboMenuItem(0);  // the handler still takes the item
        ringtone.setGroupId(RINGTONE);
        a.onContextItemSelected(ringtone);
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        AppHost.runStartedServices();
        // None of the refused actions reached the service.
        assertTrue(results.isEmpty());
    }

    @Test
    public void eachScreenRefuses() throws Exception {
        refusals(Audio572618.class, 2);
        refusals(Audio572632.class, 3);
    }

    private static String sent(Activity a) {
        // Each share must be a plain-text ACTION_SEND; the text extra is returned for comparison.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String shareRow(Activity a, int row) throws Exception {
        choose(a, row, SHARE);
        return sent(a);
    }

    /** Title with the known artist, album and year, a web link's uri; without a title the uri. */
    private void contextShare(Class<? extends Activity> screen, int remote) throws Exception {
        Activity a = start(screen);
        AudioItem clip = item(a, 0);
        // Known parts are appended in parentheses, comma-separated, and null parts are skipped:
        // Band, Album, 1999 gives " (Band, Album, 1999)", and without the artist " (Album, 1999)".
        String title = "Listening to " + clip.title;
        assertEquals(title, shareRow(a, 0));
        clip.artist = "Band";
        clip.album = "Album";
        clip.year = "1999";
        assertEquals(title + " (Band, Album, 1999)", shareRow(a, 0));
        clip.artist = null;
        assertEquals(title + " (Album, 1999)", shareRow(a, 0));
        clip.album = null;
        assertEquals(title + " (1999)", shareRow(a, 0));
        // A web link adds its uri after the title, and with an empty title only the uri follows
        // the opening words.
        assertEquals("Listening to Remote Groove " + REMOTE, shareRow(a, remote));
        item(a, remote).title = "";
        assertEquals("Listening to " + REMOTE, shareRow(a, remote));
    }

    @Test
    public void eachScreenSharesARow() throws Exception {
        contextShare(Audio572618.class, 1);
        contextShare(Audio572632.class, 2);
    }

    /** The app title, then the playing track's text and link, then the current track's label. */
    private void optionsShare(Class<? extends Activity> screen, int remote) throws Exception {
        // Giving the remote source a 3000 ms duration lets it prepare and play when its row is
        // tapped.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new ShadowMediaPlayer.MediaInfo(3000, 0));
        Activity a = start(screen);
        shadowOf(a).clickMenuItem(R.id.share);
        // With nothing played yet, the share text names the app.
        assertEquals("Listening to " + app.getString(R.string.app_name), sent(a));
        item(a, remote).artist = "Band";
        ((AudioListAdapter.ItemClickListener) a).onItemClick(remote);
        AppHost.runStartedServices();
        shadowOf(a).clickMenuItem(R.id.share);
        // While the track plays, the text has no artist part even though one was just set.
        assertEquals("Listening to Remote Groove " + REMOTE, sent(a));
        shadowOf(a).clickMenuItem(R.id.stop);
        AppHost.runStartedServices();
        shadowOf(a).clickMenuItem(R.id.share);
        // After stop, the current track's label includes the artist in parentheses before the
        // link.
        assertEquals("Listening to Remote Groove (Band) " + REMOTE, sent(a));
    }

    @Test
    public void eachScreenSharesFromItsMenu() throws Exception {
        optionsShare(Audio572618.class, 1);
        optionsShare(Audio572632.class, 2);
    }
}
