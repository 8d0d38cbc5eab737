package com.ellanix.workon_tablet.widget.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/** A WebView that reports its scroll position to an OnScrollChangeListener. */
public class ObservableWebView extends WebView {

	/** Told the scroll position (x, y) after each scroll. */
	public interface OnScrollChangeListener {
		void onScroll(int x, int y);
	}

	private OnScrollChangeListener mScrollListener;

	/**
	 * Only the two-argument constructor is provided, which is the one layout inflation uses.
	 */
	public ObservableWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollChangeListener(OnScrollChangeListener listener) {
		mScrollListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// l and t are the new scroll offsets in pixels. This fires for programmatic scrolls too.
		if (mScrollListener != null) {
			mScrollListener.onScroll(l, t);
		}
	}
}
