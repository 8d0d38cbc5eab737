package com.ellanix.workon_tablet.widget.webview;

import java.util.HashMap;

import android.net.Uri;

/** A page's command, from the text "webcmd:<action>?<key>=<value>&..." (values URL-encoded). */
public class WebCommand {

	private static final String PREFIX = "webcmd:";

	private String mAction;
	private HashMap<String, String> mParams = new HashMap<String, String>();

	/** The command in the text, or null when the text is not a command. */
	public static WebCommand parse(String text) {
		if (text == null || !text.startsWith(PREFIX)) {
			return null;
		}
		WebCommand cmd = new WebCommand();
		String s = text.substring(PREFIX.length());
		int q = s.indexOf('?');
		// Example: "webcmd:open?url=a%3Db&x" gives action "open", url="a=b", x="".
		cmd.mAction = Uri.decode(q < 0 ? s : s.substring(0, q));
		if (q >= 0) {
			// The text is split before decoding, so an encoded & or = stays inside a value. A
			// repeated key keeps its last value.
			for (String pair : s.substring(q + 1).split("&")) {
				// Empty pairs from "&&" or a trailing '&' are skipped.
				if (pair.length() == 0) {
					continue;
				}
				int e = pair.indexOf('=');
				String key = e < 0 ? pair : pair.substring(0, e);
				String value = e < 0 ? "" : pair.substring(e + 1);
				// Uri.decode leaves '+' as it is, so a space must be sent as %20.
				cmd.mParams.put(Uri.decode(key), Uri.decode(value));
			}
		}
		return cmd;
	}

	public String getAction() {
		return mAction;
	}

	/** The parameter's value, or null when the command has none of that name. */
	public String getParam(String key) {
		return mParams.get(key);
	}
}
