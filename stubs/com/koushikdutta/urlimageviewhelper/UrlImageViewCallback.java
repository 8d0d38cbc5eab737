// Stand-in for UrlImageViewHelper's callback (the served 1.0.4 lacks the Drawable form): both
// forms are called after each load, with null when the load failed.
package com.koushikdutta.urlimageviewhelper;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public interface UrlImageViewCallback
{
	void onLoaded(ImageView imageView, Drawable loadedDrawable, String url, boolean loadedFromCache);

	void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache);
}
