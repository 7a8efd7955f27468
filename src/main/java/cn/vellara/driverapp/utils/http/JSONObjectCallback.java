/*
 * Turns an OkHttp response into a JSON object and routes it to onResponse or onException on the
 * handler's thread. The body must first parse as JSON. After that, a status other than 200 or 400,
 * or an IsSuccess field that is false, becomes an HttpException built from the Message and Code
 * fields. onResponseInThread runs on the OkHttp thread before onResponse is posted.
 */
package cn.vellara.driverapp.utils.http;

import android.widget.Toast;

import cn.vellara.driverapp.MainApplication;
import cn.vellara.driverapp.R;
import cn.vellara.driverapp.utils.DLog;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public abstract class JSONObjectCallback extends BaseCallback {

	@Override
	public void onFailure(final Call call, IOException e) {
		DLog.e(e.toString());
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Network failures show a fixed localized message; the IOException itself only
				// goes to the log.
				onException(call, new HttpException(MainApplication.applicationContext.getResources()
						.getString(R.string.net_error_msg)));
			}
		});
	}

	@Override
	public void onResponse(final Call call, final Response response) {
		try {
			final JSONObject json = new JSONObject(response.body().string());
			if (response.code() != 200 && response.code() != 400) {    // HTTP 200, 400
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						HttpException exception = new HttpException(json.optString("Message"));
						exception.httpCode = response.code();
						exception.resultCode = json.optInt("Code");
						onException(call, exception);
					}
				});
				return;
			}
			// A body without IsSuccess counts as success, so a 400 reply lacking that field
			// reaches onResponse.
			if (json.has("IsSuccess")) {
				if (!json.optBoolean("IsSuccess", false)) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							HttpException exception = new HttpException(json.optString("Message"));
							exception.httpCode = response.code();
							exception.resultCode = json.optInt("Code");
							onException(call, exception);
						}
					});
					return;
				}
			}
			onResponseInThread(call, json, response);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onResponse(call, json, response);
				}
			});
		} catch (final Exception e) {
			// Bodies that are not JSON, and exceptions thrown from onResponseInThread, end up here
			// with the generic network message.
			DLog.e(e.toString());
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onException(call, new HttpException(MainApplication.applicationContext.getResources()
							.getString(R.string.net_error_msg)));
				}
			});
		}
	}

	public void onException(Call call, HttpException e) {
		DLog.e("jsonobjectcallback exception: " + e.toString());
		Toast.makeText(MainApplication.applicationContext, e.getMessage(), Toast.LENGTH_SHORT).show();
	}

	public void onResponseInThread(Call call, JSONObject object, Response response) {
	}

	public abstract void onResponse(Call call, JSONObject object, Response response);
}
