/*
 * Checks the server for a newer app version and shows the result in a dialog. checkVersion skips
 * the request if the last check was within a day, unless the helper was built with
 * showProgressDialog true. Otherwise it stores the check time in GlobalSettings and sends a GET
 * with the autocheck flag. It then compares the returned versionCode with the installed one: a
 * higher code opens the update dialog, and otherwise only a helper built with showProgressDialog
 * true tells the user the app is current.
 */
package cn.vellara.driverapp.utils;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import cn.vellara.driverapp.BaseActivity;
import cn.vellara.driverapp.R;
import cn.vellara.driverapp.common.GlobalSettings;
import cn.vellara.driverapp.common.Urls;
import cn.vellara.driverapp.utils.http.HttpRequest;
import cn.vellara.driverapp.utils.http.JSONObjectCallback;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class VersionHelper {
	BaseActivity mActivity;
	int mCurrentVersion;
	/**
	 * When true, checks ignore the daily limit and the "latest version" dialog is shown; the
	 * one-argument constructor leaves it false.
	 */
	boolean mShowProgressDialog;

	public VersionHelper(BaseActivity context) {
		this(context, false);
	}

	public VersionHelper(BaseActivity context, boolean showProgressDialog) {
		mActivity = context;
		mShowProgressDialog = showProgressDialog;
	}

	public void checkVersion(boolean autoCheck) {
		// 自动检查每天最多一次
		if (!mShowProgressDialog
				&& GlobalSettings.getInstance().mLastCheckUpdate + 86400000L >= System.currentTimeMillis()) {
			// For example, a last check 1000 ms ago gives last + 86400000 >= now, so the call
			// returns without sending a request.
			return;
		}
		// The time is stored before the request is sent, so a failed or unanswered request still
		// counts toward the daily limit.
		GlobalSettings.getInstance().mLastCheckUpdate = System.currentTimeMillis();
		mCurrentVersion = PackageUtils.getAppVersion(mActivity);
		HttpRequest.get(Urls.VersionCheckUrl).addUrlParameter("autocheck", autoCheck).build()
				.enqueue(new JSONObjectCallback() {

			@Override
			public void onResponse(Call call, JSONObject jsonObject, Response response) {
				JSONObject data = jsonObject.optJSONObject("Data");
				// A missing or non-object Data field shows no dialog at all.
				if (data == null) {
					return;
				}
				boolean forceUpdate = data.optBoolean("forceUpdate");
				// A missing versionCode reads as 0 through optInt.
				int versionCode = data.optInt("versionCode");
				String downUrl = data.optString("url");
				if (versionCode > mCurrentVersion) {
					showUpdateDialog(forceUpdate, downUrl);
				} else {
					if (mShowProgressDialog) {
						showLatestVersionDialog();
					}
				}
			}
		});
	}

	/**
	 * 显示已是最新版本对话框
	 */
	private void showLatestVersionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity).setTitle(R.string.checkupdate)
				.setMessage(R.string.is_latest_version).setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void showUpdateDialog(boolean needForceUpDate, final String downUrl) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity).setTitle(R.string.checkupdate)
				.setMessage(R.string.checkupdate_msg).setCancelable(false)
				.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Opens the download URL with ACTION_VIEW, then sends a local broadcast
						// with the finish-all action.
						mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downUrl)));
						LocalBroadcastManager.getInstance(mActivity)
								.sendBroadcast(new Intent("cn.vellara.finish_all.BROADCAST_ACTION"));
					}
				});
		if (!needForceUpDate) {
			builder = builder.setCancelable(true).setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
		} else {
			// A forced update resets the last-check time to 0, so the next checkVersion call is
			// not held back by the daily limit.
			GlobalSettings.getInstance().mLastCheckUpdate = 0;
		}

		AlertDialog alert = builder.create();
		alert.show();
	}
}
