/*
 * Shows one order on a map, using the Google map when Play services report success and the AMap
 * view otherwise, both handled through AbstractMapView. The order and the history-route flag come
 * from intent extras. Markers and routes are drawn only after the map reports that its setup is
 * complete. The lifecycle methods forward to the map view whenever one was created.
 */
package cn.vellara.driverapp.order;

import android.os.Bundle;
import android.view.ViewStub;

import cn.vellara.driverapp.BaseActivity;
import cn.vellara.driverapp.R;
import cn.vellara.driverapp.entity.Order;
import cn.vellara.driverapp.map.AbstractMapView;
import cn.vellara.driverapp.map.Amap.HAmapView;
import cn.vellara.driverapp.map.Gmap.HGooglemapView;

import com.amap.api.maps.MapView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.SupportMapFragment;

public class OrderMapActivity extends BaseActivity {

    protected Order mOrder;

    private AbstractMapView hmapView;
    /**
     * Read from the "showhistoryroute" extra, false when absent.
     */
    private boolean showHistoryRoute;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ordermap);
        showHistoryRoute = getIntent().getBooleanExtra("showhistoryroute", false);
        mOrder = (Order) getIntent().getSerializableExtra("order");
        // Without an order no map is created; hmapView stays null, and the null checks in the
        // lifecycle methods skip forwarding.
        if (mOrder == null) {
            return;
        }
        // Any result other than SUCCESS selects the AMap branch.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            ViewStub vs_gmap = (ViewStub) findViewById(R.id.vs_gmap);
            // Both stubs produce a view with id map; the lookup and cast that follow must match
            // the branch taken.
            vs_gmap.inflate();
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);
            hmapView = new HGooglemapView(this, mapFragment);
        } else {
            ViewStub vs_amap = (ViewStub) findViewById(R.id.vs_amap);
            vs_amap.inflate();
            MapView mapView = (MapView) findViewById(R.id.map);
            hmapView = new HAmapView(this, mapView);
        }
        // The listener is attached before onCreate is forwarded to the map view.
        hmapView.setMapListener(new AbstractMapView.MapListener() {
            @Override
            public void onInitComplate() {
                bindOrder();
                // The progress dialog is dismissed only after the order is drawn, and only if the
                // map reports setup complete.
                dissmissProgressDialog();
            }

            @Override
            public void onMapMoved() {

            }
        });
        hmapView.onCreate(savedInstanceState);
    }

    private void bindOrder() {
        // With the history flag only the order number is passed to the map view; otherwise start
        // and finish markers and a drive route between the same coordinates are added, then
        // jumpToMyLocation is called.
        hmapView.init();
        if (showHistoryRoute) {
            hmapView.showOrderHistoryRoute(mOrder.OrderNo);
        } else {
            hmapView.addStartLocation(mOrder.FromLat, mOrder.FromLng);
            hmapView.addFinishLocation(mOrder.ToLat, mOrder.ToLng);
            hmapView.showDriveRoute(mOrder.FromLat, mOrder.FromLng, mOrder.ToLat, mOrder.ToLng);
            hmapView.jumpToMyLocation(true);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hmapView != null) {
            hmapView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (hmapView != null) {
            hmapView.onPause();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (hmapView != null) {
            // Paired with the saved state passed to hmapView.onCreate, so the map view can restore
            // itself after recreation.
            hmapView.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (hmapView != null) {
            hmapView.onDestroy();
        }
    }


}
