/*
 * Firebase entry point that forwards each new token, with channel "FCM", and each data message to
 * the receiver of the last created push service.
 */
package cn.vellara.driverapp.push.lib.fcm;

import cn.vellara.driverapp.push.lib.PushServiceFactory;
import cn.vellara.driverapp.utils.DLog;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

public class VellaraFirebaseMessagingService extends FirebaseMessagingService {

    public VellaraFirebaseMessagingService() {
         super();
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        DLog.d("fcm token:" + s);
        // Requires PushServiceFactory to have created a service, with its receiver set, in this
        // process before Firebase calls in.
        PushServiceFactory.getLastPushService().getReceiver().onTokenUpdate(s,"FCM");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        DLog.d("fcm msg:" + remoteMessage.toString());
        // Only the data map is forwarded, re-serialized as a flat JSON object so PushHelper can
        // read its command and txt keys.
        JSONObject data = new JSONObject(remoteMessage.getData());
        String msg = data.toString();
        PushServiceFactory.getLastPushService().getReceiver().onMessageReceived(msg);
    }

}
