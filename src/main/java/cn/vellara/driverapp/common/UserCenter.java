/*
 * Singleton that holds the signed-in driver's profile and handles sign-in, profile refresh,
 * push-id registration and sign-out against the endpoints in Urls. Login first trades a username
 * and password for an access token and stores it through TokenUtils, then fetches the profile.
 * saveUserInfo copies the profile fields into UserInfo and broadcasts USERINFOUPDATE_EVENT locally
 * so listeners can refresh. The push id is read from preferences stored under PushReceiver's keys
 * and is uploaded only while GlobalSettings holds a token, with a retry after each failure. The
 * context passed to the first getInstance call is kept for all later work.
 */
package cn.vellara.driverapp.common;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import cn.vellara.driverapp.entity.UserInfo;
import cn.vellara.driverapp.push.PushReceiver;
import cn.vellara.driverapp.service.VellaraService;
import cn.vellara.driverapp.utils.DLog;
import cn.vellara.driverapp.utils.PreferenceHelper;
import cn.vellara.driverapp.utils.TokenUtils;
import cn.vellara.driverapp.utils.http.HttpException;
import cn.vellara.driverapp.utils.http.HttpRequest;
import cn.vellara.driverapp.utils.http.JSONObjectCallback;

import okhttp3.Call;

import org.json.JSONObject;

public class UserCenter {
    public static String LOGOUT_ACTION = "cn.vellara.logout.BROADCAST_ACTION";
    private Context mContext;
    public UserInfo mUserInfo;

    /**
     * LoginFailed receives null when the token request itself fails; otherwise it receives the
     * server's error_description, its Message, or the exception text from the profile request.
     */
    public interface onLoginCallback {
        public void LoginSuccess();
        public void LoginFailed(String error);
    }

    private static UserCenter mInstance;

    /**
     * The context is stored only when the instance is created; contexts passed on later calls are
     * ignored.
     */
    public static synchronized UserCenter getInstance(Context context){
        if (mInstance == null){
            mInstance = new UserCenter();
            mInstance.mContext = context;
            mInstance.initUserInfo();
        }

        return mInstance;
    }

    private UserCenter(){
    }

    private void initUserInfo(){
        mUserInfo = new UserInfo(mContext);
    }

