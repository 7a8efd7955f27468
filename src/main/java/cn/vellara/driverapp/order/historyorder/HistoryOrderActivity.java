/*
 * Shows a pageable list of the driver's past orders for one week or one calendar month, optionally
 * switched to cancelled orders. The arrow and toggle buttons change the shared mWeekDate,
 * mMonthDate, mShowByMonth and mShowCancled fields, then call refreshData, which derives the start
 * and end timestamps in initOrderDate, posts them to the order-list endpoint and, on response,
 * replaces mItemList in place so the adapter sees the new rows. Tapping a row opens one of two
 * detail screens, chosen by the order's product type.
 */
package cn.vellara.driverapp.order.historyorder;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.vellara.driverapp.BaseActivity;
import cn.vellara.driverapp.R;
import cn.vellara.driverapp.common.Urls;
import cn.vellara.driverapp.entity.Order;
import cn.vellara.driverapp.order.BaseOrderAdapter;
import cn.vellara.driverapp.order.orderdetail.DayrentOrderDetailActivity;
import cn.vellara.driverapp.order.orderdetail.TransferOrderDetailActivity;
import cn.vellara.driverapp.utils.DLog;
import cn.vellara.driverapp.utils.TimeUtils;
import cn.vellara.driverapp.utils.http.HttpException;
import cn.vellara.driverapp.utils.http.HttpRequest;
import cn.vellara.driverapp.utils.http.JSONObjectCallback;
import cn.vellara.driverapp.utils.http.RequestBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 历史订单
 */
public class HistoryOrderActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {


