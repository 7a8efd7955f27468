/*
 * Base for OkHttp callbacks; mHandler posts to the creating thread's looper.
 */
package cn.vellara.driverapp.utils.http;

import android.os.Handler;

import okhttp3.Callback;

public abstract class BaseCallback implements Callback {
	protected Handler mHandler = new Handler();
}
