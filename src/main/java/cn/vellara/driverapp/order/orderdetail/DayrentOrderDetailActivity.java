/*
 * Shows one day-rental order and lets the driver grab it at a fixed price or submit a bid.
 * onCreate reads the order number, product type and `from` code from the intent, binds the views
 * and posts a detail request. When the response arrives, bindUIData picks which price and action
 * areas to show from DispatchType and `from`, then buildTravelData adds one row per travel day.
 * For bidding orders opened with `from` 1, a per-second countdown runs on a Timer that onDestroy
 * cancels. Submitting checks the bid price, asks for confirmation, posts to the grab or bid URL,
 * and on success flags two order lists for refresh and closes.
 */
package cn.vellara.driverapp.order.orderdetail;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.vellara.driverapp.BaseActivity;
import cn.vellara.driverapp.R;
import cn.vellara.driverapp.common.Urls;
import cn.vellara.driverapp.common.UserCenter;
import cn.vellara.driverapp.entity.Order;
import cn.vellara.driverapp.entity.Travels;
import cn.vellara.driverapp.order.neworder.NewOrderListFragment;
import cn.vellara.driverapp.order.neworder.PricedOrderListFragment;
import cn.vellara.driverapp.utils.DLog;
import cn.vellara.driverapp.utils.LanguageUtil;
import cn.vellara.driverapp.utils.TimeUtils;
import cn.vellara.driverapp.utils.http.HttpException;
import cn.vellara.driverapp.utils.http.HttpRequest;
import cn.vellara.driverapp.utils.http.JSONObjectCallback;
import cn.vellara.driverapp.utils.http.RequestBuilder;

