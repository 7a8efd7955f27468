/*
 * Turns a list of orders into list rows using one of two row layouts: a day-rent layout, and a
 * transfer layout used for pickup, drop-off, point-to-point and any other product type.
 * getItemViewType picks the layout for each position. getView inflates that layout only when no
 * recycled row is given and caches its child views in an OrderViewHolder stored as the row's tag.
 * bindData then fills the cached views from the order on every call. The list passed in is kept as
 * given, and getCount and getItem read it directly.
 */
package cn.vellara.driverapp.order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.vellara.driverapp.R;
import cn.vellara.driverapp.entity.Order;
import cn.vellara.driverapp.utils.DLog;

import com.google.android.flexbox.FlexboxLayout;

import java.util.List;

public class BaseOrderAdapter extends BaseAdapter {
    protected List<Order> list;
    protected Context mContext;
    private LayoutInflater mInflater;

    /**
     * Caches one row's child views so findViewById runs only when a row is first inflated; fields
     * the row's layout does not set stay null, e.g. tv_end_address in a day-rent row.
     */
    public static class OrderViewHolder {
        public TextView tv_order_type;
        public TextView tv_order_bid_type;
        public TextView tv_price_currency;
        public TextView tv_price;
        public TextView tv_usd_price;
        public TextView tv_order_time;
        public TextView tv_start_address;
        public TextView tv_end_address;
        public TextView tv_order_status;
        public TextView tv_dayrent_date;
        public TextView tv_person_count;

        public View layout_on_right;
        public FlexboxLayout tagView;
        public View layout_price;
    }

    public BaseOrderAdapter(Context context, List<Order> list) {
        this.list = list;
        this.mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }


    /**
     * Must equal the number of distinct values getItemViewType returns (0 and 1), so the list
     * keeps a separate pool of recycled rows for each layout.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Any product type not listed falls through to the return of 0 below, so it gets the
        // transfer layout.
        switch (list.get(position).ProductType) {
            case Order.OrderTypeTransferPickup:
            case Order.OrderTypeTransferDropoff:
            case Order.OrderTypePoint2Point:
                return 0;
            case Order.OrderTypeDayRent:
                return 1;
        }
        return 0;
    }


    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an order's id changes if items before it are added or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        OrderViewHolder holder = null;
        int type = getItemViewType(position);
        // A recycled convertView comes from the pool for the same view type, so its tag holds a
        // holder built for this same layout.
        if (convertView == null) {
            holder = new OrderViewHolder();
            switch (type) {
                case 0:
                    convertView = mInflater.inflate(R.layout.item_transfer_order, null);
                    holder.tv_order_time = (TextView) convertView.findViewById(R.id.tv_order_time);
                    holder.tv_start_address = (TextView) convertView.findViewById(R.id.tv_start_addr);
                    holder.tv_end_address = (TextView) convertView.findViewById(R.id.tv_end_addr);
                    holder.layout_on_right = convertView.findViewById(R.id.layout_on_right);
                    break;
                case 1:
                    convertView = mInflater.inflate(R.layout.item_dayrent_order, null);
                    holder.tv_start_address = (TextView) convertView.findViewById(R.id.tv_start_addr);
                    holder.tv_dayrent_date = (TextView) convertView.findViewById(R.id.tv_order_date);
                    holder.tv_person_count = (TextView) convertView.findViewById(R.id.tv_person_count);
                    holder.layout_on_right = convertView.findViewById(R.id.layout_on_right);
                    break;
            }
            // These views exist in both layouts, so they are looked up once after the
            // layout-specific switch.
            holder.tv_order_type = (TextView) convertView.findViewById(R.id.tv_order_type_and_car_type);
            holder.tv_order_bid_type = (TextView) convertView.findViewById(R.id.tv_bid_type);
            holder.tv_price_currency = (TextView) convertView.findViewById(R.id.tv_price_currency);
            holder.tv_price = (TextView) convertView.findViewById(R.id.tv_price);
            holder.tv_usd_price = (TextView) convertView.findViewById(R.id.tv_price_usd);
            holder.tv_order_status = (TextView) convertView.findViewById(R.id.tv_order_status);
            holder.layout_price = convertView.findViewById(R.id.layout_price);
            holder.tagView = (FlexboxLayout) convertView.findViewById(R.id.tag_group);
            convertView.setTag(holder);
        } else {
            holder = (OrderViewHolder) convertView.getTag();
        }
        // Binding runs for new and recycled rows alike, so every field bindData sets overwrites
        // what the row showed before.
        bindData(list.get(position), holder);
        return convertView;
    }

    public void bindData(Order order, OrderViewHolder holder) {


        // Only these four product types set type-specific views; the default branch leaves them
        // untouched and only the shared fields below are set.
        switch (order.ProductType) {
            case Order.OrderTypeTransferPickup:
            case Order.OrderTypeTransferDropoff:
            case Order.OrderTypePoint2Point:

                holder.tv_order_time.setText(order.UseTime+mContext.getString(R.string.local_time));
                holder.tv_start_address.setText(order.From);
                holder.tv_end_address.setText(order.To);
                break;
            case Order.OrderTypeDayRent:
                holder.tv_start_address.setText(order.CityName);
                // Builds, for example, UseTime followed by the local-time label, a space, then
                // UseDays followed by the day label.
                holder.tv_dayrent_date.setText(String.format("%s%s %s%s", order.UseTime, mContext.getString(R.string.local_time), order.UseDays, mContext.getResources().getString(R.string.day)));
                // The person_count_str resource is a format string that receives three arguments
                // in order: adults, children, baggage count.
                holder.tv_person_count.setText(String.format(mContext.getString(R.string.person_count_str), order.Adults, order.Children, order.BaggageCount));
                break;

            default:

        }
        // Product type name and model type joined by " - ", set for every product type.
        holder.tv_order_type.setText(String.format("%s - %s", order.getProductTypeName(mContext), order.ModelType));

        if (order.AdditionalServices != null && order.AdditionalServices.size() > 0) {
            DLog.d("tags","service count:"+order.AdditionalServices.size());
            // A recycled row still holds the tags of the order it showed before, so they are
            // cleared before one tag view is added per additional service.
            holder.tagView.removeAllViews();
            holder.tagView.setVisibility(View.VISIBLE);
            for (int i = 0; i < order.AdditionalServices.size(); i++) {
                View tagView = mInflater.inflate(R.layout.tagview_item, null);
                TextView tv = (TextView) tagView.findViewById(R.id.tv_tag_item_contain);
                tv.setText(order.AdditionalServices.get(i));
                holder.tagView.addView(tagView);

            }

        } else {
            // A null or empty service list hides the whole tag area.
            holder.tagView.setVisibility(View.GONE);
        }



    }


}
