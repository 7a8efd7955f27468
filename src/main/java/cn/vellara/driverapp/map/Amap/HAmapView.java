/*
 * Implements the map wrapper on the AMap SDK. Lifecycle calls are forwarded to the wrapped
 * MapView. init then obtains the AMap, places a marker at the location stored in GlobalSettings,
 * centres the camera there and starts the orientation sensor, whose angle rotates that marker.
 * Driving routes come from an asynchronous RouteSearch and are drawn as one replaceable overlay.
 * History tracks are either fetched by order number over HTTP or passed in, then sent to the trace
 * client for correction and drawn as textured polylines. aMap and the trace client are set only in
 * init, so the marker, route and camera methods rely on init having run.
 */
package cn.vellara.driverapp.map.Amap;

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
import cn.vellara.driverapp.utils.http.HttpRequest;
import cn.vellara.driverapp.utils.http.JSONObjectCallback;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.amap.api.trace.LBSTraceClient;
import com.amap.api.trace.TraceListener;
import com.amap.api.trace.TraceLocation;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself in init both as the AMap location source and as the SensorEventHandler
 * listener, so heading changes arrive through onAngleChange.
 */
public class HAmapView extends AbstractMapView implements LocationSource, SensorEventHandler.onSensorChangedListener {
    private AMap aMap;
    private MapView amapView;
    private Marker mLocMarker;
    private LBSTraceClient mTraceClient;

    private SensorEventHandler sensorEventHandler;
    /**
     * Trace query id. Each history query uses this value plus one, and drawTrace stores the id
     * that finished, so the first query is 1001 and the one after it 1002.
     */
    private int mLineID = 1000;
    /**
     * Holds only the most recently drawn trace polyline.
     */
    private Polyline mPolyline = null;
    /**
     * The driving route currently on the map; it is removed when a newer route result arrives.
     */
    private DrivingRouteOverlay mDrivingRouteOverlay;


    public HAmapView(Context context, Object mapView) {
        super(context, mapView);
        // The constructor argument must be an AMap MapView; any other non-null type fails this
        // cast with a ClassCastException.
        amapView = (MapView) mMapView;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (amapView != null) {
            amapView.onSaveInstanceState(savedInstanceState);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (amapView != null) {
            amapView.onCreate(savedInstanceState);
            // The listener is told only if it was set before onCreate and the view exists.
            if (mapListener != null) {
                mapListener.onInitComplate();
            }
        }
    }

    @Override
    public void onPause() {
        if (amapView != null) {
            amapView.onPause();
        }
    }

    @Override
    public void onResume() {
        if (amapView != null)
            amapView.onResume();
    }

    @Override
    public void onDestroy() {
        if (amapView != null) {
            amapView.onDestroy();
        }
        // Unregisters the sensor listener that init registered; before init the handler is null
        // and this step is skipped.
        if (sensorEventHandler != null) {
            sensorEventHandler.unRegisterSensorListener();
        }
    }

    @Override
    public void init() {
        aMap = amapView.getMap();
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.setLocationSource(this);
        aMap.getUiSettings().setMyLocationButtonEnabled(true);
        aMap.setMyLocationEnabled(true);
        aMap.setMyLocationType(AMap.LOCATION_TYPE_MAP_FOLLOW);
        // Every camera change is forwarded to onMapMoved, not only the finished one, so the
        // callback can fire many times during a single drag.
        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                if (mapListener != null)
                    mapListener.onMapMoved();
            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {

            }
        });
        // Created here because showHistoryRoute queries it; calling that method before init fails
        // on a null client.
        mTraceClient = new LBSTraceClient(mContext);

