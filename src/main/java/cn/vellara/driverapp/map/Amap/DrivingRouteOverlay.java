package cn.vellara.driverapp.map.Amap;

import android.content.Context;
import android.graphics.Color;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveStep;
import com.amap.api.services.route.TMC;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws one AMap driving path: a polyline per step (per traffic section of a step when colourful),
 * a mark at the start and the end, and optionally a mark at each step's first point. The marks are
 * the map's default pins in distinct hues, so the overlay needs no images (nor the context).
 */
public class DrivingRouteOverlay {
    private static final float ROUTE_WIDTH = 18F;
    private static final int COLOR_DEFAULT = 0xff537edc;

    private AMap mAMap;
    private DrivePath mDrivePath;
    private LatLng mStartPoint;
    private LatLng mEndPoint;
    private List<LatLonPoint> mThroughPoints;

    private boolean nodeIconVisible = true;
    private boolean isColorfulline = true;

    private List<Polyline> mPolylines = new ArrayList<>();
    private List<Marker> mMarkers = new ArrayList<>();

    public DrivingRouteOverlay(Context context, AMap amap, DrivePath path, LatLonPoint start,
                               LatLonPoint end, List<LatLonPoint> throughPoints) {
        mAMap = amap;
        mDrivePath = path;
        mStartPoint = toLatLng(start);
        mEndPoint = toLatLng(end);
        mThroughPoints = throughPoints;
    }

    /**
     * Takes effect on the next addToMap.
     */
    public void setNodeIconVisibility(boolean visible) {
        nodeIconVisible = visible;
    }

    /**
     * When true, each step is drawn section by section in its traffic colour; steps without
     * traffic data, and every step when false, are drawn in one colour.
     */
    public void setIsColorfulline(boolean colorful) {
        isColorfulline = colorful;
    }

    public void addToMap() {
        List<DriveStep> steps = mDrivePath.getSteps();
        for (int i = 0; i < steps.size(); i++) {
            DriveStep step = steps.get(i);
            List<TMC> tmcs = step.getTMCs();
            if (isColorfulline && tmcs != null && tmcs.size() > 0) {
                for (int j = 0; j < tmcs.size(); j++) {
                    addLine(tmcs.get(j).getPolyline(), getTrafficColor(tmcs.get(j).getStatus()));
                }
            } else {
                addLine(step.getPolyline(), COLOR_DEFAULT);
            }
            if (nodeIconVisible && step.getPolyline().size() > 0) {
                addMarker(toLatLng(step.getPolyline().get(0)), BitmapDescriptorFactory.HUE_AZURE);
            }
        }
        if (mThroughPoints != null) {
            for (int i = 0; i < mThroughPoints.size(); i++) {
                addMarker(toLatLng(mThroughPoints.get(i)), BitmapDescriptorFactory.HUE_ORANGE);
            }
        }
        addMarker(mStartPoint, BitmapDescriptorFactory.HUE_GREEN);
        addMarker(mEndPoint, BitmapDescriptorFactory.HUE_RED);
    }

    /**
     * Removes only what this overlay added.
     */
    public void removeFromMap() {
        for (int i = 0; i < mPolylines.size(); i++) {
            mPolylines.get(i).remove();
        }
        mPolylines.clear();
        for (int i = 0; i < mMarkers.size(); i++) {
            mMarkers.get(i).remove();
        }
        mMarkers.clear();
    }

    private void addLine(List<LatLonPoint> points, int color) {
        List<LatLng> latLngs = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            latLngs.add(toLatLng(points.get(i)));
        }
        mPolylines.add(mAMap.addPolyline(new PolylineOptions().addAll(latLngs)
                .color(color).width(ROUTE_WIDTH)));
    }

    private void addMarker(LatLng position, float hue) {
        mMarkers.add(mAMap.addMarker(new MarkerOptions().position(position)
                .icon(BitmapDescriptorFactory.defaultMarker(hue))));
    }

    /**
     * The search service reports these status words: 畅通 (clear), 缓行 (slow), 拥堵 (jammed),
     * 严重拥堵 (heavily jammed) and 未知 (unknown).
     */
    private int getTrafficColor(String status) {
        if ("畅通".equals(status)) {
            return Color.GREEN;
        } else if ("缓行".equals(status)) {
            return Color.YELLOW;
        } else if ("拥堵".equals(status)) {
            return Color.RED;
        } else if ("严重拥堵".equals(status)) {
            return 0xff990033;
        }
        return COLOR_DEFAULT;
    }

    private static LatLng toLatLng(LatLonPoint point) {
        return new LatLng(point.getLatitude(), point.getLongitude());
    }
}
