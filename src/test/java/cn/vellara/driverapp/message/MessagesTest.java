/*
 * Shows the message list and a message in full from the server's seed data, which StubHost
 * restores before each test, so driver1 sees the same two messages every time. Besides loading,
 * pull to refresh and opening a row, it checks the screens when the server answers with a null
 * Data and when every request fails with an IOException. Helpers wait on the list's refresh state
 * and row count because the replies come in asynchronously.
 */
package cn.vellara.driverapp.message;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.vellara.driverapp.R;
import cn.vellara.driverapp.StubHost;
import cn.vellara.driverapp.common.Urls;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import okhttp3.Interceptor;
import okhttp3.Response;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Messages: the list from Message/List, pull to refresh, a tapped row in full. */
public class MessagesTest extends StubHost {
    @Test
    public void listsRefreshesAndOpensAMessage() throws Exception {
        StubHost.login("driver1", "pass123");
        final MessageListActivity list = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        // Waits for the refresh to end with the two seeded rows laid out.
        awaitRows(list);
        // The empty-list view is hidden once rows are shown.
        assertEquals(View.GONE, list.findViewById(R.id.no_order).getVisibility());

        // Pull to refresh: the layout's listener reloads what the screen had dropped.
        list.mMessageAdapter.list.clear();
        list.mMessageAdapter.notifyDataSetChanged();
        // The refresh listener is read from SwipeRefreshLayout's private field, as the widget has
        // no public call that fires it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.mSwipeRefreshWidget)).onRefresh();
        // The refresh state stays on until the reply comes in.
        assertEquals(true, list.mSwipeRefreshWidget.isRefreshing());
        awaitRows(list);

        // Newest first; driver1 does not get driver3's message.
        RecyclerView.ViewHolder first = list.mRecyclerView.findViewHolderForAdapterPosition(0);
        assertEquals("Airport pickups", text(first.itemView, R.id.tv_title));
        assertEquals("Welcome", text(list.mRecyclerView.findViewHolderForAdapterPosition(1).itemView, R.id.tv_title));
        // The row's click listener starts the detail screen with the message's id.
        first.itemView.performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(ShowMessageActivity.class.getName(), open.getComponent().getClassName());

        // Built with the list's intent, so the detail screen gets the same extras.
        final ShowMessageActivity show = Robolectric.buildActivity(ShowMessageActivity.class, open).setup().get();
        StubHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The title label carries a "Title:" prefix before the message's title.
                return text(show.getWindow().getDecorView(), R.id.tv_title).equals("Title:Airport pickups");
            }
        });
        assertEquals("From:Dispatch", text(show.getWindow().getDecorView(), R.id.tv_createuser));
        assertEquals("Meet passengers at exit B of T2 from next week.", text(show.getWindow().getDecorView(), R.id.msg));
    }

    @Test
    public void noMessagesWithoutData() throws Exception {
        StubHost.login("driver1", "pass123");
        // Both list and detail addresses answer with success and a null Data.
        StubHost.noData(Urls.MessageUrl, Urls.MessageDetailUrl);
        MessageListActivity list = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        // Waits until the client has no call running or queued, then runs the posted replies.
        StubHost.waitForHttp();
        assertEquals(false, list.mSwipeRefreshWidget.isRefreshing());
        // With no data the refresh ends and the empty-list view shows.
        assertEquals(View.VISIBLE, list.findViewById(R.id.no_order).getVisibility());

        // Any id will do, as the detail address also answers with a null Data.
        Intent open = new Intent(list, ShowMessageActivity.class).putExtra(ShowMessageActivity.EXTRA_MESSAGE_ID, "9");
        ShowMessageActivity show = Robolectric.buildActivity(ShowMessageActivity.class, open).setup().get();
        StubHost.waitForHttp();
        // A null Data leaves the detail screen open.
        assertEquals(false, show.isFinishing());
    }

    @Test
    public void listShowsNetErrorWhenServerIsUnreachable() throws Exception {
        StubHost.login("driver1", "pass123");
        // Every request fails before reaching the server, so each call ends in failure.
        StubHost.intercept(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                throw new IOException("unreachable");
            }
        });
        MessageListActivity list = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        StubHost.waitForHttp();
        assertEquals(false, list.mSwipeRefreshWidget.isRefreshing());
        // The failure shows a dialog with the app's network-error text.
        assertEquals(list.getString(R.string.net_error_msg),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    private static void awaitRows(final MessageListActivity list) throws Exception {
        StubHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both conditions are needed: rows can be laid out while the refresh state is
                // still on.
                return !list.mSwipeRefreshWidget.isRefreshing() && list.mRecyclerView.getChildCount() == 2;
            }
        });
    }

    private static String text(View root, int id) {
        // Throws ClassCastException if the view is not a TextView, NullPointerException if the id
        // is absent.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
