/*
 * Runs VellaraService and LocationUploader against the local server: simulated GPS fixes passing
 * through AMap's client, upload passes whose result depends on the server's reply, and the
 * service's stop on token expiry. DistanceHelper is checked on fixed points without the server.
 * The AmapOption shadow records the interval the app sets on AMap's client; the package is
 * instrumented so Robolectric can shadow that class. StubHost.resetApp does not restore Urls,
 * Constants.isDebug or the uploader's intervals, so tests that change them put them back in
 * finally blocks.
 */
package cn.vellara.driverapp.location;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import cn.vellara.driverapp.R;
import cn.vellara.driverapp.StubHost;
import cn.vellara.driverapp.common.Constants;
import cn.vellara.driverapp.common.GlobalSettings;
import cn.vellara.driverapp.common.Urls;
import cn.vellara.driverapp.service.VellaraService;
import cn.vellara.driverapp.utils.DistanceHelper;
import cn.vellara.driverapp.utils.http.HttpRequest;
import cn.vellara.driverapp.utils.http.TokenExpiredInterceptor;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The location service, LocationUploader's upload pass and DistanceHelper's distances. */
@Config(shadows = LocationTest.AmapOption.class, instrumentedPackages = "com.amap.api.location.AMapLocationClient")
public class LocationTest extends StubHost {
    /**
     * The application of this test's sandbox; every test here works through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The server's track of the signed-in driver for the last and next minute. */
    private JSONArray track() throws Exception {
        // The server's times are in seconds; the window spans one minute either side of now.
        long now = System.currentTimeMillis() / 1000;
        // A synchronous call on the test thread, so it does not need the main looper to run.
        String body = HttpRequest.post(Urls.GetTrackHistory).addJsonParamer("BeginTime", now - 60)
                .addJsonParamer("EndTime", now + 60).build().execute().body().string();
        // getJSONArray throws if Data is null or not an array.
        return new JSONObject(body).getJSONArray("Data");
    }

