/*
 * Shows the details of one transfer order and lets the driver take a fixed-price or grab order, or
 * submit a bid price for it. onCreate reads the intent extras, binds the views and requests the
 * order by number and product type. When the response arrives, bindUIData picks the visible
 * sections from the order's DispatchType and the "from" extra. It then starts a route-distance
 * lookup, a recorded-track fetch or a bid countdown. The fetched order in mOrder is shared by the
 * map button, the countdown, the track callbacks and the submit flow, and the bid timer is
 * cancelled in onDestroy.
 */
package cn.vellara.driverapp.order.orderdetail;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.vellara.driverapp.BaseActivity;
import cn.vellara.driverapp.R;
import cn.vellara.driverapp.common.Urls;
import cn.vellara.driverapp.common.UserCenter;
import cn.vellara.driverapp.entity.Order;
import cn.vellara.driverapp.location.LocationInfo;
import cn.vellara.driverapp.order.OrderMapActivity;
import cn.vellara.driverapp.order.neworder.NewOrderListFragment;
import cn.vellara.driverapp.order.neworder.PricedOrderListFragment;
import cn.vellara.driverapp.utils.DLog;
import cn.vellara.driverapp.utils.DistanceHelper;
import cn.vellara.driverapp.utils.MapUtil;
import cn.vellara.driverapp.utils.TimeUtils;
import cn.vellara.driverapp.utils.http.HttpException;
import cn.vellara.driverapp.utils.http.HttpRequest;
import cn.vellara.driverapp.utils.http.JSONObjectCallback;
import cn.vellara.driverapp.utils.http.RequestBuilder;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransferOrderDetailActivity extends BaseActivity {

    String orderno;
    int productType;

    /**
     * Caller context read from the "from" extra. bindUIData branches on values 1 to 4, and 4 also
     * adds the history-route flag for the map and switches the distance row to the recorded track.
     */
    int from;

    /**
     * Null until the detail request succeeds; filled from the response's Data object.
     */
    Order mOrder;


    View layout_head;

    // 竞价时间
    View layout_bid_time;
    TextView tv_bid_type;
    TextView tv_bid_time;


    // 用车时间
    TextView tv_order_time;
    TextView tv_start_addr, tv_end_addr;
    TextView tv_cartype;
    TextView tv_distance_tips,tv_distance;
    TextView tv_flt;
    TextView tv_additional_service;
    TextView tv_person_count;
    TextView tv_remark;

    // 使用费用
    View layout_price;
    TextView tv_price,tv_price_currency;
    TextView tv_price_usd;

    // 竞价金额
    View layout_bid_price;
    TextView tv_bid_price_currency;
    EditText edt_price;
    // 一口价
    View layout_fixed_price;


    // 查看轨迹，操作按钮
    View layout_action;
    Button btn_map,btn_submit;

    /**
     * Created only by startCountDown, so it exists only for bid orders opened with from 1;
     * onDestroy cancels it.
     */
    Timer timer;

    /**
     * Set on the HTTP worker thread in onResponseInThread and read in onResponse. It stays 0 when
     * the track request fails or returns no points, and it is shown with the km label.
     */
    float drive_distance=0.0f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        keepScreenOn();
        setContentView(R.layout.activity_transfer_order_detail);

        orderno = getIntent().getStringExtra("orderno");
        productType = getIntent().getIntExtra("productType", 0);
        from = getIntent().getIntExtra("from",0);

        setTitle(orderno);

        // A missing extra gives the default 0. The method then returns after setting the title, so
        // no views are bound, no request is sent and no click listeners are set.
        if (productType == 0) {
            DLog.e("参数错误：productType");
            return;
        }
        // The progress dialog is dismissed in both callbacks below.
        showProgressDialog();
        initView();

        HttpRequest.post(Urls.GetOrderDetailUrl).addJsonParamer("OrderNo", orderno).addJsonParamer("ProductType", productType).build()
                .enqueue(new JSONObjectCallback() {
                    @Override
                    public void onResponse(Call call, JSONObject result, Response response) {
                        // Parses the Data object of the response, then fills the views from it;
                        // bindUIData needs mOrder set first.
                        mOrder = Order.fromJSON(result.optJSONObject("Data"));
                        bindUIData();
                        dissmissProgressDialog();
                    }

                    @Override
                    public void onException(Call call, HttpException exception) {
                        super.onException(call, exception);
                        dissmissProgressDialog();
                        // A failed detail request closes the screen, because nothing can be shown
                        // without the order.
                        finish();
                    }
                });

        btn_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("order", mOrder);
                // With from 4 the map screen is also told to show the historical route.
                if (from == 4) {
                    intent.putExtra("showhistoryroute",true);
                }
                intent.setClass(TransferOrderDetailActivity.this, OrderMapActivity.class);
                startActivity(intent);
            }
        });
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitOnClick();
            }
        });
    }

    private void initView() {
        layout_head = this.findViewById(R.id.layout_order_detail);
        layout_bid_time = this.findViewById(R.id.layout_bid_time);
        tv_bid_type = findViewById(R.id.tv_bid_type);
        tv_bid_time = findViewById(R.id.tv_bid_time);

        tv_order_time = findViewById(R.id.tv_order_time);
        tv_start_addr = findViewById(R.id.tv_start_addr);
        tv_end_addr = findViewById(R.id.tv_end_addr);
        tv_cartype = findViewById(R.id.tv_cartype);

        tv_distance_tips=findViewById(R.id.tv_distance_tips);
        tv_distance = findViewById(R.id.tv_distance);

        tv_flt = findViewById(R.id.tv_flt);
        tv_additional_service = findViewById(R.id.tv_additional_service);
        tv_person_count = findViewById(R.id.tv_person_count);
        tv_remark = findViewById(R.id.tv_remark);

        tv_price = findViewById(R.id.tv_price);
        tv_price_usd = findViewById(R.id.tv_price_usd);
        tv_price_currency=findViewById(R.id.tv_price_currency);
        tv_bid_price_currency=findViewById(R.id.tv_bid_price_currency);

        edt_price = findViewById(R.id.edt_bid_price);

        layout_bid_price = this.findViewById(R.id.layout_bid_price);
        layout_fixed_price = this.findViewById(R.id.layout_fixed_price);
        layout_price = findViewById(R.id.layout_price);

        layout_action = findViewById(R.id.layout_action);
        btn_map = findViewById(R.id.btn_map);
        btn_submit = findViewById(R.id.btn_submit);
    }

    private void bindUIData() {
        // DispatchType 1 and 3 share the fixed-price layout with a green header, and 2 uses the
        // bid layout with an orange header. Any other value skips both branches, but the common
        // fields below are still filled.
        if (mOrder.DispatchType == 1 || mOrder.DispatchType == 3) {
            // 一口价 or 抢单
            layout_head.setBackgroundColor(0xff009a00);
            layout_bid_time.setVisibility(View.GONE);
            layout_bid_price.setVisibility(View.GONE);
            layout_fixed_price.setVisibility(View.VISIBLE);
            // Cases 2 and 4 hide the action bar and then fall through into case 1 to fill the
            // quote price, so all three show the price. Case 3 hides both price and actions, and
            // other values change nothing here.
            switch(from){
                case 3:
                    layout_price.setVisibility(View.GONE);
                    layout_action.setVisibility(View.GONE);
                    break;
                case 2:
                case 4:
                    layout_action.setVisibility(View.GONE);
                case 1:
                    tv_price_currency.setText(mOrder.QuoteCurrency);
                    tv_price.setText(String.format(" %.2f",mOrder.QuotePrice));
                    tv_price_usd.setText(String.format("%s %.2f",mOrder.QuoteExtendPriceCurrency, mOrder.QuoteExtendPrice));
                    break;

            }

            tv_bid_type.setText(getString(R.string.bid_type_1));
            // Applied after the switch, so a hidden price overrides every from value, including 1.
            if(!mOrder.IsShowPrice){
                layout_price.setVisibility(View.GONE);
            }
        } else if (mOrder.DispatchType == 2) {
            // 竞价
            layout_head.setBackgroundColor(0xffff6533);
            layout_bid_price.setVisibility(View.VISIBLE);
            layout_fixed_price.setVisibility(View.GONE);
            tv_bid_type.setText(getString(R.string.bid_type_2));
            switch(from){
                case 1:
                    layout_bid_time.setVisibility(View.VISIBLE);
                    // The first value passes QuoteEndTime itself; the timer, scheduled with zero
                    // delay, soon replaces it with the remaining seconds.
                    tv_bid_time.setText(TimeUtils.parseSecond(mOrder.QuoteEndTime, this));
                    // When bidding (from 1), the currency is the logged-in user's. Cases 2 and 4
                    // show the order's quote currency with the quoted price locked.
                    tv_bid_price_currency.setText(UserCenter.getInstance(this).mUserInfo.Currency);
                    btn_submit.setText(R.string.bid_type_2);
                    startCountDown();
                    break;
                case 2:
                    layout_bid_time.setVisibility(View.GONE);
                    tv_bid_price_currency.setText(mOrder.QuoteCurrency);
                    edt_price.setText(String.format("%.2f", mOrder.QuotePrice));
                    edt_price.setEnabled(false);
                    layout_action.setVisibility(View.GONE);
                    break;
                case 4:
                    layout_bid_time.setVisibility(View.GONE);
                    if(!mOrder.IsShowPrice) {
                        layout_price.setVisibility(View.GONE);
                    }
                    tv_bid_price_currency.setText(mOrder.QuoteCurrency);
                    edt_price.setText(String.format("%.2f", mOrder.QuotePrice));
                    edt_price.setEnabled(false);
                    layout_action.setVisibility(View.GONE);
                    break;
                case 3:
                    layout_bid_time.setVisibility(View.GONE);
                    layout_price.setVisibility(View.GONE);
                    layout_action.setVisibility(View.GONE);
                    break;
            }
        }

        // Runs after the DispatchType branches, so for from 3 or 4 it overrides their header
        // colour and title text.
        if(from==3||from==4){
            // 使用订单编号和产品名称代替竞价或者抢单标题
            layout_head.setBackgroundColor(getColor(R.color.theme_primary));
            tv_bid_type.setText(mOrder.OrderNo+" ("+mOrder.getProductTypeName(this)+")");
            tv_bid_type.setTextColor(getColor(R.color.white));
        }

        tv_order_time.setText(mOrder.UseTime+ getString(R.string.local_time));
        tv_start_addr.setText(mOrder.From);
        tv_end_addr.setText(mOrder.To);
        tv_cartype.setText(mOrder.ModelType);
        // Placeholder until the map distance callback or the track request replaces it; it stays
        // if either coordinate is empty.
        tv_distance.setText("......");
        tv_flt.setText(mOrder.FlightNumber);
        if(mOrder.AdditionalServices!=null&&mOrder.AdditionalServices.size()>0){
            tv_additional_service.setText(TextUtils.join(",",mOrder.AdditionalServices));
        }else{
            tv_additional_service.setText(R.string.none);
        }
        // The format string takes three values in this order: adults, children, baggage count.
        tv_person_count.setText(String.format(getString(R.string.person_count_str),mOrder.Adults,mOrder.Children,mOrder.BaggageCount));
        if(!TextUtils.isEmpty(mOrder.Remark)) {
            tv_remark.setText(mOrder.Remark);
        }else{
            tv_remark.setText(R.string.none);
        }

        // Orders with from 4 show the distance actually driven, from the recorded track. All
        // others ask the map service for the route between the two coordinates.
        if(from!=4) {
            if (!TextUtils.isEmpty(mOrder.FromLatLng) && !TextUtils.isEmpty(mOrder.ToLatLng)) {
                MapUtil.getInstance().callGetDistance(mOrder.FromLatLng, mOrder.ToLatLng, new MapUtil.onGetDistanceListener() {
                    @Override
                    public void onGetDistance(long distance, long duration) {
                        // Distance is divided by 1000 for km and duration by 60 for minutes, with
                        // integer division. For example 12345 and 1590 give "12.35" km and 26
                        // minutes.
                        tv_distance.setText(String.format("%.2f%s，%s%d %s", ((float) distance / 1000),getString(R.string.km), getResources().getString(R.string.driving_duration), duration / 60, getResources().getString(R.string.minute)));
                    }
                });
            }
        }else{
            // 已经完成的订单显示实际行驶距离和时间
            tv_distance_tips.setText(R.string.driving_distance);
            loadHistoryRoute();
        }
    }

    private void loadHistoryRoute(){
        DLog.d("start get history route:"+System.currentTimeMillis());
        RequestBuilder builder = HttpRequest.post(Urls.GetTrackHistory);

        // Day-rent orders take the service window of currentTravel; others use the order's own
        // times. Both are seconds since the epoch, matching currentTimeMillis()/1000.
        long beginTime=0,endTime=0;
        if(mOrder.isDayRent()){
            beginTime=mOrder.currentTravel.BeginServiceTime;
            // An end time of 0 is treated as now, so a trip still in service fetches the track up
            // to the present moment.
            endTime=mOrder.currentTravel.EndServiceTime==0?(System.currentTimeMillis()/1000):mOrder.currentTravel.EndServiceTime;
        }else{
            beginTime=mOrder.BeginServiceTime;
            endTime=mOrder.EndServiceTime==0?(System.currentTimeMillis()/1000):mOrder.EndServiceTime;
        }

        // The request carries only the time window, with no order number.
        builder.addJsonParamer("BeginTime",beginTime).addJsonParamer("EndTime",endTime);
        builder.build().enqueue(new JSONObjectCallback() {
            @Override
            public void onResponse(Call call, JSONObject result, Response response) {
                // Shows drive_distance as computed in onResponseInThread. The minutes always come
                // from the order's own service times, even for day rent: 1000 to 4600 gives 60.
                tv_distance.setText(String.format("%.2f%s，%d %s", drive_distance, getString(R.string.km), (mOrder.EndServiceTime - mOrder.BeginServiceTime)/60, getResources().getString(R.string.minute)));
            }
            @Override
            public void onResponseInThread(Call call, JSONObject result, Response response) {
                DLog.d("get history route:"+System.currentTimeMillis());
                // If IsSuccess is false, no points are read and drive_distance keeps its previous
                // value.
                if(result.optBoolean("IsSuccess")){
                    JSONArray jsonArray = result.optJSONArray("Data");
                    // A missing Data array is treated as empty, so the loop below runs zero times.
                    if(jsonArray==null){
                        jsonArray=new JSONArray();
                    }
                    DLog.d("history route size:"+jsonArray.length());

                    ArrayList<LocationInfo> track = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        LocationInfo info = new LocationInfo(jsonArray.optJSONObject(i));
                        track.add(info);
                    }
                    // With no points countDistance is not called, and the distance stays 0.
                    if (track.size() > 0) {
                        drive_distance = DistanceHelper.countDistance(track);
                    }
                }
            }
        });
    }

    private void startCountDown() {
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so the view update is posted to the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Remaining seconds until the bid closes. For example QuoteEndTime 5000 at
                        // now 4910 gives 90, passed to parseSecond. At zero or below it shows
                        // time_over and keeps ticking until onDestroy.
                        long time = mOrder.QuoteEndTime - System.currentTimeMillis() / 1000;
                        if (time > 0) {
                            tv_bid_time.setText(TimeUtils.parseSecond(time, TransferOrderDetailActivity.this));
                        } else {
                            tv_bid_time.setText(getString(R.string.time_over));
                        }
                    }
                });
            }
        };
        // Fires immediately, then every 1000 ms.
        timer.schedule(timerTask, 0, 1000);
    }

    public void submitOnClick(){
        // Only bids need a price. The text must parse as a float, so empty text or "abc" shows
        // price_format_err and stops before the confirmation dialog.
        if(mOrder.DispatchType==2){
            // 竞价
            try{
                Float.parseFloat(edt_price.getText().toString());
            }catch(Exception e){
                showMessageDialog(getString(R.string.price_format_err));
                return;
            }
        }

        String msg,title;
        if(mOrder.DispatchType==2){
            title=getString(R.string.bid_type_2);
            msg=getString(R.string.jingjia_confirm);
        }else {
            title=getString(R.string.jiedan);
            msg=getString(R.string.jiedan_confirm);
        }

        new AlertDialog.Builder(this).setTitle(title).setMessage(msg)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showProgressDialog();
                        RequestBuilder requestBuilder = null;
                        // Grab (3) and fixed price (1) build a grab request, bid (2) a bid. Any
                        // other DispatchType returns here without sending one.
                        if(mOrder.DispatchType==3||mOrder.DispatchType==1) {
                            requestBuilder = HttpRequest.post(Urls.GrabOrderUrl);
                        }else if(mOrder.DispatchType==2){
                            // QuotePrice is sent as the EditText's text object, not the value
                            // parsed above. The currency is the logged-in user's.
                            requestBuilder = HttpRequest.post(Urls.BidOrderUrl).addJsonParamer("QuotePrice",edt_price.getText()).addJsonParamer("CurrencyName", UserCenter.getInstance(TransferOrderDetailActivity.this).mUserInfo.Currency);
                        }else{
                            return;
                        }
                        // Both request kinds identify the order by mOrder.OrderNo.
                        requestBuilder.addJsonParamer("OrderNo", mOrder.OrderNo).build().enqueue(new JSONObjectCallback() {
                            @Override
                            public void onResponse(Call call, JSONObject result, Response response) {
                                int code = result.optInt("Code");
                                // Code 200 marks both order list fragments for refresh through
                                // their static flags, then closes this screen. Code 1001 shows
                                // bid_tips.
                                if (code == 200) {
                                    dissmissProgressDialog();
                                    NewOrderListFragment.needRefresh = true;
                                    PricedOrderListFragment.needRefresh = true;
                                    finish();
                                } else if (code == 1001) {
                                    showMessageDialog(getString(R.string.bid_tips));
                                } else {
                                    showApiErrorDialog();
                                }
                            }

                            @Override
                            public void onException(Call call, HttpException exception) {
                                dissmissProgressDialog();
                                // Result codes 1001 and 1002 map to bid_tips and time_over. Any
                                // other code shows the exception's message.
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
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).create().show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops the Timer thread so the task no longer posts updates to this activity's
        // views.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
