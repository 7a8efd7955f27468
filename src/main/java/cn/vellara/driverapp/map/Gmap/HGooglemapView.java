package cn.vellara.driverapp.map.Gmap;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import cn.vellara.driverapp.R;
import cn.vellara.driverapp.common.GlobalSettings;
import cn.vellara.driverapp.common.Urls;
import cn.vellara.driverapp.location.LocationInfo;
import cn.vellara.driverapp.map.AbstractMapView;
import cn.vellara.driverapp.map.SensorEventHandler;
import cn.vellara.driverapp.utils.DLog;
import cn.vellara.driverapp.utils.http.HttpException;
import cn.vellara.driverapp.utils.http.HttpRequest;
import cn.vellara.driverapp.utils.http.JSONObjectCallback;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Google twin of HAmapView. The map lives in a SupportMapFragment, which follows the
 * activity's lifecycle by itself; routes and recorded tracks come from our server as point lists
 * instead of the AMap route search and trace correction.
 */
public class HGooglemapView extends AbstractMapView implements LocationSource, SensorEventHandler.onSensorChangedListener {
    private static final int ROUTE_COLOR = 0xFF2E7DF6;
    private static final int TRACE_COLOR = 0xFFFF7A00;

    private GoogleMap googleMap;
    private SupportMapFragment mapFragment;
    private Marker mLocMarker;

    private SensorEventHandler sensorEventHandler;


    public HGooglemapView(Context context, Object mapView) {
        super(context, mapView);
        // The constructor requires a SupportMapFragment. Lifecycle calls tolerate null, but init
        // and setVisibility do not.
        mapFragment = (SupportMapFragment) mMapView;
    }

