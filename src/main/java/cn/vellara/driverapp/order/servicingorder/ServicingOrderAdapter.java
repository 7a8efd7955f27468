/*
 * Extends the shared order row for orders in service. The price block is shown only when
 * IsShowPrice is set, with the status pushed to bottom-centre beside it; otherwise the status is
 * centred alone. The status is always visible and the bid type is always hidden.
 */
package cn.vellara.driverapp.order.servicingorder;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import cn.vellara.driverapp.entity.Order;
import cn.vellara.driverapp.order.BaseOrderAdapter;

import java.util.List;

public class ServicingOrderAdapter extends BaseOrderAdapter {

    public ServicingOrderAdapter(Context context, List<Order> data) {
        super(context, data);
    }

    @Override
    public void bindData(Order order, OrderViewHolder holder) {
        super.bindData(order, holder);
        if (order.IsShowPrice) {
            holder.layout_price.setVisibility(View.VISIBLE);
            holder.tv_order_status.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        } else {
            holder.layout_price.setVisibility(View.GONE);
            holder.tv_order_status.setGravity(Gravity.CENTER);
        }

        holder.tv_order_status.setVisibility(View.VISIBLE);
        holder.tv_order_status.setText(order.getStatusRes());
        holder.tv_order_bid_type.setVisibility(View.GONE);

        holder.tv_order_type.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        // Both prices are formatted to two decimals, the extended price prefixed with its
        // currency.
        holder.tv_price.setText(String.format(" %.2f", order.QuotePrice));
        holder.tv_price_currency.setText(order.QuoteCurrency);
        holder.tv_usd_price.setText(String.format("%s %.2f", order.QuoteExtendPriceCurrency, order.QuoteExtendPrice));
    }
}
