/*
 * Holds one position fix: coordinates, speed, bearing, accuracy, time, a source type code and a
 * provider name. The constructors fill all of these, only the position and provider, or nothing,
 * and one reads a server-style JSON object.
 */
package cn.vellara.driverapp.location;

import org.json.JSONObject;

public class LocationInfo {
    public double mLatitude;
    public double mLongitude;
    public float mSpeed;
    public float mAccuracy;
    /**
     * LocationUploader stores the clock time here in whole seconds.
     */
    public long mTime;
    public int mType;
    public float mBearing;
    public String mProvider;

    public LocationInfo(){

    }

    public LocationInfo(double latitude, double longitude, String provider){
        mLatitude = latitude;
        mLongitude = longitude;
        mProvider = provider;
    }

    public LocationInfo(double latitude, double longitude, float speed, float bearing, float accuracy, int type, long time, String provider){
        mLatitude = latitude;
        mLongitude = longitude;
        mSpeed = speed;
        mBearing = bearing;
        mProvider = provider;
        mTime = time;
        mAccuracy = accuracy;
        mType = type;
    }

    /**
     * optDouble returns NaN for a missing key, so an absent Lat, Lng, Speed, Bearing or Accuracy
     * becomes NaN, and the float casts keep NaN. The missing UpdateTime and Type keys give 0, and
     * a missing Provider gives an empty string.
     */
    public LocationInfo(JSONObject jsonObject) {
        mLatitude = jsonObject.optDouble("Lat");
        mLongitude = jsonObject.optDouble("Lng");
        mSpeed = (float)jsonObject.optDouble("Speed");
        mBearing = (float)jsonObject.optDouble("Bearing");
        mProvider = jsonObject.optString("Provider");
        mTime = jsonObject.optLong("UpdateTime");
        mAccuracy = (float)jsonObject.optDouble("Accuracy");
        mType = jsonObject.optInt("Type");
    }
}
