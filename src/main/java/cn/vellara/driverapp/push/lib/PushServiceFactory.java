/*
 * Picks one push backend and keeps it in a static field, which the vendor receivers read back
 * through getLastPushService.
 */
package cn.vellara.driverapp.push.lib;

import android.app.Application;
import android.os.Build;

import cn.vellara.driverapp.push.lib.fcm.FCMPushService;
import cn.vellara.driverapp.push.lib.huawei.HuaWeiPushService;
import cn.vellara.driverapp.push.lib.mi.MiPushService;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class PushServiceFactory {

	private static PushService lastPushService;

	/**
	 * Order matters here. Firebase is chosen whenever Google Play services report SUCCESS, even on
	 * a Huawei device. Otherwise a "huawei" manufacturer, matched case-insensitively, gets HMS,
	 * and every other device falls back to MiPush. Each call replaces the stored instance.
	 */
	public static PushService CreatePushService(Application application) {

		// first try gms
		int gmsResultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(application);
		if (gmsResultCode == ConnectionResult.SUCCESS) {
			lastPushService = new FCMPushService(application);
		}
		// then try huawei
		else if ("huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
			lastPushService = new HuaWeiPushService(application);
		}
		// then try MIPush
		else {
			lastPushService = new MiPushService(application);
		}

		return lastPushService;
	}

	public static PushService getLastPushService() {
		return lastPushService;
	}
}
