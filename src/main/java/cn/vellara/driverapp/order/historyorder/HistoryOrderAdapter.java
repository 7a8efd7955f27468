/*
 * Binds one finished order into the shared order row, hiding the bid-type label and status text
 * and showing the quoted price and its extended price only when the order allows price display.
 */
package cn.vellara.driverapp.order.historyorder;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

import cn.vellara.driverapp.entity.Order;
import cn.vellara.driverapp.order.BaseOrderAdapter;

import java.util.List;

public class HistoryOrderAdapter extends BaseOrderAdapter {
    public HistoryOrderAdapter(Context context, List<Order> dataList) {
        super(context, dataList);
    }

    @Override
    public void bindData(Order item, OrderViewHolder holder) {
        super.bindData(item, holder);
        holder.tv_order_status.setText(item.getStatusRes());
        holder.tv_order_bid_type.setVisibility(View.GONE);
        holder.tv_order_type.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);

        // Prices use two decimals with a leading space, so 12.5 becomes " 12.50".
        holder.tv_price.setText(String.format(" %.2f", item.QuotePrice));
        holder.tv_price_currency.setText(item.QuoteCurrency);
        holder.tv_usd_price.setText(String.format("%s %.2f", item.QuoteExtendPriceCurrency, item.QuoteExtendPrice));
        if (!item.IsShowPrice){
            holder.layout_price.setVisibility(View.GONE);
        }else{
            holder.layout_price.setVisibility(View.VISIBLE);
        }

        // The status set above is always hidden, so the right-hand block's visibility depends only
        // on IsShowPrice.
        holder.tv_order_status.setVisibility(View.GONE);

        if (holder.layout_price.getVisibility()==View.GONE && holder.tv_order_status.getVisibility()==View.GONE){
            holder.layout_on_right.setVisibility(View.GONE);
        }else{
            holder.layout_on_right.setVisibility(View.VISIBLE);
        }
    }
}
