/*
 * Registers with MiPush using the app id and key. init does so only from the app's main process,
 * while reInitPush registers again without that check and is called by PermissionActivity after a
 * grant.
 */
package cn.vellara.driverapp.push.lib.mi;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import cn.vellara.driverapp.push.lib.PushService;

import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

public class MiPushService extends PushService {

	private static final String APP_ID = "YOUR_MI_APP_ID";
	private static final String APP_KEY = "YOUR_MI_APP_KEY";

    public MiPushService(Application application) {
    	super(application);
    }

	@Override
	public void init() {
		if (shouldInit()) {
			MiPushClient.registerPush(mContext, APP_ID, APP_KEY);
		}
	}

	// Register only from the main process of the app
	private boolean shouldInit() {
		// The current process counts as main only when its pid appears in the running list under
		// the package name itself. For example, a process named with the package plus a suffix
		// such as ":remote" fails the name test, so no registration happens there.
		ActivityManager am = ((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE));
		ActivityManager.RunningAppProcessInfo mainProcess = null;

		List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
		String mainProcessName = mContext.getPackageName();
		int myPid = android.os.Process.myPid();
		for (ActivityManager.RunningAppProcessInfo info : processInfos) {
			if (info.pid == myPid && mainProcessName.equals(info.processName)) {
				mainProcess = info;
				break;
			}
		}
		return mainProcess!=null;
	}

	public static void reInitPush(Context context) {
		// The application context is passed, matching the context init registers with.
		MiPushClient.registerPush(context.getApplicationContext(), APP_ID, APP_KEY);
	}

}
