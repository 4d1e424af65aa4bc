package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the operator's servers that the app reaches through the URL strings (server_url,
 * www_server_url, check_internet_url and the paths under them): one HTTP server on
 * 127.0.0.1:8090 with real state. It routes by path and then by the "op" form field. The SMS
 * gateway, the payment gateway, the payment wallet service and the ad server behind it are plain
 * stand-ins: codes are printed instead of sent, the gateway leaves every order unpaid, the
 * payment wallet holds nothing unless a test sets it, and the ad pages have no advert.
 */
public final class BackendServer {
    public static final String BASE_URL = "http://127.0.0.1:8090/";
    public static final String WWW_URL = BASE_URL + "www/";

    /** A JSON operation. */
    interface Op {
        JSONObject run(Http.Request request) throws Exception;
    }

    /** A JSON operation of the signed-in user whose c/k pair the request carries. */
    interface UserOp {
        JSONObject run(Http.Request request, UserRecord user) throws Exception;
    }

    /** A non-JSON page under a path prefix; rest is the path after the prefix. */
    interface Page {
        Http.Reply run(Http.Request request, String rest) throws Exception;
    }

    private static BackendServer instance;

    public final Catalogue catalogue;
    public final State state;
    private final Map<String, Map<String, Op>> ops = new HashMap<>();
    private final Map<String, Op> paths = new HashMap<>();
    private final Map<String, Page> pages = new HashMap<>();
    private final Map<String, Map<String, String>> lastParams = new HashMap<>();
    private HttpServer server;

    private BackendServer(Catalogue catalogue) {
        this.catalogue = catalogue;
        this.state = new State(catalogue);
        new AuthRoutes(this).register();
        new ProfileRoutes(this).register();
        new SyncRoutes(this).register();
        new DealsRoutes(this).register();
        new PaymentRoutes(this).register();
        new TicketRoutes(this).register();
        new Files(this).register();
    }

    /**
     * Starts the server once and returns it; later calls return the running one, unless another
     * class loader (another Robolectric sandbox) has started its own since.
     */
    public static synchronized BackendServer start() {
        if (instance != null && System.getProperties().get("backend.server") != instance.server) {
            instance = null;
        }
        if (instance == null) {
            try {
                BackendServer backend = new BackendServer(Catalogue.load());
                // A server that another class loader (another Robolectric sandbox) started
                // still holds the port: stop it first.
                Object earlier = System.getProperties().get("backend.server");
                if (earlier instanceof HttpServer) {
                    halt((HttpServer) earlier);
                }
                backend.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8090), 0);
                backend.server.createContext("/", backend::handle);
                backend.server.setExecutor(Executors.newSingleThreadExecutor(task -> {
                    Thread thread = new Thread(task, "backend");
                    thread.setDaemon(true);
                    return thread;
                }));
                backend.server.start();
                System.getProperties().put("backend.server", backend.server);
                instance = backend;
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("Backend stand-in failed to start", e);
            }
        }
        return instance;
    }

    public static synchronized void stop() {
        if (instance != null) {
            halt(instance.server);
            instance = null;
        }
    }

    /** Stops the server and lets its handler thread end. */
    private static void halt(HttpServer server) {
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdown();
    }

    public static synchronized BackendServer get() {
        return instance;
    }

    /** The last code sent by SMS to this number, or null. */
    public String lastOtp(String mobile) {
        synchronized (state) {
            State.Otp otp = state.otps.get(mobile);
            return otp == null ? null : otp.code;
        }
    }

    /** The telephone network's report that this number rang the missed-call number. */
    public void missedCall(String mobile) {
        synchronized (state) {
            state.missedCalls.put(mobile, System.currentTimeMillis());
        }
    }

    /** The fields of the last request with this op, or to this path when it had none; null if none came. */
    public Map<String, String> lastParams(String opOrPath) {
        synchronized (state) {
            return lastParams.get(opOrPath);
        }
    }

    public UserRecord user(String mobile) {
        synchronized (state) {
            return state.users.get(mobile);
        }
    }

    void op(String path, String op, Op handler) {
        ops.computeIfAbsent(path, p -> new HashMap<>()).put(op, handler);
    }

    /** The operation, answered with the session timeout when the request's c/k pair is unknown. */
    Op signedIn(UserOp handler) {
        return request -> {
            UserRecord user = state.bySession(request);
            return user == null ? Http.timeout() : handler.run(request, user);
        };
    }

    void path(String path, Op handler) {
        paths.put(path, handler);
    }

    void page(String prefix, Page handler) {
        pages.put(prefix, handler);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Http.Reply reply;
        try {
            Http.Request request = Http.read(exchange);
            synchronized (state) {
                lastParams.put(request.has("op") ? request.get("op") : request.path, request.params);
                reply = route(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Http.Reply(500, "text/plain", String.valueOf(e).getBytes());
        }
        Http.write(exchange, reply);
    }

    private Http.Reply route(Http.Request request) throws Exception {
        Map<String, Op> byOp = ops.get(request.path);
        if (byOp != null) {
            Op handler = byOp.get(request.get("op"));
            return handler == null ? Http.json(Http.fail("Unknown operation")) : Http.json(handler.run(request));
        }
        Op handler = paths.get(request.path);
        if (handler != null) {
            return Http.json(handler.run(request));
        }
        for (Map.Entry<String, Page> page : pages.entrySet()) {
            if (request.path.equals(page.getKey()) || request.path.startsWith(page.getKey() + "/")) {
                return page.getValue().run(request, request.path.substring(page.getKey().length()).replaceFirst("^/", ""));
            }
        }
        return Http.notFound();
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Backend stand-in listening on " + BASE_URL);
        Thread.currentThread().join();
    }
}
