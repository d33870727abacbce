/*
 * doInBackground builds the status address from the stream's protocol, host and port, reads a
 * bounded page and hands the text to parse. Each failure goes through fail, which reports a code
 * unless the task was cancelled; doInBackground then returns null, so onPostExecute passes null to
 * the listener. parse is static and takes only the page text, so it does not depend on the
 * connection.
 */
package audia.rap.noizy.musk;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the status of a live stream from its SHOUTcast (v1) server: GET http://host:port/7.html
 * for the stream uri http://host:port/..., a page whose body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * On failure the listener's onError gets the stream uri and an ERROR_ code on the worker thread,
 * then onMetadataReceived gets null on the main thread.
 */
class HttpMetadataTask extends TrackInfoTask<String, ShoutcastMetadata> {

    /**
     * The server answered, but not with a status page. The stream's server will not give one, so
     * the caller may remember the stream and not ask again.
     */
    static final int ERROR_NOT_STATUS_PAGE = -1;
    /**
     * No answer: the uri is not a web address, the server could not be reached or the connection
     * failed. A later try may succeed.
     */
    static final int ERROR_NO_ANSWER = -2;
    /**
     * The server answered with an HTTP error status: it has no status page. The caller may
     * remember the stream and not ask again.
     */
    static final int ERROR_HTTP_STATUS = -3;

    /**
     * Used for both connecting and reading, so a silent server ends in ERROR_NO_ANSWER once a
     * phase waits this long.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    // a status page is one short line; reading stops here when a server sends something else
    private static final int MAX_PAGE_LENGTH = 8192;

    private final ShoutCastListener listener;

    HttpMetadataTask(ShoutCastListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... params) {
        String uri = params[0];
        HttpURLConnection connection = null;
        try {
            // A uri that is not a URL throws MalformedURLException, an IOException, and so gives
            // ERROR_NO_ANSWER.
            URL streamUrl = new URL(uri);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(),
                    "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // A SHOUTcast v1 server sends its status pages to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                fail(uri, ERROR_HTTP_STATUS);
                return null;
            }
            ShoutcastMetadata metadata = parse(read(connection));
            if (metadata == null) {
                // A page that parse rejects is reported, and null is still returned.
                fail(uri, ERROR_NOT_STATUS_PAGE);
            }
            return metadata;
        } catch (IOException e) {
            fail(uri, ERROR_NO_ANSWER);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        listener.onMetadataReceived(metadata);
    }

    private void fail(String uri, int errorCode) {
        // A cancelled task reports no error.
        if (!isCancelled()) {
            listener.onError(uri, errorCode);
        }
    }

    private static String read(HttpURLConnection connection) throws IOException {
        StringBuilder page = new StringBuilder();
        Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
        try {
            char[] buffer = new char[1024];
            int n;
            // The limit is checked before each read, so the page can exceed MAX_PAGE_LENGTH by up
            // to 1023 characters; a read of 0 or -1 ends the loop.
            while (page.length() < MAX_PAGE_LENGTH && (n = reader.read(buffer)) > 0) {
                page.append(buffer, 0, n);
            }
        } finally {
            reader.close();
        }
        return page.toString();
    }

    /**
     * Parses a 7.html page. The text of its body holds seven comma-separated fields: six whole
     * numbers, then the song title, which may itself hold commas. Anything else gives null.
     */
    static ShoutcastMetadata parse(String page) {
        // The tags are looked for in lower case, so <BODY> matches too; the fields are cut from
        // the page as received, keeping the title's case.
        String lower = page.toLowerCase(Locale.US);
        int body = lower.indexOf("<body");
        // Searching for '>' after "<body" lets the tag carry attributes, such as <body
        // bgcolor=...>.
        int start = body < 0 ? -1 : lower.indexOf('>', body);
        int end = start < 0 ? -1 : lower.indexOf("</body>", start);
        if (end < 0) {
            return null;
        }
        // A limit of 7 keeps later commas in the title: "5,1,10,100,4,128,Artist - A, B" gives the
        // title "Artist - A, B"; fewer than seven fields give null.
        String[] fields = page.substring(start + 1, end).split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                // Spaces around a number are trimmed; anything that is not a whole number makes
                // the page unusable.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new ShoutcastMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], fields[6].trim());
    }
}
