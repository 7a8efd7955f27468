/*
 * Lets the user reassign an order to another driver. The order number comes from the launching
 * intent, and `getInfo` loads the candidate drivers into `driverInfoList` for the list adapter.
 * Ticking a row's checkbox calls `driverSelected`, which keeps exactly one driver checked and
 * records its id in `selectuid`. The submit button posts that id with the order number, then
 * finishes with result 1 once the server responds.
 */
package cn.vellara.driverapp.order.servicingorder;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.vellara.driverapp.BaseActivity;
import cn.vellara.driverapp.R;
import cn.vellara.driverapp.common.Urls;
import cn.vellara.driverapp.entity.DriverInfo;
import cn.vellara.driverapp.utils.http.HttpException;
import cn.vellara.driverapp.utils.http.HttpRequest;
import cn.vellara.driverapp.utils.http.JSONObjectCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class DispatchOrderActivity extends BaseActivity {

	private ListView listView;
	private DispatchOrderAdapter adapter;
	/**
	 * Shared by the adapter and the activity; it only grows through `getInfo`, and each entry's
	 * `isCheck` drives its checkbox.
	 */
	private List<DriverInfo> driverInfoList;
	private Button btnok;
	/**
	 * Starts as 0, meaning no driver has been chosen yet; `driverSelected` replaces it with the
	 * chosen driver's id.
	 */
	private int selectuid;
	/**
	 * The order being reassigned, taken from the "orderno" extra and sent with both requests.
	 */
	private String orderno;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dispatch_order);
		orderno = getIntent().getStringExtra("orderno");
		listView = (ListView) findViewById(R.id.listview);
		driverInfoList = new ArrayList<DriverInfo>();
		adapter = new DispatchOrderAdapter();
		listView.setAdapter(adapter);
		btnok = (Button) findViewById(R.id.btn_submit);
		btnok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Because 0 also means nothing is chosen, a driver whose id narrows to 0 is
				// refused here as well.
				if (selectuid == 0) {
					showErrorDialog(getString(R.string.dispatch_order_err_tip1));
					return;
				}

				showProgressDialog();

				HttpRequest.post(Urls.OrderReasignUrl)
						.addJsonParamer("OrderNo", orderno)
						.addJsonParamer("Uid", selectuid).build()
						.enqueue(new JSONObjectCallback() {

							@Override
							public void onResponse(Call call, JSONObject json,
									Response response) {
								dissmissProgressDialog();
								// Result code 1 tells the caller the reassignment went through;
								// the JSON body is not inspected before finishing.
								setResult(1);
								finish();
							}

							@Override
							public void onException(Call call, HttpException e) {
								dissmissProgressDialog();
								super.onException(call, e);
							}
						});
			}
		});
		getInfo();
	}

	/**
	 * Asynchronous: rows appear only when the response arrives, and a missing "Data" array leaves
	 * the list empty.
	 */
	private void getInfo() {

		HttpRequest.post(Urls.ReassignDriverListUrl)
				.addJsonParamer("OrderNo", orderno).build()
				.enqueue(new JSONObjectCallback() {

					@Override
					public void onResponse(Call call, JSONObject json,
							Response response) {
						JSONArray array = json.optJSONArray("Data");
						for (int i = 0; array != null && i < array.length(); i++) {
							DriverInfo driver = DriverInfo.fromJSON(array
									.optJSONObject(i));
							// Entries are appended, so calling this twice would list each driver
							// twice.
							driverInfoList.add(driver);
						}
						adapter.notifyDataSetChanged();
					}
				});

	}

	/**
	 * Radio-button behaviour on top of checkboxes. Picking position 2 of 3 clears all three flags,
	 * sets position 2, stores its id, then redraws every row from the flags.
	 */
	public void driverSelected(int position) {
		for (int i = 0; i < driverInfoList.size(); i++) {
			driverInfoList.get(i).isCheck = false;
		}
		driverInfoList.get(position).isCheck = true;
		// The id is narrowed from long to int because the request sends it as "Uid".
		selectuid = (int) driverInfoList.get(position).Id;
		adapter.notifyDataSetChanged();
	}

	/**
	 * Inner class, so it reads the activity's `driverInfoList` directly and routes checkbox clicks
	 * to `driverSelected`.
	 */
	class DispatchOrderAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public DispatchOrderAdapter() {
			mInflater = LayoutInflater.from(DispatchOrderActivity.this);
		}

		@Override
		public int getCount() {
			return driverInfoList != null ? driverInfoList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return driverInfoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = null;
			DriverInfoHolder holder;
			if (convertView == null) {
				// The holder is built only for a freshly inflated row; recycled rows reuse the
				// holder stored in their tag.
				view = mInflater.inflate(R.layout.item_dispatch_order, null);
				holder = new DriverInfoHolder();
				holder.tv_driver_name = (TextView) view
						.findViewById(R.id.tv_driver_name);
				holder.tv_driver_level = (TextView) view
						.findViewById(R.id.tv_driver_level);
				holder.tv_car_types = (TextView) view
						.findViewById(R.id.tv_car_type);
				holder.tv_phone = (TextView) view.findViewById(R.id.tv_phone);
				holder.cbx_check = (CheckBox) view.findViewById(R.id.cbx_check);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (DriverInfoHolder) view.getTag();
			}
			// bound on every call so a recycled row selects its current position
			holder.cbx_check.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					driverSelected(position);
				}
			});

			DriverInfo info = driverInfoList.get(position);

			holder.tv_phone.setText(info.ContactPhone);
			holder.tv_car_types.setText(info.CarTypeList);
			holder.tv_driver_level.setText(info.GradeDesc);
			holder.tv_driver_name.setText(info.Name);
			// Set on every bind so a recycled row does not keep the checked state of the driver it
			// showed before.
			holder.cbx_check.setChecked(info.isCheck);

			return view;
		}

		class DriverInfoHolder {
			public TextView tv_driver_name;
			public TextView tv_phone;
			public TextView tv_driver_level;
			public TextView tv_car_types;
			public CheckBox cbx_check;
		}

	}

}
