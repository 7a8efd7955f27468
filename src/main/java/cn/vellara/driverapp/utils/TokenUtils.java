/*
 * Manages the login token kept in preferences and in the shared global settings.
 * getUserInfoFromToken decodes the token's middle part into a JSON object. saveTokenAndUserInfo
 * stores the token in memory and in preferences and passes the decoded claims to the user center.
 * checkIfNeedUpdateToken runs at most one real check per calendar day: it broadcasts when no token
 * is stored, and calls updateToken once more than half the span from the issue claim to the expiry
 * claim has passed. updateToken posts a refresh request and saves the returned access token
 * through the same save path.
 */
package cn.vellara.driverapp.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import cn.vellara.driverapp.common.GlobalSettings;
import cn.vellara.driverapp.common.Urls;
import cn.vellara.driverapp.common.UserCenter;
import cn.vellara.driverapp.utils.http.HttpException;
import cn.vellara.driverapp.utils.http.HttpRequest;
import cn.vellara.driverapp.utils.http.JSONObjectCallback;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class TokenUtils {
    private static TokenUtils INSTANCE = null;

    /**
     * Preference key holding the time, in milliseconds, of the last completed daily check.
     */
    private static final String KEY_LAST_CHECK_TOKEN_TIME = "last_check_token_time";

    public static final String  KEY_TOKEN = "token";

    private TokenUtils() { }

    private Context mContext;

    /**
     * Synchronized creation on first use. Only the Context passed on the very first call is kept;
     * later arguments are ignored.
     */
    public synchronized static TokenUtils getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new TokenUtils();
            INSTANCE.mContext = context;
        }

        return INSTANCE;
    }

    public JSONObject getUserInfoFromToken(String token) {
        if (token == null || token.isEmpty()) {
            return new JSONObject();
        }

        // Expects three dot-separated parts and decodes the middle one as URL-safe Base64 JSON. Any
        // other shape or a decode or parse failure gives an empty object, never null.
        String[] arrs = token.split("\\.");

        if (arrs.length == 3) {
            String jwtContent = null;
            try {
                // The decoded bytes become text using the platform default charset before JSON
                // parsing.
                jwtContent = new String(Base64.decode(arrs[1],
                        Base64.URL_SAFE));
                return new JSONObject(jwtContent);
            }catch(Exception e){
                DLog.e(e.toString());
            }
        }

        return new JSONObject();
    }

    public void checkIfNeedUpdateToken() {
        // The stored default of 0 falls on the epoch day, so the first run on any later date goes
        // past this check.
        boolean isSameDay = TimeUtils.isSameDay(
                new PreferenceHelper(mContext).getLongKey(
                        KEY_LAST_CHECK_TOKEN_TIME, 0),
                System.currentTimeMillis());

        if (isSameDay) {
            return;
        }

        String token = new PreferenceHelper(mContext).getStringKey(KEY_TOKEN, "");
        if(token == null || token.isEmpty()) {
            // Without a token there is nothing to refresh, so receivers registered with the local
            // broadcast manager for this action are told it expired.
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("cn.vellara.token_expired.BROADCAST_ACTION"));
        } else {
            JSONObject jToken = getUserInfoFromToken(token);
            // Missing claims read as 0. The claims are seconds; isPassHalfDays takes milliseconds.
            long exp = jToken.optLong("exp") * 1000;
            long iat = jToken.optLong("iat") * 1000;

            // When both claims are missing the span is 0 and any current time counts as past half,
            // so a refresh is requested.
            if (TimeUtils.isPassHalfDays(iat, exp, System.currentTimeMillis())) {
                updateToken();
            }
        }

        // Recorded after every check, including the broadcast branch and before the asynchronous
        // refresh finishes, so a failed refresh is not retried until the next day.
        new PreferenceHelper(mContext).setLongKey(
                KEY_LAST_CHECK_TOKEN_TIME,
                System.currentTimeMillis());
    }

    /**
     * updateToken sends the in-memory token while getToken reads the stored copy; this method
     * keeps the two in step.
     */
    public void saveTokenAndUserInfo(String token) {
        GlobalSettings.getInstance().mToken = token;
        new PreferenceHelper(mContext).setStringKey(KEY_TOKEN, token);

        // Update user center's info.

        JSONObject jToken = getUserInfoFromToken(token);
        UserCenter.getInstance(mContext).mUserInfo.UpdateInfo(jToken);
    }

    public String getToken() {
        return new PreferenceHelper(mContext).getStringKey(KEY_TOKEN, "");
    }

    /**
     * 清除GlobalSettings getToken,与token
     */
    public void cleanToekn(){
        GlobalSettings.getInstance().mToken = null;
        new PreferenceHelper(mContext).removePreferenceKey(KEY_TOKEN);
    }
    /**
     * Sends the current in-memory token as the refresh_token form value; the request runs
     * asynchronously.
     */
    public void updateToken() {
        HttpRequest.post(Urls.RefreshTokenUrl)
                .addFormParamer("grant_type", "refresh_token")
                .addFormParamer("refresh_token", GlobalSettings.getInstance().mToken)
                .build()
                .enqueue(new JSONObjectCallback() {
                    @Override
                    public void onException(Call call, HttpException exception) {
                        DLog.e(exception.toString());
                    }

                    @Override
                    public void onResponse(Call call, JSONObject result, Response response) {
                        // A response that carries an error field is ignored, and the stored token
                        // stays unchanged.
                        if (result.has("error")) {
                            return;
                        }

                        // optString gives an empty string when access_token is absent, and that
                        // empty string is then saved as the token.
                        String access_token = result.optString("access_token");
                        TokenUtils.getInstance(mContext).saveTokenAndUserInfo(access_token);
                    }
                });
    }
}
