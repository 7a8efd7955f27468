/*
 * Stand-in for the Huawei push kit's PushReceiver (com.huawei.hms.support.api.push), which no
 * package registry serves. The push service talks to the app by broadcasts sent to the app's
 * package; the app's subclass is declared in the manifest for the three actions below, and
 * onReceive turns each into its callback. HMSAgent (the stand-in agent) sends REGISTRATION and
 * PUSH_STATE; a test can send any of them the same way.
 *
 * Intent formats (all with setPackage(<app package>)):
 *   com.huawei.android.push.intent.REGISTRATION  extra "device_token" (String)  -> onToken
 *   com.huawei.android.push.intent.RECEIVE       extra "msg_data" (byte[], UTF-8 text) -> onPushMsg
 *   com.huawei.intent.action.PUSH_STATE          extra "push_state" (boolean)   -> onPushState
 * The intent's extras are handed on as the Bundle argument. RECEIVE is dropped while the app has
 * turned normal messages off (HMSAgent.Push.enableReceiveNormalMsg(false)).
 */
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.huawei.android.hms.agent.HMSAgent;

public class PushReceiver extends BroadcastReceiver {

    public static final String ACTION_REGISTRATION = "com.huawei.android.push.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.huawei.android.push.intent.RECEIVE";
    public static final String ACTION_PUSH_STATE = "com.huawei.intent.action.PUSH_STATE";

    public static final String EXTRA_TOKEN = "device_token";
    public static final String EXTRA_MSG_DATA = "msg_data";
    public static final String EXTRA_PUSH_STATE = "push_state";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Bundle extras = intent.getExtras();
        if (ACTION_REGISTRATION.equals(action)) {
            onToken(context, intent.getStringExtra(EXTRA_TOKEN), extras);
        } else if (ACTION_RECEIVE.equals(action)) {
            if (!HMSAgent.Push.isReceiveNormalMsg()) {
                return;
            }
            onPushMsg(context, intent.getByteArrayExtra(EXTRA_MSG_DATA), extras);
        } else if (ACTION_PUSH_STATE.equals(action)) {
            onPushState(context, intent.getBooleanExtra(EXTRA_PUSH_STATE, false));
        }
    }

    public void onToken(Context context, String token, Bundle extras) {
    }

    public void onPushState(Context context, boolean pushState) {
    }

    /**
     * @return true when the message was handled
     */
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        return false;
    }
}
