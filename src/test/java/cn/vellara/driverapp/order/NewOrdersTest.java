/*
 * Checks the main screen's new orders tab against orders served by StubHost. The new and priced
 * lists load, then a pull to refresh or a neworder local broadcast reloads the new list after a
 * server record is given to another driver, and the toolbar's message item opens the message list.
 * A second test swipes the main pager, then detaches and reattaches the tab to check its pages,
 * its list and that a single neworder receiver stays registered. The static helpers walk the
 * fragment tree breadth first, read order numbers off a list's adapter as a comma-separated string
 * and wait for it; OrderDetailTest reuses them.
 */
package cn.vellara.driverapp.order;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.vellara.driverapp.common.GlobalSettings;
import cn.vellara.driverapp.R;
import cn.vellara.driverapp.StubHost;
import cn.vellara.driverapp.entity.Order;
import cn.vellara.driverapp.message.MessageListActivity;
import cn.vellara.driverapp.order.neworder.NewOrderListFragment;
import cn.vellara.driverapp.order.neworder.NewOrderTabFragment;
import cn.vellara.driverapp.order.neworder.PricedOrderListFragment;
import cn.vellara.driverapp.push.PushHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The new orders tab: the new and priced lists from the server, pull to refresh, the push refresh, messages. */
public class NewOrdersTest extends StubHost {
    @Test
    public void listsRefreshAndMessages() throws Exception {
        StubHost.login("driver1", "pass123");
        OrderListActivity activity = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        // Building the main screen runs the update check, which records a time above zero.
        assertTrue("the daily update check ran", GlobalSettings.getInstance().mLastCheckUpdate > 0);
        ListView newList = list(activity, NewOrderListFragment.class);
        ListView pricedList = list(activity, PricedOrderListFragment.class);
        waitForOrders(newList, "T1001,T1002,T1003,D2001,D2002");
        waitForOrders(pricedList, "T1008");

        // Another driver takes T1001; pulling the list down shows it gone.
        OrderDetailTest.serverOrder("T1001").put("DriverUid", 1002);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) ((android.view.View) newList.getParent());
        // SwipeRefreshLayout keeps its listener in the private mListener field; calling onRefresh
        // on it runs the same code a pull would, without the gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitForOrders(newList, "T1002,T1003,D2001,D2002");

        // A "neworder" push reloads it too.
        OrderDetailTest.serverOrder("D2001").put("DriverUid", 1002);
        // Sent through LocalBroadcastManager, so only receivers registered with that manager get
        // it.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(PushHelper.COMMAND_NEWORDER));
        waitForOrders(newList, "T1002,T1003,D2002");

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_msg, 0);
        assertEquals(MessageListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** A swiped page highlights its indicator; a new view of the new orders tab keeps its two pages and one receiver. */
    @Test
    @SuppressWarnings("unchecked")
    public void swipedPageAndRecreatedTab() throws Exception {
        StubHost.login("driver1", "pass123");
        OrderListActivity activity = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.id_viewpager)).setCurrentItem(1);
        assertTrue(activity.findViewById(R.id.id_indicator_two).findViewById(R.id.img_indicator).isSelected());
        assertFalse(activity.findViewById(R.id.id_indicator_one).findViewById(R.id.img_indicator).isSelected());

        waitForOrders(list(activity, NewOrderListFragment.class), "T1001,T1002,T1003,D2001,D2002");
        Fragment tab = fragment(activity, NewOrderTabFragment.class);
        // Detach and attach with commitNow tear down and rebuild the tab's view at once; the
        // checks after them show the rebuilt view has two pages and a reloaded list.
        activity.getSupportFragmentManager().beginTransaction().detach(tab).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(tab).commitNow();
        assertEquals(2, ((ViewPager) tab.getView().findViewById(R.id.viewpager)).getAdapter().getCount());
        ListView newList = list(activity, NewOrderListFragment.class);
        waitForOrders(newList, "T1001,T1002,T1003,D2001,D2002");
        assertTrue(newList.isShown());
        // mActions is LocalBroadcastManager's private map from action to its receiver entries;
        // exactly one for neworder means the rebuilt view left a single receiver for it.
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        assertEquals(1, ((Map<String, List<?>>) actions.get(LocalBroadcastManager.getInstance(activity))).get(PushHelper.COMMAND_NEWORDER).size());
    }

    static ListView list(OrderListActivity activity, Class<? extends Fragment> type) throws Exception {
        // The list is the view with id recyclerview_order, found in the fragment's view.
        return fragment(activity, type).getView().findViewById(R.id.recyclerview_order);
    }

    /** The fragment of this type on the main screen, or inside one of its tabs. */
    public static Fragment fragment(OrderListActivity activity, Class<? extends Fragment> type) {
        // Idling the main looper first lets pending fragment transactions and posted work run
        // before the search.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The copy grows as the loop runs: each fragment's children are appended, so the search is
        // breadth first and the first match wins, e.g. a list inside NewOrderTabFragment is
        // reached after all top-level fragments.
        List<Fragment> all = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
        for (int i = 0; i < all.size(); i++) {
            if (type.isInstance(all.get(i))) {
                return all.get(i);
            }
            all.addAll(all.get(i).getChildFragmentManager().getFragments());
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * If waitFor gives up with an AssertionError, assertEquals compares once more so the failure
     * shows expected and actual order numbers.
     */
    static void waitForOrders(final ListView list, final String expected) throws Exception {
        try {
            StubHost.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return expected.equals(orderNos(list));
                }
            });
        } catch (AssertionError e) {
            assertEquals(expected, orderNos(list));
        }
    }

    /**
     * E.g. rows T1002, T1003, D2002 give "T1002,T1003,D2002"; an empty adapter gives an empty
     * string. Every item is cast to Order.
     */
    static String orderNos(ListView list) {
        ListAdapter adapter = list.getAdapter();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            text.append(i > 0 ? "," : "").append(((Order) adapter.getItem(i)).OrderNo);
        }
        return text.toString();
    }
}
