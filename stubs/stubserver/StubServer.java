// Stand-in for the internet servers the app's tracks live on (a web server with a remote audio file and a
// podcast feed, and a SHOUTcast v1 radio server with its /7.html status page). It is not part of the app: it
// serves stubs/www (or the folder named by the system property "stubserver.www") on 127.0.0.1 for runs and tests.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * GET /audio/NAME = the file www/audio/NAME; GET /feed.xml = www/feed.xml; GET /stream = an endless WAV stream
 * of www/audio/FILE (FILE = system property "stubserver.stream", default remote.wav) looped; GET /7.html = the
 * SHOUTcast v1 status page of that stream:
 * {@code <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>}.
 * Anything else is 404.
 */
public final class StubServer {

    /** Listener slots the status page reports (system property "stubserver.maxListeners"). */
    static final int MAX_LISTENERS = Integer.getInteger("stubserver.maxListeners", 32);

    private static HttpServer server;
    private static ExecutorService executor;
    private static final List<String> listeners = new ArrayList<>();
    private static int peakListeners;

    private StubServer() {
    }

    /** Starts serving on 127.0.0.1:port; does nothing when already running. */
    public static synchronized void start(int port) throws IOException {
        if (server != null)
            return;
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "StubServer");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(executor);
        s.createContext("/", StubServer::handle);
        s.start();
        server = s;
        peakListeners = 0;
    }

    /** Stops the server and ends the open streams. */
    public static synchronized void stop() {
        if (server == null)
            return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("StubServer: http://127.0.0.1:" + port + "/ serving " + www().getAbsolutePath());
        Thread.currentThread().join();
    }

    static File www() {
        return new File(System.getProperty("stubserver.www", "stubs/www"));
    }

    static File streamFile() {
        return new File(www(), "audio/" + System.getProperty("stubserver.stream", "remote.wav"));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/feed.xml")) {
                sendFile(exchange, new File(www(), "feed.xml"), "application/rss+xml");
            } else if (path.startsWith("/audio/") && path.indexOf('/', 7) < 0 && !path.contains("..")) {
                sendFile(exchange, new File(www(), path.substring(1)), "audio/wav");
            } else if (path.equals("/stream")) {
                stream(exchange);
            } else if (path.equals("/7.html")) {
                send(exchange, 200, "text/html", statusPage().getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    /** The seven fields of a SHOUTcast v1 7.html, computed from the server's state. */
    static String statusPage() throws IOException {
        byte[] wav = Files.readAllBytes(streamFile().toPath());
        int current, unique;
        synchronized (listeners) {
            current = listeners.size();
            unique = new HashSet<>(listeners).size();
        }
        // Status is 1 whenever this page is served, since server is set while running, whereas a
        // SHOUTcast v1 server reports 0 when no source is connected.
        int status = server != null ? 1 : 0;
        return "<html><body>" + current + "," + status + "," + peakListeners + "," + MAX_LISTENERS + ","
                + unique + "," + le(wav, 28, 4) * 8 / 1000 + "," + title(wav, streamFile().getName())
                + "</body></html>";
    }

    /** The song title: the file's INFO/INAM tag, else its name without extension. */
    static String title(byte[] wav, String fileName) {
        String s = new String(wav, StandardCharsets.ISO_8859_1);
        int i = s.indexOf("INAM");
        if (i >= 0 && i + 8 <= wav.length)
            return s.substring(i + 8, Math.min(wav.length, i + 8 + le(wav, i + 4, 4))).replace("\0", "").trim();
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    /** Sends a never-ending WAV: the file's header with an open-ended length, then its samples over and over. */
    private static void stream(HttpExchange exchange) throws IOException {
        byte[] wav = Files.readAllBytes(streamFile().toPath());
        int data = new String(wav, StandardCharsets.ISO_8859_1).indexOf("data");
        int byteRate = le(wav, 28, 4);
        byte[] header = java.util.Arrays.copyOf(wav, data + 8);
        for (int i : new int[] {4, data + 4}) {
            header[i] = header[i + 1] = header[i + 2] = (byte) 0xff;
            header[i + 3] = 0x7f;
        }
        String client = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (listeners) {
            listeners.add(client);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", title(wav, streamFile().getName()));
            exchange.getResponseHeaders().set("icy-br", String.valueOf(byteRate * 8 / 1000));
            // The reply starts with an HTTP 200 status line; a SHOUTcast v1 server starts its
            // stream reply with an ICY 200 OK line instead.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(header);
            int chunk = Math.max(1, byteRate / 10), pos = data + 8;
            while (!Thread.currentThread().isInterrupted()) {
                int n = Math.min(chunk, wav.length - pos);
                out.write(wav, pos, n);
                out.flush();
                pos = pos + n >= wav.length ? data + 8 : pos + n;
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away, or the server stopped
        } finally {
            synchronized (listeners) {
                listeners.remove(client);
            }
        }
    }

    private static void sendFile(HttpExchange exchange, File file, String type) throws IOException {
        if (file.isFile())
            send(exchange, 200, type, Files.readAllBytes(file.toPath()));
        else
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    private static int le(byte[] b, int off, int len) {
        int v = 0;
        for (int i = len - 1; i >= 0; i--)
            v = (v << 8) | (b[off + i] & 0xff);
        return v;
    }
}
