/*
 * Exercises the servicing side of the app after login. This covers the servicing tab's list, the
 * waiting screens that step an order through its stages before service, and the serving screen
 * with its timer, distance and slide-to-finish button. It also checks how those controls behave
 * before the order has loaded. call() posts JSON directly through the app's HttpRequest client, so
 * a test can set server state first, such as starting a service or uploading a track, and read an
 * order back afterwards with order(). Screens are built with Robolectric and polled with
 * StubHost.waitFor, because their data arrives over HTTP.
 */
package cn.vellara.driverapp.order.servicingorder;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.vellara.driverapp.R;
import cn.vellara.driverapp.StubHost;
import cn.vellara.driverapp.WebActivity;
import cn.vellara.driverapp.common.Urls;
import cn.vellara.driverapp.location.LocationUploader;
import cn.vellara.driverapp.order.NewOrdersTest;
import cn.vellara.driverapp.order.OrderListActivity;
import cn.vellara.driverapp.order.orderdetail.TransferOrderDetailActivity;
import cn.vellara.driverapp.utils.SlideButton;
import cn.vellara.driverapp.utils.http.HttpRequest;
import cn.vellara.driverapp.utils.http.RequestBuilder;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The servicing tab, the waiting screens and serving an order, with the stand-in server. */
public class ServicingTest extends StubHost {
    @Before
    public void seed() throws Exception {
        StubHost.login("driver1", "pass123");
    }

    /** A POST through the app's own client, answered at once. */
    static JSONObject call(String url, Object... keyValues) throws Exception {
        // Arguments alternate key then value, e.g. call(url, "OrderNo", "T1004") adds the pair
        // OrderNo/T1004. An odd count throws ArrayIndexOutOfBoundsException, and a non-String key
        // throws ClassCastException.
        RequestBuilder request = HttpRequest.post(url);
        for (int i = 0; i < keyValues.length; i += 2) {
            request.addJsonParamer((String) keyValues[i], keyValues[i + 1]);
        }
        // The whole reply body is parsed as one JSON object, so a reply that is not JSON throws
        // JSONException.
        return new JSONObject(request.build().execute().body().string());
    }

    static JSONObject order(String orderNo) throws Exception {
        // Returns the order's Data object, where ServiceStatus and Travels are read by the checks.
        return call(Urls.GetOrderDetailUrl, "OrderNo", orderNo).getJSONObject("Data");
    }

