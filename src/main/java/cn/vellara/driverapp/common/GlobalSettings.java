/*
 * Process-wide singleton that, on its first init call, reads the app version and stored token,
 * keeps a persistent random device id, starts TTS, and asks the server for configuration that
 * overrides the location uploader's timing intervals. Other code reads its public fields directly.
 * Before init runs, mToken and currentLocation are null and mAppVersion is zero. The config reply
 * arrives asynchronously, so the intervals may change some time after init has returned.
 */
package cn.vellara.driverapp.common;

import android.content.Context;

import cn.vellara.driverapp.location.LocationInfo;
import cn.vellara.driverapp.location.LocationUploader;
import cn.vellara.driverapp.tts.TTSRestApi;
import cn.vellara.driverapp.utils.PackageUtils;
import cn.vellara.driverapp.utils.PreferenceHelper;
import cn.vellara.driverapp.utils.TokenUtils;
import cn.vellara.driverapp.utils.http.HttpRequest;
import cn.vellara.driverapp.utils.http.JSONObjectCallback;

import java.util.UUID;

import okhttp3.Call;

import org.json.JSONObject;

public class GlobalSettings {
    private boolean isInit = false;
    private static GlobalSettings INSTANCE;
    public long mLastCheckUpdate = 0;

    /**
     * Lazily creates the single instance; synchronized so that two threads calling at the same
     * time cannot each create one.
     */
    public static synchronized GlobalSettings getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new GlobalSettings();
        }

        return INSTANCE;
    }

    private GlobalSettings() {

    }

    private final static String KEY_DEVICDID = "deviceid";

    public String mLocalDeviceID;
    public String mToken;
    public int mAppVersion;

    public LocationInfo currentLocation;

    private Context mContext = null;

    public void init(Context context) {
        // Only the first call does any work: mContext is set before isInit, so every later call
        // returns at one of these two guards.
        if (isInit) {
            return;
        }

        if (null != mContext) {
            return;
        }

        mContext = context;

        mAppVersion = PackageUtils.getAppVersion(context);

        //init TTS
        TTSRestApi.getInstance().init(context);

        PreferenceHelper preferenceHelper = new PreferenceHelper(mContext);

        mToken = TokenUtils.getInstance(mContext).getToken();

        // The id survives restarts under KEY_DEVICDID. An absent or empty stored value is replaced
        // by a fresh random UUID, which is saved so the next launch reuses it.
        mLocalDeviceID = preferenceHelper.getStringKey(KEY_DEVICDID, "");
        if (null == mLocalDeviceID || mLocalDeviceID.isEmpty()) {
            mLocalDeviceID = UUID.randomUUID().toString();
            preferenceHelper.setStringKey(KEY_DEVICDID, mLocalDeviceID);
        }

        currentLocation = new LocationInfo();

        //get sys config
        HttpRequest.get(Urls.SysConfigUrl)
                .build()
                .enqueue(new JSONObjectCallback() {
                    @Override
                    public void onResponse(Call call, JSONObject response, okhttp3.Response rawResponse) {
                        // Runs when the reply arrives, after init has returned. Unless the server
                        // reports IsSuccess, the intervals keep their current values.
                        if (response.optBoolean("IsSuccess")) {
                            JSONObject data = response.optJSONObject("Data");

                            // Each optLong falls back to the uploader's current value, so a key
                            // missing from Data leaves that interval unchanged.
                            LocationUploader.FASTEST_INTERVAL = data.optLong("LocationUpdateInterval", LocationUploader.FASTEST_INTERVAL);
                            LocationUploader.UPDATE_INTERVAL = data.optLong("MaxLocationUpdaterInterval", LocationUploader.UPDATE_INTERVAL);
                            LocationUploader.UPLOAD_INTERVAL = data.optLong("LocationUploadInterval", LocationUploader.UPLOAD_INTERVAL);
                        }
                    }
                });

        // Set as soon as the request is queued, whether or not the config reply ever arrives.
        isInit = true;
    }
}
