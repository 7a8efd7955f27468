/*
 * Stand-in for the Huawei HMS agent (com.huawei.android.hms.agent.HMSAgent), which no package
 * registry serves. Every call answers its handler at once with 0 (success), or with NO_INIT
 * before init. The results that the real service reports by broadcast come the same way here:
 * getToken sends the device token and getPushState the push state to the app's PushReceiver
 * (formats at the top of com.huawei.hms.support.api.push.PushReceiver). The token is made once per
 * install and kept in the "hms_push" preferences.
 */
package com.huawei.android.hms.agent;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.EnableReceiveNormalMsgHandler;
import com.huawei.android.hms.agent.push.handler.GetPushStateHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;
import com.huawei.hms.support.api.push.PushReceiver;

import java.util.UUID;

public final class HMSAgent {

    public static final int SUCCESS = 0;
    public static final int NO_INIT = -1000;

    private static Application sApplication;
    private static boolean sConnected;

    private HMSAgent() {
    }

    public static boolean init(Application app) {
        sApplication = app;
        return app != null;
    }

    public static void connect(Activity activity, ConnectHandler handler) {
        if (sApplication == null) {
            handler.onConnect(NO_INIT);
            return;
        }
        sConnected = true;
        handler.onConnect(SUCCESS);
    }

    private static void sendToApp(Intent intent) {
        intent.setPackage(sApplication.getPackageName());
        sApplication.sendBroadcast(intent);
    }

    public static final class Push {

        private static boolean sReceiveNormalMsg = true;

        private Push() {
        }

        /**
         * The state (true once connect succeeded) arrives in PushReceiver.onPushState.
         */
        public static void getPushState(GetPushStateHandler handler) {
            if (sApplication == null) {
                handler.onResult(NO_INIT);
                return;
            }
            handler.onResult(SUCCESS);
            Intent intent = new Intent(PushReceiver.ACTION_PUSH_STATE);
            intent.putExtra(PushReceiver.EXTRA_PUSH_STATE, sConnected);
            sendToApp(intent);
        }

        /**
         * The token itself arrives in PushReceiver.onToken.
         */
        public static void getToken(GetTokenHandler handler) {
            if (sApplication == null) {
                handler.onResult(NO_INIT);
                return;
            }
            SharedPreferences sp = sApplication.getSharedPreferences("hms_push", Context.MODE_PRIVATE);
            String token = sp.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
                sp.edit().putString("token", token).apply();
            }
            handler.onResult(SUCCESS);
            Intent intent = new Intent(PushReceiver.ACTION_REGISTRATION);
            intent.putExtra(PushReceiver.EXTRA_TOKEN, token);
            sendToApp(intent);
        }

        /**
         * Normal (pass-through) messages are on until turned off; PushReceiver drops them while off.
         */
        public static void enableReceiveNormalMsg(boolean enable, EnableReceiveNormalMsgHandler handler) {
            if (sApplication == null) {
                handler.onResult(NO_INIT);
                return;
            }
            sReceiveNormalMsg = enable;
            handler.onResult(SUCCESS);
        }

        /**
         * Not in the real agent: lets the stand-in PushReceiver apply the choice.
         */
        public static boolean isReceiveNormalMsg() {
            return sReceiveNormalMsg;
        }
    }
}