    @Test
    public void servicingTabWaitingStagesThenServing() throws Exception {
        OrderListActivity main = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        // The second indicator switches to the servicing tab. The loop keeps the last
        // ServicingOrderListFragment it finds. If none is attached, tab stays null and the wait
        // below hits a NullPointerException.
        main.findViewById(R.id.id_indicator_two).performClick();
        ServicingOrderListFragment found = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ServicingOrderListFragment) {
                found = (ServicingOrderListFragment) fragment;
            }
        }
        final ServicingOrderListFragment tab = found;
        StubHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Two servicing orders are expected. The clicks below treat row 0 as transfer
                // T1004 and row 1 as day rent D2003.
                return tab.mListview.getCount() == 2;
            }
        });

        // Transfer T1004: the three stages, each reported to the server, then the serving screen.
        tab.mListview.performItemClick(null, 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TransferOrderWaittingStartActivity.class.getName(), intent.getComponent().getClassName());
        final TransferOrderWaittingStartActivity waiting = Robolectric.buildActivity(TransferOrderWaittingStartActivity.class, intent).setup().get();
        final Button next = (Button) waiting.findViewById(R.id.btn_submit);
        // Button labels expected in turn. Each click reports a stage to the server, and the next
        // label appears only after the reply, so every round waits for its label before clicking.
        int[] labels = {R.string.start_to_get_in_location, R.string.arrive_get_in_location, R.string.start_service};
        for (int stage = 0; stage < 3; stage++) {
            final String label = waiting.getString(labels[stage]);
            StubHost.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return next.isShown() && label.equals(next.getText().toString());
                }
            });
            // The menu checks run only once, while the order is still at its first stage.
            if (stage == 0) {
                shadowOf(waiting).clickMenuItem(R.id.action_reassign);
                intent = shadowOf(waiting).getNextStartedActivity();
                assertEquals(DispatchOrderActivity.class.getName(), intent.getComponent().getClassName());
                assertEquals("T1004", intent.getStringExtra("orderno"));
                shadowOf(waiting).clickMenuItem(R.id.action_pickup_card);
                intent = shadowOf(waiting).getNextStartedActivity();
                assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
                assertEquals(Urls.PickUpCardWebUrl, intent.getStringExtra("url"));
            }
            next.performClick();
        }
        // The third click starts service. The screen finishes, opens the serving screen for T1004,
        // and the server's ServiceStatus then reads 3.
        StubHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return waiting.isFinishing();
            }
        });
        intent = shadowOf(waiting).getNextStartedActivity();
        assertEquals(ServicingOrderActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("T1004", intent.getStringExtra("orderno"));
        assertEquals(3, order("T1004").getInt("ServiceStatus"));

        // Day rent D2003: a stage belongs to its current travel (day 2); reassigning closes the screen.
        tab.mListview.performItemClick(null, 1, 1);
        intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DayrentOrderWaittingStartActivity.class.getName(), intent.getComponent().getClassName());
        final DayrentOrderWaittingStartActivity day = Robolectric.buildActivity(DayrentOrderWaittingStartActivity.class, intent).setup().get();
        final Button dayNext = (Button) day.findViewById(R.id.btn_submit);
        StubHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dayNext.isShown();
            }
        });
        dayNext.performClick();
        StubHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return day.getString(R.string.arrive_get_in_location).equals(dayNext.getText().toString());
            }
        });
        // After one click, travel 0 reads 4 and travel 1 reads 1, so the stage was written to the
        // second travel only.
        JSONArray travels = order("D2003").getJSONArray("Travels");
        assertEquals(4, travels.getJSONObject(0).getInt("ServiceStatus"));
        assertEquals(1, travels.getJSONObject(1).getInt("ServiceStatus"));
        shadowOf(day).clickMenuItem(R.id.action_reassign);
        // Here reassigning starts the dispatch screen for a result. Delivering result code 1
        // finishes the waiting screen at once, with no wait in between.
        ShadowActivity.IntentForResult dispatch = shadowOf(day).getNextStartedActivityForResult();
        assertEquals(DispatchOrderActivity.class.getName(), dispatch.intent.getComponent().getClassName());
        shadowOf(day).receiveResult(dispatch.intent, 1, null);
        assertTrue(day.isFinishing());
    }

    @Test
    public void servingCountsTimeAndKmThenSlideFinishes() throws Exception {
        // Service began ten minutes ago and two fixes were recorded since.
        long now = System.currentTimeMillis() / 1000;
        // Back-dates the start of service by 600 s for T1004, with ProductType 1 and StatusType 3.
        call(Urls.StartServiceUrl, "OrderNo", "T1004", "ProductType", 1, "StatusType", 3, "Timestamp", now - 600);
        // The two fixes differ by 0.01° of latitude at the same longitude. A degree of latitude is
        // about 111 km, so that is about 1.11 km.
        JSONArray fixes = new JSONArray()
                .put(new JSONObject("{lat:31.20,lng:121.40,speed:8,bearing:0,provider:'Amap',type:1,accuracy:5}").put("time", now - 300))
                .put(new JSONObject("{lat:31.21,lng:121.40,speed:8,bearing:0,provider:'Amap',type:1,accuracy:5}").put("time", now - 200));
        call(Urls.UploadLocationUrl, "locations", fixes);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServicingOrderActivity.class)
                .putExtra("orderno", "T1004").putExtra("productType", 1);
        final ServicingOrderActivity serving = Robolectric.buildActivity(ServicingOrderActivity.class, intent).setup().get();
        final TextView km = (TextView) serving.findViewById(R.id.travel_long);
        // A live fix 1.1 km further on: the recorded track plus this leg.
        StubHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll repeats the same live fix at 31.22, another 0.01° north. The recorded
                // 1.11 km plus this leg's 1.11 km gives 2.22. idleFor advances the main looper by
                // a second so delayed label updates run.
                LocationUploader.getInstance(serving).LocationChangeCall(31.22, 121.40, 8f, 0f, 5f, 1, 0, "Amap");
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return "2.22".equals(km.getText().toString());
            }
        });
        // Ten minutes have passed since the back-dated start, so hours and minutes read 00:10 and
        // only the seconds vary.
        String time = ((TextView) serving.findViewById(R.id.travel_time)).getText().toString();
        assertTrue(time, time.startsWith("00:10:"));

        // The all-travel menu opens the order detail with from=3, whereas the history list opens
        // it with from=4.
        shadowOf(serving).clickMenuItem(R.id.action_all_travel);
        intent = shadowOf(serving).getNextStartedActivity();
        assertEquals(TransferOrderDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(3, intent.getIntExtra("from", 0));

        // Sliding to the end finishes the order. The screen closes, the server's ServiceStatus
        // becomes 4, and the tab's static needRefresh flag is set.
        slide(serving);
        StubHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return serving.isFinishing();
            }
        });
        assertEquals(4, order("T1004").getInt("ServiceStatus"));
        assertTrue(ServicingOrderListFragment.needRefresh);
    }

    @Test
    public void controlsBeforeTheOrderLoads() throws Exception {
        // Holds back the order detail reply, so every control below is used while the screen has
        // no order data.
        final CountDownLatch reply = new CountDownLatch(1);
        StubHost.intercept(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // Only detail requests whose URL carries a query string are held, for up to 10
                // seconds on the HTTP thread. All other requests pass straight through.
                if (chain.request().url().toString().startsWith(Urls.GetOrderDetailUrl + "?")) {
                    try {
                        reply.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                return chain.proceed(chain.request());
            }
        });
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServicingOrderActivity.class)
                .putExtra("orderno", "T1004").putExtra("productType", 1);
        ServicingOrderActivity serving = Robolectric.buildActivity(ServicingOrderActivity.class, intent).setup().get();
        // With no order loaded, the call, passenger, navigation, both menu items and the slide
        // must start no screen and must not finish this one.
        serving.findViewById(R.id.img_connect_call).performClick();
        serving.findViewById(R.id.img_connect_passenger).performClick();
        serving.onClickNavigation(null);
        shadowOf(serving).clickMenuItem(R.id.action_all_travel);
        shadowOf(serving).clickMenuItem(R.id.action_upload_photo);
        slide(serving);
        // Released before the checks, so the held HTTP thread does not sit out its full 10
        // seconds.
        reply.countDown();
        assertEquals(null, shadowOf(serving).getNextStartedActivity());
        assertEquals(false, serving.isFinishing());
    }

    @Test
    public void emptyTabsWithoutData() throws Exception {
        // Only the list URL returns no data. The servicing tab then has no rows and shows its
        // empty-state view.
        StubHost.noData(Urls.GetOrderListUrl);
        OrderListActivity main = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        StubHost.waitForHttp();
        ServicingOrderListFragment tab = (ServicingOrderListFragment) NewOrdersTest.fragment(main, ServicingOrderListFragment.class);
        assertEquals(0, tab.mListview.getCount());
        assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.no_order).getVisibility());
    }

    /** Slides the finish button to its end. */
    static void slide(ServicingOrderActivity serving) {
        SlideButton slide = (SlideButton) serving.findViewById(R.id.btn_confirm);
        // The touch goes down at (h/2, h/2), mid-height and half a height in from the left edge.
        // It then moves to the full width in one step 100 ms later. No ACTION_UP follows, so
        // finishing has to come from the move alone.
        float half = slide.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        slide.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, half, half, 0));
        slide.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, slide.getWidth(), half, 0));
    }

    @Test
    public void photoUploadResultFinishesTheDayRentTravel() throws Exception {
        // Puts D2003 into service before the screen opens, with ProductType 4, StatusType 3 and
        // TId 5.
        call(Urls.StartServiceUrl, "OrderNo", "D2003", "ProductType", 4, "StatusType", 3, "TId", 5);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServicingOrderActivity.class)
                .putExtra("orderno", "D2003").putExtra("productType", 4);
        final ServicingOrderActivity serving = Robolectric.buildActivity(ServicingOrderActivity.class, intent).setup().get();
        // The title changes to the order number once the order has loaded. Only then is the photo
        // menu used, since controlsBeforeTheOrderLoads shows it does nothing before that.
        StubHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "D2003".equals(serving.getTitle().toString());
            }
        });
        shadowOf(serving).clickMenuItem(R.id.action_upload_photo);
        ShadowActivity.IntentForResult photos = shadowOf(serving).getNextStartedActivityForResult();
        assertEquals(OrderPhotoUploadActivity.class.getName(), photos.intent.getComponent().getClassName());
        assertEquals("D2003", photos.intent.getStringExtra("orderno"));
        assertEquals(0, photos.requestCode);

        // Result code 1 from the photo screen completes the current travel. The screen finishes,
        // and both travel 1 and the whole order read ServiceStatus 4.
        shadowOf(serving).receiveResult(photos.intent, 1, null);
        StubHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return serving.isFinishing();
            }
        });
        JSONObject order = order("D2003");
        assertEquals(4, order.getJSONArray("Travels").getJSONObject(1).getInt("ServiceStatus"));
        assertEquals(4, order.getInt("ServiceStatus"));
    }
}
