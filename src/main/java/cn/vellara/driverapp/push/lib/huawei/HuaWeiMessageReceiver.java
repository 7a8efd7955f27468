/*
 * HMS receiver that forwards tokens, with channel "HuaWei", and pass-through payloads to the
 * receiver of the last created push service; push-state changes are only logged.
 */
package cn.vellara.driverapp.push.lib.huawei;

import android.content.Context;
import android.os.Bundle;

import cn.vellara.driverapp.push.lib.PushServiceFactory;
import cn.vellara.driverapp.utils.DLog;

import com.huawei.hms.support.api.push.PushReceiver;

public class HuaWeiMessageReceiver extends PushReceiver {
    @Override
    public void onToken(Context context, String token, Bundle extras) {
        DLog.d("huawei token:" + token);
        PushServiceFactory.getLastPushService().getReceiver().onTokenUpdate(token,"HuaWei");
    }

    @Override
    public void onPushState(Context context, boolean pushState) {
        DLog.d("huawei pushstate:" + pushState);
    }

    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {

        DLog.d("huawei msg:");
        try {
            // Payload bytes are decoded as UTF-8. Any exception here, including one from the
            // forwarding call, is only logged.
            String content = new String(msg, "UTF-8");
            DLog.d(content);
            PushServiceFactory.getLastPushService().getReceiver().onMessageReceived(content);
        }catch (Exception e){
            DLog.e(e.toString());
        }

        return false;
    }

}
