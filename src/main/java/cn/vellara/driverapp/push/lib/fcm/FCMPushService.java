package cn.vellara.driverapp.push.lib.fcm;

import android.app.Application;

import cn.vellara.driverapp.push.lib.PushService;

import com.google.firebase.messaging.FirebaseMessaging;

public class FCMPushService extends PushService {

    public FCMPushService(Application context){
    	super(context);
    }
    
    @Override
    public void init() {
        // Lets Firebase create the token on its own; it arrives in
        // VellaraFirebaseMessagingService.onNewToken.
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
    }

}
