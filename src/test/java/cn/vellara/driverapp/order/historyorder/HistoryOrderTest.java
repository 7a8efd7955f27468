/*
 * Drives the order history screen against the server set up by StubHost and checks three things:
 * which orders each list request brings back, the week and month date ranges the requests ask for,
 * and the driven distance on the detail screen. An interceptor installed before the activity is
 * built copies the JSON body of every order-list request into sent. Every click then waits for
 * exactly one more entry there and for the refresh spinner to stop, so last() reads the request
 * behind the rows being checked. show() steps the range with the arrow buttons until it covers a
 * given time.
 */
package cn.vellara.driverapp.order.historyorder;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.vellara.driverapp.R;
import cn.vellara.driverapp.StubHost;
import cn.vellara.driverapp.common.Urls;
import cn.vellara.driverapp.entity.Order;
import cn.vellara.driverapp.order.orderdetail.TransferOrderDetailActivity;

import java.io.IOException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** History: the list the server gives for the shown week or month, and its detail. */
public class HistoryOrderTest extends StubHost {
    /** Bodies of the Order/OrderList requests the app sends, in order. */
    private final List<JSONObject> sent = Collections.synchronizedList(new ArrayList<JSONObject>());
    /**
     * Built once per test in open(). The helpers read its views, its adapter and its spinner
     * directly.
     */
    private HistoryOrderActivity history;

    /**
     * Order matters here. The recorder must be in place before the activity is built, or its first
     * list request, which awaitReply(1) waits for, would not be counted.
     */
    @Before
    public void open() throws Exception {
        StubHost.login("driver1", "pass123");
        recordOrderLists();
        history = Robolectric.buildActivity(HistoryOrderActivity.class).setup().get();
        awaitReply(1);
    }