    /**
     * Shared with the adapter by reference, so responses must clear and refill this list rather
     * than replace it.
     */
    private List<Order> mItemList = new ArrayList<>();
    protected ListView mListview;
    protected SwipeRefreshLayout mSwipeRefreshWidget;
    protected BaseOrderAdapter mBaseOrderAdapter;
    private Button btn_date_type, btn_order_status;
    private ImageView img_left_button, img_right_button;
    private TextView tv_money_sum, tv_date2;
    /**
     * False means the week view is shown; toggling resets both reference dates to today.
     */
    private boolean mShowByMonth = false;
    private boolean mShowCancled = false;
    private String mMainTitle = "";
    /**
     * Reference dates: any day inside the week or month currently shown; only the one matching
     * mShowByMonth is read.
     */
    private Date mWeekDate, mMonthDate;
    private int mWeekOfYear = 1;// 一年中的第几周
    private int mMonthOfYear = 1;// 一年中的第几月
    /**
     * Filled by initOrderDate just before each request and used both as request parameters and for
     * the date-range label.
     */
    private long mStartDate, mEndDate;// 当前月或周开始时间和结束时间
    private View no_order;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driverbill);

        addSupportActionBar();

        img_left_button = (ImageView) findViewById(R.id.img_left_button);
        img_right_button = (ImageView) findViewById(R.id.img_right_button);
        img_left_button.getDrawable().setColorFilter(getResources().getColor(R.color.gray_text), PorterDuff.Mode.SRC_IN);
        img_right_button.getDrawable().setColorFilter(getResources().getColor(R.color.gray_text), PorterDuff.Mode.SRC_IN);
        img_left_button.setOnClickListener(this);
        img_right_button.setOnClickListener(this);

        tv_money_sum = (TextView) findViewById(R.id.tv_money_sum);
        tv_date2 = (TextView) findViewById(R.id.tv_date2);
        btn_date_type = (Button) findViewById(R.id.btn_date_type);
        btn_order_status = (Button) findViewById(R.id.btn_order_status);
        btn_date_type.setOnClickListener(this);
        btn_order_status.setOnClickListener(this);

        no_order = findViewById(R.id.no_order);

        mSwipeRefreshWidget = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_widget);
        mSwipeRefreshWidget.setColorSchemeResources(R.color.theme_accent);

        mListview = (ListView) findViewById(R.id.recyclerview_order);
        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                itemClick(position);
            }
        });

        // Must run before refreshData, which reads mWeekDate or mMonthDate and would fail on null.
        initData();
        // The adapter is created before refreshData so the response callback always has an adapter
        // to notify.
        mBaseOrderAdapter = new HistoryOrderAdapter(this, mItemList);
        mListview.setAdapter(mBaseOrderAdapter);

        mSwipeRefreshWidget.setOnRefreshListener(this);
        refreshData(false);

        // The list is still empty here because the request has not answered, so the empty-state
        // view is shown until the first response arrives.
        checkNoOrder();
    }

    @Override
    public void onClick(View v) {
        if (v.equals(img_left_button)) {
            clickLeft();
        } else if (v.equals(img_right_button)) {
            clickRight();
        } else if (v.equals(btn_date_type)) {
            clickDateType();
        } else if (v.equals(btn_order_status)) {
            clickOrderStatus();
        }
    }

    /**
     * 左移按钮--查看以前的一周或一个月
     */
    private void clickLeft() {
        // Steps back one month or seven days from the current reference date; there is no lower
        // limit.
        if (mShowByMonth) {
            Calendar ca = Calendar.getInstance();
            ca.setTime(mMonthDate);
            ca.add(Calendar.MONTH, -1);

            mMonthDate = ca.getTime();
        } else {
            Calendar ca = Calendar.getInstance();
            ca.setTime(mWeekDate);
            ca.add(Calendar.DAY_OF_MONTH, -7);

            mWeekDate = ca.getTime();
        }
        refreshData(true);
    }

    /**
     * 右移按钮--查看下一周或下一个月
     */
    private void clickRight() {
        // Stepping forward is capped at the current time, so the view never moves past the present
        // week or month.
        Date resultDate = null;
        if (mShowByMonth) {
            Calendar ca = Calendar.getInstance();
            ca.setTime(mMonthDate);
            ca.add(Calendar.MONTH, 1);

            resultDate = ca.getTime(); //结果
        } else {
            Calendar ca = Calendar.getInstance();
            ca.setTime(mWeekDate);
            ca.add(Calendar.DAY_OF_MONTH, 7);

            resultDate = ca.getTime(); //结果
        }
        if (resultDate != null) {
            Date now = new Date();
            // Example: if the reference is today and the week view is active, today plus 7 days is
            // after now, so the reference stays at now and the same week is reloaded.
            if (resultDate.after(now)) {
                resultDate = now;
            }

            if (mShowByMonth) {
                mMonthDate = resultDate;
            } else {
                mWeekDate = resultDate;
            }
        }
        refreshData(true);
    }

    /**
     * 按周查询/按月查询
     */
    private void clickDateType() {
        mShowByMonth = !mShowByMonth;
        // Both reference dates snap back to today on every switch, so the newly chosen view always
        // starts at the present period.
        mMonthDate = new Date();
        mWeekDate = new Date();
        refreshData(true);
    }

    /**
     * 显示取消的订单/不显示取消的订单
     */
    private void clickOrderStatus() {
        mShowCancled = !mShowCancled;
        refreshData(true);
    }

    /**
     * 初始化订单查询起始时间
     */
    private void initOrderDate() {
        Calendar calendar = Calendar.getInstance();
        // Month range: a date in a 30-day month gives day 1 at 00:00:00 through day 30 at
        // 23:59:59, since getLastDayOfMonth uses the month's actual maximum.
        if (mShowByMonth) {
            calendar.setTime(mMonthDate);
            mMonthOfYear = calendar.get(Calendar.MONTH) + 1;
            mStartDate = TimeUtils.dateToTimestamp(getFirstDayOfMonth(mMonthDate));
            mEndDate = TimeUtils.dateToTimestamp(getLastDayOfMonth(mMonthDate));
        } else {
            // Weeks run Monday to Sunday here and in the week helpers, so the week number and
            // range match that convention.
            calendar.setFirstDayOfWeek(Calendar.MONDAY); // 父类Calendar的常量，设置周一为每周的第一天。
            calendar.setTime(mWeekDate);
            mWeekOfYear = calendar.get(Calendar.WEEK_OF_YEAR);
            mStartDate = TimeUtils.dateToTimestamp(getFirstDayOfWeek(mWeekDate));
            mEndDate = TimeUtils.dateToTimestamp(getLastDayOfWeek(mWeekDate));
        }
    }

    /**
     * 更新界面显示
     */
    private void setViewTitle() {
        // Each button shows the mode it will switch to, not the current one.
        if (mShowByMonth) {
            btn_date_type.setText(R.string.date_type_zhou);
        } else {
            btn_date_type.setText(R.string.date_type_yue);
        }

        if (mShowCancled) {
            btn_order_status.setText(R.string.order_status_hidecancel);
        } else {
            btn_order_status.setText(R.string.order_status_showcancel);
        }

        // mMainTitle is set in refreshData after this method runs, so the new title only appears
        // when the response callback calls this method again.
        tv_money_sum.setText(mMainTitle);
        tv_date2.setText(TimeUtils.formatDate(mStartDate)+" ~ "+TimeUtils.formatDate(mEndDate));
    }

    /**
     * 检查当前列表是否有订单
     */
    private void checkNoOrder() {
        if (mItemList.size()==0) {
            no_order.setVisibility(View.VISIBLE);
        }else{
            no_order.setVisibility(View.GONE);
        }
    }

    private void initData() {
        mWeekDate = new Date();
        mMonthDate  = new Date();
    }

    /**
     * 获取某天所在月的第一天
     */
    private Date getFirstDayOfMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTime();
    }

    private Date getLastDayOfMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // getActualMaximum gives 28 to 31 depending on the month and year, so leap-year February
        // ends on day 29.
        calendar.set(Calendar.DAY_OF_MONTH,calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        return calendar.getTime();
    }

    private Date getFirstDayOfWeek(Date date) {
        Calendar c = new GregorianCalendar();
        c.setFirstDayOfWeek(Calendar.MONDAY);
        c.setTime(date);
        // With Monday as first day, setting DAY_OF_WEEK moves the date back or forward within its
        // own Monday-based week.
        c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek()); // Monday
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        return c.getTime();
    }

    private Date getLastDayOfWeek(Date date) {
        Calendar c = new GregorianCalendar();
        c.setFirstDayOfWeek(Calendar.MONDAY);
        c.setTime(date);
        c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek() + 6); // Sunday
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        return c.getTime();
    }

    public void refreshData(boolean showLoading) {
        // Computes the range and redraws the labels before the request so the date label updates
        // at once.
        initOrderDate();
        setViewTitle();

        final RequestBuilder builder = HttpRequest.post(Urls.GetOrderListUrl);
        // The mode picks both the heading text and the OrderType filter sent to the server.
        if (mShowCancled) {
            mMainTitle = getResources().getString(R.string.canceled_order);
            builder.addJsonParamer("OrderType", 7);     // 7：取消的订单
        } else {
            mMainTitle = getResources().getString(R.string.order_history);
            builder.addJsonParamer("OrderType", 2);
        }
        // The spinner is stopped in both callbacks, so a finished request always clears it.
        mSwipeRefreshWidget.setRefreshing(true);
        DLog.d("order history starttime:"+mStartDate+"   endtime:"+mEndDate);
        builder.addJsonParamer("BegenTime", mStartDate)
                .addJsonParamer("EndTime", mEndDate)
                .build()
                .enqueue(new JSONObjectCallback() {
                    @Override
                    public void onResponse(Call call, JSONObject result, Response response) {
                        List<Order> dataList = new ArrayList<>();
                        JSONArray data = result.optJSONArray("Data");
                        // A missing "Data" array yields an empty list, which then shows the
                        // empty-state view.
                        for (int i = 0; data != null && i < data.length(); i++) {
                            dataList.add(Order.fromJSON((JSONObject) data.opt(i)));
                        }

                        // Redraws labels again so the title chosen in refreshData is displayed.
                        setViewTitle();
                        mItemList.clear();
                        mItemList.addAll(dataList);
                        mBaseOrderAdapter.notifyDataSetChanged();
                        checkNoOrder();
                        mSwipeRefreshWidget.setRefreshing(false);
                    }

                    @Override
                    public void onException(Call call, HttpException e) {
                        super.onException(call, e);
                        mSwipeRefreshWidget.setRefreshing(false);
                    }
                });
    }


    /**
     * 点击订单，进入订单详情
     */
    public void itemClick(int position) {
        // Guards against positions outside the list, which can occur if a tap lands while the list
        // is being refilled.
        if (position < 0 || position >= mItemList.size()) {
            return;
        }
        Order order = mItemList.get(position);

        Intent intent = new Intent();
        intent.putExtra("orderno", order.OrderNo);
        intent.putExtra("productType", order.ProductType);
        intent.putExtra("from", 4);
        // Day-rent orders open their own detail screen; every other product type opens the
        // transfer detail screen.
        if (order.ProductType == Order.OrderTypeDayRent) {
            intent.setClass(this, DayrentOrderDetailActivity.class);
        } else {
            intent.setClass(this, TransferOrderDetailActivity.class);
        }
        this.startActivity(intent);

    }

    @Override
    public void onRefresh() {
        refreshData(true);
    }
}
