/*
 * Shows the page named by the "url" extra in an ObservableWebView, with a bottom bar (back,
 * forward, home, refresh), a go-to-top button and a drawer toggle. Four animations drive the bar:
 * slide left and right collapse it to a square or widen it back, while slide down and up hide or
 * show it. mIsBottomBarCollapse records which width it has. Scroll callbacks, web commands from
 * MenuWebChromeClient and the JINTERFACE JavaScript bridge all act on the bar and on the activity.
 * InnerWebViewClient keeps ordinary links in the view, hands tel: and mailto: to other apps,
 * drives the progress bar and logs load errors in the background.
 */
package com.ellanix.workon_tablet.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ellanix.workon_tablet.R;
import com.ellanix.workon_tablet.application.LauncherApplicationBase;
import com.ellanix.workon_tablet.application.LoginInfo;
import com.ellanix.workon_tablet.model.Record;
import com.ellanix.workon_tablet.util.Utils;
import com.ellanix.workon_tablet.widget.webview.MenuWebChromeClient;
import com.ellanix.workon_tablet.widget.webview.ObservableWebView;
import com.ellanix.workon_tablet.widget.webview.WebChromeClientBase;
import com.ellanix.workon_tablet.widget.webview.WebCommand;

public class WebViewActivity extends ActivityBase implements
									  WebChromeClientBase.WebCommandListener,
									  ObservableWebView.OnScrollChangeListener,
									  View.OnClickListener {

	private static final String LOG_TAG = "WebView";
	
	/**
	 * Set to this in onCreate; used for the chrome client, sounds and error logging.
	 */
	protected Context mContext;
	protected ObservableWebView mWebView;
	protected RelativeLayout mContainer;
	protected MenuWebChromeClient mWebChromeClient;
	protected ProgressBar mProgressBar;
	
	protected FrameLayout mBottomBar;
	protected ImageView mBtnGoBack;
	protected ImageView mBtnGoForward;
	protected ImageView mBtnGoHome;
	protected ImageView mBtnRefresh;

	protected ImageView mBtnDrawer;
	protected Button mBtnGotoTop;

	/**
	 * True while the bar is shrunk to the drawer button alone. It changes only when slide left or
	 * slide right ends, not when they start.
	 */
	protected boolean mIsBottomBarCollapse = false;

	protected Animation mSlideLeft;
	protected Animation mSlideRight;
	protected Animation mSlideDown;
	protected Animation mSlideUp;
	
	/**
	 * Taken from the intent and overridden by saved state. Navigation never updates it, so a
	 * restore reloads the first page, not the current one.
	 */
	protected String mUrl;
	
	/**
	 * Created on the UI thread with the activity, so work posted to it from the JavaScript bridge
	 * runs on the main thread.
	 */
	private Handler mHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_webview);
		
		mContext = this;
		
		Intent intent = getIntent();
		// Without the extra, mUrl stays null and no page is loaded.
		String url = intent.getStringExtra("url");
		if (url != null) {
			mUrl = url;
		}
		
		mContainer = (RelativeLayout)findViewById(R.id.container);
		mContainer.setOnClickListener(this);

		mProgressBar = (ProgressBar)findViewById(R.id.progress);
		mProgressBar.setVisibility(View.GONE);
		
		mBottomBar = (FrameLayout)findViewById(R.id.bottom_bar);
		
		mBtnGotoTop = (Button)findViewById(R.id.btn_gototop);
		mBtnGoBack = (ImageView)findViewById(R.id.btn_goback);
		mBtnGoForward = (ImageView)findViewById(R.id.btn_goforward);
		mBtnGoHome = (ImageView)findViewById(R.id.btn_gohome);
		mBtnRefresh = (ImageView)findViewById(R.id.btn_refresh);

		mBtnDrawer = (ImageView)findViewById(R.id.btn_drawer);

		mBtnGotoTop.setOnClickListener(this);
		mBtnGoBack.setOnClickListener(this);
		mBtnGoForward.setOnClickListener(this);
		mBtnGoHome.setOnClickListener(this);
		mBtnRefresh.setOnClickListener(this);

		mBtnDrawer.setOnClickListener(this);

		mSlideLeft = AnimationUtils.loadAnimation(this,
												  R.anim.slide_left);
		mSlideLeft.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			// Collapse: the bar becomes a square of webviewBottomBarHeight on each side at the
			// bottom. The four navigation buttons are hidden, which leaves the drawer button.
			@Override
			public void onAnimationEnd(Animation animation) {
				int size = (int)getResources().getDimension(R.dimen.webviewBottomBarHeight);
				
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				
				mBottomBar.setLayoutParams(params);
				
				mBtnGoBack.setVisibility(View.GONE);
				mBtnGoForward.setVisibility(View.GONE);
				mBtnGoHome.setVisibility(View.GONE);
				mBtnRefresh.setVisibility(View.GONE);
				
				mIsBottomBarCollapse = true;
			}
		});

		mSlideRight = AnimationUtils.loadAnimation(this,
												   R.anim.slide_right);
		mSlideRight.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			// Expand: the bar is restored to full width at the same height and the navigation
			// buttons return.
			@Override
			public void onAnimationEnd(Animation animation) {
				int height = (int)getResources().getDimension(R.dimen.webviewBottomBarHeight);
				
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				
				mBottomBar.setLayoutParams(params);
				
				mBtnGoBack.setVisibility(View.VISIBLE);
				mBtnGoForward.setVisibility(View.VISIBLE);
				mBtnGoHome.setVisibility(View.VISIBLE);
				mBtnRefresh.setVisibility(View.VISIBLE);

				mIsBottomBarCollapse = false;
			}
		});

		mSlideDown = AnimationUtils.loadAnimation(this,
												  R.anim.slide_down);
		mSlideDown.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			// The bar is hidden only after the slide finishes, so the slide stays visible.
			@Override
			public void onAnimationEnd(Animation animation) {
				mBottomBar.setVisibility(View.GONE);
			}
		});
		
		mSlideUp = AnimationUtils.loadAnimation(this,
												R.anim.slide_up);
		mSlideUp.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// The bar is made visible at the start so the slide-in can be seen.
				mBottomBar.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		
		mWebView = (ObservableWebView)findViewById(R.id.webview);
		
		// Pages reach JavaScriptMethods as the JINTERFACE object; only its annotated closeWebView
		// is callable.
		mWebView.addJavascriptInterface(new JavaScriptMethods(), "JINTERFACE");
		
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);

		// The suffix is appended to the default user agent, so pages can tell they run inside this
		// launcher.
		webSettings.setUserAgentString(webSettings.getUserAgentString() + " (ICMP Smart Launcher)");

		mWebChromeClient = new MenuWebChromeClient(mContext);
		mWebChromeClient.addWebCommandHandler(this);
		mWebView.setWebChromeClient(mWebChromeClient);
		
		mWebView.setWebViewClient(new InnerWebViewClient());
		mWebView.setOnScrollChangeListener(this);
		
		// A restored URL wins over the intent's. If the saved value is null, nothing loads.
		if (savedInstanceState != null) {
			mUrl = savedInstanceState.getString("url");
		} 
		
		if (mUrl != null) {
			mWebView.loadUrl(mUrl);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("url", mUrl);
		
		super.onSaveInstanceState(outState);
	}

	@Override
	public void showProgress() {
		mProgressBar.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void hideProgress() {
		mProgressBar.setVisibility(View.GONE);
	}
	
	public void setLoadProgress(int progress) {
		mProgressBar.setProgress(progress);
	}

	/**
	 * The go-to-top button appears once the page is scrolled past 50 dp; for example, at density
	 * 2.0 that is 100 px, so y = 120 shows it. The bar hides when the viewport bottom reaches the
	 * zoomed content height. Example: content 1000 at scale 1.5 is 1500, view height 800, and y =
	 * 700 gives 1500 ≥ 1500, so it slides down. The visibility checks keep each scroll event from
	 * restarting the same animation.
	 */
	@Override
	public void onScroll(int x, int y) {
		// GotoTop Button 처리
		int h = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
		if (y > h) {
			mBtnGotoTop.setVisibility(View.VISIBLE);
		} else {
			mBtnGotoTop.setVisibility(View.GONE);
		}

		// Bottombar 처리
		double contentHeight = Math.floor(mWebView.getContentHeight() * mWebView.getScale());
		if (y + mWebView.getMeasuredHeight() >= (int)contentHeight) {
			if (mBottomBar.getVisibility() == View.VISIBLE) {
				mBottomBar.startAnimation(mSlideDown);
			}
		} else {
			if (mBottomBar.getVisibility() == View.GONE) {
				mBottomBar.startAnimation(mSlideUp);
			}
		}
	}
	
	@Override
	public void actWebCommand(String message, WebCommand wc) {
	    // Unknown actions are ignored, and new_win and get_location do nothing yet. go_home calls
	    // super.onBackPressed to leave directly, skipping the history-back override below.
	    // show_bottombar widens a collapsed bar and otherwise slides it up.
	    final String action = wc.getAction();
	    if (action.equals("go_home")) {
			super.onBackPressed();
		} else if (action.equals("new_win")) {
		} else if (action.equals("get_location")) {
		} else if (action.equals("hide_bottombar")) {
			mBottomBar.startAnimation(mSlideLeft);
		} else if (action.equals("show_bottombar")) {
			mBottomBar.startAnimation(mIsBottomBarCollapse ? mSlideRight : mSlideUp);
		} else if (action.equals("play_sound_success")) {
		    Utils.playSound(mContext, R.raw.success);
		} else if (action.equals("play_sound_fail")) {
		    Utils.playSound(mContext, R.raw.fail);
		} else if (action.equals("play_sound_beep")) {
		    Utils.playSound(mContext, R.raw.beep);
		}
	}

	/**
	 * Called by InnerWebViewClient after each load so back and forward match the WebView history.
	 */
	public void onPageFinished() {
		hideProgress();
		mBtnGoBack.setEnabled(mWebView.canGoBack());
		mBtnGoForward.setEnabled(mWebView.canGoForward());
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Container clicks are consumed without effect.
		case R.id.container: 
			break;
		case R.id.btn_gototop:
			mWebView.scrollTo(0, 0);
			break;
		case R.id.btn_goback:
			mWebView.goBack();
			break;
		case R.id.btn_goforward:
			mWebView.goForward();
			break;
		case R.id.btn_gohome:
			// Like the go_home command, this leaves the screen without stepping back through page
			// history.
			super.onBackPressed();
			break;
		case R.id.btn_refresh:
			mWebView.reload();
			break;
		case R.id.btn_drawer:
			// The drawer toggles between the collapsed and full-width bar.
			if (mIsBottomBarCollapse) {
				mBottomBar.startAnimation(mSlideRight);
			} else {
				mBottomBar.startAnimation(mSlideLeft);
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back steps through web history first and leaves the activity only when there is none.
		if (mWebView.canGoBack()) {
			mWebView.goBack();	
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * WebView calls bridge methods on a background thread, so finish() is posted to mHandler to
	 * run on the main thread.
	 */
	final class JavaScriptMethods {
		@JavascriptInterface
		public void closeWebView() {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			});
		}
	}
	
	public class InnerWebViewClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith("tel:")) {
				Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				return true;
			} else if (url.startsWith("mailto:")) {
				MailTo mt = MailTo.parse(url);
				
				// Builds a send intent typed message/rfc822 from the parsed recipient, subject,
				// body and CC, so only mail apps match it.
				Intent msg = new Intent(Intent.ACTION_SEND);
				msg.putExtra(Intent.EXTRA_EMAIL, new String[] { mt.getTo() });
				msg.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
				msg.putExtra(Intent.EXTRA_TEXT, mt.getBody());
				msg.putExtra(Intent.EXTRA_CC, new String[] { mt.getCc() });
				msg.setType("message/rfc822");
				
				try {
					startActivity(msg);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}

				// The page is reloaded after handing off the mailto link.
				view.reload();
				return true;
			} else {
				view.loadUrl(url);
				return true;
			}
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.d("WEBView", "error : " + errorCode);
			Log.d("WEBView", "error : " + description);
			Log.d("WEBView", "error : " + failingUrl);
			
			new AlertDialog.Builder(view.getContext())
                .setTitle("알림")
                .setMessage(R.string.error_bad_network_state)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setCancelable(false)
                .create()
                .show();

			Record record = new Record();
			record.put("user_id", LoginInfo.getUserId(mContext));
			record.put("error_code", "" + errorCode);
			record.put("error_desc", description);
			record.put("error_url", failingUrl);
			record.put("device", LauncherApplicationBase.DEVICE_TYPE_ANDROID);
			record.put("dev_info", Build.VERSION.RELEASE);
			record.put("dev_model", Build.MODEL);
			new SaveWebViewErrorLogTask().execute(record);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Progress is shown here and hidden again in onPageFinished.
			showProgress();
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			WebViewActivity.this.onPageFinished();
		}
		
	}

	/**
	 * Saves the WebView error log off the UI thread; the result is discarded.
	 */
	public class SaveWebViewErrorLogTask extends AsyncTask<Record, Void, Record> {

		@Override
		protected Record doInBackground(Record... params) {
			final LauncherApplicationBase app = getLauncherApplication();
			return app.saveWebViewErrorLog(mContext, params[0]);
		}

		@Override
		protected void onPostExecute(Record result) {
			// Do nothing
		}
		
	}
	
}
