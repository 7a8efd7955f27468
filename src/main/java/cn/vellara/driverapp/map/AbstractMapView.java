/*
 * Defines the base for a map wrapper: it holds the Android context and an untyped map view object,
 * and declares lifecycle forwarding, marker, route and camera operations for a concrete map to
 * fill in. Start and finish markers are built on the abstract addMark, so subclasses only supply
 * the drawing. A MapListener set through setMapListener is the channel back to callers.
 */
package cn.vellara.driverapp.map;

import android.content.Context;
import android.os.Bundle;

import cn.vellara.driverapp.R;
import cn.vellara.driverapp.location.LocationInfo;

import java.util.List;

public abstract class AbstractMapView {
    protected Context mContext;
    /**
     * Kept as Object so each subclass casts it to its own map view type.
     */
    protected Object mMapView;
    protected MapListener mapListener;

    public AbstractMapView(Context context, Object mapView) {
        mContext = context;
        mMapView = mapView;
    }

    public abstract void onSaveInstanceState(Bundle savedInstanceState);

    public abstract void onCreate(Bundle savedInstanceState);

    public abstract void onPause();

    public abstract void onResume();

    public abstract void onDestroy();

    public void  setMapListener(MapListener listener){
        this.mapListener = listener;
    }

    public abstract void init();

    public Object getMapview() {
        return mMapView;
    }

    public abstract void addMark(double lat, double lng, int resId);

    public abstract void addMyLocationMark();

    /**
     * Both endpoint helpers differ only in the drawable they pass to addMark.
     */
    public void addStartLocation(double latitude, double longitude){
        addMark(latitude, longitude, R.drawable.ic_order_map_get_in);
    }

    public void addFinishLocation(double latitude, double longitude){
        addMark(latitude, longitude, R.drawable.ic_order_map_get_off);
    }

    public abstract void showDriveRoute(double startlat, double startlng, double endlat, double endlng);

    public abstract void jumpToMyLocation(boolean zoom);

    public abstract void showHistoryRoute(List<LocationInfo> infos,boolean needMoveCamera);

    public abstract void showOrderHistoryRoute(String orderNo);

    public abstract void setVisibility(int visibility);

    public interface MapListener {

        void onInitComplate();

        void onMapMoved();
    }
}
