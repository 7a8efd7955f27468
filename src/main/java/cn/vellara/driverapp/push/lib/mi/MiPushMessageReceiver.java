/*
 * MiPush receiver that forwards pass-through message content to the receiver of the last created
 * push service. On a successful registration it also forwards the registration id with channel
 * "MI", while notification messages are only logged. When the SDK asks for permissions, it
 * launches PermissionActivity, which requests them and registers again.
 */
package cn.vellara.driverapp.push.lib.mi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import cn.vellara.driverapp.push.lib.PushServiceFactory;
import cn.vellara.driverapp.utils.DLog;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class MiPushMessageReceiver extends PushMessageReceiver {

	@Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage miPushMessage) {
        super.onReceivePassThroughMessage(context, miPushMessage);
        DLog.d("mi msg:" + miPushMessage.toString());
        // getContent is passed on unchanged, so PushHelper receives it as the JSON text to parse.
        PushServiceFactory.getLastPushService().getReceiver().onMessageReceived(miPushMessage.getContent());
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage miPushMessage) {
        super.onNotificationMessageArrived(context, miPushMessage);
        DLog.d("mi msg notification:" + miPushMessage.toString());
    }

	@Override
	public void onReceiveRegisterResult(Context context, MiPushCommandMessage miPushCommandMessage) {
		super.onReceiveRegisterResult(context, miPushCommandMessage);
		String command = miPushCommandMessage.getCommand();
		List<String> arguments = miPushCommandMessage.getCommandArguments();
		// The first command argument holds the registration id; it is null when the argument list
		// is missing or empty.
		String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
		if ("register".equals(command)) {
			// A result code of 0 marks success; any other result is dropped without logging.
			if (miPushCommandMessage.getResultCode() == 0L) {
				DLog.d("mi msg regid:" + cmdArg1);
				PushServiceFactory.getLastPushService().getReceiver().onTokenUpdate(cmdArg1,"MI");
			}
		}
	}
    
    public void onRequirePermissions(Context context, String[] permissions) {
        super.onRequirePermissions(context, permissions);
        DLog.e("onRequirePermissions is called. need permission" + arrayToString(permissions));
        Intent intent = new Intent();
        intent.putExtra("permissions", permissions);
        // The component is built from this app's package name and the activity's class name.
        // NEW_TASK is required when starting from a receiver context, and EXCLUDE_FROM_RECENTS
        // keeps the screen out of the recents list.
        intent.setComponent(new ComponentName(context.getPackageName(), PermissionActivity.class.getCanonicalName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }
    
    public String arrayToString(String[] permissions) {
        // Starts with a space and adds one after each entry, so {A, B} gives " A B ".
        String msg = " ";

        for (String permission : permissions) {
            msg += permission + " ";
        }

        return msg;
    }

}
