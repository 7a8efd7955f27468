/*
 * Runs the same pull-to-refresh flow as the new-order list but requests OrderType 4, binds through
 * PricedOrderAdapter and passes from=2 to the detail screen. It registers no broadcast receiver,
 * so it reloads only when its view is created, on a swipe, and on resume while needRefresh is set.
 * mItemList is shared with the adapter, and each successful load replaces its contents in place.
 */
package cn.vellara.driverapp.order.neworder;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.vellara.driverapp.R;
import cn.vellara.driverapp.common.Urls;
import cn.vellara.driverapp.entity.Order;
import cn.vellara.driverapp.order.orderdetail.DayrentOrderDetailActivity;
import cn.vellara.driverapp.order.orderdetail.TransferOrderDetailActivity;
import cn.vellara.driverapp.utils.http.HttpException;
import cn.vellara.driverapp.utils.http.HttpRequest;
import cn.vellara.driverapp.utils.http.JSONObjectCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class PricedOrderListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Static, so one flag is shared by every instance; onResume consumes it and clears it right
	 * after enqueuing a refresh.
	 */
	public static boolean needRefresh = false;
	protected SwipeRefreshLayout mSwipeRefreshWidget;
	protected View no_order;
	protected ListView mListview;
	protected List<Order> mItemList;
	protected PricedOrderAdapter mOrderAdapter;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mItemList = new ArrayList<>();
		// The adapter keeps this list object, so refreshData changes mItemList in place instead of
		// assigning a new list.
		mOrderAdapter = new PricedOrderAdapter(getActivity(),mItemList);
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
		mListview.setAdapter(mOrderAdapter);

		mSwipeRefreshWidget.setOnRefreshListener(this);

		// Runs after the widget is bound, so the spinner is visible during the first load.
		refreshData();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (needRefresh) {
			onRefresh();
			needRefresh = false;
		}
	}

	@Override
	public void onRefresh() {
		refreshData();
	}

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

		// The request body is JSON with OrderType 4; enqueue returns at once, and the callback
		// updates the rows, the empty view and the spinner.
		HttpRequest.post(Urls.GetOrderListUrl)
				.addJsonParamer("OrderType", 4)
				.build()
				.enqueue(new JSONObjectCallback() {
					@Override
					public void onResponse(Call call, JSONObject result, Response response) {
						List<Order> tempList = new ArrayList<Order>();

						// A missing or non-array Data gives null, which shows no_order and,
						// through the loop condition, clears the list.
						JSONArray jarr = result.optJSONArray("Data");
						if (jarr != null && jarr.length() > 0) {
							no_order.setVisibility(View.GONE);
						} else {
							no_order.setVisibility(View.VISIBLE);
						}
						for (int i = 0; jarr != null && i < jarr.length(); ++i) {
							tempList.add(Order.fromJSON((JSONObject) jarr.opt(i)));
						}
						// Rows are swapped only after every element has parsed, so a throwing
						// fromJSON leaves the previous rows in place.
						mItemList.clear();
						mItemList.addAll(tempList);
						mOrderAdapter.notifyDataSetChanged();

						hideRefreshWidget();
					}

					@Override
					public void onException(Call call, HttpException e) {
						super.onException(call, e);

						hideRefreshWidget();
						// A failed load keeps the last rows; no_order shows only when there are
						// none, for example after a failed first load.
						if (mItemList.size() == 0) {
							no_order.setVisibility(View.VISIBLE);
						} else {
							no_order.setVisibility(View.GONE);
						}
					}
				});
	}

	/**
	 * The click position indexes mItemList directly, which holds only while the list has no header
	 * views.
	 */
	public void itemClick(int position) {
		Order order = mItemList.get(position);

		Intent mIntent = new Intent();
		mIntent.putExtra("orderno", order.OrderNo);
		mIntent.putExtra("productType", order.ProductType);
		mIntent.putExtra("from", 2);
		// ProductType equal to Order.OrderTypeDayRent opens the day-rent screen; every other value
		// opens the transfer screen.
		if (order.ProductType == Order.OrderTypeDayRent) {
			mIntent.setClass(getContext(), DayrentOrderDetailActivity.class);
		} else {
			mIntent.setClass(getContext(), TransferOrderDetailActivity.class);
		}
		startActivity(mIntent);
	}

}
