/*
 * Shows one message's title, sender, time and body, fetched from the detail endpoint by the id
 * passed in EXTRA_MESSAGE_ID. When started with EXTRA_IS_PUSH set to true, it also plays a bundled
 * sound once on opening, and onDestroy stops and releases that player. The OK button only closes
 * the screen. Fields left unset by the response keep the layout's empty text.
 */
package cn.vellara.driverapp.message;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.vellara.driverapp.BaseActivity;
import cn.vellara.driverapp.R;
import cn.vellara.driverapp.common.Urls;
import cn.vellara.driverapp.utils.TimeUtils;
import cn.vellara.driverapp.utils.http.HttpRequest;
import cn.vellara.driverapp.utils.http.JSONObjectCallback;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class ShowMessageActivity extends BaseActivity {

    public static final String EXTRA_MESSAGE_ID = "MESSAGE_ID";
    public static final String EXTRA_IS_PUSH = "IS_PUSH";
    /**
     * Read as a String extra; it is null when the extra was not supplied.
     */
    private String msgid;
    /**
     * Created only for push openings and otherwise left null, which onDestroy checks before
     * releasing.
     */
    private MediaPlayer mPlayer = null;
    private Button btn_ok;

    private boolean mIsPush = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Must be read before initPlayer runs, because initPlayer returns at once when this is
        // false.
        mIsPush = intent.getBooleanExtra(EXTRA_IS_PUSH, false);

        msgid = intent.getStringExtra(EXTRA_MESSAGE_ID);
        setContentView(R.layout.activity_show_message);
        // Declared final so the asynchronous callback below can fill these views.
        final TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        final TextView tvUserName = (TextView) findViewById(R.id.tv_createuser);
        final TextView tvTime = (TextView) findViewById(R.id.tv_createtime);
        final TextView tvMsg = (TextView) findViewById(R.id.msg);
        btn_ok = (Button) findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        initPlayer();

        HttpRequest
                .post(Urls.MessageDetailUrl)
                .addJsonParamer("msgid", msgid)
                .build().enqueue(new JSONObjectCallback() {
            @Override
            public void onResponse(Call call, JSONObject response, Response httpResponse) {

                JSONObject object = response.optJSONObject("Data");
                // Without a message the screen keeps its empty fields.
                if (object == null) {
                    return;
                }
                // Each label is a localized string resource, a colon and the value; optString
                // gives an empty string for a missing key.
                tvTitle.setText(getResources().getString(R.string.title) + ":" + object.optString("Title"));
                tvUserName.setText(getResources().getString(R.string.source) + ":" + object.optString("CreateUserName"));
                // optLong gives 0 when CreateTime is missing.
                tvTime.setText(getResources().getString(R.string.time) + ":" + TimeUtils.formatShortDate(ShowMessageActivity.this, object.optLong("CreateTime")));
                tvMsg.setText(object.optString("Message"));
            }
        });


    }

    private void initPlayer() {
        if(!mIsPush)return;
        mPlayer = new MediaPlayer();
        AssetFileDescriptor dataSource;
        try {
            // The descriptor points into the app package; its start offset and length locate the
            // sound within it, and it can be closed once setDataSource has taken them.
            dataSource = getResources().openRawResourceFd(R.raw.vellara_message);
            mPlayer.setDataSource(dataSource.getFileDescriptor(), dataSource.getStartOffset(),
                    dataSource.getLength());
            dataSource.close();
            // Plays on the music stream, so the media volume controls it.
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // prepare blocks until the player is ready, which is short for a local resource.
            mPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mPlayer.start();
    }

    @Override
    protected void onDestroy() {
        // The player is stopped, reset and released in that order; any exception is ignored so
        // super.onDestroy still runs.
        try {
            if (null != mPlayer) {
                mPlayer.stop();
                mPlayer.reset();
                mPlayer.release();
                mPlayer = null;
            }
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    @Override
    protected boolean needLogin() {
        return false;
    }
}
