/*
 * Binds each row of the priced-order list on top of BaseOrderAdapter's binding. The price block is
 * always hidden, and DispatchType 2 rows show the bidding status text. The right-hand column
 * therefore shows for DispatchType 2 rows and collapses for DispatchType 3 rows, where both price
 * and status are hidden.
 */
package cn.vellara.driverapp.order.neworder;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import cn.vellara.driverapp.R;
import cn.vellara.driverapp.entity.Order;
import cn.vellara.driverapp.order.BaseOrderAdapter;

import java.util.List;

public class PricedOrderAdapter extends BaseOrderAdapter {
	public PricedOrderAdapter(Context context, List<Order> objects) {
		super(context, objects);
	}
	
	@Override
	public void bindData(Order item, OrderViewHolder holder) {
		super.bindData(item, holder);
		if(item.DispatchType == 3) {
			holder.tv_order_bid_type.setText(R.string.bid_type_1);
			holder.tv_order_bid_type.setBackgroundColor(0xff009a00);
			holder.tv_order_status.setVisibility(View.GONE);
		}else if(item.DispatchType == 2) {
			holder.tv_order_bid_type.setText(R.string.bid_type_2);
			holder.tv_order_bid_type.setBackgroundColor(0xffff6533);
			holder.tv_order_status.setText(mContext.getString(R.string.bidding));
			holder.tv_order_status.setVisibility(View.VISIBLE);
			holder.tv_order_status.setGravity(Gravity.CENTER);
		}
		// Because the price block is always gone, the check below depends on tv_order_status
		// alone.
		holder.layout_price.setVisibility(View.GONE);
		if (holder.layout_price.getVisibility() == View.GONE && holder.tv_order_status.getVisibility() == View.GONE) {
			holder.layout_on_right.setVisibility(View.GONE);
		} else {
			holder.layout_on_right.setVisibility(View.VISIBLE);
		}
	}
}
