/*
 * Tests the push path and the speech player. For push, it checks that registration ids are saved
 * locally and sent to the server, and that push messages become local broadcasts and app launches.
 * It also covers the permission retry when the push SDK reports a missing permission. For speech,
 * it covers downloads played through SoundManager's MediaPlayer. Server and app state are read by
 * reflection through field(). listen() records local broadcast actions in arrival order so tests
 * can count them. After each message the main looper is idled, because launches and broadcasts
 * only show up afterwards. The speech tests shape HTTP replies with an interceptor and use a
 * MediaPlayer shadow that can fail to prepare.
 */
package cn.vellara.driverapp.push;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import cn.vellara.driverapp.StartActivity;
import cn.vellara.driverapp.StubHost;
import cn.vellara.driverapp.common.GlobalSettings;
import cn.vellara.driverapp.common.UserCenter;
import cn.vellara.driverapp.push.lib.mi.PermissionActivity;
import cn.vellara.driverapp.tts.SoundManager;
import cn.vellara.driverapp.tts.TTSRestApi;
import cn.vellara.driverapp.utils.http.TokenExpiredInterceptor;
import cn.vellara.stubserver.StubServer;

import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.ForwardingSource;
import okio.Okio;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push (the Mi path, as Play services are missing here) and speech. */
public class PushTest extends StubHost {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions of every local broadcast caught by listen() receivers, in arrival order. Those
     * receivers stay registered for the rest of the test.
     */
    private final List<String> broadcasts = new ArrayList<String>();

