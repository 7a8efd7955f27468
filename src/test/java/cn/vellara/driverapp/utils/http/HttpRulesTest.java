/*
 * Starts one loopback HTTP server for the whole class on a free port. Its handler stores each
 * request in seen and answers with the status code and canned body named by the request path.
 * repliesReachTheRightCallback enqueues GET calls and waits until a callback fills a one-slot
 * holder, then checks whether onResponse or onException fired and what the HttpException carries.
 * requestsCarryFixedParametersBodyAndToken executes calls synchronously and compares what the
 * server recorded. Both tests share the static seen, so each check reads the request made just
 * before it.
 */
package cn.vellara.driverapp.utils.http;

import android.content.Context;

import cn.vellara.driverapp.R;
import cn.vellara.driverapp.StubHost;
import cn.vellara.driverapp.common.GlobalSettings;
import cn.vellara.driverapp.utils.LanguageUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * How requests are built (RequestBuilder) and how replies reach the callbacks (JSONObjectCallback),
 * against a small server that answers /STATUS/REPLY and keeps the last request it got.
 */
public class HttpRulesTest extends StubHost {
    /**
     * Canned reply bodies, keyed by the second segment of the request path.
     */
    private static final Map<String, String> REPLIES = new HashMap<String, String>();
    private static HttpServer server;
    private static String base;
    /** The last request: method, query, Content-Type, Authorization, Content-Length, body. */
    private static volatile String[] seen;

    @BeforeClass
    public static void start() throws Exception {
        REPLIES.put("ok", "{\"IsSuccess\":true,\"Code\":200,\"Data\":{}}");
        REPLIES.put("refused", "{\"IsSuccess\":false,\"Code\":1001,\"Message\":\"Bid too low\"}");
        REPLIES.put("error", "{\"Message\":\"An error has occurred\",\"Code\":5}");
        REPLIES.put("page", "<html><body>Bad gateway</body></html>");
        // Port 0 lets the system pick a free port; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream in = ex.getRequestBody();
                byte[] buf = new byte[4096];
                // Reads the whole request body before replying; the loop stops when read returns
                // -1 at end of stream.
                for (int n; (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
                // Built whole and assigned in a single write; the field is volatile, so the test
                // thread sees the array the server thread stored. For a GET, Content-Length is
                // absent and stays null.
                seen = new String[]{ex.getRequestMethod(), ex.getRequestURI().getRawQuery(),
                        ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestHeaders().getFirst("Authorization"),
                        ex.getRequestHeaders().getFirst("Content-Length"), body.toString("UTF-8")};
                // "/400/refused" splits to "", "400", "refused": index 1 is the status and index 2
                // the reply key. The query is not part of the path, so "/200/ok?x=1" still selects
                // ok.
                String[] path = ex.getRequestURI().getPath().split("/");
                byte[] reply = REPLIES.get(path[2]).getBytes("UTF-8");
                ex.sendResponseHeaders(Integer.parseInt(path[1]), reply.length);
                ex.getResponseBody().write(reply);
                ex.close();
            }
        });
        server.start();
        // Built from the port actually bound, since port 0 was requested.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    @Test
    public void repliesReachTheRightCallback() throws Exception {
        // A 400 status with IsSuccess false ends in onException, carrying the reply's Message and
        // its Code as resultCode.
        HttpException refused = (HttpException) reply(base + "/400/refused");
        assertEquals("Bid too low", refused.getMessage());
        assertEquals(1001, refused.resultCode);
        // The toast comes from super.onException, which the callback in reply() keeps calling.
        assertEquals("Bid too low", ShadowToast.getTextOfLatestToast());

        // Without IsSuccess, the HTTP status goes to httpCode while Message and Code are still
        // read from the body.
        HttpException error = (HttpException) reply(base + "/500/error");
        assertEquals(500, error.httpCode);
        assertEquals(5, error.resultCode);
        assertEquals("An error has occurred", error.getMessage());

        String netError = RuntimeEnvironment.getApplication().getString(R.string.net_error_msg);
        // A body that is not JSON, like a refused connection, gives the generic network error
        // text.
        assertEquals(netError, ((HttpException) reply(base + "/200/page")).getMessage());
        // Nothing listens there: the connection is refused.
        assertEquals(netError, ((HttpException) reply("http://127.0.0.1:1/200/ok")).getMessage());
        assertTrue(reply(base + "/200/ok") instanceof JSONObject);
    }

