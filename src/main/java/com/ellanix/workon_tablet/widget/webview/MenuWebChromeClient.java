package com.ellanix.workon_tablet.widget.webview;

import android.content.Context;
import android.webkit.WebView;

import com.ellanix.workon_tablet.activity.WebViewActivity;

/** WebChromeClientBase for WebViewActivity (its context), which also shows the page's load progress. */
public class MenuWebChromeClient extends WebChromeClientBase {

	/**
	 * The context must be a WebViewActivity. Any other context fails with ClassCastException on
	 * the first progress event.
	 */
	public MenuWebChromeClient(Context context) {
		super(context);
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
		((WebViewActivity)mContext).setLoadProgress(newProgress);
	}
}
