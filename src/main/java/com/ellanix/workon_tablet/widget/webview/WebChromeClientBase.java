package com.ellanix.workon_tablet.widget.webview;

import java.util.ArrayList;

import android.content.Context;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * A page sends a command with prompt("<message>", "webcmd:<action>?<key>=<value>&...") (see WebCommand); each listener gets
 * (message, command) and the prompt returns "". Any other prompt shows the default dialog.
 */
public class WebChromeClientBase extends WebChromeClient {

	public interface WebCommandListener {
		void actWebCommand(String message, WebCommand cmd);
	}

	protected Context mContext;
	private ArrayList<WebCommandListener> mListeners = new ArrayList<WebCommandListener>();

	public WebChromeClientBase(Context context) {
		mContext = context;
	}

	public void addWebCommandHandler(WebCommandListener listener) {
		mListeners.add(listener);
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		// Only defaultValue is parsed. The message is handed to listeners unchanged.
		WebCommand cmd = WebCommand.parse(defaultValue);
		if (cmd == null) {
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}
		// Listeners run in the order they were added. With none added, a command is still
		// swallowed.
		for (WebCommandListener listener : mListeners) {
			listener.actWebCommand(message, cmd);
		}
		// confirm("") ends the page's blocking prompt() call, which returns "" to the script.
		result.confirm("");
		return true;
	}
}
