package cn.vellara.driverapp;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import cn.vellara.driverapp.common.GlobalSettings;
import cn.vellara.driverapp.order.OrderListActivity;
import cn.vellara.driverapp.push.lib.PushServiceFactory;

/**
 * Launcher, also opened by PushHelper with the "pushcmd" extra. It asks for the location
 * permission when it is missing, connects the push provider, then opens the login screen or,
 * with a stored token, the main screen, and closes.
 */
public class StartActivity extends BaseActivity {
    private static final int REQUEST_LOCATION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Some providers (Huawei) can only connect with an activity.
        PushServiceFactory.getLastPushService().connect(this);

        // LocationUploader collects nothing without one of these. With a request out, the next
        // screen opens once it is answered.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
        } else {
            gotoNext();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Goes on whether or not the driver granted it.
        if (requestCode == REQUEST_LOCATION) {
            gotoNext();
        }
    }

    private void gotoNext() {
        Intent intent;
        if (TextUtils.isEmpty(GlobalSettings.getInstance().mToken)) {
            intent = new Intent(this, LoginActivity.class);
        } else {
            intent = new Intent(this, OrderListActivity.class);
            // OrderListActivity.onCreate hands it to handlePushCommand.
            intent.putExtra("pushcmd", getIntent().getStringExtra("pushcmd"));
        }
        startActivity(intent);
        finish();
    }

    @Override
    protected boolean needLogin() {
        return false;
    }
}