    /**
     * Reads a declared field even if private. Pass null as the owner for a static field, as is
     * done for StubHost's server.
     */
    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Registers with the app-wide LocalBroadcastManager, so only broadcasts sent through it
        // are recorded.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @Test
    public void miRegisterIdReachesServerAndPassThroughOpensApp() throws Exception {
        StubHost.login("driver1", "pass123");
        // The expected id is the MI: prefix plus the first value in the mipush preferences file.
        // UserCenter must return exactly the same string.
        final String pushId = "MI:" + app.getSharedPreferences("mipush", Context.MODE_PRIVATE).getAll().values().iterator().next();
        assertEquals(pushId, UserCenter.getInstance(app).getPushIDFromLoaclStorage());
        @SuppressWarnings("unchecked")
        final Map<String, Object> driver1 = ((List<Map<String, Object>>) field(StubServer.class,
                field(StubHost.class, null, "server"), "drivers")).get(0);
        StubHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pushId.equals(driver1.get("PushId"));
            }
        });

        listen(PushHelper.COMMAND_NEWORDER);
        // A pass-through message sent as the push SDK's receive broadcast and limited to this
        // package. After idling, the neworder local broadcast has fired and StartActivity has been
        // launched with pushcmd=neworder.
        app.sendBroadcast(new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE).setPackage(app.getPackageName())
                .putExtra("mipush_type", "message").putExtra("pass_through", 1)
                .putExtra("content", "{\"command\":\"neworder\",\"txt\":\"New order\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("neworder"), broadcasts);
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        assertEquals("neworder", start.getStringExtra("pushcmd"));

        // The SDK misses a permission: PermissionActivity asks for it and registers again, and the
        // id is saved and sent once more.
        PushReceiver.savePushIDToLocalStorage(app, "", "");
        driver1.put("PushId", "");
        String[] wanted = {Manifest.permission.READ_PHONE_STATE};
        // An error broadcast listing a missing permission makes the app launch PermissionActivity,
        // which requests exactly that permission.
        app.sendBroadcast(new Intent(PushMessageReceiver.ACTION_ERROR).setPackage(app.getPackageName()).putExtra("permissions", wanted));
        shadowOf(Looper.getMainLooper()).idle();
        Intent ask = shadowOf(app).getNextStartedActivity();
        PermissionActivity permission = Robolectric.buildActivity(PermissionActivity.class, ask).setup().get();
        assertEquals(Arrays.asList(wanted), Arrays.asList(shadowOf(permission).getLastRequestedPermission().requestedPermissions));
        // The permission is granted first, then a granted result is delivered with request code 1.
        // That finishes the activity, and the id reaches the server again.
        shadowOf(app).grantPermissions(wanted);
        permission.onRequestPermissionsResult(1, wanted, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(permission.isFinishing());
        StubHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pushId.equals(driver1.get("PushId"));
            }
        });
    }

    /**
     * Returns the pushcmd extra of the launched activity, or null if the message launched nothing.
     * The looper is idled first so posted work has run.
     */
    private String handle(String message) {
        PushHelper.handleMessage(app, message);
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedActivity();
        return start == null ? null : start.getStringExtra("pushcmd");
    }

    @Test
    public void pushCommandsRouteAndNewclientKicksOnlyItsUser() throws Exception {
        StubHost.login("driver1", "pass123");
        listen(PushHelper.COMMAND_NEWORDER, PushHelper.COMMAND_BIDDING, TokenExpiredInterceptor.TOKEN_EXPIRED_ACTION);

        // bidding, cancel and message each launch the app with their own command. Across the
        // three, exactly two broadcasts are recorded, both bidding.
        assertEquals("bidding", handle("{\"command\":\"bidding\"}"));
        assertEquals("cancel", handle("{\"command\":\"cancel\"}"));
        assertEquals("message", handle("{\"command\":\"message\"}"));
        assertEquals(Arrays.asList("bidding", "bidding"), broadcasts);
        // Neither a bare string that is not JSON nor JSON without a command launches anything.
        assertNull(handle("neworder"));
        assertNull(handle("{\"txt\":\"no command\"}"));
        // newclient with uid 1002 neither launches nor broadcasts. With uid 1001 it sends the
        // token-expired broadcast as the third entry.
        assertNull(handle("{\"command\":\"newclient\",\"uid\":1002}"));
        assertEquals(2, broadcasts.size());
        assertNull(handle("{\"command\":\"newclient\",\"uid\":1001}"));
        assertEquals(TokenExpiredInterceptor.TOKEN_EXPIRED_ACTION, broadcasts.get(2));

        // With the token cleared, neworder neither launches the app nor broadcasts, so the count
        // stays at 3.
        GlobalSettings.getInstance().mToken = null;
        assertNull(handle("{\"command\":\"neworder\"}"));
        assertEquals(3, broadcasts.size());
    }

    @Test
    public void pushIdIsChannelAndIdOrNothing() {
        // The id is stored as channel:id only when both parts are non-empty, e.g. abc with HW
        // gives HW:abc. If either part is empty, an empty string is stored.
        UserCenter users = UserCenter.getInstance(app);
        PushReceiver.savePushIDToLocalStorage(app, "abc", "HW");
        assertEquals("HW:abc", users.getPushIDFromLoaclStorage());
        PushReceiver.savePushIDToLocalStorage(app, "", "HW");
        assertEquals("", users.getPushIDFromLoaclStorage());
        PushReceiver.savePushIDToLocalStorage(app, "abc", "");
        assertEquals("", users.getPushIDFromLoaclStorage());
    }

    @Test
    public void speechFetchesTokenAndAudioThenPlaysIt() throws Exception {
        // Every data source reports a 1000 ms duration and no preparation delay, so the shadow
        // player can prepare and start any downloaded file.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        TTSRestApi.getInstance().speak("New order");
        final MediaPlayer player = (MediaPlayer) field(SoundManager.class, SoundManager.getInstance(app), "mPlayer");
        StubHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED;
            }
        });
        // Exactly one file ends up in the cache directory, and it is the player's data source, so
        // the audio was saved to a cache file before playing.
        File[] files = app.getCacheDir().listFiles();
        assertEquals(1, files.length);
        assertEquals(DataSource.toDataSource(files[0].getAbsolutePath()), shadowOf(player).getDataSource());
        // The speech service answers a valid token with audio, anything else with a JSON error.
        byte[] head = new byte[4];
        // Reads the first four bytes. RIFF there marks a RIFF audio container rather than a JSON
        // error body.
        FileInputStream in = new FileInputStream(files[0]);
        in.read(head);
        in.close();
        assertEquals("RIFF", new String(head, "US-ASCII"));
    }

    /** Fails to prepare the first file it gets, as a corrupt download would. */
    @Implements(MediaPlayer.class)
    public static class CorruptFirstAudio extends ShadowMediaPlayer {
        /**
         * Number of prepare() calls still to fail. Because of the post-decrement, failures=1 fails
         * the first call (1 to 0) and lets the second through (0 to -1).
         */
        static int failures;

        @Implementation
        @Override
        protected void prepare() {
            if (failures-- > 0) {
                throw new IllegalStateException("corrupt audio");
            }
            super.prepare();
        }
    }

    /**
     * Audio answered with an error status, or cut off, is not played; a file that fails to prepare
     * leaves the player ready for the next.
     */
    @Test
    @Config(shadows = CorruptFirstAudio.class)
    public void failedSpeechPlaysNothingAndSparesThePlayer() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        // A one-element array so the interceptor reads a status the test changes. 500 forces an
        // error code, 200 passes the reply through, and any other value cuts the body.
        final int[] status = {500};
        StubHost.intercept(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Response response = chain.proceed(chain.request());
                // Only /text2audio replies are altered; every other request passes through as is.
                if (!chain.request().url().encodedPath().equals("/text2audio") || status[0] == 200) {
                    return response;
                }
                if (status[0] == 500) {
                    // Replaces only the status code; the original body stays.
                    return response.newBuilder().code(500).build();
                }
                // A body of unknown length (-1) whose every read throws, so the download fails
                // partway through.
                return response.newBuilder().body(ResponseBody.create(null, -1, Okio.buffer(new ForwardingSource(response.body().source()) {
                    @Override
                    public long read(Buffer sink, long count) throws IOException {
                        throw new IOException("connection reset");
                    }
                }))).build();
            }
        });
        MediaPlayer player = (MediaPlayer) field(SoundManager.class, SoundManager.getInstance(app), "mPlayer");
        // A call in the wrong state throws, as on a device.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        TTSRestApi.getInstance().speak("New order");
        StubHost.waitForHttp();
        // After an error status and then a broken body, nothing has played and the player is still
        // IDLE.
        status[0] = 0;
        TTSRestApi.getInstance().speak("New order");
        StubHost.waitForHttp();
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player).getState());

        status[0] = 200;
        // Two good downloads, with the first prepare set to fail. The second still ends STARTED,
        // even though calls made in the wrong state throw here.
        CorruptFirstAudio.failures = 1;
        TTSRestApi.getInstance().speak("New order");
        StubHost.waitForHttp();
        TTSRestApi.getInstance().speak("New order");
        StubHost.waitForHttp();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
    }
}
