/*
 * Splits the work between the main thread and one worker. onStartCommand counts requests in
 * downloads and queues each on the single-thread executor. A cancel only writes a time into
 * cancelTimes, which the worker reads before starting and before each write. When a download
 * returns, a post back to the main thread lowers the count and stops the service at zero. Replies
 * are tied to their requests only by the extras copied into them.
 */
package audia.rap.noizy.musk;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Started service that downloads FROM_URI to TO_PATH with an HTTP GET. Downloads run one at a time
 * on a worker, in the order they were requested. Each reply is a local FileDownloader broadcast
 * that carries the request's extras: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR.
 * The service stops itself when no download is left.
 */
public class FileDownloader extends Service {

    /**
     * A cancel intent carries FROM_URI and, optionally, TIMESTAMP.
     */
    private static final String ACTION_CANCEL = "audia.rap.noizy.musk.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "audia.rap.noizy.musk.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "audia.rap.noizy.musk.extra.";

    // PROGRESS is sent at most this often while a file is read.
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    private ExecutorService executor;
    private Handler handler;
    private LocalBroadcastManager broadcaster;
    // The latest cancel time by URI. A download of that URI requested at or before it is cancelled;
    // a later request of the same URI is not.
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    // Downloads requested and not yet finished. Only the main thread uses it.
    private int downloads;

    @Override
    public void onCreate() {
        super.onCreate();
        // A single thread runs the downloads one after another, in the order they were queued.
        executor = Executors.newSingleThreadExecutor();
        handler = new Handler(Looper.getMainLooper());
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A CANCEL is handled here at once, so it does not wait behind the running download. Any other
     * intent, with or without an action, is a download request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
            if (uri != null) {
                // Without TIMESTAMP, the current time is used, cancelling every request of that
                // URI made until now.
                cancelTimes.put(uri, intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis()));
            }
            // The cancel itself may have started the service; with nothing pending it stops again
            // at once.
            if (downloads == 0) {
                stopSelf();
            }
        } else {
            final Intent request = intent;
            // Counted on the main thread before queueing, so the service cannot stop while this
            // request waits.
            downloads++;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(request);
                    // The count is lowered on the main thread, so only that thread ever touches
                    // downloads.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            downloads--;
                            if (downloads == 0) {
                                stopSelf();
                            }
                        }
                    });
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdown takes no new work; a task already queued or running still runs to its end.
        executor.shutdown();
        super.onDestroy();
    }

    private boolean isCancelled(String uri, long requestTime) {
        Long cancelTime = cancelTimes.get(uri);
        // Equal times count as cancelled.
        return cancelTime != null && cancelTime >= requestTime;
    }

    private void reply(String what, Intent request, Intent extras) {
        Intent intent = new Intent(BROADCAST_PREFIX + what);
        // Every extra of the request is copied, so a receiver can match the reply by FROM_URI,
        // TO_PATH or its own extras; the reply's own extras go in after and win on equal keys.
        intent.putExtras(request);
        if (extras != null) {
            intent.putExtras(extras);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void replyError(Intent request, String message) {
        reply("ERROR", request, new Intent().putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
    }

    private void replyProgress(Intent request, long progressBytes, long totalBytes) {
        reply("PROGRESS", request, new Intent()
                .putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progressBytes)
                .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", totalBytes));
    }

    /**
     * Runs on the worker. Without OVERWRITE an existing file at TO_PATH counts as downloaded. A
     * cancelled, refused or failed download leaves no file behind.
     */
    private void download(Intent request) {
        String uri = request.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        String path = request.getStringExtra(EXTRA_PREFIX + "TO_PATH");
        long requestTime = request.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0);
        // Checked before any reply, so a request cancelled while queued sends CANCELLED without
        // DOWNLOADING.
        if (isCancelled(uri, requestTime)) {
            reply("CANCELLED", request, null);
            return;
        }
        // DOWNLOADING is sent even when the existing file then counts as downloaded.
        reply("DOWNLOADING", request, null);
        File file = new File(path);
        if (!request.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false) && file.exists()) {
            reply("DOWNLOADED", request, null);
            return;
        }

        HttpURLConnection connection = null;
        boolean cancelled = false;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 200 is accepted; other success codes are errors too. This return comes before
            // the file is opened, so an existing file stays.
            if (code != HttpURLConnection.HTTP_OK) {
                replyError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            // The MIME type is compared without its parameters, e.g. "text/html; charset=utf-8".
            String contentType = connection.getContentType();
            // Example: "Text/HTML; charset=utf-8" becomes "text/html". With no content type the
            // mime type is "", so the list entries must be lower case to match anything.
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                replyError(request, "Unacceptable content type " + mimeType);
                return;
            }
            // An unknown length is sent as 0.
            long totalBytes = Math.max(connection.getContentLengthLong(), 0);
            long progressBytes = 0;
            // Starting at 0 makes the first buffer send PROGRESS straight away; after that at most
            // one every 500 ms.
            long lastProgressTime = 0;
            InputStream in = connection.getInputStream();
            // Opening the stream empties an existing file, the OVERWRITE case.
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read and before the write, so a cancel stops before that
                    // buffer reaches the file.
                    if (isCancelled(uri, requestTime)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        replyProgress(request, progressBytes, totalBytes);
                        lastProgressTime = now;
                    }
                }
            } finally {
                out.close();
                // Disconnecting closes the input too, without reading on in an endless stream.
                connection.disconnect();
            }
            if (cancelled) {
                file.delete();
                reply("CANCELLED", request, null);
            } else {
                // A final PROGRESS reports the full count, which the throttled updates may have
                // skipped.
                replyProgress(request, progressBytes, totalBytes);
                reply("DOWNLOADED", request, null);
            }
        } catch (IOException e) {
            // Also runs for failures before the file was opened; with OVERWRITE, this removes the
            // file that was there before the request.
            file.delete();
            // Some IOExceptions have no message; the exception's text is sent instead.
            replyError(request, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
