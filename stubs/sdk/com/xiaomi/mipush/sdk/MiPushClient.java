/*
 * Stand-in for the Xiaomi MiPush SDK's MiPushClient (com.xiaomi.mipush.sdk), which no package
 * registry serves. registerPush registers the app under appId and answers as the real service
 * does, by a broadcast to the app's PushMessageReceiver (format at the top of PushMessageReceiver):
 * command "register", the registration id as the one argument, result code 0. The id is made once
 * per appId and install and kept in the "mipush" preferences, so registering again gives the same id.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

public class MiPushClient {

    public static void registerPush(Context context, String appId, String appKey) {
        SharedPreferences sp = context.getSharedPreferences("mipush", Context.MODE_PRIVATE);
        String regId = sp.getString("regid_" + appId, null);
        if (regId == null) {
            byte[] bytes = new byte[48];
            new SecureRandom().nextBytes(bytes);
            regId = Base64.encodeToString(bytes, Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
            sp.edit().putString("regid_" + appId, regId).apply();
        }
        Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(PushMessageReceiver.EXTRA_TYPE, PushMessageReceiver.TYPE_COMMAND);
        intent.putExtra(PushMessageReceiver.EXTRA_COMMAND, PushMessageReceiver.COMMAND_REGISTER);
        intent.putExtra(PushMessageReceiver.EXTRA_COMMAND_ARGUMENTS, new String[]{regId});
        intent.putExtra(PushMessageReceiver.EXTRA_RESULT_CODE, 0L);
        context.sendBroadcast(intent);
    }
}
