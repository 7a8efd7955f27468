/*
 * Opens the transfer and day-rent detail screens, from a row of the new orders list or from a
 * built intent, and presses submit through the confirm dialog. It then checks the order records
 * StubHost keeps: who took each order, the bids placed, and the refusal dialogs for a taken order
 * and an expired bid. The helpers open a screen and wait for its mOrder field, press the latest
 * dialog's positive button, read or wait for its message, wait for the screen to finish, and reach
 * the server's order list by reflection on StubHost's server field. OrderMapTest reuses open,
 * detailIntent and the server lookup.
 */
package cn.vellara.driverapp.order;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.vellara.driverapp.R;
import cn.vellara.driverapp.StubHost;
import cn.vellara.driverapp.entity.Order;
import cn.vellara.driverapp.order.neworder.NewOrderListFragment;
import cn.vellara.driverapp.order.orderdetail.DayrentOrderDetailActivity;
import cn.vellara.driverapp.order.orderdetail.TransferOrderDetailActivity;
import cn.vellara.driverapp.utils.TimeUtils;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The order detail screens: grab and bid from the new orders list, the price check, the refusals, the map button. */
public class OrderDetailTest extends StubHost {
    @Before
    public void seed() throws Exception {
        StubHost.login("driver1", "pass123");
    }

    @Test
    public void grabTransferFromList() throws Exception {
        // fromList returns the intent the T1001 row starts; open points it at the detail class and
        // waits for the order.
        TransferOrderDetailActivity detail = open(TransferOrderDetailActivity.class, fromList("T1001"));
        assertEquals("Pudong Airport T2", text(detail, R.id.tv_start_addr));

        detail.findViewById(R.id.btn_map).performClick();
        Intent map = shadowOf(detail).getNextStartedActivity();
        assertEquals(OrderMapActivity.class.getName(), map.getComponent().getClassName());
        // The map screen gets the whole Order as the order serializable extra.
        assertEquals("T1001", ((Order) map.getSerializableExtra("order")).OrderNo);

        detail.findViewById(R.id.btn_submit).performClick();
        // Submit first shows a confirm dialog, and the request goes out only once its positive
        // button is pressed.
        confirm();
        waitFinishing(detail);
        // 1001 is the uid the server records for driver1, as each taking test checks.
        assertEquals(1001L, ((Number) serverOrder("T1001").get("DriverUid")).longValue());
        // A successful grab leaves the static needRefresh flag set.
        assertTrue(NewOrderListFragment.needRefresh);
    }

