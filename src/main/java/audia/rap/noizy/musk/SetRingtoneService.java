/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the
 * extras, and copyToSharedStorage opens the source, writes the copy and registers it. Only a
 * non-null media store uri leads to setting the default. soundValues and getDirectoryType both key
 * off the same RingtoneManager type, so the directory and the media store flags match.
 */
package audia.rap.noizy.musk;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a playlist item as the ringtone, notification sound or alarm. The item's audio (an asset
 * under the playlist folder, or the remote file) is copied to the matching public directory of
 * the shared storage, registered with the media store as that kind of sound, and made the
 * default. The outcome goes back as the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "audia.rap.noizy.musk.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The AUDIO_ITEM extra must be set: a null item throws NullPointerException in
        // copyToSharedStorage, which the catch below does not cover, so no broadcast follows.
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // Stays false unless setActualDefaultRingtoneUri returned, so every other path that
        // reaches the broadcast reports ERROR.
        boolean set = false;
        try {
            Uri uri = copyToSharedStorage(item, folder, type);
            // A null uri means the media store refused the file.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                set = true;
            }
        } catch (IOException | SecurityException e) {
            // Unreadable source, unwritable storage or settings writes not allowed.
        }

        // Reached after success and after the caught failures alike, so each handled request gets
        // exactly one answer.
        Intent result = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // An intent with a category only matches filters that list it, so receivers of these
        // broadcasts must add CATEGORY_DEFAULT to their IntentFilter.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * An asset is read from folder + "/" + uri (the uri alone without a folder), any other item
     * from its uri by HTTP GET. The copy keeps the uri's file name, goes to the public directory
     * of the sound's kind and is registered with the media store, whose uri is returned.
     */
    private Uri copyToSharedStorage(AudioItem item, String folder, int type) throws IOException {
        InputStream in;
        // Stays null for assets, which tells the finally block whether there is a connection to
        // disconnect.
        HttpURLConnection connection = null;
        if (item.isAsset()) {
            // Example: folder "songs" and uri "a.mp3" open "songs/a.mp3"; a null or empty folder
            // opens "a.mp3".
            String path = (folder != null && !"".equals(folder)) ? folder + "/" + item.uri : item.uri;
            in = getAssets().open(path);
        }
        else {
            // Opening the input stream sends the request. An HTTP error status or an unreachable
            // host throws IOException here, before the try, so nothing is written.
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            in = connection.getInputStream();
        }

        try {
            String directoryType = getDirectoryType(type);
            // Example: a uri ending in /sounds/bell.mp3 gives "bell.mp3"; an asset uri "bell.mp3"
            // gives the same name.
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = soundValues(item, name, type);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 the media store writes shared storage: the entry names the
                // public directory and the copy goes through its uri.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryType);
                // insert can return null; then nothing is written and the null goes back to
                // onHandleIntent.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null)
                    copy(in, getContentResolver().openOutputStream(uri));
            }
            else {
                File file = new File(Environment.getExternalStoragePublicDirectory(directoryType), name);
                file.getParentFile().mkdirs();
                copy(in, new FileOutputStream(file));
                // On this path the file is written completely before its row is inserted, and DATA
                // tells the media store where that file lies.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            return uri;
        }
        finally {
            // Runs after both branches and after a failed copy, so the source opened above is
            // closed either way.
            in.close();
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Copies in 8 KiB chunks until read returns -1, then closes out even on failure; in is left
     * for the caller to close.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        finally {
            out.close();
        }
    }

    /**
     * Only the flag of the requested kind of sound is set.
     */
    private static ContentValues soundValues(AudioItem item, String name, int type) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // Falls back to the file name when the item's title is null or empty.
        values.put(MediaStore.MediaColumns.TITLE,
                (item.title != null && item.title.length() > 0) ? item.title : name);
        // The MIME type follows the name's extension, e.g. bell.mp3 gives audio/mpeg; an unknown
        // extension leaves it null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        values.put(MediaStore.Audio.Media.ARTIST, item.artist);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        return values;
    }

    /**
     * Any type other than notification or alarm, including an unknown value, maps to the ringtones
     * directory, the same kind the type extra defaults to.
     */
    private static String getDirectoryType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