        sensorEventHandler = new SensorEventHandler(mContext);
        sensorEventHandler.setOnChangeListener(this);
        // The marker is added before the camera jump so that jumpToMyLocation can reposition it.
        // The sensor is registered last, so heading updates find the marker already in place.
        addMyLocationMark();
        jumpToMyLocation(true);
        sensorEventHandler.registerSensorListener();
    }

    @Override
    public void addMark(double lat, double lng, int resId) {
        // The returned marker is not kept, so markers added this way are not moved or removed by
        // this class.
        aMap.addMarker(buildMarkerOptions(lat, lng, resId));
    }

    @Override
    public void addMyLocationMark() {
        // Nothing is added when GlobalSettings holds no current location, which leaves mLocMarker
        // null; jumpToMyLocation and onAngleChange both check for that.
        if (GlobalSettings.getInstance().currentLocation != null)
            mLocMarker = aMap.addMarker(buildMarkerOptions(GlobalSettings.getInstance().currentLocation.mLatitude, GlobalSettings.getInstance().currentLocation.mLongitude, R.drawable.icon_geo));
    }

    private MarkerOptions buildMarkerOptions(double lat, double lng, int resId) {
        LatLng latlng = new LatLng(lat, lng);
        BitmapDescriptor des = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(mContext.getResources(), resId));
        MarkerOptions opt = new MarkerOptions();
        // The icon is decoded from the drawable resource and anchored at its centre, so the middle
        // of the image sits on the coordinate.
        opt.icon(des).anchor(0.5F, 0.5F).position(latlng);
        return opt;
    }

    @Override
    public void showDriveRoute(double startlat, double startlng, double endlat, double endlng) {
        final LatLonPoint start = new LatLonPoint(startlat, startlng);
        final LatLonPoint end = new LatLonPoint(endlat, endlng);
        // The search runs asynchronously: this method returns once the query is sent, and the
        // result is handled later in onDriveRouteSearched.
        final RouteSearch routeSearch = new RouteSearch(mContext);
        routeSearch.setRouteSearchListener(new RouteSearch.OnRouteSearchListener() {
            @Override
            public void onBusRouteSearched(BusRouteResult busRouteResult, int i) {

            }

            @Override
            public void onDriveRouteSearched(DriveRouteResult driveRouteResult, int rCode) {
                // Only the first returned path is drawn, and only when the result code is success
                // and at least one path exists.
                if (rCode == AMapException.CODE_AMAP_SUCCESS) {
                    if (driveRouteResult != null && driveRouteResult.getPaths() != null) {
                        if (driveRouteResult.getPaths().size() > 0) {
                            DrivePath drivePath = driveRouteResult.getPaths()
                                    .get(0);
                            DrivingRouteOverlay drivingRouteOverlay = new DrivingRouteOverlay(
                                    mContext, aMap, drivePath,
                                    driveRouteResult.getStartPos(),
                                    driveRouteResult.getTargetPos(), null);
                            drivingRouteOverlay.setNodeIconVisibility(false);//设置节点marker是否显示
                            drivingRouteOverlay.setIsColorfulline(true);//是否用颜色展示交通拥堵情况
                            // The route drawn before this one is taken off the map.
                            if (mDrivingRouteOverlay != null) {
                                mDrivingRouteOverlay.removeFromMap();
                            }
                            // The new overlay is stored before it is added, so the next result can
                            // remove it.
                            mDrivingRouteOverlay = drivingRouteOverlay;
                            drivingRouteOverlay.addToMap();
                        }
                    }
                }
                // This runs outside the success checks, so the camera fits start and end even when
                // the search failed or returned no path.
                LatLng mLatlng1 = new LatLng(startlat, startlng);
                LatLng mLatlng2 = new LatLng(endlat, endlng);
                setCameraWithCoordinationBounds(mLatlng1, mLatlng2);
            }

            @Override
            public void onWalkRouteSearched(WalkRouteResult walkRouteResult, int i) {

            }

            @Override
            public void onRideRouteSearched(RideRouteResult rideRouteResult, int i) {

            }
        });
        RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(start, end);
        RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(fromAndTo, RouteSearch.DrivingAvoidCongestion, null,
                null, "");// 第一个参数表示路径规划的起点和终点，第二个参数表示驾车模式，第三个参数表示途经点，第四个参数表示避让区域，第五个参数表示避让道路
        routeSearch.calculateDriveRouteAsyn(query);
    }

    @Override
    public void jumpToMyLocation(boolean isZoom) {
        // Does nothing when no current location is known. With isZoom the camera goes to the
        // location at zoom level 14; otherwise it recentres and keeps the current zoom.
        if (GlobalSettings.getInstance().currentLocation != null) {
            LatLng latlng = new LatLng(GlobalSettings.getInstance().currentLocation.mLatitude, GlobalSettings.getInstance().currentLocation.mLongitude);
            if (mLocMarker != null) {
                mLocMarker.setPosition(latlng);
            }
            if (isZoom) {
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 14));
            } else {
                aMap.moveCamera(CameraUpdateFactory.changeLatLng(latlng));
            }

        }
    }

    @Override
    public void showHistoryRoute(List<LocationInfo> infos, boolean needMoveCamera) {
        // A null or empty list draws nothing and leaves the camera unchanged.
        if (infos == null || infos.size() <= 0) {
            return;
        }
        final List<TraceLocation> traceList = new ArrayList<>();
        // Each LocationInfo is copied into a TraceLocation carrying position, bearing, speed and
        // time, which is the input for the trace client.
        for (int i = 0; i < infos.size(); i++) {
            LocationInfo info = infos.get(i);
            TraceLocation location = new TraceLocation();
            location.setLatitude(info.mLatitude);
            location.setLongitude(info.mLongitude);
            location.setBearing(info.mBearing);
            location.setSpeed(info.mSpeed);
            location.setTime(info.mTime);
            traceList.add(location);
        }
        // The query id is one above the last finished id. On success the corrected points are
        // drawn in onFinished; on failure onRequestFailed draws the raw points instead, so a track
        // appears either way.
        mTraceClient.queryProcessedTrace(mLineID + 1, traceList, LBSTraceClient.TYPE_AMAP, new TraceListener() {

            @Override
            public void onRequestFailed(int lineID, String errorInfo) {
                DLog.e("轨迹纠偏失败" + errorInfo);
                List<LatLng> points = new ArrayList<>();
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (int i = 0; i < traceList.size(); i++) {
                    LatLng latLng = new LatLng(traceList.get(i).getLatitude(),
                            traceList.get(i).getLongitude());
                    points.add(latLng);
                    builder = builder.include(latLng);
                }
                drawTrace(lineID, points);
            }

            @Override
            public void onTraceProcessing(int lineID, int index, List<LatLng> segments) {

            }

            @Override
            public void onFinished(int lineID, List<LatLng> linepoints, int distance, int waitingtime) {
                drawTrace(lineID, linepoints);
            }
        });
        // The camera moves right away, before the trace result arrives, and fits only the first
        // and last points, so parts of the track beyond those two can lie outside the view.
        if (needMoveCamera) {
            setCameraWithCoordinationBounds(new LatLng(infos.get(0).mLatitude, infos.get(0).mLongitude),
                    new LatLng(infos.get(infos.size() - 1).mLatitude, infos.get(infos.size() - 1).mLongitude));
        }
    }

    @Override
    public void showOrderHistoryRoute(String orderNo) {
        DLog.d("start get history route:" + System.currentTimeMillis());
        // Posts the order number under the key orderno. The response must carry IsSuccess true and
        // a Data array of location objects.
        HttpRequest.post(Urls.GetOrderRouteHistory)
                .addJsonParamer("orderno", orderNo)
                .build().enqueue(new JSONObjectCallback() {
            @Override
            public void onResponse(Call call, JSONObject object, Response response) {
                DLog.d("get history route:" + System.currentTimeMillis());
                if (object.optBoolean("IsSuccess")) {
                    JSONArray LocationList = object.optJSONArray("Data");
                    ArrayList<LocationInfo> locations = new ArrayList<>();
                    // A missing Data array ends the loop at once. An empty list means
                    // showHistoryRoute is not called, and the map stays unchanged.
                    for (int i = 0; LocationList != null && i < LocationList.length(); i++) {
                        LocationInfo info = new LocationInfo(LocationList.optJSONObject(i));
                        locations.add(info);
                    }
                    if (locations.size() > 0) {
                        // Passes true so the camera fits the fetched track.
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
        // Animates the camera to the box holding both points, using a padding of 15.
        aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 15));
    }

    @Override
    public void setVisibility(int visibility) {
        // Goes to the MapView directly rather than through aMap, so it also works before init.
        amapView.setVisibility(visibility);
    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {

    }


    @Override
    public void deactivate() {

    }


    private void drawTrace(int lineID, final List<LatLng> linepoints) {
        // Each call adds a new textured polyline of width 20 at zIndex 0. Earlier trace polylines
        // stay on the map, and mPolyline only points at the newest one.
        mPolyline = aMap.addPolyline(new PolylineOptions().setCustomTexture(BitmapDescriptorFactory.fromResource(R.drawable.custtexture))
                .width(20).zIndex(0));
        mPolyline.setPoints(linepoints);
        // Storing the finished id raises the base for the next query.
        mLineID = lineID;
    }

    @Override
    public void onAngleChange(float angle) {
        // the marker exists only once a location was known when it was added
        if (mLocMarker != null) {
            // The angle that arrives here is 360 minus the heading computed in SensorEventHandler.
            mLocMarker.setRotateAngle(angle);
        }
    }
}
