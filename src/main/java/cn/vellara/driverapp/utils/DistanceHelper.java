package cn.vellara.driverapp.utils;

import android.location.Location;

import cn.vellara.driverapp.location.LocationInfo;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;

import java.security.InvalidParameterException;
import java.util.List;

public class DistanceHelper {

    /**
     * Constants
     */
    private static final double DEF_PI = 3.14159265359; // PI
    private static final double DEF_2PI = 6.28318530712; // 2*PI
    private static final double DEF_PI180 = 0.01745329252; // PI/180.0
    private static final double DEF_R = 6370693.5; // radius of earth
    /**
     * Accurate distance calculation based on two coordinates
     *
     */
    public static double getDistance(double lat1, double lon1, double lat2, double lon2) {
        LatLng latLng1 = new LatLng(lat1,lon1);
        LatLng latLng2 = new LatLng(lat2, lon2);
        return AMapUtils.calculateLineDistance(latLng1, latLng2) / 1000.0;
    }

    /**
     * short distance
     */
    public static double getShortDistance(double lat1, double lon1, double lat2, double lon2) {
        double ns1, ns2;
        double dx, dy, dew;
        // radian latitude
        ns1 = lat1 * DEF_PI180;
        ns2 = lat2 * DEF_PI180;
        // longitude difference
        dew = lon1 * DEF_PI180 - lon2 * DEF_PI180;
        // ensure that the longitude difference is based on the Date line boundary
        if (dew > DEF_PI) {
            dew = DEF_2PI - dew;
        } else if (dew < -DEF_PI) {
            dew = DEF_2PI + dew;
        }
        dx = Math.cos(ns1) * DEF_R * dew; // difference between easterly distance on the two lines
        dy = (ns1 - ns2) * DEF_R; // North and south between the two differences in distance
        // Using pythagorean theorem to find the slope
        return Math.sqrt(dx * dx + dy * dy) / 1000;
    }


    /**
     * Long distance
     *
     */
    public static double getLongDistance(double lat1, double lon1, double lat2, double lon2) {
        double ew1, ns1, ns2;
        double distance;
        // radian latitude
        ns1 = lat1 * DEF_PI180;
        ns2 = lat2 * DEF_PI180;
        // longitude difference
        ew1 = lon1 * DEF_PI180 - lon2 * DEF_PI180;
        // the cosine of the included angle
        distance = (Math.sin(ns1) * Math.sin(ns2) + Math.cos(ns1) * Math.cos(ns2) * Math.cos(ew1));
        if (distance > 1.0) {
            distance = 1.0;
        } else if (distance < -1.0) {
            distance = -1.0;
        }
        // distance
        distance = Math.acos(distance) * DEF_R;
        return distance / 1000;
    }

    /**
     * Calculate the distance based on the speed and time
     * @param speed The speed
     * @param duration Duration between two coordinates
     * @return speed multiplied by duration
     */
    public static double getDistanceBySpeed(double speed, double duration) {
        if (speed < 0 || duration <= 0) {
            throw new InvalidParameterException();
        }
        return speed * duration;
    }

    /**
     * Compute distance by coordinates
     * @return The distance between two coordinates, measured in kilometers
     */
    public static double getAccurancyDistance(double lon1, double lat1, double lon2, double lat2) {
        lon1 = lon1 / 57.29577951308232;
        lat1 = lat1 / 57.29577951308232;
        lon2 = lon2 / 57.29577951308232;
        lat2 = lat2 / 57.29577951308232;
        return Math.acos(Math.cos(lat1) * Math.cos(lon1) * Math.cos(lat2) * Math.cos(lon2) + Math.cos(lat1) * Math.sin(lon1)
                * Math.cos(lat2) * Math.sin(lon2) + Math.sin(lat1) * Math.sin(lat2)) * (6366000)/1000.0;
    }

    /**
     * Count  straight-line distance is greater than 2 coordinates for GPS information recording
     */
    public static synchronized float countDistance(LocationInfo locationPrevious, LocationInfo locationCurrent) {
        float distance = 0;
        if (locationCurrent.mSpeed == 0f) {
            return distance;
        }
        if (locationCurrent.mProvider.equalsIgnoreCase("Amap") && locationCurrent.mType != AMapLocation.LOCATION_TYPE_GPS) {
            return distance;

        }
        float[] results = new float[1];
        Location.distanceBetween(locationPrevious.mLatitude, locationPrevious.mLongitude, locationCurrent.mLatitude, locationCurrent.mLongitude, results);
        distance += results[0] / 1000.0F;
        return distance;
    }

    /**
     * Mileage count function
     */
    public static synchronized float countDistance(List<LocationInfo> mList) {
        float distance = 0;
        for (int i = 1; i< mList.size(); i++) {
            distance += countDistance(mList.get(i-1), mList.get(i));
        }
        return distance;
    }

    /**
     * Don't count less than 10 meters
     */
    public static boolean noMove(double distance) {
        boolean isNoMove = true;
        if (distance < 0.01) {
            isNoMove = true;
        } else {
            isNoMove = false;
        }
        return isNoMove;
    }

}
