package cn.vellara.driverapp;

import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import cn.vellara.driverapp.common.GlobalSettings;
import cn.vellara.driverapp.common.UserCenter;
import cn.vellara.driverapp.location.LocationUploader;
import cn.vellara.driverapp.order.neworder.NewOrderListFragment;
import cn.vellara.driverapp.order.neworder.PricedOrderListFragment;
import cn.vellara.driverapp.order.servicingorder.ServicingOrderListFragment;
import cn.vellara.driverapp.service.VellaraService;
import cn.vellara.driverapp.tts.SoundManager;
import cn.vellara.driverapp.tts.TTSRestApi;
import cn.vellara.driverapp.utils.MapUtil;
import cn.vellara.driverapp.utils.TokenUtils;
import cn.vellara.driverapp.utils.http.HttpRequest;
import cn.vellara.stubserver.StubServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;

import okhttp3.Dispatcher;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests. Starts the stand-in server once for each sandbox and points the app at
 * it (vellara.host), before the app's Urls are first read; puts the server's records back to the
 * seed before each test and the app's process-wide singletons back after it, as a new process
 * would have them. Also waits for the app's asynchronous HTTP replies.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StubHost {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        ensure();
    }

    @Before
    public void seedServer() throws Exception {
        resetServer();
    }

    @After
    public void resetAppState() throws Exception {
        resetApp();
    }

    public static synchronized void ensure() throws IOException {
        // Each Robolectric sandbox has its own copy of this class and of the app's Urls.
        if (server == null) {
            server = StubServer.start(0);
        }
        System.setProperty("vellara.host", "http://127.0.0.1:" + server.port());
    }

    /** Every record of the stand-in server back to its seed. */
    public static void resetServer() throws Exception {
        if (server != null) {
            server.reset();
        }
    }

    /** Runs the main looper until the condition holds, as the app's HTTP replies come in. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for the app");
    }

    /** Logs in through UserCenter as the login screen does and waits for the profile. */
    public static void login(String user, String password) throws Exception {
        final boolean[] done = new boolean[1];
        UserCenter.getInstance(RuntimeEnvironment.getApplication()).Login(user, password, new UserCenter.onLoginCallback() {
            @Override
            public void LoginSuccess() {
                done[0] = true;
            }

            @Override
            public void LoginFailed(String error) {
                throw new AssertionError("login failed: " + error);
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0];
            }
        });
    }

    /** Puts an interceptor in front of the app's HTTP client (which the application set up). */
    public static void intercept(Interceptor interceptor) throws Exception {
        Field field = HttpRequest.class.getDeclaredField("okHttpClient");
        field.setAccessible(true);
        field.set(null, ((OkHttpClient) field.get(null)).newBuilder().addInterceptor(interceptor).build());
    }

    /** The server answers these addresses with success and a null Data, as when it has nothing to send. */
    public static void noData(final String... urls) throws Exception {
        intercept(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                if (!Arrays.asList(urls).contains(chain.request().url().toString().split("\\?")[0])) {
                    return chain.proceed(chain.request());
                }
                return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                        .body(ResponseBody.create(MediaType.parse("application/json"), "{\"IsSuccess\":true,\"Code\":200,\"Data\":null}")).build();
            }
        });
    }

    /** Waits until the app's HTTP client has no call running or queued, and their replies landed. */
    public static void waitForHttp() throws Exception {
        Field field = HttpRequest.class.getDeclaredField("okHttpClient");
        field.setAccessible(true);
        final Dispatcher dispatcher = ((OkHttpClient) field.get(null)).dispatcher();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dispatcher.runningCallsCount() + dispatcher.queuedCallsCount() == 0;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Call from @After: the next test's process starts without the app's singletons. */
    public static void resetApp() throws Exception {
        LocationUploader uploader = (LocationUploader) get(LocationUploader.class, "locationUploader");
        if (uploader != null) {
            uploader.stop();
        }
        set(LocationUploader.class, "locationUploader", null);
        set(LocationUploader.class, "isStart", false);
        set(GlobalSettings.class, "INSTANCE", null);
        set(UserCenter.class, "mInstance", null);
        set(TokenUtils.class, "INSTANCE", null);
        set(TTSRestApi.class, "INSTANCE", null);
        set(SoundManager.class, "instance", null);
        set(MapUtil.class, "INSTANCE", null);
        set(VellaraService.class, "isStrated", false);
        set(NewOrderListFragment.class, "needRefresh", false);
        set(PricedOrderListFragment.class, "needRefresh", false);
        set(ServicingOrderListFragment.class, "needRefresh", false);
        // Receivers of screens left from the test before would hear this test's broadcasts.
        set(LocalBroadcastManager.class, "mInstance", null);
    }

    private static Object get(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