    @Test
    public void serviceUploadsAmapFixesUntilTokenExpires() throws Exception {
        // Not the server's values: its SysConfig reply, asked for at the app's start, sets them.
        LocationUploader.FASTEST_INTERVAL = 1;
        LocationUploader.UPDATE_INTERVAL = 1;
        LocationUploader.UPLOAD_INTERVAL = 600000;
        // Reset to 0 so the later check for 1000 shows setLocationOption was called with the
        // server's value.
        AmapOption.interval = 0;
        StubHost.login("driver1", "pass123");
        StubHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // All three must hold, since each started at the value 1 and only the SysConfig
                // reply overwrites them.
                return LocationUploader.FASTEST_INTERVAL == 1000 && LocationUploader.UPDATE_INTERVAL == 5000
                        && LocationUploader.UPLOAD_INTERVAL == 20000;
            }
        });

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Flags 0 and start id 1.
        VellaraService service = Robolectric.buildService(VellaraService.class).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.running_title), shadowOf(notification).getContentTitle());
        // AMap polls at the server's interval, which came in after the app's start.
        assertEquals(1000, AmapOption.interval);

        final Location gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setLatitude(31.2304);
        gps.setLongitude(121.4737);
        gps.setAccuracy(5);
        gps.setSpeed(6);
        StubHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The fix is given the current wall and elapsed times on each try, so each
                // simulated fix is fresh.
                gps.setTime(System.currentTimeMillis());
                gps.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(gps);
                // Moves the main looper clock one second per try, past AMap's 1000 ms poll
                // interval.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                // Passes only once the current location came through AMap, not a raw
                // LocationManager fix.
                return "Amap".equals(GlobalSettings.getInstance().currentLocation.mProvider);
            }
        });
        // Uploads at once instead of waiting out the 20000 ms upload interval.
        LocationUploader.getInstance(app).sendNow();
        StubHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return track().length() > 0;
            }
        });
        JSONObject fix = track().getJSONObject(0);
        // AMap reports GCJ-02, a few hundred metres off the simulated WGS-84 point.
        assertEquals(31.2304, fix.getDouble("Lat"), 0.01);
        assertEquals(121.4737, fix.getDouble("Lng"), 0.01);
        assertEquals("Amap", fix.getString("Provider"));

        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(TokenExpiredInterceptor.TOKEN_EXPIRED_ACTION));
        // LocalBroadcastManager delivers through the main looper, so it must run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /**
     * Started before the device id is known, the service starts the uploader on a later start; on
     * API 26 its notification has a channel; once destroyed, it no longer hears the broadcast.
     */
    @Test
    public void serviceWaitsForDeviceIdAndLeavesNoReceiver() throws Exception {
        // Saved so the id can be put back before the second start command.
        String deviceId = GlobalSettings.getInstance().mLocalDeviceID;
        GlobalSettings.getInstance().mLocalDeviceID = "";
        // Set only around create and the first start so the service builds its notification for
        // API 26; finally restores 35 even if they throw.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 26);
        ServiceController<VellaraService> first;
        try {
            first = Robolectric.buildService(VellaraService.class).create().startCommand(0, 1);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        assertEquals("cn.vellara.driverapp.ServiceNotificationChannelID",
                shadowOf(first.get()).getLastForegroundNotification().getChannelId());
        // Without a device id the first start leaves the uploader without an upload thread.
        assertNull(LocationUploader.getInstance(app).uploadThread);
        GlobalSettings.getInstance().mLocalDeviceID = deviceId;
        // A second start command, id 2, on the same service now that the id is back.
        first.startCommand(0, 2);
        assertNotNull(LocationUploader.getInstance(app).uploadThread);

        first.destroy();
        // Created but not started; it should still be registered for the broadcast.
        VellaraService second = Robolectric.buildService(VellaraService.class).create().get();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(TokenExpiredInterceptor.TOKEN_EXPIRED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The destroyed service must not react, showing its receiver was unregistered on destroy.
        assertFalse(shadowOf(first.get()).isStoppedBySelf());
        assertTrue(shadowOf(second).isStoppedBySelf());
    }

    /** Notes the interval that the app asks AMap's location client for. */
    @Implements(AMapLocationClient.class)
    public static class AmapOption {
        /**
         * Static because Robolectric makes a shadow for each client instance; the first test sets
         * it to 0 before starting the service.
         */
        static long interval;
        @RealObject
        AMapLocationClient real;

        @Implementation
        public void setLocationOption(AMapLocationClientOption option) {
            // Records the interval, then directlyOn runs the real method so the client still gets
            // the option.
            interval = option.getInterval();
            Shadow.directlyOn(real, AMapLocationClient.class, "setLocationOption",
                    ClassParameter.from(AMapLocationClientOption.class, option));
        }
    }

    /**
     * Counts upload passes by their log line under the "LocationLog" tag; ShadowLog keeps the
     * lines of the whole test, so the count only grows.
     */
    private int passes() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LocationLog")) {
            if (item.msg.startsWith("location list size:")) {
                count++;
            }
        }
        return count;
    }

    /** Runs one upload pass now and waits for its end (the pass logs it). */
    private void pass(final LocationUploader uploader) throws Exception {
        // The count before sendNow; a pass has ended once it goes above this.
        final int before = passes();
        uploader.sendNow();
        StubHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return passes() > before;
            }
        });
    }

    @Test
    public void uploadPassKeepsDropsOrClearsByReplyCode() throws Exception {
        StubHost.login("driver1", "pass123");
        String uploadUrl = Urls.UploadLocationUrl;
        Constants.isDebug = true;
        // Long enough that only sendNow starts a pass within the test.
        LocationUploader.UPLOAD_INTERVAL = 600000;
        final LocationUploader uploader = LocationUploader.getInstance(app);
        long now = System.currentTimeMillis() / 1000;
        // Timestamps one second apart in the order of the list.
        final LocationInfo a = new LocationInfo(31.20, 121.40, 8f, 0f, 5f, 1, now - 2, "Amap");
        final LocationInfo b = new LocationInfo(31.21, 121.40, 8f, 0f, 5f, 1, now - 1, "Amap");
        final LocationInfo late = new LocationInfo(31.22, 121.40, 8f, 0f, 5f, 1, now, "Amap");
        // A fix that comes in while the 200 is on its way, just before the uploaded ones go.
        uploader.locationList = new ArrayList<LocationInfo>() {
            @Override
            public List<LocationInfo> subList(int from, int to) {
                // Adds late only once, however often subList is called.
                if (!contains(late)) {
                    add(late);
                }
                return super.subList(from, to);
            }
        };
        // ArrayList.addAll does not go through subList, so late is not added yet.
        uploader.locationList.addAll(Arrays.asList(a, b));
        try {
            // init before start; both are needed before sendNow runs a pass.
            uploader.init();
            uploader.start();
            // A path the server has no route for, so this pass gets no successful reply.
            Urls.UploadLocationUrl = Urls.BaseUrl + "/App/Nowhere";
            pass(uploader);
            // The failed pass kept both fixes and, as late is absent, never called subList.
            assertEquals(Arrays.asList(a, b), uploader.locationList);

            Urls.UploadLocationUrl = uploadUrl;
            pass(uploader);
            // The successful pass removed just the two fixes it uploaded; late, added during the
            // pass, stays.
            assertEquals(Arrays.asList(late), uploader.locationList);
            // Two fixes stored on the server, so late was not sent.
            assertEquals(2, track().length());

            // With no token the pass drops what is queued: late and the new fix, two in all,
            // leaving 0.
            GlobalSettings.getInstance().mToken = null;
            uploader.locationList.add(new LocationInfo(31.23, 121.40, 8f, 0f, 5f, 1, now + 1, "Amap"));
            pass(uploader);
            assertEquals(0, uploader.locationList.size());
        } finally {
            Urls.UploadLocationUrl = uploadUrl;
            Constants.isDebug = false;
            LocationUploader.UPLOAD_INTERVAL = 20000;
        }
    }

    @Test
    public void countDistanceSkipsStillAndNonGpsAmapFixes() {
        // The five fixes share a timestamp of 0 and differ only in the arguments that the names
        // stand for.
        LocationInfo start = new LocationInfo(31.20, 121.40, 8f, 0f, 5f, 1, 0, "Amap");
        LocationInfo still = new LocationInfo(31.21, 121.40, 0f, 0f, 5f, 1, 0, "Amap");
        LocationInfo network = new LocationInfo(31.21, 121.40, 8f, 0f, 5f, 2, 0, "Amap");
        LocationInfo gps = new LocationInfo(31.21, 121.40, 8f, 0f, 5f, 1, 0, "Amap");
        LocationInfo google = new LocationInfo(31.21, 121.40, 8f, 0f, 5f, 0, 0, "Google");

        // A fix named still ends a leg that counts 0.
        assertEquals(0f, DistanceHelper.countDistance(start, still), 0f);
        assertEquals(0f, DistanceHelper.countDistance(start, network), 0f);
        // The two points differ by 0.01 degrees of latitude, about 1.109 in the units
        // countDistance returns.
        float leg = DistanceHelper.countDistance(start, gps);
        assertEquals(1.109f, leg, 0.002f);
        // A Google fix with the same point counts the same as the GPS one.
        assertEquals(leg, DistanceHelper.countDistance(start, google), 1e-6f);
        // Only the leg into the still fix is left out; the leg out of it counts.
        assertEquals(2 * leg, DistanceHelper.countDistance(Arrays.asList(start, gps, still, start)), 1e-5f);
        // longitude first, on a sphere
        assertEquals(1.111, DistanceHelper.getAccurancyDistance(121.40, 31.20, 121.40, 31.21), 0.001);
    }
}
