/*
 * Turns one raw push payload into app actions. It requires a stored token, parses the payload as
 * JSON and dispatches on its "command" field. A "newclient" command only raises a local
 * token-expired broadcast, and only when its uid matches the signed-in user. Every other non-empty
 * command may send a local broadcast, has any "txt" spoken through TTS, and then starts
 * StartActivity with the command in the "pushcmd" extra. PushReceiver calls it through a Handler.
 */
package cn.vellara.driverapp.push;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import cn.vellara.driverapp.StartActivity;
import cn.vellara.driverapp.common.GlobalSettings;
import cn.vellara.driverapp.common.UserCenter;
import cn.vellara.driverapp.tts.TTSRestApi;
import cn.vellara.driverapp.utils.DLog;

import org.json.JSONObject;

public class PushHelper {

	private static final String TAG = "Vellara_Push";

	public static String COMMAND_NEWCLIENT = "newclient";
	public static String COMMAND_NEWORDER = "neworder";
	public static String COMMAND_BIDDING = "bidding";
	public static String COMMAND_NOTIFICATION = "notification";
	public static String COMMAND_MESSAGE = "message";
	public static String COMMAND_CANCEL = "cancel";

	public static void handleMessage(Context context, String msg) {

		DLog.d(TAG, "handleMessage:" + msg);

		// init is called here so that mToken is read from this context before the check; a missing
		// or empty token drops the message with no action.
		GlobalSettings.getInstance().init(context);
		if (TextUtils.isEmpty(GlobalSettings.getInstance().mToken)) {
			DLog.d(TAG, "token is empty");
			return;
		}

		JSONObject msgjson;
		try {
			// Malformed JSON is logged and discarded; nothing is thrown to the caller.
			msgjson = new JSONObject(msg);
		} catch (Exception e) {
			DLog.e(e.toString());
			return;
		}

		// optString returns an empty string for a missing key, so an absent command ends handling
		// here, while an absent txt only skips speech.
		String command = msgjson.optString("command");
		String text = msgjson.optString("txt");
		if (command.isEmpty())
			return;

		if (COMMAND_NEWCLIENT.equals(command)) {
			// 当前用户推送其他设备登录?
			int uid = msgjson.optInt("uid");
			if (uid == UserCenter.getInstance(context).mUserInfo.Uid) {
				Intent intent = new Intent("cn.vellara.token_expired.BROADCAST_ACTION");
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			}
			return;
		}

		// NEW_TASK is needed because the context passed in need not be an Activity; CLEAR_TOP
		// brings an existing StartActivity forward instead of stacking another one.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClass(context, StartActivity.class);
		intent.putExtra("pushcmd", command);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		if (COMMAND_NEWORDER.equals(command)) {
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(PushHelper.COMMAND_NEWORDER));
		} else if (COMMAND_BIDDING.equals(command)) {
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(PushHelper.COMMAND_BIDDING));
		} else if (COMMAND_MESSAGE.equals(command)) {

		} else if (COMMAND_CANCEL.equals(command)) {
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(PushHelper.COMMAND_BIDDING));
		}

		// Speech errors are caught and logged, so they never stop the activity launch below.
		try {
			if (!text.isEmpty())
        		TTSRestApi.getInstance().speak(text);
		}catch(Exception e){
			DLog.e("speak error",e);
		}
		DLog.d("spaek complate");

		context.startActivity(intent);

	}
}
