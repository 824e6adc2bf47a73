/*
 * Stand-in for the forum's web server, which can't be had here; for tests only, not packed into
 * the app. An HTTP server on 127.0.0.1 (a free port) that answers every request with the page
 * and the Set-Cookie headers a test hands it, and keeps the Cookie header of the last request.
 * It computes and invents nothing.
 */
package forum;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ForumServer implements HttpHandler, Closeable {
    private final HttpServer server;
    private volatile String page = "";
    private volatile String[] setCookies = {};
    private volatile String lastCookie;

    public ForumServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    /** The address of a path on this server. */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** What the server answers from now on. */
    public void answer(String page, String... setCookies) {
        this.page = page;
        this.setCookies = setCookies;
    }

    /** The Cookie header of the last request, or null. */
    public String lastCookie() {
        return lastCookie;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        lastCookie = exchange.getRequestHeaders().getFirst("Cookie");
        for (String cookie : setCookies) exchange.getResponseHeaders().add("Set-Cookie", cookie);
        byte[] body = page.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
