package cn.vellara.driverapp;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.WindowManager;

import cn.vellara.driverapp.common.GlobalSettings;
import cn.vellara.driverapp.common.UserCenter;
import cn.vellara.driverapp.utils.DLog;
import cn.vellara.driverapp.utils.LanguageUtil;
import cn.vellara.driverapp.utils.http.TokenExpiredInterceptor;

/**
 * Base of every screen: the chosen language, the common dialogs, and the logout, token-expired
 * and finish-all broadcasts while the screen is alive.
 */
public class BaseActivity extends AppCompatActivity {
    public static final String FINISH_ALL_ACTION = "cn.vellara.finish_all.BROADCAST_ACTION";

    private ProgressDialog mProgressDialog;
    private BroadcastReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (UserCenter.LOGOUT_ACTION.equals(action)) {
                    onLogoutCall(false);
                } else if (TokenExpiredInterceptor.TOKEN_EXPIRED_ACTION.equals(action)) {
                    onLogoutCall(true);
                } else if (FINISH_ALL_ACTION.equals(action)) {
                    finish();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(UserCenter.LOGOUT_ACTION);
        filter.addAction(TokenExpiredInterceptor.TOKEN_EXPIRED_ACTION);
        filter.addAction(FINISH_ALL_ACTION);
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);

        // Nothing is stored to drop here, so this opens the login screen without logout(), which
        // would clear the user info that the rest of onCreate may still read.
        if (needLogin() && TextUtils.isEmpty(GlobalSettings.getInstance().mToken)) {
            DLog.d("no token, go to login");
            openLogin();
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        dissmissProgressDialog();
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        LanguageUtil.updateResource(newBase);
        super.attachBaseContext(newBase);
    }

    /**
     * True by default: the screen goes to the login screen when no token is stored.
     */
    protected boolean needLogin() {
        return true;
    }

    /**
     * Called on logout (kickout false) or an expired token (kickout true). By default the screen
     * just closes; the main screen overrides it to go to login.
     */
    protected void onLogoutCall(boolean kickout) {
        finish();
    }

    /**
     * Tells the driver that the session has ended, then goes to login.
     */
    public void kickout() {
        dissmissProgressDialog();
        new AlertDialog.Builder(this)
                .setMessage(R.string.kickout_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        gotoLogin();
                    }
                }).create().show();
    }

    /**
     * Drops the stored login and opens the login screen as the only screen of the task.
     */
    public void gotoLogin() {
        UserCenter.getInstance(this).logout();
        openLogin();
    }

    private void openLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    public void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * For layouts with their own Toolbar (id toolbar) under a theme without an action bar.
     */
    public void addSupportActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    public void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.progress_loading));
            mProgressDialog.setCanceledOnTouchOutside(false);
        }
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    public void dissmissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Every message dialog first closes the progress dialog, since callers often show one in
     * place of the other.
     */
    private void showDialog(String title, String msg) {
        dissmissProgressDialog();
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    public void showMessageDialog(String msg) {
        showDialog(null, msg);
    }

    public void showErrorDialog(String msg) {
        showDialog(getString(R.string.error_title), msg);
    }

    public void showApiErrorDialog() {
        showErrorDialog(getString(R.string.api_error_msg));
    }

    /**
     * Shows the server's message, or the general text when it sent none.
     */
    public void showApiErrorDialog(String msg) {
        if (TextUtils.isEmpty(msg)) {
            showApiErrorDialog();
        } else {
            showErrorDialog(msg);
        }
    }

    public void showNetErrorDialog() {
        showErrorDialog(getString(R.string.net_error_msg));
    }

    /**
     * Asks before calling. Without the call permission the dialer opens with the number instead.
     */
    public void showCallTelDialog(final String phone) {
        if (TextUtils.isEmpty(phone)) {
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.call_tel_confirm, phone))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent;
                        if (ContextCompat.checkSelfPermission(BaseActivity.this, Manifest.permission.CALL_PHONE)
                                == PackageManager.PERMISSION_GRANTED) {
                            intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
                        } else {
                            intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                        }
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).create().show();
    }
}
