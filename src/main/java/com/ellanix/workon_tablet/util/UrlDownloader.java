/*
 * download checks for an active connection before it opens the URL. It then streams the body into
 * the file in 8 KB chunks and reports progress to the listener.
 */
package com.ellanix.workon_tablet.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL into a file. download() answers 0 on success, 1 when there is no connected
 * network, 2 on any other failure.
 */
public class UrlDownloader {

	public interface IDownloadListener {
		void onProgress(int percent);
	}

	private static final int SUCCESS = 0;
	private static final int NOT_CONNECTED = 1;
	private static final int FAILED = 2;

	private Context mContext;
	private IDownloadListener mListener;

	public UrlDownloader(Context context, IDownloadListener listener) {
		mContext = context;
		mListener = listener;
	}

	public int download(String url, File file) {
		// This is checked before any connection is made, so having no network gives code 1 without
		// touching the file.
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return NOT_CONNECTED;

		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Returns -1 when the server announces no length; in that case no progress is ever
			// reported.
			int length = conn.getContentLength();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buf = new byte[8192];
				long total = 0;
				int last = -1;
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
					total += n;
					// percent of the announced length, reported when it changes
					if (length > 0 && (int) (total * 100 / length) != last) {
						last = (int) (total * 100 / length);
						mListener.onProgress(last);
					}
				}
			} finally {
				// Both streams are closed even when a read or write fails, before the IOException
				// reaches the outer catch.
				out.close();
				in.close();
			}
			return SUCCESS;
		} catch (IOException e) {
			Log.e("UrlDownloader", "download failed: " + url + " : " + e);
			return FAILED;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
