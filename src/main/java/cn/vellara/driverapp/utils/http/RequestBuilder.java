/*
 * Collects URL parameters and body data, then builds an OkHttp Call. build appends fixed device,
 * version, platform and language parameters, plus any added URL parameters, to the URL. For POST
 * it picks the body by precedence: files with form fields as multipart, then form fields, then
 * JSON, then an empty body. It adds a Bearer Authorization header when a token is stored.
 * mRequestBuilder must be assigned before build, as HttpRequest does.
 */
package cn.vellara.driverapp.utils.http;

import android.net.Uri;

import cn.vellara.driverapp.MainApplication;
import cn.vellara.driverapp.common.GlobalSettings;
import cn.vellara.driverapp.utils.DLog;
import cn.vellara.driverapp.utils.FileUtils;
import cn.vellara.driverapp.utils.LanguageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 构建RestCall
 */

public class RequestBuilder {
	public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
	public static final MediaType JPEG = MediaType.parse("image/jpeg");
	public static final int HTTP_METHOD_GET = 0;
	public static final int HTTP_METHOD_POST = 1;
	public static final int HTTP_METHOD_PUT = 3;
	public static final int HTTP_METHOD_DELETE = 4;
	private int mMethod = HTTP_METHOD_GET;
	/**
	 * Left null by the constructor; HttpRequest assigns it right after creating the builder.
	 */
	protected Request.Builder mRequestBuilder;
	private String mUrl;
	/**
	 * A HashMap, so parameters are appended in hash order, not insertion order, and a repeated key
	 * keeps its last value.
	 */
	private HashMap<String, String> urlParameter;
	private List<File> mFileBodyBuilder;
	private HashMap<String, Object> mFormBodyBuilder;
	private JSONObject mJsonBodyBuilder;
	private OkHttpClient okHttpClient;

	public RequestBuilder(OkHttpClient okHttpClient) {
		this.okHttpClient = okHttpClient;
	}

	protected RequestBuilder setMethod(int method) {
		mMethod = method;
		return this;
	}

	protected RequestBuilder setUrl(String url) {
		mUrl = url;
		return this;
	}

	/**
	 * 添加单个file
	 *
	 * @param file
	 */
	public RequestBuilder addFileParamer(File file) {
		if (mFileBodyBuilder == null) {
			mFileBodyBuilder = new ArrayList<>();
		}
		mFileBodyBuilder.add(file);
		return this;
	}

	/**
	 * 文件路径 List file集合
	 *
	 * @param filePaths
	 */
	public RequestBuilder addFilesParamer(List<String> filePaths) {
		for (int i = 0; i < filePaths.size(); i++) {
			addFileParamer(new File(filePaths.get(i)));
		}
		return this;

	}

	/**
	 * 向form表单中添加参数
	 *
	 * @param key
	 * @param value
	 */
	public RequestBuilder addFormParamer(String key, Object value) {
		if (mFormBodyBuilder == null) {
			mFormBodyBuilder = new HashMap<>();
		}
		// A repeated key replaces the earlier value; values are turned into strings only in build,
		// where a null value throws.
		mFormBodyBuilder.put(key, value);
		return this;
	}

	/**
	 * 添加json请求体
	 *
	 * @param key
	 * @param value
	 */
	public RequestBuilder addJsonParamer(String key, Object value) {
		if (mJsonBodyBuilder == null)
			mJsonBodyBuilder = new JSONObject();
		try {
			mJsonBodyBuilder.put(key, value);
		} catch (JSONException e) {
			// On JSONException the pair is logged and left out of the body.
			DLog.e(e.toString());
		}
		return this;
	}

	/**
	 * 添加url参数，用户GET和POST一同
	 *
	 * @param key
	 * @param value
	 * @return
	 */
	public RequestBuilder addUrlParameter(String key, Object value) {
		if (urlParameter == null) {
			urlParameter = new HashMap<>();
		}
		// Values go into the URL percent-encoded from toString(); a null value throws.
		urlParameter.put(key, Uri.encode(value.toString()));
		return this;
	}

