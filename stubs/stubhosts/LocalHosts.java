package stubhosts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Stand-in for the outside hosts the app talks to (the image host, the category image CDN, Flickr,
 * the sticker server and CDN), which can't be reached here. One HTTP server on 127.0.0.1 serves,
 * for each host, the files a run puts under {@code <root>/<host>/...}; hosts with an API get a
 * handler (see {@link #HANDLERS}). A run calls {@link #start(File)}: it also installs a URL handler
 * for http and https that sends the requests for those hosts to this server, so the app's URLs stay
 * as they are. Any other host is unknown, as on a machine without a network.
 */
public final class LocalHosts {
    private static final String PORT = "stubhosts.port";
    private static final String ROOT = "stubhosts.root";

    /** API handlers by host: given the request path and query, they answer with a body or null (404). */
    static final Map<String, Function<URI, byte[]>> HANDLERS = new HashMap<>();
    static { FlickrHost.register(); }

    static { StickerServerHost.register(); }

    private LocalHosts() {
    }

    /** Serves the files under root (one folder per host name) until the JVM ends. */
    public static synchronized void start(File root) throws IOException {
        System.setProperty(ROOT, root.getAbsolutePath());
        if (System.getProperty(PORT) != null) {
            return;
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", LocalHosts::serve);
        server.start();
        System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
        // Both schemes get the same plain-HTTP connection with no TLS. It is not an
        // HttpsURLConnection, so casting an https connection to one fails.
        URL.setURLStreamHandlerFactory(protocol ->
                "http".equals(protocol) || "https".equals(protocol) ? new Redirect() : null);
    }

    /** The folder that holds a host's files. */
    public static File hostFolder(String host) {
        return new File(System.getProperty(ROOT), folderOf(host));
    }

    private static String folderOf(String host) {
        // farm1.staticflickr.com, farm2... are one photo host
        return host.endsWith(".staticflickr.com") ? "staticflickr.com" : host;
    }

    private static void serve(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getRawPath().substring(1);
        int slash = path.indexOf('/');
        String host = slash < 0 ? path : path.substring(0, slash);
        URI local = URI.create((slash < 0 ? "/" : path.substring(slash))
                + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
        byte[] body = null;
        Function<URI, byte[]> handler = HANDLERS.get(folderOf(host));
        if (handler != null) {
            body = handler.apply(local);
        } else {
            File file = new File(hostFolder(host), local.getPath());
            if (file.isFile() && file.getCanonicalPath().startsWith(hostFolder(host).getCanonicalPath())) {
                body = Files.readAllBytes(file.toPath());
            }
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** Hands a request for a served host to the local server; other hosts can't be reached. */
    private static final class Redirect extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            File root = new File(System.getProperty(ROOT));
            if (!new File(root, folderOf(url.getHost())).isDirectory() && !HANDLERS.containsKey(folderOf(url.getHost()))) {
                throw new UnknownHostException(url.getHost());
            }
            return new Connection(url);
        }
    }

    /** An HttpURLConnection whose request goes to the local server, over a real socket. */
    private static final class Connection extends HttpURLConnection {
        private HttpResponse<byte[]> response;

        Connection(URL url) {
            super(url);
        }

        @Override
        public void connect() throws IOException {
            if (response != null) {
                return;
            }
            String target = "http://127.0.0.1:" + System.getProperty(PORT) + "/" + url.getHost() + url.getPath()
                    + (url.getQuery() == null ? "" : "?" + url.getQuery());
            try {
                // Every request is a GET with no headers or body. The method, request properties
                // and output a caller sets are ignored, unlike a real HttpURLConnection.
                response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(target)).build(),
                        HttpResponse.BodyHandlers.ofByteArray());
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            responseCode = response.statusCode();
            connected = true;
        }

        @Override
        public int getResponseCode() throws IOException {
            connect();
            return responseCode;
        }

        @Override
        public String getResponseMessage() throws IOException {
            // A real connection reports the server's status-line message, while this gives only OK
            // or Not Found.
            return getResponseCode() == HTTP_OK ? "OK" : "Not Found";
        }

        @Override
        public InputStream getInputStream() throws IOException {
            if (getResponseCode() >= 400) {
                throw new FileNotFoundException(url.toString());
            }
            return new ByteArrayInputStream(response.body());
        }

        @Override
        public InputStream getErrorStream() {
            return response != null && responseCode >= 400 ? new ByteArrayInputStream(response.body()) : null;
        }

        @Override
        public String getHeaderField(String name) {
            if (response == null) {
                return null;
            }
            List<String> values = response.headers().allValues(name);
            return values.isEmpty() ? null : values.get(0);
        }

        @Override
        public long getContentLengthLong() {
            return response == null ? -1 : response.body().length;
        }

        @Override
        public int getContentLength() {
            return (int) getContentLengthLong();
        }

        /**
         * Does nothing, while the real disconnect may close the underlying socket.
         */
        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }
}