    /**
     * The fragment saves its own state with the activity's fragments.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Init completion is reported when the fragment hands over its map, which may be later
        // than this call.
        if (mapFragment != null) {
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    googleMap = map;
                    if (mapListener != null) {
                        mapListener.onInitComplate();
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onDestroy() {
        // sensorEventHandler exists only after init, so the sensor is unregistered only if init
        // ran.
        if (sensorEventHandler != null) {
            sensorEventHandler.unRegisterSensorListener();
        }
    }

    /**
     * Must run after the map is ready and before any marker, route or camera call. The location
     * marker is added before the first jump so that the jump places it. The sensor is registered
     * last so that rotation events find the marker.
     */
    @Override
    public void init() {
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.setLocationSource(this);
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.setMyLocationEnabled(true);
        googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                if (mapListener != null)
                    mapListener.onMapMoved();
            }
        });

        sensorEventHandler = new SensorEventHandler(mContext);
        sensorEventHandler.setOnChangeListener(this);
        addMyLocationMark();
        jumpToMyLocation(true);
        sensorEventHandler.registerSensorListener();
    }

    @Override
    public void addMark(double lat, double lng, int resId) {
        googleMap.addMarker(buildMarkerOptions(lat, lng, resId));
    }

    @Override
    public void addMyLocationMark() {
        // With no known location, no marker is made, and later jumps and rotations have no marker
        // to move.
        if (GlobalSettings.getInstance().currentLocation != null)
            mLocMarker = googleMap.addMarker(buildMarkerOptions(GlobalSettings.getInstance().currentLocation.mLatitude, GlobalSettings.getInstance().currentLocation.mLongitude, R.drawable.icon_geo));
    }

    private MarkerOptions buildMarkerOptions(double lat, double lng, int resId) {
        LatLng latlng = new LatLng(lat, lng);
        // Each marker decodes its own bitmap from resources.
        BitmapDescriptor des = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(mContext.getResources(), resId));
        MarkerOptions opt = new MarkerOptions();
        // A centred anchor keeps the icon on the coordinate and makes the location marker rotate
        // about its middle.
        opt.icon(des).anchor(0.5F, 0.5F).position(latlng);
        return opt;
    }

    /**
     * The server answers the driving route as a list of points (Lat, Lng) in Data.
     */
    @Override
    public void showDriveRoute(double startlat, double startlng, double endlat, double endlng) {
        HttpRequest.post(Urls.MapDirectionUrl)
                .addJsonParamer("FromLat", startlat)
                .addJsonParamer("FromLng", startlng)
                .addJsonParamer("ToLat", endlat)
                .addJsonParamer("ToLng", endlng)
                .build().enqueue(new JSONObjectCallback() {
            @Override
            public void onResponse(Call call, JSONObject object, Response response) {
                if (object.optBoolean("IsSuccess")) {
                    JSONArray PointList = object.optJSONArray("Data");
                    List<LatLng> points = new ArrayList<>();
                    for (int i = 0; PointList != null && i < PointList.length(); i++) {
                        LocationInfo info = new LocationInfo(PointList.optJSONObject(i));
                        points.add(new LatLng(info.mLatitude, info.mLongitude));
                    }
                    if (points.size() > 0) {
                        drawLine(points, ROUTE_COLOR);
                    }
                }
                // The camera fits the requested endpoints whatever the server returned.
                setCameraWithCoordinationBounds(new LatLng(startlat, startlng), new LatLng(endlat, endlng));
            }

            @Override
            public void onException(Call call, HttpException e) {
                // A failed route is only logged, and the camera still fits the endpoints.
                DLog.e("route search failed:" + e.toString());
                setCameraWithCoordinationBounds(new LatLng(startlat, startlng), new LatLng(endlat, endlng));
            }
        });
    }

    @Override
    public void jumpToMyLocation(boolean isZoom) {
        // With no known location, neither the marker nor the camera moves.
        if (GlobalSettings.getInstance().currentLocation != null) {
            LatLng latlng = new LatLng(GlobalSettings.getInstance().currentLocation.mLatitude, GlobalSettings.getInstance().currentLocation.mLongitude);
            if (mLocMarker != null) {
                mLocMarker.setPosition(latlng);
            }
            // The zoom variant sets level 14. Otherwise only the centre moves and the current zoom
            // stays.
            if (isZoom) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 14));
            } else {
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(latlng));
            }

        }
    }

    /**
     * The points are drawn as given; there is no trace correction on this map.
     */
    @Override
    public void showHistoryRoute(List<LocationInfo> infos, boolean needMoveCamera) {
        // Null or empty input returns here, so the first and last points used below always exist.
        if (infos == null || infos.size() <= 0) {
            return;
        }
        List<LatLng> points = new ArrayList<>();
        for (int i = 0; i < infos.size(); i++) {
            points.add(new LatLng(infos.get(i).mLatitude, infos.get(i).mLongitude));
        }
        drawLine(points, TRACE_COLOR);
        if (needMoveCamera) {
            setCameraWithCoordinationBounds(new LatLng(infos.get(0).mLatitude, infos.get(0).mLongitude),
                    new LatLng(infos.get(infos.size() - 1).mLatitude, infos.get(infos.size() - 1).mLongitude));
        }
    }

    /**
     * The server snaps the order's track to the roads, so it is drawn as returned.
     */
    @Override
    public void showOrderHistoryRoute(String orderNo) {
        DLog.d("start get snaped route:" + System.currentTimeMillis());
        HttpRequest.post(Urls.GetSnapedRouteHistory)
                .addJsonParamer("orderno", orderNo)
                .build().enqueue(new JSONObjectCallback() {
            @Override
            public void onResponse(Call call, JSONObject object, Response response) {
                DLog.d("get snaped route:" + System.currentTimeMillis());
                // Only a successful, non-empty location list is drawn, and the camera is then
                // moved to fit it.
                if (object.optBoolean("IsSuccess")) {
                    JSONArray LocationList = object.optJSONArray("Data");
                    ArrayList<LocationInfo> locations = new ArrayList<>();
                    for (int i = 0; LocationList != null && i < LocationList.length(); i++) {
                        LocationInfo info = new LocationInfo(LocationList.optJSONObject(i));
                        locations.add(info);
                    }
                    if (locations.size() > 0) {
                        showHistoryRoute(locations, true);
                    }
                }
            }

        });
    }

    private void setCameraWithCoordinationBounds(LatLng mLatlng1, LatLng mLatlng2) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(mLatlng1);
        builder.include(mLatlng2);
        // The 15 is padding in pixels around the two points.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 15));
    }

    @Override
    public void setVisibility(int visibility) {
        mapFragment.getView().setVisibility(visibility);
    }

    /**
     * Locations are not pushed to the map here. The own marker is moved only by jumpToMyLocation.
     */
    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {

    }


    @Override
    public void deactivate() {

    }


    private void drawLine(List<LatLng> linepoints, int color) {
        // Every call adds another polyline; earlier ones stay on the map.
        googleMap.addPolyline(new PolylineOptions().color(color).width(20).zIndex(0))
                .setPoints(linepoints);
    }

    @Override
    public void onAngleChange(float angle) {
        // The handler gives the angle counter-clockwise, as AMap turns markers; Google turns them
        // clockwise.
        if (mLocMarker != null) {
            mLocMarker.setRotation(360 - angle);
        }
    }
}
