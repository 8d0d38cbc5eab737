// Stand-in for UrlImageViewHelper (the served 1.0.4 lacks the Drawable callback): shows the default
// resource (none for 0), GETs the URL on a worker thread, decodes it and sets it on the main thread,
// then calls the callback. No cache: loadedFromCache is always false.
package com.koushikdutta.urlimageviewhelper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

public class UrlImageViewHelper
{
	// Latest request of each view, so a late answer does not land in a recycled row.
	private static final Map<ImageView, Object> sPending = new WeakHashMap<ImageView, Object>();

	public static void setUrlDrawable(ImageView imageView, String url, int defaultResource)
	{
		setUrlDrawable(imageView, url, defaultResource, null);
	}

	public static void setUrlDrawable(final ImageView imageView, final String url, int defaultResource,
			final UrlImageViewCallback callback)
	{
		imageView.setImageDrawable(defaultResource == 0 ? null : imageView.getResources().getDrawable(defaultResource));
		final Object request = new Object();
		sPending.put(imageView, request);
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = load(url);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (sPending.get(imageView) != request)
							return;
						sPending.remove(imageView);
						Drawable drawable = null;
						if (bitmap != null) {
							drawable = new BitmapDrawable(imageView.getResources(), bitmap);
							imageView.setImageDrawable(drawable);
						}
						if (callback != null) {
							callback.onLoaded(imageView, drawable, url, false);
							callback.onLoaded(imageView, bitmap, url, false);
						}
					}
				});
			}
		}).start();
	}

	private static Bitmap load(String url)
	{
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