    @Test
    public void requestsCarryFixedParametersBodyAndToken() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Version 9 installed and Chinese chosen, as a new process finds them.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(9);
        LanguageUtil.setLocale(app, Locale.SIMPLIFIED_CHINESE);
        // The reset and init run after the version and locale are set, so GlobalSettings picks up
        // 9 and zh_CN for the fixed parameters.
        StubHost.resetApp();
        GlobalSettings.getInstance().init(app);
        String fixed = "deviceid=" + GlobalSettings.getInstance().mLocalDeviceID + "&appversion=9&platform=android&lang=zh_CN";

        // No token stored: no Authorization.
        HttpRequest.get(base + "/200/ok?x=1").addUrlParameter("page", "2&sort=a b").build().execute().close();
        // The URL's own query comes first, then the fixed parameters, then added ones with &
        // encoded as %26, = as %3D and the space as %20.
        assertSeen("GET", "x=1&" + fixed + "&page=2%26sort%3Da%20b", null, null, null, "");

        // Set directly on the singleton; later requests must carry it as a Bearer header.
        GlobalSettings.getInstance().mToken = "tk1";
        HttpRequest.post(base + "/200/ok").build().execute().close();
        // A POST with no parameters still sends Content-Length 0 but no Content-Type.
        assertSeen("POST", fixed, null, "Bearer tk1", "0", "");

        HttpRequest.post(base + "/200/ok").addJsonParamer("OrderNo", "T1").build().execute().close();
        // {"OrderNo":"T1"} is 16 bytes long.
        assertSeen("POST", fixed, "application/json; charset=utf-8", "Bearer tk1", "16", "{\"OrderNo\":\"T1\"}");

        // Form fields win over JSON ones.
        HttpRequest.post(base + "/200/ok").addJsonParamer("OrderNo", "T1").addFormParamer("Price", 12.5).build().execute().close();
        // "Price=12.5" is 10 bytes; the JSON field is not sent at all.
        assertSeen("POST", fixed, "application/x-www-form-urlencoded", "Bearer tk1", "10", "Price=12.5");

        File photo = File.createTempFile("photo", ".jpg");
        FileOutputStream out = new FileOutputStream(photo);
        out.write("JPEGDATA".getBytes("UTF-8"));
        out.close();
        HttpRequest.post(base + "/200/ok").addFileParamer(photo).addFormParamer("OrderNo", "T1").build().execute().close();
        assertTrue(seen[2].startsWith("multipart/form-data; boundary="));
        // (?s) lets . match line breaks. The file part is named image with an eight-character
        // upper-case or digit filename and comes before the OrderNo field, whose value follows a
        // blank line. The body itself is the failure message.
        assertTrue(seen[5], seen[5].matches("(?s).*name=\"image\"; filename=\"[A-Z0-9]{8}\".*JPEGDATA.*name=\"OrderNo\".*\r\n\r\nT1\r\n.*"));
    }

    /**
     * null means the server saw no such header.
     */
    private static void assertSeen(String method, String query, String type, String auth, String length, String body) {
        assertEquals(method, seen[0]);
        assertEquals(query, seen[1]);
        assertEquals(type, seen[2]);
        assertEquals(auth, seen[3]);
        assertEquals(length, seen[4]);
        assertEquals(body, seen[5]);
    }

    /** The JSON object given to onResponse, or the HttpException given to onException. */
    private static Object reply(String url) throws Exception {
        // A one-element array, because the anonymous callback can only write into a final local.
        final Object[] got = new Object[1];
        HttpRequest.get(url).build().enqueue(new JSONObjectCallback() {
            @Override
            public void onResponse(Call call, JSONObject object, Response response) {
                got[0] = object;
            }

            @Override
            public void onException(Call call, HttpException e) {
                super.onException(call, e);
                got[0] = e;
            }
        });
        // enqueue runs off the test thread, so the test waits until either callback has stored a
        // value.
        StubHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return got[0] != null;
            }
        });
        return got[0];
    }
}