import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class DayrentOrderDetailActivity extends BaseActivity {

    /**
     * Identifies the order in the detail request; it is also shown as the screen title.
     */
    String orderno;
    int productType;

    /**
     * Stays null until the detail response arrives; every binding and submit step reads from it.
     */
    Order mOrder;

    View layout_head;

    View layout_bid_time;
    TextView tv_bid_time;
    TextView tv_bid_price_currency;
    TextView tv_bid_type;

    TextView tv_order_date;
    TextView tv_start_addr;

    TextView tv_cartype;
    TextView tv_additional_service;
    TextView tv_person_count;
    TextView tv_remark;

    TextView tv_price;
    TextView tv_price_usd;
    TextView tv_price_currency;
    EditText edt_price;

    LinearLayout layout_bid_price;
    LinearLayout layout_fixed_price;

    LinearLayout layout_price;
    LinearLayout layout_action;

    LinearLayout layout_travel;

    Button btn_submit;

    /**
     * Picks the layout variant in bindUIData. Values 1 to 4 are handled; the default 0 matches no
     * branch, so the layout's own visibility is kept.
     */
    int from;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        keepScreenOn();
        setContentView(R.layout.activity_dayrent_order_detail);
        orderno = getIntent().getStringExtra("orderno");
        productType = getIntent().getIntExtra("productType", 0);
        from = getIntent().getIntExtra("from", 0);
        setTitle(orderno);
        // A productType of 0 means the extra was absent. Setup stops here, so no views are looked
        // up, no request is sent and the submit button gets no listener.
        if (productType == 0) {
            DLog.e("参数错误：productType");
            return;
        }

        showProgressDialog();

        initView();
        //获取订单详情
        HttpRequest.post(Urls.GetOrderDetailUrl)
                .addJsonParamer("OrderNo", orderno)
                .addJsonParamer("ProductType", productType)
                .build().enqueue(new JSONObjectCallback() {
            @Override
            public void onResponse(Call call, JSONObject json, Response response) {
                // Every later binding step depends on this assignment, so bindUIData must run
                // after it.
                mOrder = Order.fromJSON(json.optJSONObject("Data"));
                bindUIData();

                dissmissProgressDialog();
            }

            @Override
            public void onException(Call call, HttpException e) {
                super.onException(call, e);

                // On a failed detail request the progress dialog is closed and the screen
                // finishes, since there is nothing to show.
                dissmissProgressDialog();
                finish();
            }
        });

        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DayrentOrderDetailActivity.this.submitOnClick();
            }
        });

    }

    /**
     * Must run before bindUIData and before the submit listener is attached, because both use
     * these view fields.
     */
    private void initView() {
        layout_head = findViewById(R.id.layout_order_detail);

        layout_bid_time = findViewById(R.id.layout_bid_time);
        layout_travel = (LinearLayout) findViewById(R.id.layout_travel);
        tv_bid_type = (TextView) findViewById(R.id.tv_bid_type);
        tv_bid_time = (TextView) findViewById(R.id.tv_bid_time);

        tv_order_date = (TextView) findViewById(R.id.tv_order_date);
        tv_start_addr = (TextView) findViewById(R.id.tv_start_addr);

        tv_cartype = (TextView) findViewById(R.id.tv_cartype);
        tv_additional_service = (TextView) findViewById(R.id.tv_additional_service);
        tv_person_count = (TextView) findViewById(R.id.tv_person_count);
        tv_remark = (TextView) findViewById(R.id.tv_remark);

        tv_price = (TextView) findViewById(R.id.tv_price);
        tv_price_usd = (TextView) findViewById(R.id.tv_price_usd);
        tv_price_currency = (TextView) findViewById(R.id.tv_price_currency);

        tv_bid_price_currency = (TextView) findViewById(R.id.tv_bid_price_currency);
        edt_price = (EditText) findViewById(R.id.edt_bid_price);

        layout_bid_price = (LinearLayout) findViewById(R.id.layout_bid_price);
        layout_fixed_price = (LinearLayout) findViewById(R.id.layout_fixed_price);

        layout_price = (LinearLayout) findViewById(R.id.layout_price);
        layout_action = (LinearLayout) findViewById(R.id.layout_action);

        btn_submit = (Button) findViewById(R.id.btn_submit);
    }

    private void bindUIData() {

        // DispatchType 2 is a bidding order, 1 and 3 have a fixed price
        if (mOrder.DispatchType == 2) {
            layout_head.setBackgroundColor(0xFFFF6533);

            layout_bid_price.setVisibility(View.VISIBLE);
            layout_fixed_price.setVisibility(View.GONE);
            tv_bid_type.setText(getString(R.string.bid_type_2));

            if (from == 1) {
                layout_bid_time.setVisibility(View.VISIBLE);
                // This first text comes from the raw QuoteEndTime. The countdown's first tick runs
                // with no delay and replaces it with the time remaining.
                tv_bid_time.setText(TimeUtils.parseSecond(mOrder.QuoteEndTime,this));
                tv_bid_price_currency.setText(UserCenter.getInstance(this).mUserInfo.Currency);
                btn_submit.setText(R.string.bid_type_2);
                //开始倒计时
                startCountDown();
            } else if (from == 2 || from == 4) {
                // Only `from` 4 hides the price when IsShowPrice is false. Bidding orders from 2
                // always show it.
                if (from == 4) {
                    if (!mOrder.IsShowPrice) {
                        layout_price.setVisibility(View.GONE);
                    }
                }

                layout_bid_time.setVisibility(View.GONE);
                tv_bid_price_currency.setText(mOrder.QuoteCurrency);
                edt_price.setText(String.format("%.2f", mOrder.QuotePrice));
                edt_price.setEnabled(false);
                layout_action.setVisibility(View.GONE);
            } else if (from == 3) {
                layout_bid_time.setVisibility(View.GONE);
                layout_price.setVisibility(View.GONE);
                layout_action.setVisibility(View.GONE);
            }

        } else if (mOrder.DispatchType == 1 || mOrder.DispatchType == 3) {
            layout_head.setBackgroundColor(0xFF009A00);

            layout_bid_time.setVisibility(View.GONE);
            layout_bid_price.setVisibility(View.GONE);
            layout_fixed_price.setVisibility(View.VISIBLE);

            tv_bid_type.setText(getString(R.string.bid_type_1));
            switch (from) {
                case 1:
                    tv_price_currency.setText(mOrder.QuoteCurrency);
                    // The leading space separates the amount from the currency view. For example,
                    // QuotePrice 80 gives " 80.00". String.format uses the default locale, so the
                    // decimal separator can vary.
                    tv_price.setText(String.format(" %.2f", mOrder.QuotePrice));
                    // Shows the second currency and its amount, such as "EUR 11.30" for an extend
                    // currency of EUR and an extend price of 11.3.
                    tv_price_usd.setText(String.format("%s %.2f",mOrder.QuoteExtendPriceCurrency,mOrder.QuoteExtendPrice));
                    break;
                case 2:
                    tv_price_currency.setText(mOrder.QuoteCurrency);
                    tv_price.setText(String.format(" %.2f", mOrder.QuotePrice));
                    tv_price_usd.setText(String.format("%s %.2f",mOrder.QuoteExtendPriceCurrency,mOrder.QuoteExtendPrice));
                    layout_action.setVisibility(View.GONE);
                    break;
                case 4:
                    tv_price_currency.setText(mOrder.QuoteCurrency);
                    tv_price.setText(String.format(" %.2f", mOrder.QuotePrice));
                    tv_price_usd.setText(String.format("%s %.2f",mOrder.QuoteExtendPriceCurrency,mOrder.QuoteExtendPrice));
                    layout_action.setVisibility(View.GONE);
                    break;
                case 3:
                    layout_price.setVisibility(View.GONE);
                    layout_action.setVisibility(View.GONE);
                    break;
            }

            // Applied after the switch, so a hidden-price order has no price area in any `from`
            // case.
            if (!mOrder.IsShowPrice) {
                layout_price.setVisibility(View.GONE);
            }
        }

        // For `from` 3 and 4 this runs last, so it overrides the header colour and title set by
        // either dispatch branch. The title becomes the order number with the product type name in
        // brackets.
        if (from == 3 || from == 4) {
            layout_head.setBackgroundColor(getColor(R.color.theme_primary));
            tv_bid_type.setText(mOrder.OrderNo + " ("+mOrder.getProductTypeName(this)+")");
            tv_bid_type.setTextColor(getColor(R.color.white));
        }

        // Joins the use time, the local-time label, the number of days and the day label. For
        // example, UseDays 3 appears as "3" followed by the day string.
        tv_order_date.setText(String.format("%s%s %s%s", mOrder.UseTime, getString(R.string.local_time), mOrder.UseDays, getResources().getString(R.string.day)));
        tv_start_addr.setText(mOrder.CityName);

        tv_cartype.setText(mOrder.ModelType);

        // A null or empty service list shows the "none" text; otherwise the names are joined with
        // commas.
        if (mOrder.AdditionalServices != null && mOrder.AdditionalServices.size() > 0) {
            tv_additional_service.setText(TextUtils.join(",", mOrder.AdditionalServices));
        } else {
            tv_additional_service.setText(R.string.none);
        }
        // The format string receives adults, children and baggage count, in that order.
        tv_person_count.setText(String.format(getString(R.string.person_count_str),
                mOrder.Adults,
                mOrder.Children,
                mOrder.BaggageCount));

        if (!TextUtils.isEmpty(mOrder.Remark)) {
            tv_remark.setText(mOrder.Remark);
        } else {
            tv_remark.setText(R.string.none);
        }

        buildTravelData();
    }

    /**
     * Created only by startCountDown and cancelled in onDestroy.
     */
    Timer timer;
    private void startCountDown() {
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's background thread, and views may only be changed
                // on the UI thread, so each tick is posted there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // QuoteEndTime is compared with the current time in whole seconds. For
                        // example, an end time 90 seconds ahead gives a diff of 90. Once diff
                        // reaches 0 the text stays at time_over, though the timer keeps ticking.
                        long diff = mOrder.QuoteEndTime - System.currentTimeMillis()/1000;
                        if (diff > 0) {
                            tv_bid_time.setText(TimeUtils.parseSecond(diff,DayrentOrderDetailActivity.this));
                        } else {
                            tv_bid_time.setText(getString(R.string.time_over));
                        }
                    }
                });
            }
        };
        // The first tick has no delay, then one follows every 1000 ms.
        timer.schedule(task,0,1000);
    }

    /**
     * Inflates one item view per entry in mOrder.Travels, in list order, and appends each to
     * layout_travel. Travels must not be null.
     */
    private void buildTravelData() {
        //bind mOrder.Travels
        LayoutInflater inflater = LayoutInflater.from(this);
        View travelItemView;
        Travels travels;
        for (int i = 0; i < mOrder.Travels.size(); i++) {
            travels = mOrder.Travels.get(i);
            // Inflating with a null parent means the item's root layout parameters are not
            // applied; addView then gives it the container's defaults.
            travelItemView = inflater.inflate(R.layout.item_dayrent_order_travel, null);
            TextView tv_day_index = (TextView) travelItemView.findViewById(R.id.tv_day_index);
            TextView tv_time = (TextView) travelItemView.findViewById(R.id.tv_time);
            TextView tv_start_addr = (TextView) travelItemView.findViewById(R.id.tv_start_addr);
            TextView tv_dropoff_addr = (TextView) travelItemView.findViewById(R.id.tv_dropoff_addr);
            TextView tv_end_addr = (TextView) travelItemView.findViewById(R.id.tv_end_addr);

            //bind data
            if (LanguageUtil.isChinese(this)) {
                tv_day_index.setText(String.format(getString(R.string.travel_index_info)+"(%s)", travels.DayIndex, travels.ProductName));
            } else {
                tv_day_index.setText(travels.DayIndex+"/"+mOrder.UseDays+"("+travels.ProductName+")");
            }
            tv_time.setText(getString(R.string.pick_up_time) + travels.getDateTime() + getString(R.string.local_time));
            tv_start_addr.setText(getString(R.string.departure_address)+travels.DepartureLocationName);
            // An empty drop-off description hides that row. An empty arrival instead shows the
            // label followed by "none".
            if (!TextUtils.isEmpty(travels.JourneyDetails)) {
                tv_dropoff_addr.setText(getString(R.string.drop_off_location)+travels.JourneyDetails);
            } else {
                tv_dropoff_addr.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(travels.ArriveLocationName)) {
                tv_end_addr.setText(getString(R.string.arrive_address)+travels.ArriveLocationName);
            } else {
                tv_end_addr.setText(getString(R.string.arrive_address)+getString(R.string.none));
            }

            layout_travel.addView(travelItemView);
        }
    }

    /**
     * For bidding orders, the price text must parse as a float before the confirm dialog opens.
     * For example, "12.5" passes, while "" or "abc" shows price_format_err. The parsed value is
     * thrown away.
     */
    public void submitOnClick() {
        if (mOrder.DispatchType == 2) {
            try {
                Float.parseFloat(edt_price.getText().toString());
            } catch (Exception e) {
                showMessageDialog(getString(R.string.price_format_err));
                return;
            }
        }
        String msg;
        String title;
        // The dialog title and message depend on the dispatch type: bid wording for type 2,
        // take-order wording otherwise.
        if (mOrder.DispatchType == 2) {
            title = getString(R.string.bid_type_2);
            msg = getString(R.string.jingjia_confirm);
        } else {
            title = getString(R.string.jiedan);
            msg = getString(R.string.jiedan_confirm);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        showProgressDialog();
                        RequestBuilder requestBuilder;
                        // DispatchType 3 (grab) and 1 (fixed price) are taken with a grab, 2 with a
                        // bid. Any other type leaves here without a call.
                        if (mOrder.DispatchType == 3 || mOrder.DispatchType == 1) {
                            requestBuilder = HttpRequest.post(Urls.GrabOrderUrl);
                        } else if (mOrder.DispatchType == 2) {
                            requestBuilder = HttpRequest.post(Urls.BidOrderUrl);
                            // The bid request carries the field's current Editable contents, not
                            // the float parsed during validation.
                            requestBuilder.addJsonParamer("QuotePrice", edt_price.getText());
                        } else {
                            return;
                        }

                        // Both the grab and the bid request send the order number and the
                        // logged-in user's currency.
                        requestBuilder.addJsonParamer("OrderNo", mOrder.OrderNo)
                                .addJsonParamer("CurrencyName",UserCenter.getInstance(DayrentOrderDetailActivity.this).mUserInfo.Currency)
                                .build().enqueue(new JSONObjectCallback() {
                            @Override
                            public void onResponse(Call call, JSONObject json, Response response) {
                                // Only a Code of 200 counts as success. Any other code shows the
                                // API error dialog and keeps the screen open.
                                if (json.optInt("Code") == 200) {
                                    dissmissProgressDialog();
                                    // These static flags make both order lists reload when they
                                    // are shown again, so the accepted order no longer appears as
                                    // new.
                                    NewOrderListFragment.needRefresh = true;
                                    PricedOrderListFragment.needRefresh = true;
                                    DayrentOrderDetailActivity.this.finish();
                                } else {
                                    showApiErrorDialog();
                                }
                            }

                            @Override
                            public void onException(Call call, HttpException exception) {
                                dissmissProgressDialog();
                                // Result code 1001 shows the bid_tips message and 1002 shows
                                // time_over. Any other failure shows the exception's message.
                                if (exception.resultCode == 1001) {
                                    showMessageDialog(getString(R.string.bid_tips));
                                } else if (exception.resultCode == 1002) {
                                    showMessageDialog(getString(R.string.time_over));
                                } else {
                                    showApiErrorDialog(exception.getMessage());
                                }
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks from posting updates to this destroyed activity's views.
        // The null check covers screens where the countdown never started.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
