/*
 * Shows one order that is in service, identified by the order number from the launching intent. It
 * inflates a Google map when Play services are available and an AMap view otherwise, and fetches
 * the order detail only once the map reports that it is ready. The order response drives
 * bindOrder: it fills the labels, draws the markers and route, starts the one-second timer and
 * subscribes to location updates. In parallel, loadHistoryRoute prepends the server's recorded
 * track, so the running distance in mAppKm covers the whole service. Sliding the confirm button,
 * or a result from the photo upload screen, posts the finish request; on success it flags the list
 * for refresh and closes.
 */
package cn.vellara.driverapp.order.servicingorder;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import cn.vellara.driverapp.BaseActivity;
import cn.vellara.driverapp.R;
import cn.vellara.driverapp.common.GlobalSettings;
import cn.vellara.driverapp.common.Urls;
import cn.vellara.driverapp.entity.Order;
import cn.vellara.driverapp.location.LocationInfo;
import cn.vellara.driverapp.location.LocationUploader;
import cn.vellara.driverapp.map.AbstractMapView;
import cn.vellara.driverapp.map.Amap.HAmapView;
import cn.vellara.driverapp.map.Gmap.HGooglemapView;
import cn.vellara.driverapp.order.orderdetail.DayrentOrderDetailActivity;
import cn.vellara.driverapp.order.orderdetail.TransferOrderDetailActivity;
import cn.vellara.driverapp.utils.DLog;
import cn.vellara.driverapp.utils.DistanceHelper;
import cn.vellara.driverapp.utils.MapUtil;
import cn.vellara.driverapp.utils.SlideButton;
import cn.vellara.driverapp.utils.http.HttpException;
import cn.vellara.driverapp.utils.http.HttpRequest;
import cn.vellara.driverapp.utils.http.JSONObjectCallback;
import cn.vellara.driverapp.utils.http.RequestBuilder;

import com.amap.api.maps.MapView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 服务订单 完成服务按钮
 */
public class ServicingOrderActivity extends BaseActivity implements LocationUploader.LocationListener {

    /**
     * Label for the elapsed service time as hh:mm:ss; travel_long below holds the distance.
     */
    private TextView travel_time;
    private TextView travel_long;
    /**
     * Null until the detail response arrives, and every handler that reads it checks for null
     * first.
     */
    protected Order mOrder;
    protected String mOrderno;
    protected int mProductType;
    /**
     * Kept so that bindOrder, which runs later in an asynchronous callback, can hand it to
     * initMap.
     */
    private Bundle mSavedInstanceState;
    private View img_connect_passenger;
    private View img_connect_call;
    private SlideButton btn_confirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        keepScreenOn();
        mSavedInstanceState = savedInstanceState;
        setContentView(R.layout.activity_servicingorder);
        Intent intent = getIntent();
        mOrderno = intent.getStringExtra("orderno");
        mProductType = intent.getIntExtra("productType", 0);
        // Without an order number nothing can be fetched, so the screen closes before any view or
        // map setup.
        if (TextUtils.isEmpty(mOrderno)) {
            finish();
            return;
        }
        // Gives a 100 ms buzz as feedback when the slider is unlocked.
        vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
        travel_time = (TextView) findViewById(R.id.travel_time);
        travel_long = (TextView) findViewById(R.id.travel_long);
        btn_confirm = (SlideButton) findViewById(R.id.btn_confirm);
        btn_confirm.setOnUnLockListener(new SlideButton.OnUnLockListener() {
            @Override
            public void setUnLocked(boolean isUnlocked) {
                if (isUnlocked) {
                    vibrator.vibrate(100);
                    // Until the order has loaded there is nothing to finish.
                    if (mOrder != null && mOrder.isDayRent()) {
                        dayRentFinishService();
                    } else if (mOrder != null) {
                        transferFinishService();
                    }
                    // Re-arms the slider so it can be slid again if the finish request fails or
                    // the order had not loaded. On success the activity finishes.
                    btn_confirm.reset();
                }
            }
        });

