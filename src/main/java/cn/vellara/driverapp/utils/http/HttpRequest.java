/*
 * Holds one shared OkHttpClient and hands out RequestBuilders for GET and POST. init must run
 * first, since each builder takes the client stored at that moment and build uses it to create the
 * Call.
 */
package cn.vellara.driverapp.utils.http;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class HttpRequest {
	private static OkHttpClient okHttpClient;
	public static void init(Context context) {
		// Every request passes through TokenExpiredInterceptor, with 10-second connect and read
		// timeouts.
		okHttpClient = new OkHttpClient.Builder()
				.addInterceptor(new TokenExpiredInterceptor(context))
				.connectTimeout(10, TimeUnit.SECONDS)
				.readTimeout(10, TimeUnit.SECONDS)
				.build();
	}

	public static RequestBuilder get(String url) {
		RequestBuilder requestBuilder = new RequestBuilder(okHttpClient);
		requestBuilder.setUrl(url);
		requestBuilder.mRequestBuilder = new Request.Builder();
		requestBuilder.setMethod(RequestBuilder.HTTP_METHOD_GET);
		return requestBuilder;

	}

	public static RequestBuilder post(String url) {
		RequestBuilder requestBuilder = new RequestBuilder(okHttpClient);
		requestBuilder.setUrl(url);
		requestBuilder.mRequestBuilder = new Request.Builder();
		requestBuilder.setMethod(RequestBuilder.HTTP_METHOD_POST);
		return requestBuilder;
	}
}
