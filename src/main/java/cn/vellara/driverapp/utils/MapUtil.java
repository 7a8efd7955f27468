/*
 * Opens navigation to a destination coordinate and queries a remote distance service. startNavi is
 * the entry point. When Google Play services reports success it opens a maps web URL; otherwise
 * startChinaMap checks which of two navigation packages are installed and lets the user pick one
 * in a dialog. Coordinates pass unchanged to startAmap but go through bd_encrypt before
 * startBaiduMap. callGetDistance works on its own and reports distance and duration through a
 * listener, while getInstance hands out one shared, stateless instance.
 */
package cn.vellara.driverapp.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import cn.vellara.driverapp.R;
import cn.vellara.driverapp.common.Urls;
import cn.vellara.driverapp.location.LocationInfo;
import cn.vellara.driverapp.utils.http.HttpRequest;
import cn.vellara.driverapp.utils.http.JSONObjectCallback;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class MapUtil {

    /**
     * Creates the instance on the first call and returns that same one afterwards; the private
     * constructor keeps other code from making more.
     */
    public static MapUtil getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new MapUtil();
        }

        return INSTANCE;
    }

    /**
     * Receives the two numeric values read from the distance response; both are 0 when the
     * response could not be read.
     */
    public interface onGetDistanceListener {
        void onGetDistance(long distance, long duration);
    }

    /**
     * A package counts as installed when getPackageInfo finds it and reports a non-negative
     * version code. The NameNotFoundException thrown for an absent package is swallowed and yields
     * false.
     */
    public boolean isAppInstalled(Context context, String packagename) {
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packagename, 0);
            if (packageInfo.versionCode >= 0) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    public boolean isBaiduInstalled(Context context) {
        return isAppInstalled(context, "com.baidu.BaiduMap");
    }

    public boolean isAmapInstalled(Context context) {
        return isAppInstalled(context, "com.autonavi.minimap");
    }

    public boolean isGoogleMapInstalled(Context context) {
        return isAppInstalled(context, "com.google.android.apps.maps");
    }

    /**
     * Builds a custom-scheme URI with the raw latitude and longitude and sets no action.
     * startActivity throws ActivityNotFoundException when no app handles the scheme, so callers
     * check isAmapInstalled first, as startChinaMap does.
     */
    public void startAmap(Context context, double lat, double lon) {
        Intent intent = new Intent();
        intent.setData(Uri.parse("androidamap://navi?sourceApplication=" + "vellara" + "&lat="
                + lat + "&lon=" + lon + "&dev=" + 1 + "&style=" + 2));
        context.startActivity(intent);
    }

    /**
     * Expects coordinates already converted by bd_encrypt; the location parameter is latitude,
     * then longitude.
     */
    public void startBaiduMap(Context context, double lat, double lon) {
        Intent intent = new Intent();
        intent.setData(Uri.parse("baidumap://map/navi?location="+lat+","+lon));
        context.startActivity(intent);
    }

    /**
     * Play services availability only picks the branch. The web URL with daddr=lat,lon goes to
     * whatever app handles ACTION_VIEW.
     */
    public void startNavi(Context context, double lat, double lon) {
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                == ConnectionResult.SUCCESS) {
            String uri = "http://maps.google.com/maps?daddr=" + lat + ","
                    + lon;
            context.startActivity(new Intent(
                    android.content.Intent.ACTION_VIEW, Uri.parse(uri)));
        } else {
            startChinaMap(context, lat, lon);
        }
    }

    public void startChinaMap(Context context, double lat, double lon) {
        boolean hasBaidu = isBaiduInstalled(context);
        final boolean hasAmap = isAmapInstalled(context);

        // With neither app installed, only an informational dialog is shown and no navigation
        // starts.
        if (!hasAmap && ! hasBaidu) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.start_navigation)
                    .setMessage(R.string.no_navigation)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    dialog.dismiss();
                                }
                            }).create().show();
            return;
        }

        // The neutral button only cancels; the positive and negative buttons are set below
        // depending on which apps exist.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.start_navigation)
                .setMessage(R.string.start_navigation_confrim)
                .setNeutralButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                dialog.dismiss();
                            }
                        });
        // The positive button prefers startAmap. When only the other app is present, it becomes
        // the startBaiduMap button, which needs converted coordinates.
        builder.setPositiveButton(
                hasAmap
                        ? R.string.start_amap
                        : R.string.start_baidu,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (hasAmap) {
                            startAmap(context, lat, lon);
                        } else {
                            LocationInfo location = bd_encrypt(lat, lon);
                            startBaiduMap(context, location.mLatitude, location.mLongitude);
                        }

                        dialog.dismiss();
                    }
                });
        // A second choice is offered only when both apps are installed, so the user can pick
        // either one.
        if (hasAmap && hasBaidu) {
            builder.setNegativeButton(R.string.start_baidu,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            LocationInfo location = bd_encrypt(lat, lon);
                            startBaiduMap(context, location.mLatitude, location.mLongitude);
                            dialog.dismiss();
                        }
                    });
        }
        builder.create().show();
    }

    /**
     * 计算Google两点之间的距离和时间用的时间为当前时间
     * @param orgin 起始点经纬度,格式为  latitude,longitude
     * @param dest  目的点经纬度, 格式为 latitude,longitude
     * @param listener    结束后回调
     */
    public void callGetDistance(String orgin, String dest, final onGetDistanceListener listener) {
        // Asks for the trip from origin to destination with departure time now; the answer is read
        // from rows[0].elements[0].
        HttpRequest.get(Urls.DistanceMatrixUrl)
                .addUrlParameter("origins", orgin)
                .addUrlParameter("destinations", dest)
                .addUrlParameter("departure_time", "now")
                .build()
                .enqueue(new JSONObjectCallback() {
            @Override
            public void onResponse(Call call, JSONObject result, Response response) {
                try {
                    // A missing array or object causes a null dereference or a JSONException. The
                    // catch below turns any such failure into a 0,0 callback rather than no
                    // callback.
                    JSONObject values = result.optJSONArray("rows").getJSONObject(0).
                            optJSONArray("elements").getJSONObject(0);
                    JSONObject distanceObj = values.optJSONObject("distance");
                    JSONObject durationObj = values.optJSONObject("duration");
                    // optLong returns 0 when "value" is absent, so a partial element also reads as
                    // 0.
                    long distance = distanceObj.optLong("value");
                    long duration = durationObj.optLong("value");

                    // With a null listener the request still runs, but its result is dropped.
                    if (listener != null) {
                        listener.onGetDistance(distance,duration);
                    }
                }catch (Exception e) {
                    if(listener != null){
                        listener.onGetDistance(0, 0);
                    }
                }
            }
        });
    }

    private MapUtil() {

    }

    private static MapUtil INSTANCE = null;
    /**
     * Scale factor for the sine and cosine terms in bd_encrypt and bd_decrypt; it is computed once
     * when the class loads.
     */
    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    /**
     * Treats longitude as x and latitude as y and moves them to polar form. It nudges the radius
     * by a sine of y and the angle by a cosine of x, converts back, then adds fixed offsets to
     * both axes. The nudges are tiny; for example, the radius grows by at most 0.00002.
     */
    LocationInfo bd_encrypt(double gg_lat, double gg_lon){
        LocationInfo bd_lat_lon = new LocationInfo();

        double x = gg_lon, y = gg_lat;
        double z =Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * X_PI);
        bd_lat_lon.mLongitude = z * Math.cos(theta) + 0.0065;
        bd_lat_lon.mLatitude = z * Math.sin(theta) + 0.006;
        return bd_lat_lon;


    }
    /**
     * Runs bd_encrypt's steps backwards: it removes the fixed offsets first, then subtracts the
     * radius and angle nudges computed from the shifted values. Those nudges use different inputs
     * than in bd_encrypt, so a round trip lands close to the starting point but not exactly on it.
     */
    LocationInfo bd_decrypt(double bd_lat, double bd_lon)
    {
        LocationInfo gg_lat_lon = new LocationInfo();

        double x = bd_lon- 0.0065, y = bd_lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
        gg_lat_lon.mLongitude = z * Math.cos(theta);
        gg_lat_lon.mLatitude = z * Math.sin(theta);
        return gg_lat_lon;
    }
}
