/*
 * Collects device positions and posts them in batches to the server. One shared instance picks a
 * provider: the Google fused provider when Play Services is available, otherwise the AMap client.
 * Each fix goes through LocationChangeCall, which drops repeats within the same second, tells the
 * listeners, queues the fix in locationList and sets GlobalSettings' current location.
 * UploadThread sleeps 20 seconds, or until it is interrupted, then posts the queue as a JSON
 * array. It trims the sent entries on a 200 response and clears the queue on a 401. Callers use
 * getInstance, then init, then start; stop ends both the updates and the upload thread.
 */
package cn.vellara.driverapp.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.support.v4.app.ActivityCompat;

import cn.vellara.driverapp.common.GlobalSettings;
import cn.vellara.driverapp.common.Urls;
import cn.vellara.driverapp.utils.DLog;
import cn.vellara.driverapp.utils.http.HttpRequest;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationUploader{
    /**
     * Both values are in milliseconds; the Google request uses both, and the AMap client uses
     * FASTEST_INTERVAL as its interval.
     */
    public static long UPDATE_INTERVAL = 5000;
    public static long FASTEST_INTERVAL = 3000;

    /**
     * Pause between upload passes, in milliseconds, unless an interrupt cuts it short.
     */
    public static long UPLOAD_INTERVAL = 20000;

    private static final String LOCATIONTAG = "LocationLog";
    /**
     * Set by start and reset by stop; while it is true, further start calls do nothing.
     */
    private static Boolean isStart = false;
    private static LocationUploader locationUploader;

    private ArrayList<LocationListener> listeners;
    /**
     * The context from the first getInstance call, used for the provider clients, the permission
     * checks and the Play Services checks.
     */
    Context mContext;

    private LocationRequest mLocationRequest;

    /**
     * The location thread's looper runs the AMap posts and also receives the Google callbacks, so
     * LocationChangeCall runs on this one thread for both providers.
     */
    HandlerThread locationThread;
    Handler handlerInThread;

    UploadThread uploadThread;
    private LocationCallback gmapLocationCallback;

    public AMapLocationClient mlocationClient;

    /**
     * Synchronized because the location thread appends to it while the upload thread reads it and
     * removes from its front.
     */
    List<LocationInfo> locationList = Collections.synchronizedList(new ArrayList<LocationInfo>());


    private LocationUploader(Context context) {
        mContext = context;
        listeners = new ArrayList<>();
    }

    /**
     * Only the first call's context is kept; later calls return the same instance whatever context
     * they pass.
     */
    public synchronized static LocationUploader getInstance(Context context){
        if(locationUploader == null){
            locationUploader = new LocationUploader(context);
        }

        return locationUploader;
    }

    /**
     * Must run before start, which uses the thread and the provider objects built here. start
     * repeats the same Play Services check and relies on the matching provider having been set up
     * here.
     */
    public void init(){
        locationThread = new HandlerThread("locationUpdateThread",
                Process.THREAD_PRIORITY_BACKGROUND);
        locationThread.start();
        handlerInThread = new Handler(locationThread.getLooper());

        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext)
                == ConnectionResult.SUCCESS) {
            initGooglePlayLocationService();
        }
        else{
            initAmapLocationService();
        }
    }

    public void registeOnLocationChangeListenter(LocationListener listener){
        listeners.add(listener);
    }

    public void unregisteOnLocationChangeListener(LocationListener listener){
        listeners.remove(listener);
    }

    /**
     * Sets up the client in high-accuracy mode with a 3000 ms interval; updates begin only when
     * startAmapLocationRequest calls startLocation.
     */
    private void initAmapLocationService(){
        mlocationClient = new AMapLocationClient(mContext);
        //初始化定位参数
        AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
        //设置定位模式为高精度模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);

        //设置定位间隔,单位毫秒
        mLocationOption.setInterval(FASTEST_INTERVAL);

        mlocationClient.setLocationOption(mLocationOption);
        mlocationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(final AMapLocation aMapLocation) {
                // Only a successful fix is forwarded; any other result is logged and dropped.
                if (aMapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                    // Posting moves the work onto the location thread, the same thread the Google
                    // path uses; the millisecond time is divided by 1000 into seconds.
                    handlerInThread.post(new Runnable() {
                        @Override
                        public void run() {
                            LocationChangeCall(aMapLocation.getLatitude(), aMapLocation.getLongitude(),
                                    aMapLocation.getSpeed(), aMapLocation.getBearing(),
                                    aMapLocation.getAccuracy(),aMapLocation.getLocationType(),
                                    aMapLocation.getTime() / 1000, "Amap");
                        }
                    });
                } else {
                    DLog.e(LOCATIONTAG, "AmapError:"+aMapLocation.getErrorCode()+" info:"+aMapLocation.getErrorInfo());
                }
            }
        });
    }

    /**
     * Builds a high-accuracy request for updates every 5000 ms, and no faster than 3000 ms, plus a
     * callback; the updates are requested later in startGooglePlayLocationRequest.
     */
    private void initGooglePlayLocationService(){

        mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        LocationSettingsRequest locationSettingsRequest = builder.build();

        SettingsClient settingsClient = LocationServices.getSettingsClient(mContext);
        settingsClient.checkLocationSettings(locationSettingsRequest);

        // Only the last location of each result batch is forwarded, and its type is always passed
        // as 0.
        gmapLocationCallback = new LocationCallback(){
            @Override
            public void onLocationResult(LocationResult locationResult) {
                DLog.d(LOCATIONTAG, "accuracy:"+locationResult.getLastLocation().getAccuracy());
                LocationChangeCall(locationResult.getLastLocation().getLatitude(),
                        locationResult.getLastLocation().getLongitude(),
                        locationResult.getLastLocation().getSpeed(),
                        locationResult.getLastLocation().getBearing(),
                        locationResult.getLastLocation().getAccuracy(), 0, locationResult.getLastLocation().getTime() / 1000, "Google");
            }
        };
    }

    /**
     * Starts the provider chosen by the same availability check as init, then replaces any earlier
     * upload thread with a fresh one.
     */
    public synchronized void start(){
        synchronized (isStart){
            boolean started = isStart;

            if(!started)
            {
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext)
                        == ConnectionResult.SUCCESS) {
                    startGooglePlayLocationRequest();
                } else {
                    startAmapLocationRequest();
                }

                // Stop is set before the interrupt, so the woken old thread runs one more upload
                // pass and exits, leaving the shared locationList to the new thread.
                if(uploadThread != null){
                    uploadThread.setStop();
                    uploadThread.interrupt();
                }

                uploadThread = new UploadThread();
                uploadThread.start();
                isStart = true;
            }
        }
    }

    private void startAmapLocationRequest(){
        mlocationClient.startLocation();
    }

    /**
     * With neither fine nor coarse permission granted this returns without requesting updates, but
     * start still launches the upload thread and marks itself started.
     */
    private void startGooglePlayLocationRequest(){
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(mContext);
        fusedLocationProviderClient.requestLocationUpdates(mLocationRequest, gmapLocationCallback, locationThread.getLooper());
    }

    /**
     * The time argument is only logged; the stored fix takes the current clock second instead. A
     * fix is dropped when the last queued one has the same second. Example: fixes arriving at
     * 1000.2 s and 1000.9 s both give 1000, so the second one is dropped. Once an upload has
     * emptied the queue, the next fix is always accepted.
     */
    public void LocationChangeCall(double latitude, double longitude, float speed, float bearing,
                                   float accuracy,  int type, long time, String provider) {
        DLog.d(LOCATIONTAG, "location change called. time:"+time);
        long current = System.currentTimeMillis() / 1000;

        if(locationList.size() > 0) {
            LocationInfo currentLocation = locationList.get(locationList.size() - 1);

            if (currentLocation.mTime == current) {
                return;
            }
        }

        LocationInfo location = new LocationInfo(latitude, longitude, speed, bearing, accuracy, type, current, provider);
        for (int i = 0; i < listeners.size(); i++) {
            LocationListener listener = listeners.get(i);
            // Each listener's exception is caught and logged, so one failing listener does not
            // stop the others or the queueing.
            try {
                listener.onLocationUpdate(location);
            }
            catch (Exception ex){
                DLog.e(ex.toString());
            }
        }

        locationList.add(location);

        // Set after queueing, so readers of the global setting see the newest accepted fix.
        GlobalSettings.getInstance().currentLocation = location;
    }

    /**
     * Stops whichever provider objects exist. The upload thread, woken by the interrupt, makes one
     * last upload pass, and since it is still the current thread it then clears the queue.
     */
    public void stop(){
        synchronized (isStart) {
            if (mlocationClient != null) {
                mlocationClient.stopLocation();
            }
            if (gmapLocationCallback != null) {
                LocationServices.getFusedLocationProviderClient(mContext).removeLocationUpdates(gmapLocationCallback);
            }

            if (uploadThread != null) {
                uploadThread.setStop();
                uploadThread.interrupt();
            }
            isStart = false;
        }
    }

    /**
     * Interrupting ends the thread's current sleep early, so the queue is posted at once; this
     * does nothing before start has created a thread.
     */
    public void sendNow(){
        if(uploadThread!=null) {
            uploadThread.interrupt();
        }
    }

    public class UploadThread extends Thread{
        /**
         * Checked at the top of each loop, so setStop alone takes effect only after the current
         * sleep; callers pair it with interrupt.
         */
        private boolean Stop = false;

        OkHttpClient mHttpClient;

        public UploadThread() {
            super("LocationUploadThread");
            mHttpClient = new OkHttpClient();
        }

        public void setStop(){
            this.Stop = true;
        }

        @Override
        public void run() {
            super.run();
            while (!this.Stop){
                try {
                    Thread.sleep(UPLOAD_INTERVAL);

                } catch (InterruptedException e) {
                    // An interrupt only wakes the thread for an immediate upload
                    DLog.d(LOCATIONTAG, "location upload thread interrupted");
                }

                // Snapshot of the count: only these entries are sent and later removed. Example:
                // with 5 queued and 2 more added during the post, a 200 response removes the first
                // 5 and leaves 2 for the next pass.
                int size = locationList.size();
                DLog.d(LOCATIONTAG, "location upload called. Size:"+size);
                if(size == 0){
                    continue;
                }

                JSONArray jsonArray = new JSONArray();

                for(int i = 0; i < size; i++){
                    try {
                        LocationInfo entity = locationList.get(i);
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("lat", entity.mLatitude);
                        jsonObject.put("lng", entity.mLongitude);
                        jsonObject.put("speed", entity.mSpeed);
                        jsonObject.put("bearing", entity.mBearing);
                        jsonObject.put("provider",entity.mProvider);
                        jsonObject.put("type",entity.mType);
                        jsonObject.put("time", entity.mTime);
                        jsonObject.put("accuracy", entity.mAccuracy);
                        jsonArray.put(jsonObject);
                    }
                    catch (Exception ex){
                        DLog.e(ex.toString());
                    }
                }

                try {
                    Response response = HttpRequest.post(Urls.UploadLocationUrl)
                            .addJsonParamer("locations",jsonArray).build().execute();

                    DLog.d(LOCATIONTAG, "location upload callback. Code:" + response.code());
                    if(response.code() == 200) {
                        // Removes the sent entries only if the list still holds at least that
                        // many, since another path may have cleared it in the meantime.
                        if(locationList.size() >= size){
                            locationList.subList(0, size).clear();
                        }
                    }
                    else if(response.code() == 401){
                        locationList.clear();
                    }
                    DLog.d(LOCATIONTAG, "location upload callback. Result:" + response.body().string());
                    DLog.d(LOCATIONTAG, "location list size:"+locationList.size());
                } catch (Exception ex) {
                    DLog.e(LOCATIONTAG, ex.toString());
                }
            }

            // Only the thread that is still the current uploadThread clears the queue; a thread
            // replaced by start leaves it to its successor.
            DLog.d(LOCATIONTAG, "stop uploadthread, clear location list.");
            if (uploadThread == this) {
                locationList.clear();
            }
        }
    }

    /**
     * Called on the location thread with each accepted fix, before the fix is queued.
     */
    public interface LocationListener{
        void onLocationUpdate(LocationInfo locationInfo);
    }
}