    @Test
    public void listsFinishedOrCancelledAndOpensDetailWithDrivenDistance() throws Exception {
        // Epoch seconds, the unit that BegenTime and EndTime are compared in by show().
        long now = System.currentTimeMillis() / 1000;
        show(now - 2 * 86400 + 50 * 60); // T1005 finished then
        assertEquals(2, last().getInt("OrderType"));
        assertEquals("[T1005]", rows().toString());

        // The status button toggles the kind of list. Its request carries OrderType 7 and the
        // header label changes, and show() then steps the range to the cancellation time.
        click(R.id.btn_order_status);
        show(now - 86400 - 2 * 3600); // T1006 cancelled then
        assertEquals(7, last().getInt("OrderType"));
        assertEquals("[T1006]", rows().toString());
        assertEquals("Cancelled orders", ((TextView) history.findViewById(R.id.tv_money_sum)).getText().toString());
        // Toggling back brings the finished list again, once the range is stepped back to T1005's
        // time.
        click(R.id.btn_order_status);
        show(now - 2 * 86400 + 50 * 60);
        assertEquals("[T1005]", rows().toString());

        ListView list = (ListView) history.findViewById(R.id.recyclerview_order);
        // Taps the first row. The started detail intent carries from=4, and the detail screen
        // built next receives that intent unchanged.
        list.performItemClick(null, 0, 0);
        Intent detail = shadowOf(history).getNextStartedActivity();
        assertEquals(TransferOrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(4, detail.getIntExtra("from", 0));
        final TransferOrderDetailActivity screen = Robolectric.buildActivity(TransferOrderDetailActivity.class, detail).setup().get();
        // The detail fetches its track over HTTP, so the test polls until the distance text holds
        // a km value.
        StubHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return distance(screen).contains("km");
            }
        });
        // The six recorded fixes of T1005 add up to about 31 km in its 50 minutes.
        Matcher m = Pattern.compile("([0-9.]+)km，50 min").matcher(distance(screen));
        // The pattern needs the fullwidth comma and exactly 50 min. The km figure is then bounded
        // to 30–33 rather than matched exactly.
        assertTrue(distance(screen), m.matches());
        double km = Double.parseDouble(m.group(1));
        assertTrue(distance(screen), km > 30 && km < 33);
    }

    @Test
    public void weekAndMonthRangesMoveByOneUnitAndNotPastNow() throws Exception {
        // Ranges come from the local date, and a week runs Monday to Sunday. On a Wednesday, for
        // example, the first request covers the Monday two days back through the Sunday four days
        // ahead.
        LocalDate today = LocalDate.now();
        LocalDate monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        assertRange(monday, monday.plusDays(6));
        click(R.id.img_left_button);
        assertRange(monday.minusWeeks(1), monday.minusDays(1));
        click(R.id.img_right_button);
        assertRange(monday, monday.plusDays(6));
        // A right click on the current week still sends a request, since click() waits for one.
        // The range stays put and never moves past the week holding today.
        click(R.id.img_right_button);
        assertRange(monday, monday.plusDays(6));

        // In month mode the first request covers the whole current month, from day 1 to
        // lengthOfMonth(), e.g. 1–30 in a 30-day month.
        click(R.id.btn_date_type);
        LocalDate first = today.withDayOfMonth(1);
        assertRange(first, today.withDayOfMonth(today.lengthOfMonth()));
        click(R.id.img_left_button);
        assertRange(first.minusMonths(1), first.minusDays(1));
        click(R.id.img_left_button);
        assertRange(first.minusMonths(2), first.minusMonths(1).minusDays(1));
        // Three steps right from two months back: the first two return to the current month and
        // the third leaves it there.
        click(R.id.img_right_button);
        click(R.id.img_right_button);
        click(R.id.img_right_button);
        assertRange(first, today.withDayOfMonth(today.lengthOfMonth()));

        click(R.id.btn_date_type);
        assertRange(monday, monday.plusDays(6));
    }

    @Test
    public void noOrdersOrTrackWithoutData() throws Exception {
        // Set after open() has already loaded a list with data. Only the reload sent by the next
        // click and the detail's track fetch come back empty.
        StubHost.noData(Urls.GetOrderListUrl, Urls.GetTrackHistory);
        click(R.id.img_left_button);
        assertEquals("[]", rows().toString());
        assertEquals(View.VISIBLE, history.findViewById(R.id.no_order).getVisibility());

        // Built by hand with the extras a row click would give, because the list is now empty. The
        // duration still reads 50 min while the distance falls to 0.00 km.
        Intent detail = new Intent(history, TransferOrderDetailActivity.class).putExtra("orderno", "T1005").putExtra("productType", 2).putExtra("from", 4);
        final TransferOrderDetailActivity screen = Robolectric.buildActivity(TransferOrderDetailActivity.class, detail).setup().get();
        StubHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return distance(screen).equals("0.00km，50 min");
            }
        });
    }

    /** The last request asked for 00:00:00 of the first day to 23:59:59 of the last. */
    private void assertRange(LocalDate firstDay, LocalDate lastDay) throws Exception {
        // Example: a week starting on a Monday expects BegenTime at that Monday 00:00:00 and
        // EndTime at Sunday 23:59:59 local time, both in epoch seconds.
        assertEquals(seconds(firstDay.atStartOfDay()), last().getLong("BegenTime"));
        assertEquals(seconds(lastDay.atTime(23, 59, 59)), last().getLong("EndTime"));
    }

    private static long seconds(LocalDateTime time) {
        // Uses the JVM's default zone, so the expected boundaries are local midnights.
        return time.atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    /** Steps back or forward until the shown range holds the time. */
    private void show(long time) throws Exception {
        // Each loop is capped at three clicks. While BegenTime is after the time, it goes back one
        // range. E.g. if the week starts today and the time is two days earlier, one left click
        // moves to last week, which holds it.
        for (int k = 0; k < 3 && last().getLong("BegenTime") > time; k++) {
            click(R.id.img_left_button);
        }
        // Then it moves forward while the range ends before the time. If neither loop clicks, no
        // request is sent and the current list stays.
        for (int k = 0; k < 3 && last().getLong("EndTime") < time; k++) {
            click(R.id.img_right_button);
        }
    }

    private void click(int id) throws Exception {
        // Counts before clicking, so the wait targets the request this click sends rather than an
        // earlier one.
        int before = sent.size();
        history.findViewById(id).performClick();
        awaitReply(before + 1);
    }

    private void awaitReply(final int requests) throws Exception {
        StubHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both conditions must hold at once: exactly the expected number of requests, and
                // the refresh spinner stopped. Rows or labels are read only after that.
                return sent.size() == requests && !history.mSwipeRefreshWidget.isRefreshing();
            }
        });
    }

    private JSONObject last() {
        // Throws if nothing was recorded. open() makes sure there is at least one entry.
        return sent.get(sent.size() - 1);
    }

    private List<String> rows() {
        List<String> out = new ArrayList<String>();
        // Reads order numbers from the adapter rather than from child views, so the result does
        // not depend on which rows are laid out.
        for (int i = 0; i < history.mBaseOrderAdapter.getCount(); i++) {
            out.add(((Order) history.mBaseOrderAdapter.getItem(i)).OrderNo);
        }
        return out;
    }

    private static String distance(TransferOrderDetailActivity screen) {
        return ((TextView) screen.findViewById(R.id.tv_distance)).getText().toString();
    }

    /** Puts a recorder in front of the app's HTTP client (which the application set up). */
    private void recordOrderLists() throws Exception {
        // Requests go through the app's client. Only bodies sent to /Order/OrderList are recorded,
        // and every request then proceeds unchanged.
        StubHost.intercept(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                if (request.url().encodedPath().endsWith("/Order/OrderList")) {
                    Buffer body = new Buffer();
                    // Writes the body into a buffer to parse it. A body that is not JSON becomes
                    // an IOException, which fails that call.
                    request.body().writeTo(body);
                    try {
                        sent.add(new JSONObject(body.readUtf8()));
                    } catch (org.json.JSONException e) {
                        throw new IOException(e);
                    }
                }
                return chain.proceed(request);
            }
        });
    }
}
