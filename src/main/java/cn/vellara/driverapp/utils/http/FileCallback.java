/*
 * Saves an OkHttp response body to a file and reports progress, failure and the finished file to a
 * subclass. onResponse takes the target path from getFilePath, falling back to a temp file when
 * that returns an empty string, and deletes any old file at that path. It then streams the body in
 * 2048-byte chunks. onProgress runs on the OkHttp thread, while failures and the file result are
 * posted through mHandler.
 */
package cn.vellara.driverapp.utils.http;

import cn.vellara.driverapp.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Response;

public abstract class FileCallback extends BaseCallback {

	@Override
	public void onFailure(final Call call, final IOException e) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The cast selects the abstract onFailure(Call, Exception) overload instead of
				// calling this method again.
				onFailure(call, (Exception) e);
			}
		});
	}

	private void onFailureInProgress(final Call call, final Exception e) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onFailure(call, e);
			}
		});
	}

	@Override
	public void onResponse(final Call call, final Response response) throws IOException {
		// An error status is a failure; its body is not saved as the file.
		if (!response.isSuccessful()) {
			response.close();
			onFailureInProgress(call, new IOException("HTTP " + response.code()));
			return;
		}
		String rawUrl = response.request().url().toString();
		String filePath = getFilePath(rawUrl);
		final File targetFile;
		if (filePath.isEmpty()) {
			targetFile = FileUtils.getTempFile(rawUrl);
		} else {
			targetFile = new File(filePath);
		}
		if (targetFile.exists()) {
			targetFile.delete();
		}
		byte[] buffer = new byte[2048];
		InputStream is = null;
		FileOutputStream fos = null;
		boolean failed = false;
		try {
			is = response.body().byteStream();
			final long totalLength = response.body().contentLength();
			long length = 0;
			fos = new FileOutputStream(targetFile);
			long counter = 0;
			while ((length = is.read(buffer)) != -1) {
				fos.write(buffer, 0, (int) length);
				counter += length;
				// totalLength is -1 when the body length is unknown; for a 5000-byte body read in
				// full buffers, progress goes 2048, 4096, 5000.
				onProgress(counter, totalLength);
			}
			fos.flush();
		} catch (final Exception e) {
			failed = true;
			// Any exception while streaming, including a null body, is reported and suppresses the
			// file result.
			onFailureInProgress(call, e);
		} finally {
			// A failure reported above is not followed by onResponse(file).
			if (!failed) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						onResponse(call, targetFile, response);
					}
				});
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					onFailureInProgress(call, e);
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					onFailureInProgress(call, e);
				}
			}
		}
	}

	public String getFilePath(String rawUrl) {
		return "";
	}

	public void onProgress(long progress, long totalLength) {
	}

	public abstract void onFailure(Call call, Exception e);

	public abstract void onResponse(Call call, File file, Response response);
}
