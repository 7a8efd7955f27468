/*
 * Stand-in for the Xiaomi MiPush SDK's PushMessageReceiver (com.xiaomi.mipush.sdk), which no
 * package registry serves. The push service talks to the app by broadcasts sent to the app's
 * package; the app's subclass is declared in the manifest for the three actions below, and
 * onReceive turns each into its callback. MiPushClient.registerPush sends the register result;
 * a test stands for the service by sending a message the same way, e.g.
 *   Intent i = new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE");
 *   i.setPackage(context.getPackageName());
 *   i.putExtra("mipush_type", "message");
 *   i.putExtra("pass_through", 1);
 *   i.putExtra("content", "{\"command\":\"neworder\",\"txt\":\"...\"}");
 *   context.sendBroadcast(i);
 *
 * Intent formats (all with setPackage(<app package>)):
 *   com.xiaomi.mipush.RECEIVE_MESSAGE
 *     "mipush_type" (String) "command": a command result -> onReceiveRegisterResult when the
 *         command is "register"; "command" (String), "command_arguments" (String[], for "register"
 *         the registration id), "result_code" (long, 0 = success; absent = 0)
 *     "mipush_type" (String) "message": a message; "pass_through" (int, 1 = pass-through ->
 *         onReceivePassThroughMessage; 0 = a notification the user clicked, not handled here),
 *         "content" (String), "message_id" (String, optional)
 *   com.xiaomi.mipush.MESSAGE_ARRIVED
 *     a notification message was shown: "content", "message_id" -> onNotificationMessageArrived
 *   com.xiaomi.mipush.ERROR
 *     "permissions" (String[]) the SDK is missing -> onRequirePermissions
 */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    public static final String ACTION_MESSAGE_ARRIVED = "com.xiaomi.mipush.MESSAGE_ARRIVED";
    public static final String ACTION_ERROR = "com.xiaomi.mipush.ERROR";

    public static final String EXTRA_TYPE = "mipush_type";
    public static final String TYPE_COMMAND = "command";
    public static final String TYPE_MESSAGE = "message";
    public static final String EXTRA_COMMAND = "command";
    public static final String EXTRA_COMMAND_ARGUMENTS = "command_arguments";
    public static final String EXTRA_RESULT_CODE = "result_code";
    public static final String EXTRA_PASS_THROUGH = "pass_through";
    public static final String EXTRA_CONTENT = "content";
    public static final String EXTRA_MESSAGE_ID = "message_id";
    public static final String EXTRA_PERMISSIONS = "permissions";

    public static final String COMMAND_REGISTER = "register";

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_RECEIVE_MESSAGE.equals(action)) {
            String type = intent.getStringExtra(EXTRA_TYPE);
            if (TYPE_COMMAND.equals(type)) {
                String[] args = intent.getStringArrayExtra(EXTRA_COMMAND_ARGUMENTS);
                List<String> arguments = args == null ? null : new ArrayList<String>(Arrays.asList(args));
                MiPushCommandMessage message = new MiPushCommandMessage(intent.getStringExtra(EXTRA_COMMAND),
                        arguments, intent.getLongExtra(EXTRA_RESULT_CODE, 0L));
                if (COMMAND_REGISTER.equals(message.getCommand())) {
                    onReceiveRegisterResult(context, message);
                }
            } else if (TYPE_MESSAGE.equals(type)) {
                int passThrough = intent.getIntExtra(EXTRA_PASS_THROUGH, 0);
                if (passThrough == 1) {
                    onReceivePassThroughMessage(context, buildMessage(intent, passThrough));
                }
            }
        } else if (ACTION_MESSAGE_ARRIVED.equals(action)) {
            onNotificationMessageArrived(context, buildMessage(intent, 0));
        } else if (ACTION_ERROR.equals(action)) {
            onRequirePermissions(context, intent.getStringArrayExtra(EXTRA_PERMISSIONS));
        }
    }

    private MiPushMessage buildMessage(Intent intent, int passThrough) {
        return new MiPushMessage(intent.getStringExtra(EXTRA_MESSAGE_ID), intent.getStringExtra(EXTRA_CONTENT), passThrough);
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }

    public void onRequirePermissions(Context context, String[] permissions) {
    }
}
