/*
 * A day-rent order keeps its waiting screen flow in the parent and only changes where the data
 * comes from. Every override here reads or writes mOrder.currentTravel instead of the order
 * itself, so currentTravel must be set before any of them runs.
 */
package cn.vellara.driverapp.order.servicingorder;

import android.text.TextUtils;
import android.view.Menu;
import android.view.View;

import cn.vellara.driverapp.R;
import cn.vellara.driverapp.entity.Travels;
import cn.vellara.driverapp.order.orderdetail.DayrentOrderDetailActivity;
import cn.vellara.driverapp.utils.LanguageUtil;
import cn.vellara.driverapp.utils.http.RequestBuilder;

/**
 * The waiting screen for a day-rent order. Its stages belong to the current travel (the first one
 * not finished), which is shown and reported with its TId; there is no flight and no pickup card.
 */
public class DayrentOrderWaittingStartActivity extends TransferOrderWaittingStartActivity {

    @Override
    protected int getServiceStatus() {
        return mOrder.currentTravel.ServiceStatus;
    }

    @Override
    protected void setServiceStatus(int status) {
        mOrder.currentTravel.ServiceStatus = status;
    }

    @Override
    protected int getStatusRes() {
        return mOrder.currentTravel.getStatusRes();
    }

    @Override
    protected void bindTrip() {
        Travels travels = mOrder.currentTravel;
        // Same day label as DayrentOrderDetailActivity's travel rows.
        if (LanguageUtil.isChinese(this)) {
            // In Chinese, the day label is the format text filled with DayIndex, and the product
            // name is added in brackets. Other languages write the day out of UseDays instead, so
            // day 2 of a 5-day order with product P shows 2/5(P).
            tv_travel.setText(String.format(getString(R.string.travel_index_info) + "(%s)", travels.DayIndex, travels.ProductName));
        } else {
            tv_travel.setText(travels.DayIndex + "/" + mOrder.UseDays + "(" + travels.ProductName + ")");
        }
        if (!TextUtils.isEmpty(travels.JourneyDetails)) {
            tv_travel.append("\n" + getString(R.string.drop_off_location) + travels.JourneyDetails);
        }
        tv_time.setText(travels.getDateTime() + getString(R.string.local_time));
        tv_start_address.setText(travels.DepartureLocationName);
        if (!TextUtils.isEmpty(travels.ArriveLocationName)) {
            tv_end_address.setText(travels.ArriveLocationName);
        } else {
            // A travel with no arrival name shows the "none" text rather than an empty line.
            tv_end_address.setText(R.string.none);
        }
        findViewById(R.id.layout_flight).setVisibility(View.GONE);
    }

    @Override
    protected void addStatusParams(RequestBuilder requestBuilder) {
        requestBuilder.addJsonParamer("TId", mOrder.currentTravel.Id);
    }

    @Override
    protected Class<?> getDetailActivityClass() {
        return DayrentOrderDetailActivity.class;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The parent's menu items are added first, so only the pickup card item is taken away and
        // the rest stay.
        super.onCreateOptionsMenu(menu);
        menu.removeItem(R.id.action_pickup_card);
        return true;
    }
}
