/*
 * Fetches the order list with OrderType 3 into a pull-to-refresh list and opens a waiting-to-start
 * screen for the tapped order. A reload happens on creation, on a swipe, on the local broadcast
 * for the bidding push command, and on resume once another screen has set the static needRefresh
 * flag. Each reload refills mItemList in place; the adapter holds that same list, so
 * notifyDataSetChanged is enough to redraw it.
 */
package cn.vellara.driverapp.order.servicingorder;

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

public class ServicingOrderListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    protected SwipeRefreshLayout mSwipeRefreshWidget;
    protected List<Order> mItemList;
    protected ListView mListview;
    protected ServicingOrderAdapter mOrderAdapter;
    protected View no_order;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData must run before initAdapter because the adapter wraps mItemList. The first load
        // starts here, before onCreateView has built any views.
        initData();
        initAdapter();
        refreshData();
    }

    BroadcastReceiver biddingReceiver;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered here and unregistered in onDestroy; any bidding broadcast reloads the list.
        biddingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onRefresh();
            }
        };


        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(biddingReceiver, new IntentFilter(PushHelper.COMMAND_BIDDING));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.order_list, container, false);
        // Placeholder shown whenever the list has no rows.
        no_order = view.findViewById(R.id.no_order);

        mSwipeRefreshWidget = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_widget);
        mSwipeRefreshWidget.setColorSchemeResources(R.color.theme_accent);

        mListview = (ListView) view.findViewById(R.id.recyclerview_order);
        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                itemClick(position);
            }
        });
        mListview.setAdapter(mOrderAdapter);
        mSwipeRefreshWidget.setOnRefreshListener(this);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(biddingReceiver);
    }

    protected void initData() {
        mItemList = new ArrayList<>();
    }

    protected void initAdapter() {
        mOrderAdapter = new ServicingOrderAdapter(getActivity(), mItemList);
    }

    /**
     * Static, so it is shared by every instance; ServicingOrderActivity sets it on back and after
     * a successful finish.
     */
    public static boolean needRefresh = false;

    @Override
    public void onResume() {
        super.onResume();
        if (needRefresh) {
            onRefresh();
            // Cleared after use so that one flag causes exactly one reload.
            needRefresh = false;
        }
    }

    @Override
    public void onRefresh() {
        refreshData();
    }

    public void hideRefreshWidget() {
        // Null-checked because refreshData can run from onCreate, before the view exists.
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
        HttpRequest.post(Urls.GetOrderListUrl)
                .addJsonParamer("OrderType", 3)
                .build()
                .enqueue(new JSONObjectCallback() {
                    @Override
                    public void onResponse(Call call, JSONObject json, Response response) {
                        JSONArray array = json.optJSONArray("Data");
                        // The placeholder is set from the response first and set again below from
                        // mItemList, so both follow the rebuilt list.
                        if (array != null && array.length() > 0) {
                            no_order.setVisibility(View.GONE);
                        } else {
                            no_order.setVisibility(View.VISIBLE);
                        }
                        mItemList.clear();
                        // The null check in the loop condition makes a missing "Data" produce an
                        // empty list.
                        for (int i = 0; array != null && i < array.length(); i++) {
                            JSONObject jobj = (JSONObject) array.opt(i);
                            Order order = Order.fromJSON(jobj);
                            mItemList.add(order);
                        }
                        mOrderAdapter.notifyDataSetChanged();

                        hideRefreshWidget();

                        if (mItemList.size() == 0) {
                            no_order.setVisibility(View.VISIBLE);
                        } else {
                            no_order.setVisibility(View.GONE);
                        }

                    }

                    @Override
                    public void onException(Call call, HttpException e) {
                        super.onException(call, e);
                        hideRefreshWidget();
                        // On failure the previous rows stay, and the placeholder reflects what is
                        // still shown.
                        if (mItemList.size() == 0) {
                            no_order.setVisibility(View.VISIBLE);
                        } else {
                            no_order.setVisibility(View.GONE);
                        }
                    }
                });

    }

    public void itemClick(int position) {
        // The position indexes mItemList directly, since the adapter is backed by the same list.
        Order order = mItemList.get(position);
        Intent intent = new Intent();
        intent.putExtra("orderno", order.OrderNo);
        intent.putExtra("productType", order.ProductType);
        // Day-rent orders open the day-rent waiting screen and all others the transfer one,
        // passing the same extra keys that ServicingOrderActivity reads.
        if (order.ProductType == Order.OrderTypeDayRent) {
            intent.setClass(getContext(), DayrentOrderWaittingStartActivity.class);
        } else {
            intent.setClass(getContext(), TransferOrderWaittingStartActivity.class);
        }
        startActivity(intent);
    }


}
