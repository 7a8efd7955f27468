/*
 * Shows the message list in a pull-to-refresh RecyclerView and opens a message's detail screen
 * when a row is tapped. onCreate wires the swipe layout, adapter and listeners, then starts the
 * first load. refreshData posts to the message endpoint, rebuilds mItemList from the response's
 * "Data" array and notifies the adapter, and checkNoOrder then toggles the empty view. The adapter
 * holds the same list instance as mItemList, so that list is always changed in place. Row taps
 * come back through the adapter's listener as positions into that list.
 */
package cn.vellara.driverapp.message;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.vellara.driverapp.BaseActivity;
import cn.vellara.driverapp.R;
import cn.vellara.driverapp.common.Urls;
import cn.vellara.driverapp.entity.MessageEntity;
import cn.vellara.driverapp.utils.http.HttpRequest;
import cn.vellara.driverapp.utils.http.JSONObjectCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageListActivity extends BaseActivity implements MessageListAdapter.OnRecyclerViewListener, SwipeRefreshLayout.OnRefreshListener {

    protected RecyclerView mRecyclerView;
    protected MessageListAdapter mMessageAdapter;
    protected SwipeRefreshLayout mSwipeRefreshWidget;
    private View no_order;

    /**
     * The adapter is handed this very object, so it must be cleared and refilled in place;
     * assigning a new list here would leave the adapter showing the old one.
     */
    private List<MessageEntity> mItemList = new ArrayList<MessageEntity>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_list);
        addSupportActionBar();
        initData();
        no_order = findViewById(R.id.no_order);
        mSwipeRefreshWidget = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_widget);
        mSwipeRefreshWidget.setColorSchemeResources(R.color.theme_accent);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview_order);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mMessageAdapter = new MessageListAdapter(this, mItemList);
        mMessageAdapter.setOnRecyclerViewListener(this);
        mRecyclerView.setAdapter(mMessageAdapter);
        mSwipeRefreshWidget.setOnRefreshListener(this);

        // The request is asynchronous, so the empty view is hidden right after it starts;
        // checkNoOrder decides again once a response arrives.
        refreshData();
        no_order.setVisibility(View.GONE);
    }

    private void initData() {
    }

    @Override
    public boolean onItemLongClick(int position) {
        // Long presses are left unhandled; returning false reports the event as not consumed.
        return false;
    }

    /**
     * An empty list shows no_order, e.g. when the response had no "Data" array or it held zero
     * entries.
     */
    private void checkNoOrder() {
        if (mItemList.size() == 0) {
            no_order.setVisibility(View.VISIBLE);
        } else {
            no_order.setVisibility(View.GONE);
        }
    }

    public void refreshData() {

        // The spinner is turned on for both the first load and pull-to-refresh, and turned off
        // again in each callback.
        mSwipeRefreshWidget.setRefreshing(true);
        HttpRequest.post(Urls.MessageUrl).build().enqueue(new JSONObjectCallback() {

            @Override
            public void onResponse(Call call, JSONObject response, Response httpResponse) {
                // optJSONArray yields null when "Data" is missing or not an array; the loop's null
                // check then leaves messageList empty.
                JSONArray datas = response.optJSONArray("Data");

                // Entries are parsed into a separate list first, so the shown list only changes
                // once parsing has finished.
                List<MessageEntity> messageList = new ArrayList<>();
                for (int i = 0; datas != null && i < datas.length(); i++) {
                    JSONObject item = datas.optJSONObject(i);
                    MessageEntity entity = new MessageEntity(item);
                    messageList.add(entity);
                }
                // Clear then addAll keeps the same list object the adapter reads from.
                mItemList.clear();
                mItemList.addAll(messageList);
                mMessageAdapter.notifyDataSetChanged();
                checkNoOrder();

                mSwipeRefreshWidget.setRefreshing(false);
            }

            @Override
            public void onFailure(Call call, IOException ex) {
                // This runs on the network thread, so the views are updated on the handler's.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshWidget.setRefreshing(false);
                        showNetErrorDialog();
                    }
                });
            }
        });
    }

    @Override
    public void onItemClick(int position) {
        // Guards against a position outside the list, such as -1 when a row has no layout
        // position, or a stale index after the list shrank.
        if (position >= 0 && position < mItemList.size()) {
            MessageEntity entity = mItemList.get(position);

            Intent intent = new Intent();
            // The empty-string concatenation turns MessageID into text, since ShowMessageActivity
            // reads this extra with getStringExtra.
            intent.putExtra(ShowMessageActivity.EXTRA_MESSAGE_ID, "" + entity.MessageID);
            intent.setClass(this, ShowMessageActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh runs the same load as the first one in onCreate.
        refreshData();
    }
}