    /**
     * optInt yields 0 and optString yields an empty string for missing keys, so an incomplete
     * profile leaves zeros and blanks rather than failing. Listeners are told only after every
     * field is written.
     */
    public void saveUserInfo(JSONObject userInfo) {
        mUserInfo.UpdateInfo(userInfo);
        mUserInfo.setName(userInfo.optString("Name", ""), userInfo.optString("EnName", ""));
        mUserInfo.setAuditStatus(userInfo.optInt("AuditStatus"));
        mUserInfo.setDriverType(userInfo.optInt("SupplierType"));
        mUserInfo.setDriverClass(userInfo.optString("GradeDesc"));
        mUserInfo.setDriverPoint(userInfo.optInt("Integral"));
        mUserInfo.setDriverAvatar(userInfo.optString("DriverPic", ""));
        mUserInfo.setCurrency(userInfo.optString("SettlementCurrency", ""));
        mUserInfo.setEnableQuoteBid(userInfo.optInt("EnableQuoteBid"));
        mUserInfo.setRole(userInfo.optInt("Role"));

        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(USERINFOUPDATE_EVENT));
    }

    public static String USERINFOUPDATE_EVENT = "userinfo_update";

    public void Login(String username, String password, final onLoginCallback callback) {
        // Starts from a fresh UserInfo, so nothing from a previous account carries into this
        // sign-in.
        initUserInfo();

        HttpRequest.post(Urls.LoginUrl)
                .addFormParamer("grant_type", "password")
                .addFormParamer("username", username)
                .addFormParamer("password", password)
                .build()
                .enqueue(new JSONObjectCallback() {
                    @Override
                    public void onException(Call call, HttpException e) {
                        super.onException(call, e);
                        if (null != callback) {
                            callback.LoginFailed(null);
                        }
                    }

                    @Override
                    public void onResponse(Call call, final JSONObject response, okhttp3.Response rawResponse) {
                        // A reply with an error key means the credentials were rejected; neither
                        // the token nor the profile is touched.
                        if (response.has("error")) {
                            if (null != callback) {
                                callback.LoginFailed(response.optString("error_description"));
                            }
                        } else {
                            // The token is saved before the profile request is built, so that
                            // request is made after the new token is stored. uploadPushID is
                            // called right after the profile request is queued, without waiting
                            // for it to finish.
                            String token = response.optString("access_token");

                            TokenUtils.getInstance(mContext).saveTokenAndUserInfo(token);

                            HttpRequest.post(Urls.GetUserInfoUrl)
                                    .build()
                                    .enqueue(new JSONObjectCallback() {
                                        @Override
                                        public void onResponse(Call call, JSONObject response, okhttp3.Response rawResponse) {
                                            // LoginSuccess fires only after the profile has been
                                            // saved and broadcast.
                                            if (response.optBoolean("IsSuccess")) {
                                                JSONObject userInfo = response.optJSONObject("Data");
                                                saveUserInfo(userInfo);

                                                if (null != callback) {
                                                    callback.LoginSuccess();
                                                }
                                            } else {
                                                if (null != callback) {
                                                    callback.LoginFailed(response.optString("Message"));
                                                }

                                            }

                                        }

                                        @Override
                                        public void onException(Call call, HttpException e) {
                                            super.onException(call, e);
                                            if (null != callback) {
                                                callback.LoginFailed(e.getMessage());
                                            }
                                        }
                                    });

                            //上传pushID
                            uploadPushID();
                        }
                    }
                });
    }

    public interface onUpdateUserInfoCallback {
        public void updateSuccess();

        public void updateFailed();
    }

    /**
     * Re-reads the profile with the current token and stores it through saveUserInfo. Both failure
     * paths call updateFailed without a message.
     */
    public void updateUserInfo(final onUpdateUserInfoCallback callback) {
        HttpRequest.post(Urls.GetUserInfoUrl)
                .build()
                .enqueue(new JSONObjectCallback() {
                    @Override
                    public void onResponse(Call call, JSONObject response, okhttp3.Response rawResponse) {
                        if (response.optBoolean("IsSuccess")) {
                            JSONObject userInfo = response.optJSONObject("Data");
                            saveUserInfo(userInfo);

                            if (null != callback) {
                                callback.updateSuccess();
                            }
                        } else {
                            if (null != callback) {
                                callback.updateFailed();
                            }
                        }
                    }

                    @Override
                    public void onException(Call call, HttpException e) {
                        if (null != callback) {
                            callback.updateFailed();
                        }
                    }
                });
    }


    /**
     * 5 × 60 × 1000 = 300000 ms, the delay before a failed push-id upload is tried again.
     */
    final private int FIVE_MINS = 5 * 60 * 1000;

    /**
     * Returns "channel:id", for example "c1:p9" when the channel is c1 and the id is p9. If either
     * value is missing or empty, it returns an empty string.
     */
    public String getPushIDFromLoaclStorage() {
        String pushID = new PreferenceHelper(mContext).getStringKey(PushReceiver.PUSHID_SAVE_KEY, "");
        String pushChannelID = new PreferenceHelper(mContext).getStringKey(PushReceiver.PUSHCHANNEL_SAVE_KEY, "");

        if (pushID.isEmpty() || pushChannelID.isEmpty()) {
            return "";
        }

        return pushChannelID + ":" + pushID;
    }

    public void reTryUpdatePushID() {
        // new Handler() attaches to the calling thread's Looper, so this must be called on a
        // thread that has one.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                uploadPushID();
            }
        }, FIVE_MINS);
    }

    public void uploadPushID() {
        // Without a token there is no signed-in session, so nothing is sent.
        if (null == GlobalSettings.getInstance().mToken
                || GlobalSettings.getInstance().mToken.isEmpty()) {
            return;
        }

        // An empty string from local storage is still sent as PushId.
        final String pushID = getPushIDFromLoaclStorage();

        HttpRequest.post(Urls.UploadPushID)
                .addJsonParamer("PushId", pushID)
                .build()
                .enqueue(new JSONObjectCallback() {
                    @Override
                    public void onResponse(Call call, JSONObject object, okhttp3.Response response) {
                        DLog.d(object.toString());
                    }

                    @Override
                    public void onException(Call call, HttpException e) {
                        DLog.e(e.toString());

                        // Each failure schedules another attempt five minutes later, with no limit
                        // on the number of attempts, as long as GlobalSettings still holds a
                        // non-empty token.
                        if (null == GlobalSettings.getInstance().mToken
                                || GlobalSettings.getInstance().mToken.isEmpty()) {
                            return;
                        }

                        reTryUpdatePushID();
                    }
                });

    }

    public void logout() {
        // mUserInfo stays null until the next Login creates it again. The stored token is then
        // cleared and VellaraService is stopped.
        mUserInfo = null;

        TokenUtils.getInstance(mContext).cleanToekn();

        Intent intent = new Intent(mContext, VellaraService.class);

        mContext.stopService(intent);
    }

}
