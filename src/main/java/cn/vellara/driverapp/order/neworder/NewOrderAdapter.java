/*
 * Binds each row of the new-order list on top of BaseOrderAdapter's shared binding. It sets a
 * label by DispatchType and shows the quoted price and the extended-currency price, hiding the
 * price block when IsShowPrice is false. The right-hand column then collapses only when the price
 * is hidden, because the status view is always hidden here.
 */
package cn.vellara.driverapp.order.neworder;

import android.content.Context;
import android.view.View;

import cn.vellara.driverapp.R;
import cn.vellara.driverapp.entity.Order;
import cn.vellara.driverapp.order.BaseOrderAdapter;

import java.util.List;

public class NewOrderAdapter extends BaseOrderAdapter {
	public NewOrderAdapter(Context context, List<Order> objects) {
		super(context, objects);
	}
	
	@Override
	public void bindData(Order item, OrderViewHolder holder) {
		super.bindData(item, holder);
		// Only DispatchType values 3 and 2 set the label; any other value leaves the label as the
		// base binding set it.
		if(item.DispatchType == 3) {
			holder.tv_order_bid_type.setText(R.string.bid_type_1);
			holder.tv_order_bid_type.setBackgroundColor(0xff009a00);
		}else if(item.DispatchType == 2) {
			holder.tv_order_bid_type.setText(R.string.bid_type_2);
			holder.tv_order_bid_type.setBackgroundColor(0xffff6533);
		}
		// Two decimals are always shown, so a QuotePrice of 12.5 becomes " 12.50".
		holder.tv_price.setText(String.format(" %.2f", item.QuotePrice));
		holder.tv_price_currency.setText(item.QuoteCurrency);

		holder.tv_usd_price.setText(String.format("%s %.2f", item.QuoteExtendPriceCurrency, item.QuoteExtendPrice));
		if (item.IsShowPrice == false) {
			holder.layout_price.setVisibility(View.GONE);
		} else {
			holder.layout_price.setVisibility(View.VISIBLE);
		}
		holder.tv_order_status.setVisibility(View.GONE);
		if (holder.layout_price.getVisibility() == View.GONE && holder.tv_order_status.getVisibility() == View.GONE) {
			holder.layout_on_right.setVisibility(View.GONE);
		} else {
			holder.layout_on_right.setVisibility(View.VISIBLE);
		}
	}

}
