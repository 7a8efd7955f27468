package cn.vellara.driverapp;

import android.app.Application;
import android.content.Context;

import cn.vellara.driverapp.common.GlobalSettings;
import cn.vellara.driverapp.push.PushReceiver;
import cn.vellara.driverapp.push.lib.PushService;
import cn.vellara.driverapp.push.lib.PushServiceFactory;
import cn.vellara.driverapp.utils.LanguageUtil;
import cn.vellara.driverapp.utils.http.HttpRequest;

/**
 * Starts the process-wide parts before any screen: the HTTP client, the global settings and the
 * push provider.
 */
public class MainApplication extends Application {
    /**
     * Read by code that has no context of its own, e.g. the HTTP callbacks.
     */
    public static Context applicationContext;

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = this;

        // The client must exist before GlobalSettings.init sends its first request.
        HttpRequest.init(this);
        GlobalSettings.getInstance().init(this);

        // The receiver is set before init, so no provider callback finds it missing.
        PushService pushService = PushServiceFactory.CreatePushService(this);
        pushService.setReceiver(new PushReceiver(this));
        pushService.init();
    }

    @Override
    protected void attachBaseContext(Context base) {
        LanguageUtil.updateResource(base);
        super.attachBaseContext(base);
    }
}