        img_connect_call = findViewById(R.id.img_connect_call);
        img_connect_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCallTelDialog(mOrder != null ? mOrder.PassengerMobile : null);
            }
        });

        img_connect_passenger = findViewById(R.id.img_connect_passenger);
        img_connect_passenger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the SMS composer through an smsto: URI, but only once a mobile number is
                // known; a tap before the order loads does nothing.
                String phone = mOrder != null ? mOrder.PassengerMobile : null;
                if (!TextUtils.isEmpty(phone)) {
                    Uri uri = Uri.parse("smsto:" + phone);
                    Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
                    startActivity(smsIntent);
                }
            }
        });
        // Both stubs inflate a view with the id map: the Google branch reads it as a
        // SupportMapFragment and the AMap branch as a MapView, so exactly one stub must be
        // inflated.
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        if (api.isGooglePlayServicesAvailable(this)==ConnectionResult.SUCCESS) {
            ViewStub stub = (ViewStub) findViewById(R.id.vs_gmap);
            stub.inflate();
            SupportMapFragment map_fragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            hMapView = new HGooglemapView(this, map_fragment);
        } else {
            ViewStub stub = (ViewStub) findViewById(R.id.vs_amap);
            stub.inflate();
            MapView map = (MapView) findViewById(R.id.map);
            hMapView = new HAmapView(this, map);
        }

        hMapView.setMapListener(new AbstractMapView.MapListener() {
            @Override
            public void onInitComplate() {
                // The timer runnable is assigned right after this request is enqueued, so it
                // exists before the asynchronous response reaches initMap and posts it.
                getOrderInfo();
                mTimerRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (mTimerEnable) {
                            timerLocation();
                            showTimeAndKm();
                        }
                        // Reposts itself every 1000 ms whatever mTimerEnable says, so a pause only
                        // skips the work; only removeCallbacks in onDestroy stops the loop.
                        mHandler.postDelayed(this, 1000);
                    }
                };
            }

            @Override
            public void onMapMoved() {
                // Set once the user pans, which stops timerLocation from re-centring until the
                // location button clears it.
                hasMoveMap = true;
            }
        });
        // The map's lifecycle has to be forwarded, starting here; onPause, onResume,
        // onSaveInstanceState and onDestroy forward the rest.
        hMapView.onCreate(savedInstanceState);
    }

    /**
     * Posts the order number and product type; the parsed "Data" object becomes mOrder. On any
     * failure the screen closes, since nothing here works without an order.
     */
    protected void getOrderInfo() {
        HttpRequest.post(Urls.GetOrderDetailUrl)
                .addJsonParamer("orderno", mOrderno)
                .addJsonParamer("ProductType", mProductType)
                .build()
                .enqueue(new JSONObjectCallback() {
                    @Override
                    public void onResponse(Call call, JSONObject json, Response response) {
                        JSONObject data = json.optJSONObject("Data");
                        mOrder = Order.fromJSON(data);
                        bindOrder();
                        loadHistoryRoute();
                        dissmissProgressDialog();
                    }

                    @Override
                    public void onException(Call call, HttpException e) {
                        super.onException(call, e);
                        dissmissProgressDialog();
                        finish();
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // The static flag makes ServicingOrderListFragment reload on its next onResume.
        ServicingOrderListFragment.needRefresh = true;
        finish();
    }

    /**
     * Adds the pickup and drop-off markers. For orders other than day rent it draws a driving
     * route, starting from the last known location if there is one and otherwise from the pickup
     * point. It then posts the timer with a 1 ms delay so the first tick runs almost at once.
     */
    private void initMap(Bundle savedInstanceState) {
        hMapView.init();
        hMapView.addStartLocation(mOrder.FromLat, mOrder.FromLng);
        hMapView.addFinishLocation(mOrder.ToLat, mOrder.ToLng);
        if (!mOrder.isDayRent()) {
            if (GlobalSettings.getInstance().currentLocation != null) {
                LocationInfo myLocation = GlobalSettings.getInstance().currentLocation;
                hMapView.showDriveRoute(myLocation.mLatitude, myLocation.mLongitude, mOrder.ToLat, mOrder.ToLng);
            } else {
                hMapView.showDriveRoute(mOrder.FromLat, mOrder.FromLng, mOrder.ToLat, mOrder.ToLng);
            }
        }
        mHandler.postDelayed(mTimerRunnable, 1);
    }

    /**
     * Asks for the recorded track between the service start and end times, both in epoch seconds.
     * Day-rent orders use the current travel's times and other orders use the order's own.
     */
    private void loadHistoryRoute() {
        DLog.d("start get history route" + ":" + System.currentTimeMillis());
        RequestBuilder request = HttpRequest.post(Urls.GetTrackHistory);
        long beginTime;
        long endTime;
        if (mOrder.isDayRent()) {
            beginTime = mOrder.currentTravel.BeginServiceTime;
            // An end time of 0 means the service is still running, so "now" is used; a clock of
            // 5,000,000 ms gives EndTime 5000.
            if (mOrder.currentTravel.EndServiceTime == 0) {
                endTime = System.currentTimeMillis() / 1000;
            } else {
                endTime = mOrder.currentTravel.EndServiceTime;
            }
        } else {
            beginTime = mOrder.BeginServiceTime;
            if (mOrder.EndServiceTime == 0) {
                endTime = System.currentTimeMillis() / 1000;
            } else {
                endTime = mOrder.EndServiceTime;
            }
        }
        request
                .addJsonParamer("BeginTime", beginTime)
                .addJsonParamer("EndTime", endTime);
        request
                .build()
                .enqueue(new JSONObjectCallback() {
                    @Override
                    public void onResponseInThread(Call call, JSONObject json, Response response) {
                        DLog.d("get history route" + ":" + System.currentTimeMillis());
                        boolean status = json.optBoolean("IsSuccess");
                        if (status) {
                            JSONArray array = json.optJSONArray("Data");
                            if (array == null) {
                                array = new JSONArray();
                            }
                            DLog.d("history route size" + ":" + array.length());
                            List<LocationInfo> list = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                LocationInfo info = new LocationInfo(array.optJSONObject(i));
                                list.add(info);
                            }
                            if (list.size() > 0) {
                                // Inserted at index 0 because any live points already collected
                                // are later than the history.
                                locationList.addAll(0, list);
                            }
                            // Set even when the history is empty, so the next location update
                            // recomputes the distance over the whole list.
                            needFullCalculation = true;
                        }
                    }

                    @Override
                    public void onResponse(Call call, JSONObject json, Response response) {

                    }
                });
    }

    private void showTimeAndKm() {
        long begintime = mOrder.isDayRent() ? mOrder.currentTravel.BeginServiceTime : mOrder.BeginServiceTime;
        long curtime = System.currentTimeMillis() / 1000;
        // Elapsed seconds: costTime 3725 gives hour 1, minute (3725-3600)/60 = 2 and second
        // 3725-3600-120 = 5, shown as "01:02:05".
        long costTime = curtime - begintime;

        long hour = costTime / 3600;
        long minute = (costTime - hour * 3600) / 60;
        long second = costTime - hour * 3600 - minute * 60;

        travel_time.setText(addZero(hour) + ":" + addZero(minute) + ":" + addZero(second));
        showKM();
    }

    private void showKM() {
        // Two decimals in the default locale, in whatever unit DistanceHelper returns.
        travel_long.setText(String.format("%.2f", mAppKm));
    }

    private String addZero(long value) {
        // Pads single digits to two: 7 becomes "07" and 12 stays "12".
        if (value > 9) {
            return String.valueOf(value);
        } else {
            return "0" + String.valueOf(value);
        }

    }


    /**
     * Built on the UI thread during construction, so the timer ticks run on the main looper and
     * can touch views.
     */
    Handler mHandler = new Handler();
    Runnable mTimerRunnable;
    /**
     * Cleared by onPause and set by onResume; the timer checks it on each tick.
     */
    private boolean mTimerEnable = true;

    private void timerLocation() {
        // Re-centres on ticks 0, 3, 6 and so on, about every three seconds, unless the user has
        // moved the map; timerN counts every tick either way.
        if (timerN % 3 == 0 && !hasMoveMap) {
            hMapView.jumpToMyLocation(false);
        }
        timerN++;
    }

    /**
     * Day-rent orders take their addresses from the current travel and show the "none" string when
     * there is no arrival name. Location updates are subscribed only here, so onLocationUpdate
     * never runs before mOrder exists.
     */
    protected void bindOrder() {
        TextView tv_start = (TextView) findViewById(R.id.tv_start_address);
        TextView tv_end = (TextView) findViewById(R.id.tv_end_address);
        setTitle(mOrder.OrderNo);
        if (mOrder.isDayRent()) {
            btn_confirm.setText(R.string.finish_dayrent_service);
            tv_start.setText(mOrder.currentTravel.DepartureLocationName);
            if (!TextUtils.isEmpty(mOrder.currentTravel.ArriveLocationName)) {
                tv_end.setText(mOrder.currentTravel.ArriveLocationName);
            } else {
                tv_end.setText(R.string.none);
            }
        } else {
            tv_start.setText(mOrder.From);
            tv_end.setText(mOrder.To);
        }
        initMap(mSavedInstanceState);

        TextView tv_passenger_name = (TextView) findViewById(R.id.tv_passenger_name);
        tv_passenger_name.setText(mOrder.PassengerName);

        LocationUploader.getInstance(this).registeOnLocationChangeListenter(this);
    }

    /**
     * Clears hasMoveMap so the timer's automatic re-centring resumes, and jumps to the driver at
     * once.
     */
    public void onClickMapLocation(View view) {
        hasMoveMap = false;
        hMapView.jumpToMyLocation(true);
    }

    public void onClickNavigation(View view) {
        if (mOrder == null) {
            return;
        }
        // A day-rent order navigates to the current travel's destination; any other order goes to
        // the order's destination.
        if (mOrder.isDayRent()) {
            MapUtil.getInstance().startNavi(this, mOrder.currentTravel.ToLat, mOrder.currentTravel.ToLng);
        } else {
            MapUtil.getInstance().startNavi(this, mOrder.ToLat, mOrder.ToLng);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.order_service, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both items need the order, which may not have loaded yet.
        if (mOrder == null) {
            return super.onOptionsItemSelected(item);
        }
        switch (item.getItemId()) {
            case R.id.action_all_travel: {
                // The detail screen is chosen by product type; both receive the same three extras.
                if (mOrder.ProductType == Order.OrderTypeDayRent) {
                    Intent intent = new Intent(this, DayrentOrderDetailActivity.class);
                    intent.putExtra("orderno", mOrder.OrderNo);
                    intent.putExtra("productType", mOrder.ProductType);
                    intent.putExtra("from", 3);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, TransferOrderDetailActivity.class);
                    intent.putExtra("orderno", mOrder.OrderNo);
                    intent.putExtra("productType", mOrder.ProductType);
                    intent.putExtra("from", 3);
                    startActivity(intent);
                }
                break;
            }
            case R.id.action_upload_photo: {
                // Request code 0 is matched in onActivityResult, where result code 1 triggers the
                // finish request.
                Intent intent = new Intent(this, OrderPhotoUploadActivity.class);
                intent.putExtra("orderno", mOrder.OrderNo);
                startActivityForResult(intent, 0);
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private float mAppKm;
    private Vibrator vibrator;
    private boolean hasMoveMap = false;
    private AbstractMapView hMapView;

    @Override

    protected void onPause() {
        super.onPause();
        // The timer keeps rescheduling while paused but skips its work.
        mTimerEnable = false;
        if (hMapView != null) {
            hMapView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mTimerEnable = true;
        if (hMapView != null) {
            hMapView.onResume();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (hMapView != null) {
            hMapView.onSaveInstanceState(outState);
        }

    }

    @Override
    protected void onDestroy() {
        // Removes the pending tick so the self-reposting runnable stops. The location listener is
        // unregistered too, so updates stop reaching this activity.
        mHandler.removeCallbacks(mTimerRunnable);
        if (hMapView != null) {
            hMapView.onDestroy();
        }
        LocationUploader.getInstance(this).unregisteOnLocationChangeListener(this);
        super.onDestroy();
    }


    /**
     * Both variants share one request; the day-rent difference is the TId added inside
     * callFinishRequest.
     */
    private void dayRentFinishService() {
        callFinishRequest();
    }

    private void transferFinishService() {
        callFinishRequest();
    }

    /**
     * History points first, then live points in arrival order. Nothing removes entries, so after
     * the first update the list is never empty.
     */
    private List<LocationInfo> locationList = new LinkedList<>();
    private long timerN = 0;

    /**
     * Starts true so the first update computes the distance over the whole list.
     */
    private boolean needFullCalculation = true;

    @Override
    public void onLocationUpdate(LocationInfo info) {
        // Full pass: with history H1,H2 prepended to live A,B, the next point D gives
        // countDistance over H1,H2,A,B,D. Incremental pass: with [A,B] already counted, a new
        // point C adds only the B-to-C segment. The else branch reads the last element, which
        // exists because the first call always takes this branch.
        if (needFullCalculation) {
            needFullCalculation = false;
            locationList.add(info);
            mAppKm = DistanceHelper.countDistance(locationList);
        } else {
            mAppKm += DistanceHelper.countDistance(locationList.get(locationList.size() - 1), info);
            locationList.add(info);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 1 from the photo upload screen finishes the service without the slider.
        if (requestCode == 0 && resultCode == 1) {
            showProgressDialog();
            callFinishRequest();
        }
    }

    private void callFinishRequest() {
        showProgressDialog();
        // Asks LocationUploader to send at once before the finish request is built.
        LocationUploader.getInstance(this).sendNow();
        // Carries the finished status, the current coordinates, the time in epoch seconds and the
        // accumulated mAppKm.
        RequestBuilder requestBuilder = HttpRequest.post(Urls.FinishServiceUrl)
                .addJsonParamer("OrderNo", mOrder.OrderNo)
                .addJsonParamer("ProductType", mOrder.ProductType)
                .addJsonParamer("StatusType", Order.STATUS_SERVICE_FINISHED)
                .addJsonParamer("Latitude", GlobalSettings.getInstance().currentLocation.mLatitude)
                .addJsonParamer("Longitude", GlobalSettings.getInstance().currentLocation.mLongitude)
                .addJsonParamer("Timestamp", System.currentTimeMillis() / 1000)
                .addJsonParamer("Distance", mAppKm);
        if (mOrder.isDayRent()) {
            // Day-rent orders also name the current travel by its Id.
            requestBuilder.addJsonParamer("TId", mOrder.currentTravel.Id);
        }
        requestBuilder.build().enqueue(new JSONObjectCallback() {

                    @Override
                    public void onResponse(Call call, JSONObject json, Response response) {
                        boolean isSuccess = json.optBoolean("IsSuccess");
                        if (isSuccess) {
                            // Updates the local order, sets the list refresh flag and closes the
                            // screen.
                            mOrder.ServiceStatus = Order.STATUS_SERVICE_FINISHED;
                            mOrder.EndServiceTime = System.currentTimeMillis() / 1000;
                            dissmissProgressDialog();
                            ServicingOrderListFragment.needRefresh = true;
                            finish();
                        } else {
                            showApiErrorDialog(json.optString("Message"));
                        }
                    }

                    @Override
                    public void onException(Call call, HttpException e) {
                        // The progress dialog is dismissed and the screen stays open, so the
                        // driver can slide again.
                        super.onException(call, e);
                        dissmissProgressDialog();
                    }
                }
        );
    }

}
