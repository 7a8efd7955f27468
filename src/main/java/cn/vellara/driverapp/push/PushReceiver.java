/*
 * Adapts vendor push callbacks to the app by reposting each one to a Handler. As a result,
 * PushHelper, preference writes and the upload run on the thread that built this receiver. A token
 * update is stored in preferences under the two keys before UserCenter uploads it.
 */
package cn.vellara.driverapp.push;

import android.content.Context;
import android.os.Handler;

import cn.vellara.driverapp.common.UserCenter;
import cn.vellara.driverapp.push.lib.IPushServiceReceiver;
import cn.vellara.driverapp.utils.DLog;
import cn.vellara.driverapp.utils.PreferenceHelper;

public class PushReceiver implements IPushServiceReceiver {

	private Context mContext;
	private Handler mHandler;

	public PushReceiver(Context context) {
		mContext = context;
		// new Handler() binds to the looper of the constructing thread, so this receiver must be
		// built on a thread that has one.
		mHandler = new Handler();
	}

	@Override
	public void onMessageReceived(final String msg) {

		mHandler.post(new Runnable() {

			@Override
			public void run() {
				PushHelper.handleMessage(mContext, msg);
			}
		});

	}

	public static String PUSHID_SAVE_KEY = "PushID_key";
	public static String PUSHCHANNEL_SAVE_KEY = "Push_Channel_key";

	@Override
	public void onTokenUpdate(final String token, final String channel) {

		mHandler.post(new Runnable() {

			@Override
			public void run() {

				DLog.d("token update called. Channel:" + channel + "   token:" + token);

				savePushIDToLocalStorage(mContext, token, channel);
				UserCenter.getInstance(mContext).uploadPushID();

			}
		});

	}

	public static void savePushIDToLocalStorage(Context context, String pushid, String channel) {

		PreferenceHelper pr = new PreferenceHelper(context);
		pr.setStringKey(PUSHID_SAVE_KEY, pushid);

		pr = new PreferenceHelper(context);
		pr.setStringKey(PUSHCHANNEL_SAVE_KEY, channel);

	}

}
