/*
 * Settings screen for language, currency, quote-bid rights and logout. The currency label and bid
 * toggle are filled from UserCenter's user info at creation and again whenever
 * USERINFOUPDATE_EVENT is broadcast locally; the receiver is removed in onDestroy. Choosing a
 * language stores the locale, refreshes resources and restarts the app on OrderListActivity in a
 * fresh task. Flipping the bid toggle posts the new state to the server and, on success, writes it
 * into the user info, while on an error the toggle is flipped back. Logout sends its request and
 * broadcasts LOGOUT_ACTION without waiting for a reply.
 */
package cn.vellara.driverapp.my;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.vellara.driverapp.BaseActivity;
import cn.vellara.driverapp.R;
import cn.vellara.driverapp.WebActivity;
import cn.vellara.driverapp.common.Urls;
import cn.vellara.driverapp.common.UserCenter;
import cn.vellara.driverapp.order.OrderListActivity;
import cn.vellara.driverapp.utils.LanguageUtil;
import cn.vellara.driverapp.utils.http.HttpException;
import cn.vellara.driverapp.utils.http.HttpRequest;
import cn.vellara.driverapp.utils.http.JSONObjectCallback;
import cn.vellara.driverapp.utils.http.StringCallback;

import java.util.Locale;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class SettingActivity extends BaseActivity {
    Button btnLogout;
    ToggleButton btnBidRights;
    TextView tvLanguage;
    View layout_language;
    View layout_currency;
    TextView tv_currency;
    BroadcastReceiver receiver;
    /**
     * Dialog choices in index order; the switch in the language dialog relies on index 0 being
     * English and 1 being Simplified Chinese.
     */
    String[] items = {"English","简体中文"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        btnLogout = (Button) findViewById(R.id.btn_logout);
        btnBidRights = (ToggleButton) findViewById(R.id.btn_bid_rights);
        layout_language = findViewById(R.id.layout_language);
        layout_currency = findViewById(R.id.layout_currency);
        tvLanguage = (TextView) findViewById(R.id.tv_language);
        tv_currency = (TextView) findViewById(R.id.tv_currency);
        initButton();
        initView();
        // Only users with Role 1 see the bid-rights row; for others it is hidden, though its
        // toggle is still set below.
        if (UserCenter.getInstance(this).mUserInfo.Role != 1) {
            findViewById(R.id.layout_bid_rights).setVisibility(View.GONE);
        }
        // IsEnableQuotebid 0 leaves the toggle off; any other value, e.g. 1 or 2, checks it.
        btnBidRights.setChecked(UserCenter.getInstance(this).mUserInfo.IsEnableQuotebid == 0 ? false : true);

        tv_currency.setText(UserCenter.getInstance(this).mUserInfo.Currency);

        // Keeps the toggle and currency label in step with user info changed elsewhere in the app.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                btnBidRights.setChecked(UserCenter.getInstance(SettingActivity.this).mUserInfo.IsEnableQuotebid == 0 ? false : true);
                tv_currency.setText(UserCenter.getInstance(SettingActivity.this).mUserInfo.Currency);
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter(UserCenter.USERINFOUPDATE_EVENT));
    }

    private void initView() {
        Locale locale = LanguageUtil.getCurrentLocaleSetting(SettingActivity.this);
        // Any locale other than SIMPLIFIED_CHINESE, including other Chinese variants, is shown as
        // English.
        if (locale.equals(Locale.SIMPLIFIED_CHINESE)) {
            tvLanguage.setText("简体中文");
        } else {
            tvLanguage.setText("English");
        }
    }

    private void initButton() {
        layout_currency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent  = new Intent(SettingActivity.this,WebActivity.class);
                // Currency is changed on a web page; this screen's label follows only through the
                // USERINFOUPDATE_EVENT receiver.
                intent.putExtra("url", Urls.CurrentyWebUrl);
                startActivity(intent);
            }
        });
        layout_language.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(SettingActivity.this)
                        .setTitle(getResources().getString(R.string.language))
                        .setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        LanguageUtil.setLocale(SettingActivity.this,Locale.ENGLISH);
                                        break;
                                    case 1:
                                        LanguageUtil.setLocale(SettingActivity.this,Locale.SIMPLIFIED_CHINESE);
                                        break;
                                }
                                dialog.dismiss();
                                LanguageUtil.updateResource(SettingActivity.this);
                                Intent intent = new Intent(SettingActivity.this,OrderListActivity.class);
                                // NEW_TASK with CLEAR_TASK finishes every activity in the task,
                                // this one included, and makes OrderListActivity the new root, so
                                // no screen built in the old language remains.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        })
                        .create().show();
            }
        });

        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(SettingActivity.this)
                        .setTitle(R.string.quit)
                        .setMessage(R.string.quit_confirm)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Both callbacks ignore the outcome; the logout broadcast below is
                                // sent at once, not after the reply.
                                HttpRequest.post(Urls.LogoutUrl).build().enqueue(new StringCallback() {
                                    @Override
                                    public void onStringResponse(Call call, String response, Response httpResponse) {
                                    }

                                    @Override
                                    public void onFailure(Call call, Exception ex) {

                                    }
                                });
                                // Whatever the app does on logout beyond the request is left to
                                // receivers of LOGOUT_ACTION.
                                LocalBroadcastManager.getInstance(SettingActivity.this).sendBroadcast(new Intent(UserCenter.LOGOUT_ACTION));
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // cancel closes the dialog and reports it as cancelled; nothing
                                // else happens.
                                dialogInterface.cancel();
                            }
                        })
                        .create().show();
            }
        });

        btnBidRights.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A ToggleButton has already flipped its checked state when the click listener
                // runs, so this is the new state the user asked for.
                final boolean isChecked = btnBidRights.isChecked();
                // Stays up until either callback below dismisses it.
                showProgressDialog();
                HttpRequest.post(Urls.SettingSubQuoteUrl)
                        .addUrlParameter("off", isChecked)
                        .build()
                        .enqueue(new JSONObjectCallback() {
                            @Override
                            public void onResponse(Call call, JSONObject response, Response httpResponse) {
                                // On success the local user info follows the toggle: checked
                                // stores 1, unchecked 0.
                                UserCenter.getInstance(SettingActivity.this).mUserInfo.setEnableQuoteBid(isChecked ? 1 : 0);
                                dissmissProgressDialog();
                            }

                            @Override
                            public void onException(Call call, HttpException ex) {
                                super.onException(call, ex);
                                // On an error the toggle returns to its state before the click,
                                // matching the user info, which was left unchanged.
                                btnBidRights.setChecked(!isChecked);
                                dissmissProgressDialog();
                            }
                        });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so no receiver outlives this screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }
}
