// Stand-in for the app's backend (the real one cannot be had), written only from the app's own calls
// (ConferenceApi, SessionManager, ApiClient/ApiCallback, app.net.callback.*, the models that parse replies).
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Routes "METHOD /path/{name}" to handlers; the first route that matches wins. Each area of the API
 * (accounts here; conferences, rooms, documents later) adds its routes in its own class.
 */
public class Router {
    public interface Handler {
        Reply handle(Req req) throws Exception;
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final List<String> names = new ArrayList<>();
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.handler = handler;
            StringBuilder re = new StringBuilder();
            Matcher m = Pattern.compile("\\{(\\w+)\\}").matcher(path);
            int last = 0;
            while (m.find()) {
                re.append(Pattern.quote(path.substring(last, m.start()))).append("([^/]+?)");
                names.add(m.group(1));
                last = m.end();
            }
            re.append(Pattern.quote(path.substring(last)));
            this.pattern = Pattern.compile(re.toString());
        }
    }

    private final List<Route> routes = new ArrayList<>();
    private final State state;

    Router(State state) {
        this.state = state;
    }

    public void get(String path, Handler h) {
        routes.add(new Route("GET", path, h));
    }

    public void post(String path, Handler h) {
        routes.add(new Route("POST", path, h));
    }

    public void delete(String path, Handler h) {
        routes.add(new Route("DELETE", path, h));
    }

    /** Requests being answered now, and when the last one ended (ms). */
    private final java.util.concurrent.atomic.AtomicInteger inFlight = new java.util.concurrent.atomic.AtomicInteger();
    private volatile long lastDone;

    /** Waits until no request has been in progress for quietMs (at most timeoutMs). */
    void awaitQuiet(long quietMs, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end
                && (inFlight.get() > 0 || System.currentTimeMillis() - lastDone < quietMs)) {
            Thread.sleep(20);
        }
    }

    void handle(HttpExchange ex) throws IOException {
        inFlight.incrementAndGet();
        try {
            answer(ex);
        } finally {
            lastDone = System.currentTimeMillis();
            inFlight.decrementAndGet();
        }
    }

    private void answer(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            reply = dispatch(method, path, ex, body);
        } catch (ApiError e) {
            reply = Reply.error(e);
        } catch (Exception e) {
            state.log("error in " + method + " " + path + ": " + e);
            reply = Reply.error(ApiError.status(500, "服务器错误"));
        }
        state.log(method + " " + ex.getRequestURI() + " -> " + reply.status
                + (reply.status == 200 && reply.contentType.startsWith("application/json") && reply.body.length < 400
                ? " " + new String(reply.body, java.nio.charset.StandardCharsets.UTF_8) : ""));
        for (String[] h : reply.headers) ex.getResponseHeaders().add(h[0], h[1]);
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply dispatch(String method, String path, HttpExchange ex, byte[] body) throws Exception {
        boolean pathKnown = false;
        for (Route r : routes) {
            Matcher m = r.pattern.matcher(path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!r.method.equals(method)) continue;
            Map<String, String> params = new LinkedHashMap<>();
            for (int i = 0; i < r.names.size(); i++) params.put(r.names.get(i), Req.decode(m.group(i + 1)));
            Req req = new Req(method, path, ex.getRequestURI().getRawQuery(), params, ex.getRequestHeaders(), body, state);
            synchronized (state) {
                return r.handler.handle(req);
            }
        }
        throw pathKnown ? ApiError.status(405, "method not allowed") : ApiError.status(404, "not found");
    }
}