	public Call build() {
		// Works on mUrl itself; for example, a path /check with autocheck=true becomes
		// /check?deviceid=…&appversion=…&platform=android&lang=…&autocheck=true.
		if (!mUrl.contains("?"))
			mUrl = mUrl + "?";
		else
			mUrl = mUrl + "&";

		// Every request carries these fixed parameters; appversion is the installed version.
		mUrl = mUrl + String.format("deviceid=%s&appversion=%d&platform=android",
				GlobalSettings.getInstance().mLocalDeviceID, GlobalSettings.getInstance().mAppVersion);

		mUrl = mUrl + "&lang=" + LanguageUtil.getCurrentLocalSettingString(MainApplication.applicationContext);
		// The logged URL stops before the added parameters, which are appended next.
		DLog.d("request url:" + mUrl);
		if (urlParameter != null && urlParameter.keySet().size() > 0) {
			mUrl = mUrl + "&";
			for (String key : urlParameter.keySet()) {
				mUrl += key + "=" + urlParameter.get(key) + "&";
			}
			// Drops the '&' left after the last key=value pair.
			mUrl = mUrl.substring(0, mUrl.length() - 1);
		}
		switch (mMethod) {
			case HTTP_METHOD_GET:
				mRequestBuilder.get();
				break;
			case HTTP_METHOD_POST:
				// 如果添加了图片，表单数据，则采用multipart提交
				if (mFileBodyBuilder != null) {
					MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
					multipartBuilder.setType(MultipartBody.FORM);
					for (int i = 0; i < mFileBodyBuilder.size(); i++) {
						String mimeType = FileUtils.getMimeType(mFileBodyBuilder.get(i).getAbsolutePath());
						// Each file becomes a part named image, with a filename from
						// getRandomFilename(8) and the MIME type FileUtils finds for its path;
						// form fields join as plain parts, and JSON parameters are not sent.
						multipartBuilder.addFormDataPart("image",
								FileUtils.getRandomFilename(8),
								RequestBody.create(MediaType.parse(mimeType), mFileBodyBuilder.get(i)));
					}
					if (mFormBodyBuilder != null) {
						for (Map.Entry<String, Object> entry : mFormBodyBuilder.entrySet()) {
							multipartBuilder.addFormDataPart(entry.getKey(), entry.getValue().toString());
						}
					}
					mRequestBuilder.post(multipartBuilder.build());
				} else {
					// 如果未上传图片，并且添加了表单，采用formdata提交
					if (mFormBodyBuilder != null) {
						//创建一个FormBody.Builder
						FormBody.Builder builder = new FormBody.Builder();
						for (Map.Entry<String, Object> entry : mFormBodyBuilder.entrySet()) {
							builder.add(entry.getKey(), entry.getValue().toString());
						}
						mRequestBuilder.post(builder.build());
					} else {
						if (mJsonBodyBuilder != null) {
							// JSON is sent only when neither a file nor a form field was added.
							mRequestBuilder.post(RequestBody.create(JSON, mJsonBodyBuilder.toString()));
						} else {
							// OkHttp requires a body for POST, so an empty one is sent with
							// Content-Length 0 when nothing was added.
							mRequestBuilder.post(RequestBody.create(null, new byte[]{}));
							mRequestBuilder.header("Content-Length", "0");
						}
					}
				}
				break;
			case HTTP_METHOD_PUT:
				break;
			case HTTP_METHOD_DELETE:
				break;
		}
		mRequestBuilder.url(mUrl);
		// A null or empty token sends no Authorization header.
		if (GlobalSettings.getInstance().mToken != null && !GlobalSettings.getInstance().mToken.isEmpty()) {
			mRequestBuilder.header("Authorization", "Bearer " + GlobalSettings.getInstance().mToken);
		}
		return okHttpClient.newCall(mRequestBuilder.build());
	}
}
