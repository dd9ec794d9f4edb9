/*
 * Checks how ApiClient sorts HTTP replies into success, API error and expired session, that a
 * PasswordCredential survives Base64, and that SessionManager.init restores the user, account and
 * hosts from storage. A com.sun HttpServer, started once per class, replies with the status and
 * content type named in the path and the request's query as body, so call() can produce any reply
 * by choosing both. call() sends a GET through ApiClient wrapped in DelegatingCallback, then pumps
 * the main looper until one of the three callbacks records a string or ten seconds pass.
 */
package com.obvora.http.ok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.obvora.model.Credential;
import com.obvora.model.PasswordCredential;
import com.obvora.model.conference.SessionManager;
import com.sun.net.httpserver.HttpServer;

import app.config.ServerConfig;
import app.net.DelegatingCallback;
import app.net.callback.SessionAwareCallback;
import app.prefs.AccountStore;
import app.prefs.DomainStore;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** The rules the app's HTTP replies, stored session and credentials rest on. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientRulesTest {
    private static HttpServer server;

    /** /s{status}/{content type}: replies with that status and type, the request's query as body. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // For "/s500/application_json" the split gives "", "s500" and "application_json", so
            // the status parsed below is 500 and the type becomes "application/json".
            String[] parts = exchange.getRequestURI().getPath().split("/");
            // getQuery returns the decoded query, so the body is exactly the text call() encoded.
            byte[] body = exchange.getRequestURI().getQuery().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", parts[2].replace('_', '/'));
            exchange.sendResponseHeaders(Integer.parseInt(parts[1].substring(1)), body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private static String[] call(String path, String body) {
        final String[] result = new String[1];
        // The body is URL-encoded so braces and quotes in JSON can travel in the query.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + path + "?" + java.net.URLEncoder.encode(body);
        // Each callback writes one line beginning "ok", "error" or "expired", so a test compares a
        // single string.
        new ApiClient(RuntimeEnvironment.getApplication()).get(url, new DelegatingCallback(new SessionAwareCallback() {
            @Override
            public void onSuccess(String response) {
                result[0] = "ok " + response;
            }

            @Override
            public void onApiError(int code, int subCode, String message) {
                result[0] = "error " + code + " " + subCode + " " + message;
            }

            @Override
            public void onSessionExpired(int code, int subCode, String message) {
                result[0] = "expired " + code + " " + subCode;
            }
        }));
        // result[0] stays null if nothing answers within ten seconds, and the test's equality
        // check then fails.
        long end = System.currentTimeMillis() + 10000;
        while (result[0] == null && System.currentTimeMillis() < end) {
            // Idling the main looper runs any callback posted there; yield gives the server and
            // client threads time in between.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        return result;
    }

    @Test
    public void repliesAreJudgedByStatusTypeAndErrorcode() {
        // A 200 JSON reply without errorcode succeeds with the body unchanged.
        assertEquals("ok {}", call("/s200/application_json", "{}")[0]);
        // An HTTP 500 comes back as code 200 with the status as subCode 500 and a fixed message.
        assertEquals("error 200 500 系统繁忙，请稍后重试", call("/s500/application_json", "{}")[0]);
        // A 200 reply that is not JSON gives subCode 0 and a format message.
        assertEquals("error 200 0 响应的数据格式不正确", call("/s200/text_html", "{}")[0]);
        // An errorcode in a 200 JSON body becomes the subCode, with the body's message passed on.
        assertEquals("error 200 40302 no-balance",
                call("/s200/application_json", "{\"errorcode\":40302,\"message\":\"no-balance\"}")[0]);
        // Both an HTTP 401 and a body errorcode of 403 reach onSessionExpired instead of
        // onApiError.
        assertEquals("expired 200 401", call("/s401/application_json", "{}")[0]);
        assertEquals("expired 200 403", call("/s200/application_json", "{\"errorcode\":403}")[0]);
    }

    @Test
    public void requestIsSentOnAPhoneWithANonAsciiMakerAndModel() {
        // The request must still succeed while Build holds non-ASCII maker and model names.
        ShadowBuild.setManufacturer("华为");
        ShadowBuild.setModel("畅享 20");
        assertEquals("ok {}", call("/s200/application_json", "{}")[0]);
    }

    @Test
    public void credentialSurvivesBase64AndHashesThePassword() {
        // Arguments come back as getNumber and getUid; the password "123456" does not come back as
        // given but as a 32-character string.
        PasswordCredential credential = PasswordCredential.create("nonce-1", "10000001", "123456");
        Credential back = Credential.parse(credential.toBase64());
        assertTrue(back instanceof PasswordCredential);
        assertEquals("nonce-1", back.getNumber());
        assertEquals("10000001", back.getUid());
        assertEquals(credential.getPassword(), back.getPassword());
        assertEquals(32, back.getPassword().length());
        // Unparsable input yields null instead of an exception.
        assertEquals(null, Credential.parse("not base64 json"));
    }

    @Test
    public void initRestoresSavedUserCredentialAndHosts() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Everything init restores is written to storage first, so the asserts show it was read
        // back rather than set in memory.
        AccountStore.saveKui(context, new JSONObject().put("userId", "10000001").put("nickname", "demo").toString());
        AccountStore.saveKai(context, new JSONObject().put("type", 1).toString());
        AccountStore.saveAccount(context, "13800000000", PasswordCredential.create("n", "10000001", "123456"));
        DomainStore.saveDomains(context, new JSONObject().put("sipdomain", "sip.test").put("wsserver", "127.0.0.1:9").toString());

        SessionManager.init(context);

        SessionManager manager = SessionManager.getInstance();
        assertTrue(manager.isValid());
        assertEquals("demo", manager.getUser().getNickname());
        assertEquals("13800000000", manager.getAccountName());
        assertNotNull(AccountStore.getAccount(context));
        assertEquals("sip.test", ServerConfig.getSipDomain());
        assertEquals("ws://127.0.0.1:9", ServerConfig.getWsUrl());
    }
}
