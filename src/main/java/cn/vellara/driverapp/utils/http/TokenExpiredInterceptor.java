/*
 * Checks each response made through the shared client and, on HTTP 401, sends a local broadcast
 * with TOKEN_EXPIRED_ACTION. The response is returned unchanged, so the caller's callback still
 * handles the 401 itself; JSONObjectCallback, for example, passes it to onException.
 */
package cn.vellara.driverapp.utils.http;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import cn.vellara.driverapp.utils.DLog;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class TokenExpiredInterceptor implements Interceptor {
	public static final String TOKEN_EXPIRED_ACTION = "cn.vellara.token_expired.BROADCAST_ACTION";
	private Context mContext;
	public final int INTERCEPT_CODE = 401;
	public TokenExpiredInterceptor(Context context) {
		mContext = context;
	}

	@Override
	public Response intercept(Chain chain) throws IOException {
		Request request = chain.request();
		Response response = chain.proceed(request);
		//根据和服务端的约定判断token过期
		if (response.code() == INTERCEPT_CODE) {
			DLog.e("Token expired");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(TOKEN_EXPIRED_ACTION));
		}
		return response;
	}
}
