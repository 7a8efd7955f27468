/*
 * Runs a foreground service that keeps location uploading alive and shuts itself down when told a
 * token has expired. onCreate posts the ongoing notification and registers an in-process receiver
 * for the token-expired action, which calls stopSelf. onStartCommand starts the shared
 * LocationUploader at most once, and only when a local device ID is present; a static flag guards
 * this. onDestroy clears that flag, unregisters the receiver and stops the uploader, so the
 * service can be started again cleanly.
 */
package cn.vellara.driverapp.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import cn.vellara.driverapp.R;
import cn.vellara.driverapp.common.GlobalSettings;
import cn.vellara.driverapp.location.LocationUploader;
import cn.vellara.driverapp.order.OrderListActivity;
import cn.vellara.driverapp.utils.LanguageUtil;
import cn.vellara.driverapp.utils.SystemUtil;

public class VellaraService extends Service {
    LocationUploader locationUploader;
    BroadcastReceiver tokenExpiredReceiver;

    /**
     * Channel ID and name are used only on API 26 and up; creating a channel whose ID already
     * exists does not make a second one, so calling this on every onCreate is harmless.
     */
    final String ChannelId = "cn.vellara.driverapp.ServiceNotificationChannelID";
    final CharSequence ChannelName = "Vellara Service Notification";

    public VellaraService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service is put in the foreground with its notification before the receiver is
        // registered or any upload work begins.
        setForeground();
        // The receiver is kept in a field so onDestroy can unregister this same instance;
        // LocalBroadcastManager only delivers broadcasts sent inside this process.
        LocalBroadcastManager.getInstance(VellaraService.this).registerReceiver(tokenExpiredReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
               // stopSelf leads to onDestroy, which stops the uploader and resets the start flag.
               stopSelf();
            }
        }, new IntentFilter("cn.vellara.token_expired.BROADCAST_ACTION"));
    }

    private void setForeground() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (SystemUtil.getSystemSDKINT() >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(ChannelId, ChannelName,
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Tapping the notification opens OrderListActivity; FLAG_UPDATE_CURRENT reuses any
        // existing PendingIntent with request code 0 and updates its extras.
        Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
        notificationIntent.setClass(this, OrderListActivity.class);
        // 设置PendingIntent
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder;
        if (SystemUtil.getSystemSDKINT() >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, ChannelId);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setContentTitle(getString(R.string.running_title)) // 设置下拉列表中的标题
                .setContentText(getString(R.string.running_summary))// 设置上下文内容
                .setContentIntent(pendingIntent) // 设置PendingIntent
                .setSmallIcon(R.drawable.notifi_icon); // 设置状态栏中的小图标
        Notification notification = builder.build();

        // startForeground needs a non-zero notification ID; 1 identifies this ongoing
        // notification.
        startForeground(1, notification);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void setNotificationPriority (Notification notification, int priority) {
        // Writes the legacy priority field directly on the given Notification, so it only matters
        // if it is set before that notification is posted.
        notification.priority = priority;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only ever started.
        return null;
    }

    @Override
    public  int onStartCommand (Intent intent, int flags, int startId) {
        // Repeated start commands while running are ignored. For example, a second startService
        // call just returns START_STICKY and does not call init or start on the uploader again.
        if (!isStrated) {
            isStrated = true;
            handleStart(intent, startId);
        }


        // START_STICKY makes the system recreate the service after it is killed, possibly with a
        // null intent; handleStart never reads the intent, so that case is fine.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isStrated = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tokenExpiredReceiver);
        // The uploader is fetched through getInstance instead of the field, because the field
        // stays null when handleStart returned early.
        LocationUploader.getInstance(this).stop();
    }

    private void handleStart(Intent intent, int startId) {
        // Without a device ID nothing is started, and the flag is cleared so a later
        // onStartCommand can try again.
        if (GlobalSettings.getInstance().mLocalDeviceID == null
                || GlobalSettings.getInstance().mLocalDeviceID.isEmpty()) {
           isStrated = false;
           return;
        }
        locationUploader = LocationUploader.getInstance(this);
        locationUploader.init();
        locationUploader.start();
    }


    /**
     * The flag is static, so it is shared by every instance of the service; volatile makes writes
     * from onDestroy visible to the next onStartCommand.
     */
    private static volatile boolean isStrated;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The stored language is applied before super attaches the context, so getString for the
        // notification text uses the app's chosen locale.
        LanguageUtil.updateResource(newBase);
        super.attachBaseContext(newBase);
    }
}