    @Test
    public void bidDayRentFromList() throws Exception {
        final DayrentOrderDetailActivity detail = open(DayrentOrderDetailActivity.class, fromList("D2002"));
        assertEquals("Hangzhou", text(detail, R.id.tv_start_addr));
        // the countdown shows the time left to the end of bidding (3 hours at the seed)
        final long end = ((Number) serverOrder("D2002").get("QuoteEndTime")).longValue();
        StubHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                long left = end - System.currentTimeMillis() / 1000;
                String shown = text(detail, R.id.tv_bid_time);
                // Accepting left or left + 1 allows one second to pass between the screen's update
                // and this read, e.g. a screen that shows 10800 while left here has already become
                // 10799.
                return shown.equals(TimeUtils.parseSecond(left, detail)) || shown.equals(TimeUtils.parseSecond(left + 1, detail));
            }
        });

        ((EditText) detail.findViewById(R.id.edt_bid_price)).setText("35O");
        detail.findViewById(R.id.btn_submit).performClick();
        assertEquals(detail.getString(R.string.price_format_err), dialogMessage());

        ((EditText) detail.findViewById(R.id.edt_bid_price)).setText("350");
        detail.findViewById(R.id.btn_submit).performClick();
        confirm();
        waitFinishing(detail);
        // Bids sit on the order's record as a list of maps; the first holds this driver's uid and
        // price.
        Map<String, Object> bid = firstBid("D2002");
        assertEquals(1001L, ((Number) bid.get("Uid")).longValue());
        assertEquals(350.0, ((Number) bid.get("QuotePrice")).doubleValue(), 0);

        // Opened directly by intent with productType 4 and submitted without a price, D2001 ends
        // with this driver as its DriverUid.
        DayrentOrderDetailActivity grab = open(DayrentOrderDetailActivity.class, detailIntent("D2001", 4, 1));
        grab.findViewById(R.id.btn_submit).performClick();
        confirm();
        waitFinishing(grab);
        assertEquals(1001L, ((Number) serverOrder("D2001").get("DriverUid")).longValue());
    }

    /** Transfer detail bids: a price that is no number is not sent, a number is; 1001 taken; 1002 bidding over. */
    @Test
    public void transferPriceCheckAndRefusals() throws Exception {
        TransferOrderDetailActivity bid = open(TransferOrderDetailActivity.class, detailIntent("T1002", 2, 1));
        ((EditText) bid.findViewById(R.id.edt_bid_price)).setText("12,5");
        bid.findViewById(R.id.btn_submit).performClick();
        assertEquals(bid.getString(R.string.price_format_err), dialogMessage());
        assertEquals(null, serverOrder("T1002").get("Bids"));
        ((EditText) bid.findViewById(R.id.edt_bid_price)).setText("300");
        bid.findViewById(R.id.btn_submit).performClick();
        confirm();
        waitFinishing(bid);
        assertEquals(300.0, ((Number) firstBid("T1002").get("QuotePrice")).doubleValue(), 0);

        TransferOrderDetailActivity taken = open(TransferOrderDetailActivity.class, detailIntent("T1007", 1, 1));
        // After confirming, the refusal arrives as a bid_tips dialog and the screen stays open.
        taken.findViewById(R.id.btn_submit).performClick();
        confirm();
        waitDialog(taken.getString(R.string.bid_tips));
        assertEquals(false, taken.isFinishing());

        TransferOrderDetailActivity late = open(TransferOrderDetailActivity.class, detailIntent("T1003", 3, 1));
        ((EditText) late.findViewById(R.id.edt_bid_price)).setText("100");
        late.findViewById(R.id.btn_submit).performClick();
        confirm();
        waitDialog(late.getString(R.string.time_over));
        // Besides the dialog, the countdown text turns into time_over and no bid is stored.
        assertEquals(late.getString(R.string.time_over), text(late, R.id.tv_bid_time));
        assertEquals(null, serverOrder("T1003").get("Bids"));
    }

    /** Fixed-price orders (DispatchType 1) are taken as grabs are, on both detail screens. */
    @Test
    public void takeFixedPriceOrders() throws Exception {
        // Set before the screens open, so each loaded order already has DispatchType 1.
        serverOrder("T1001").put("DispatchType", 1);
        serverOrder("D2001").put("DispatchType", 1);
        TransferOrderDetailActivity transfer = open(TransferOrderDetailActivity.class, detailIntent("T1001", 1, 1));
        transfer.findViewById(R.id.btn_submit).performClick();
        confirm();
        waitFinishing(transfer);
        DayrentOrderDetailActivity dayRent = open(DayrentOrderDetailActivity.class, detailIntent("D2001", 4, 1));
        dayRent.findViewById(R.id.btn_submit).performClick();
        confirm();
        waitFinishing(dayRent);
        assertEquals(1001L, ((Number) serverOrder("T1001").get("DriverUid")).longValue());
        assertEquals(1001L, ((Number) serverOrder("D2001").get("DriverUid")).longValue());
    }

    /** The new orders list as the driver sees it; the intent its row opens. */
    static Intent fromList(String orderNo) throws Exception {
        // Each call builds a new main screen; waiting for all five orders ensures the row index
        // below matches what is shown.
        OrderListActivity list = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        ListView newList = NewOrdersTest.list(list, NewOrderListFragment.class);
        NewOrdersTest.waitForOrders(newList, "T1001,T1002,T1003,D2001,D2002");
        // row is the order's position in the shown list, e.g. D2002 is at 4 in
        // "T1001,T1002,T1003,D2001,D2002".
        int row = Arrays.asList(NewOrdersTest.orderNos(newList).split(",")).indexOf(orderNo);
        newList.performItemClick(null, row, row);
        return shadowOf(list).getNextStartedActivity();
    }

    static Intent detailIntent(String orderNo, int productType, int from) {
        // The three extras orderno, productType and from are all the detail screens get from these
        // intents.
        return new Intent().putExtra("orderno", orderNo).putExtra("productType", productType).putExtra("from", from);
    }

    /** Starts a detail screen and waits until the order is bound to it. */
    static <T extends Activity> T open(Class<T> type, Intent intent) throws Exception {
        // setClass points the intent at the requested screen even when it came from the list with
        // its own component.
        final T activity = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
        StubHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // getDeclaredField looks only at the concrete class, so each type passed to open
                // must declare mOrder itself.
                Field order = activity.getClass().getDeclaredField("mOrder");
                order.setAccessible(true);
                return order.get(activity) != null;
            }
        });
        return activity;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void confirm() {
        // Idling the main looper first lets a dialog posted by the click show before it is
        // fetched.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    public static String dialogMessage() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        // Null when the latest dialog is no longer showing or has no message view, so a wait keeps
        // polling rather than matching a closed dialog's text.
        return dialog.isShowing() && message != null ? message.getText().toString() : null;
    }

    static void waitDialog(final String message) throws Exception {
        try {
            StubHost.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return message.equals(dialogMessage());
                }
            });
        } catch (AssertionError e) {
            // A second comparison after a timeout so the failure shows expected and actual
            // messages.
            assertEquals(message, dialogMessage());
        }
    }

    public static void waitFinishing(final Activity activity) throws Exception {
        try {
            StubHost.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return activity.isFinishing();
                }
            });
        } catch (AssertionError e) {
            // The failure names the message on screen, which tells a refusal apart from a screen
            // that just never closed.
            throw new AssertionError("still open, showing: " + dialogMessage());
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> firstBid(String orderNo) throws Exception {
        // Only the first bid is read, since each test places one bid per order.
        return ((List<Map<String, Object>>) serverOrder(orderNo).get("Bids")).get(0);
    }

    /** The stand-in server's record of an order, as it stands now. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> serverOrder(String orderNo) throws Exception {
        // server is a static field of StubHost, hence get(null); the map returned is the live
        // record, so the tests' put calls change what the server serves next.
        Field server = StubHost.class.getDeclaredField("server");
        server.setAccessible(true);
        Field orders = server.getType().getDeclaredField("orders");
        orders.setAccessible(true);
        // Linear search by OrderNo; the first match is returned.
        for (Map<String, Object> order : (List<Map<String, Object>>) orders.get(server.get(null))) {
            if (orderNo.equals(order.get("OrderNo"))) {
                return order;
            }
        }
        throw new AssertionError("no order " + orderNo);
    }
}
