/*
 * Reads the whole response body as a string on the OkHttp thread and posts it to the handler's
 * thread as onStringResponse. Any status, including errors, arrives this way. Network failures are
 * posted as onFailure(Call, Exception).
 */
package cn.vellara.driverapp.utils.http;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public abstract class StringCallback extends BaseCallback {

    @Override
    public void onFailure(final Call call, final IOException e) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onFailure(call, (Exception) e);
            }
        });
    }

    @Override
    public void onResponse(final Call call, final Response response) throws IOException {
        // The body is read before posting, so no network I/O runs on the handler's thread.
        final String bodystr = response.body().string();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onStringResponse(call, bodystr, response);
            }
        });
    }

    public abstract void onFailure(Call call, Exception e);

    public abstract void onStringResponse(Call call, String response, Response rawResponse);
}
