/*
 * Shows new orders in a pull-to-refresh list. Each refresh posts OrderType 6 to the order-list
 * endpoint, rebuilds mItemList from the response's Data array and notifies NewOrderAdapter, which
 * reads that same list. A refresh starts when the view is created, on a swipe, on a
 * COMMAND_NEWORDER local broadcast, and on resume while the static needRefresh flag is set.
 * Tapping a row opens a detail screen chosen by the order's product type. The list and adapter are
 * made in onCreate, so they outlive any single view of the fragment.
 */
package cn.vellara.driverapp.order.neworder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.vellara.driverapp.R;
import cn.vellara.driverapp.common.Urls;
import cn.vellara.driverapp.entity.Order;
import cn.vellara.driverapp.order.OrderListActivity;
import cn.vellara.driverapp.order.orderdetail.DayrentOrderDetailActivity;
import cn.vellara.driverapp.order.orderdetail.TransferOrderDetailActivity;
import cn.vellara.driverapp.push.PushHelper;
import cn.vellara.driverapp.utils.http.HttpException;
import cn.vellara.driverapp.utils.http.HttpRequest;
import cn.vellara.driverapp.utils.http.JSONObjectCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewOrderListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Static, so one flag is shared by every instance of this fragment; onResume consumes it and
     * clears it after starting a refresh.
     */
    public static boolean needRefresh = false;
    public OrderListActivity mActivity;
    protected SwipeRefreshLayout mSwipeRefreshWidget;
    protected View no_order;
    protected ListView mListview;
    protected NewOrderAdapter mNewOrderAdapter;
    protected List<Order> mItemList;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter holds this same list object, so later code has to change mItemList in place
        // (clear, addAll) rather than assign a new list, or the adapter would keep showing the old
        // rows.
        mItemList = new ArrayList<>();
        mNewOrderAdapter = new NewOrderAdapter(getContext(), mItemList);

    }

    /**
     * Kept in a field so the same receiver instance can be unregistered in onDestroy and before a
     * new one is registered.
     */
    BroadcastReceiver newOrderReceiver;
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Any COMMAND_NEWORDER local broadcast triggers a full reload of the list. A recreated
        // view replaces the receiver of the view before.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(newOrderReceiver);
        newOrderReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onRefresh();
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(newOrderReceiver,new IntentFilter(PushHelper.COMMAND_NEWORDER));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.order_list, container, false);
        no_order = rootView.findViewById(R.id.no_order);
        mSwipeRefreshWidget = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_widget);
        mSwipeRefreshWidget.setColorSchemeResources(R.color.theme_accent);

        mListview = (ListView) rootView.findViewById(R.id.recyclerview_order);
        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                itemClick(i);
            }
        });
        mListview.setAdapter(mNewOrderAdapter);

        mSwipeRefreshWidget.setOnRefreshListener(this);

        // Runs after the widget and list are bound, so showRefreshWidget finds mSwipeRefreshWidget
        // and the spinner shows on the first load.
        refreshData();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(newOrderReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // refreshData only enqueues the request, so the flag is cleared at once and each setting
        // of it gives one refresh on the next resume.
        if (needRefresh) {
            onRefresh();
            needRefresh = false;
        }
    }

    @Override
    public void onRefresh() {
        refreshData();
    }

    /**
     * The null checks let these helpers be called before onCreateView has assigned the widget.
     */
    public void hideRefreshWidget() {
        if (mSwipeRefreshWidget != null) {
            mSwipeRefreshWidget.setRefreshing(false);
        }
    }

    public void showRefreshWidget() {
        if (mSwipeRefreshWidget != null) {
            mSwipeRefreshWidget.setRefreshing(true);
        }
    }

    public void refreshData() {
        showRefreshWidget();

        // The body is JSON with OrderType 6; enqueue returns at once and the callback below
        // updates the list and the spinner when the call ends.
        HttpRequest.post(Urls.GetOrderListUrl)
                .addJsonParamer("OrderType", 6)
                .build()
                .enqueue(new JSONObjectCallback() {
                    @Override
                    public void onResponse(Call call, JSONObject result, Response response) {
                        List<Order> tempList = new ArrayList<Order>();

                        // optJSONArray returns null when Data is missing or not an array, so a
                        // missing or empty array shows the no_order view and leaves the list
                        // empty.
                        JSONArray jarr = result.optJSONArray("Data");
                        if (jarr != null && jarr.length() > 0) {
                            no_order.setVisibility(View.GONE);
                        } else {
                            no_order.setVisibility(View.VISIBLE);
                        }
                        // The null check in the loop condition skips parsing when Data is absent;
                        // each element is cast to JSONObject before Order.fromJSON.
                        for (int i = 0; jarr != null && i < jarr.length(); ++i) {
                            tempList.add(Order.fromJSON((JSONObject) jarr.opt(i)));
                        }
                        // Parsing into tempList first means mItemList keeps its old rows if
                        // fromJSON throws; the swap happens only once every element has parsed.
                        mItemList.clear();
                        mItemList.addAll(tempList);
                        mNewOrderAdapter.notifyDataSetChanged();

                        hideRefreshWidget();
                    }

                    @Override
                    public void onException(Call call, HttpException e) {
                        super.onException(call, e);

                        hideRefreshWidget();
                        // On failure the rows from the last successful load stay; for example, a
                        // failed first load leaves size 0 and shows the empty view.
                        if (mItemList.size() == 0) {
                            no_order.setVisibility(View.VISIBLE);
                        } else {
                            no_order.setVisibility(View.GONE);
                        }
                    }
                });
    }

    /**
     * The ListView position is used directly as the index into mItemList, which holds only while
     * the list has no header views.
     */
    public void itemClick(int position) {
        Order order = mItemList.get(position);

        Intent mIntent = new Intent();
        mIntent.putExtra("orderno", order.OrderNo);
        mIntent.putExtra("productType", order.ProductType);
        // The extra "from" is 1 here and 2 in PricedOrderListFragment under the same key;
        // ProductType equal to Order.OrderTypeDayRent opens the day-rent screen, and every other
        // value opens the transfer screen.
        mIntent.putExtra("from", 1);
        if (order.ProductType == Order.OrderTypeDayRent) {
            mIntent.setClass(getContext(), DayrentOrderDetailActivity.class);
        } else {
            mIntent.setClass(getContext(), TransferOrderDetailActivity.class);
        }
        startActivity(mIntent);
    }

}
