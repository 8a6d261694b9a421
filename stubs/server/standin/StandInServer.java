/*
 * Stand-in for the university's servers: one small program on 127.0.0.1 that serves, from the data
 * files in stubs/data, the backends the app talks to (university XML, push server, ESSE3, EasyRoom,
 * study rooms, directory, EasyLesson, EasyBadge). Plain HTTP on 8089; HTTPS on 8443 with the
 * self-signed key in stubs/server/keystore.p12, which test and start runs trust
 * (stubs/server/truststore.p12). Each backend is one *Service class that registers its paths here.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    public static final int HTTP_PORT = 8089;
    public static final int HTTPS_PORT = 8443;

    private static HttpServer http;
    private static HttpsServer https;
    private static final java.util.concurrent.atomic.AtomicInteger inFlight = new java.util.concurrent.atomic.AtomicInteger();

    /** How many requests are being answered right now. */
    public static int busy() {
        return inFlight.get();
    }

    /** A request as the services see it. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> headers = new HashMap<String, String>();
        public final String body;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = parseForm(exchange.getRequestURI().getRawQuery());
            for (Map.Entry<String, java.util.List<String>> h : exchange.getRequestHeaders().entrySet()) {
                headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
            }
            body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        }

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }

        /** The body as a form (application/x-www-form-urlencoded). */
        public Map<String, String> form() {
            return parseForm(body);
        }
    }

    /** An answer: status, content type and body. */
    public static class Response {
        public final int status;
        public final String contentType;
        public final byte[] body;
        public final Map<String, String> headers = new HashMap<String, String>();

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public Response(int status, String contentType, String body) {
            this(status, contentType, body.getBytes(StandardCharsets.UTF_8));
        }

        public static Response json(Object json) {
            return new Response(200, "application/json; charset=utf-8", String.valueOf(json));
        }

        public static Response xml(String xml) {
            return new Response(200, "text/xml; charset=utf-8", xml);
        }

        public static Response html(String html) {
            return new Response(200, "text/html; charset=utf-8", html);
        }

        public static Response status(int status, String text) {
            return new Response(status, "text/plain; charset=utf-8", text);
        }
    }

    public interface Service {
        Response handle(Request request) throws Exception;
    }

    public static synchronized void start() {
        if (http != null) return;
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 50);
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", HTTPS_PORT), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            UniversityService.register();
            PushService.register();
            Esse3Service.register();
            AgendaService.register();
            EasyRoomService.register();
            AuleStudioService.register();
            RubricaService.register();
            EasyLessonService.register();
            EasyBadgeService.register();
            LinksService.register();
            http.start();
            https.start();
        } catch (Exception e) {
            stop();
            throw new IllegalStateException("stand-in server did not start (is another run using 127.0.0.1:" + HTTP_PORT + " or " + HTTPS_PORT + "?)", e);
        }
    }

    public static synchronized void stop() {
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        http = null;
        https = null;
    }

    /** Stops and starts again: every service reloads its data files. */
    public static synchronized void restart() {
        stop();
        start();
    }

    /** Serves the path (and everything below it) on both ports. */
    public static void handle(String path, final Service service) {
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                inFlight.incrementAndGet();
                try {
                    answer(exchange, service);
                } finally {
                    inFlight.decrementAndGet();
                }
            }
        };
        http.createContext(path, handler);
        https.createContext(path, handler);
    }

    private static void answer(HttpExchange exchange, Service service) throws IOException {
        Response response;
        try {
            response = service.handle(new Request(exchange));
        } catch (Exception e) {
            e.printStackTrace();
            response = Response.status(500, String.valueOf(e));
        }
        for (Map.Entry<String, String> h : response.headers.entrySet()) {
            exchange.getResponseHeaders().add(h.getKey(), h.getValue());
        }
        exchange.getResponseHeaders().add("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(response.body);
        out.close();
    }

    /** A file of stubs/data, where the services keep their data. */
    public static File data(String name) {
        return new File(root(), "stubs/data/" + name);
    }

    public static String readData(String name) {
        try {
            return new String(Files.readAllBytes(data(name).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static File root() {
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        while (dir != null && !new File(dir, "stubs/data").isDirectory()) dir = dir.getParentFile();
        if (dir == null) throw new IllegalStateException("stubs/data not found");
        return dir;
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(new File(root(), "stubs/server/keystore.p12"));
        keyStore.load(in, "standin".toCharArray());
        in.close();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "standin".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new HashMap<String, String>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                if (eq < 0) map.put(URLDecoder.decode(pair, "UTF-8"), "");
                else map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return map;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** Runs the stand-in on its own, for trying the app by hand. */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in server on http://127.0.0.1:" + HTTP_PORT + " and https://127.0.0.1:" + HTTPS_PORT);
        Thread.currentThread().join();
    }
}
