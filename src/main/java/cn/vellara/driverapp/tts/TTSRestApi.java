/*
 * Turns text into speech using a REST service and plays the audio it returns. The singleton holds
 * an OAuth access token and its expiry time in epoch seconds. speak checks the token first: if it
 * is missing or expired, it fetches a new one and plays from inside that callback; otherwise it
 * posts the text right away. The reply is stored as an mp3 file under the cache directory and
 * passed to SoundManager.
 */
package cn.vellara.driverapp.tts;

import android.content.Context;
import android.text.TextUtils;

import cn.vellara.driverapp.utils.DLog;
import cn.vellara.driverapp.utils.FileUtils;
import cn.vellara.driverapp.utils.http.FileCallback;
import cn.vellara.driverapp.utils.http.HttpRequest;
import cn.vellara.driverapp.utils.http.JSONObjectCallback;

import java.io.File;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class TTSRestApi {

    private static TTSRestApi INSTANCE;
    private String mToken;
    private String mCuid;
    private Context mContext;
    private long tokenExpire = 0;

    private static String ApiKey = "YOUR_API_KEY";
    private static String SecretKey = "YOUR_SECRET_KEY";

    TTSRestApi() {
        // A random client ID is made once per instance and sent as cuid with every synthesis
        // request.
        mCuid = UUID.randomUUID().toString();
    }

    public static synchronized TTSRestApi getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new TTSRestApi();
        }
        return INSTANCE;
    }

    public void init(Context context) {
        mContext = context;
        // Starts an asynchronous token fetch; speak still works if it has not finished, because it
        // checks the token itself.
        getToken();
    }

    private void getToken() {
        getToken(new JSONObjectCallback() {
            @Override
            public void onResponse(Call call, JSONObject o, Response response) {
                mToken = o.optString("access_token");
                // Expiry is stored in epoch seconds: now/1000 plus expires_in. For example, at
                // 1000 s with expires_in 2592000, the token is treated as valid until 2593000.
                tokenExpire = System.currentTimeMillis()/1000 + o.optLong("expires_in");
            }
        });
    }

    private void getToken(Callback callback) {
        // The system property vellara.host, when set, replaces the host of both this token URL and
        // the synthesis URL.
        HttpRequest.post(System.getProperty("vellara.host", "https://openapi.baidu.com") + "/oauth/2.0/token")
                .addFormParamer("grant_type","client_credentials")
                .addFormParamer("client_id",ApiKey)
                .addFormParamer("client_secret",SecretKey)
                .build()
                .enqueue(callback);
    }

    public void speak(String text) {
        Text2Audio(text);
    }

    private void Text2Audio(final String text) {
        DLog.d("Text2Audio:" + text);
        // tokenExpire starts at 0, so the first call always fetches a token unless init's fetch
        // has already set one.
        if ((TextUtils.isEmpty(mToken)) || System.currentTimeMillis()/1000 > tokenExpire){
            getToken(new JSONObjectCallback() {
                @Override
                public void onResponse(Call call, JSONObject o, Response response) {
                    mToken = o.optString("access_token");
                    tokenExpire = System.currentTimeMillis() / 1000 + o.optLong("expires_in");
                    // Playing from inside the token callback ensures the request uses the new
                    // token and not the old one.
                    PlayAudio(text);
                }
            });
        } else {
            PlayAudio(text);
        }
    }

    private void PlayAudio(String text) {
        HttpRequest.post(System.getProperty("vellara.host", "http://tsn.baidu.com") + "/text2audio")
                .addFormParamer("tex", text)
                .addFormParamer("lan", "zh")
                .addFormParamer("cuid", mCuid)
                .addFormParamer("ctp", "1")
                .addFormParamer("tok", mToken)
                .build()
                .enqueue(new FileCallback() {
                    @Override
                    public void onResponse(Call call, File file, Response response) {
                        // The volume is adjusted before playback so the announcement is loud
                        // enough to hear.
                        SoundManager.getInstance(mContext).checkSpeekVolume();
                        SoundManager.getInstance(mContext).playFile(file);
                    }

                    @Override
                    public void onFailure(Call call, Exception e) {
                        DLog.e("Text2Audio" , e.toString());
                    }

                    @Override
                    public String getFilePath(String url) {
                        // Each call builds a new random mp3 name in the app cache directory, so
                        // two replies never share a path.
                        return FileUtils.getCachePath().getAbsolutePath() + "/" + UUID.randomUUID().toString() + ".mp3";
                    }
                });
    }

}
