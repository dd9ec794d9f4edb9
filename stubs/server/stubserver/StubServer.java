// Stand-in for the app's backend (the real one cannot be had), written only from the app's own calls
// (ConferenceApi, SessionManager, ApiClient/ApiCallback, app.net.callback.*, the models that parse replies).
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The stand-in server: REST under baseUrl(), listening on 127.0.0.1 only, with real in-memory state.
 * In-process: {@code StubServer s = new StubServer(); s.start(0); ... s.stop();} and point the app at
 * it with the system property pridarix.server = s.baseUrl(). By itself:
 * {@code java -cp <test class path> stubserver.StubServer [port]}.
 */
public class StubServer {
    /** The seeded demo account: log in with this phone and password. */
    public static final String DEMO_PHONE = "13800000000";
    public static final String DEMO_PASSWORD = "123456";

    private static StubServer shared;

    private final State state = new State();
    private final Router router = new Router(state);
    private HttpServer http;
    private ExecutorService executor;

    public StubServer() {
        new AccountApi(this).register(router);
        new PushApi(state).register(router);
        RoomsApi.of(this).register(router);
        new PlansApi(this).register(router);
        ConfControlApi.of(this).register(router);
        new ConferencesApi(this).register(router);
        new DocumentsApi(this).register(router);
        new SettingsApi(this).register(router);
        seed();
    }

    /**
     * One server per JVM, started on a free port at the first call, with the app pointed at it: sets the
     * system properties pridarix.server (ServerConfig.baseUrl) and pridarix.push (push_library.HttpUtil).
     * Call it before the app's classes load, from outside Robolectric's sandbox (ServerTestRunner does),
     * so that every test class and the app see this one server.
     */
    public static synchronized StubServer shared() {
        if (shared == null) {
            StubServer s = new StubServer();
            try {
                s.start(0);
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
            System.setProperty("pridarix.server", s.baseUrl());
            System.setProperty("pridarix.push", s.baseUrl());
            shared = s;
        }
        return shared;
    }

    /** Starts listening on 127.0.0.1:port (0: any free port) and returns the bound port. */
    public synchronized int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", router::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.start();
        state.log("listening on " + baseUrl());
        return port();
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
    }

    public synchronized int port() {
        return http.getAddress().getPort();
    }

    /** What ServerConfig.baseUrl must be, e.g. http://127.0.0.1:8080 */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** ServerConfig.getWsUrl() after login: the conference websocket (ConfControlApi's socket server). */
    public String wsUrl() {
        return ConfControlApi.of(this).wsUrl();
    }

    public State state() {
        return state;
    }

    /** Waits until no request has been answered for quietMs, at most timeoutMs (between two tests). */
    public void awaitQuiet(long quietMs, long timeoutMs) throws InterruptedException {
        router.awaitQuiet(quietMs, timeoutMs);
    }

    /**
     * For a test or a try only, and the only grant there is: gives the account a trial of that many days (type 0),
     * or a plan of that type (>= 1) for that many days; 0 days takes it back. Nothing at the start or in the
     * defaults calls it.
     */
    public void grant(Account account, int type, int days) {
        synchronized (state) {
            long until = System.currentTimeMillis() / 1000 + days * 24L * 3600;
            if (type == 0) {
                account.tempTime = until;
            } else {
                account.type = type;
                account.expireTime = until;
            }
        }
    }

    /** The last SMS code this server sent to a phone (from its own state), or null. */
    public String lastSmsCode(String phone) {
        return state.lastSmsCode(phone);
    }

    private void seed() {
        String userId = state.newUserId();
        Account demo = state.createAccount(userId, DEMO_PHONE, "演示用户", Crypto.hash(userId + DEMO_PASSWORD));
        demo.email = "demo@example.com";
        Organization org = new Organization(1, "演示企业");
        Organization.Department dept = new Organization.Department(1, "研发部");
        dept.members.add(new Organization.Member(1, demo.nickname, demo.mobile, "工程师", demo.email, "male"));
        dept.members.add(new Organization.Member(2, "李雷", "13900000001", "产品经理", "lilei@example.com", "male"));
        org.departments.add(dept);
        state.organizations.put(org.id, org);
        demo.organization = org;
        demo.orgAdmin = true;
        state.addNotification("欢迎使用", "这是您的第一条消息", "");
    }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer();
        server.state.echoTo(System.out);
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in backend at " + server.baseUrl() + " (run the app with -Dpridarix.server="
                + server.baseUrl() + " -Dpridarix.push=" + server.baseUrl() + "); demo account " + DEMO_PHONE + " / " + DEMO_PASSWORD);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }
}
