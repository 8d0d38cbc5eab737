/*
 * A Dialog whose Back key can be disabled, built by its Builder. The Builder collects text and
 * listeners from resource ids, and create() inflates dialog_custom into a new CustomDialog with
 * the CustomDialog style. Each create() call makes a new dialog from the Builder's current values.
 */
package com.ellanix.workon_tablet.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ellanix.workon_tablet.R;

/**
 * The app's dialog (layout dialog_custom, style CustomDialog): a title, a message and up to two
 * buttons; a button click calls its listener and dismisses the dialog.
 */
public class CustomDialog extends Dialog {

	/**
	 * True by default, so Back closes the dialog until setBackKeyEnabled(false) is called.
	 */
	private boolean mBackKeyEnabled = true;

	public CustomDialog(Context context) {
		super(context);
	}

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	/** false: the back key does not close the dialog. */
	public void setBackKeyEnabled(boolean enabled) {
		mBackKeyEnabled = enabled;
	}

	@Override
	public void onBackPressed() {
		// When disabled, the Back press is swallowed and the dialog stays open.
		if (mBackKeyEnabled)
			super.onBackPressed();
	}

	public static class Builder {

		protected Context mContext;
		protected String mTitle;
		protected String mMessage;
		private String mPositiveText;
		private String mNegativeText;
		private DialogInterface.OnClickListener mPositiveListener;
		private DialogInterface.OnClickListener mNegativeListener;

		public Builder(Context context) {
			mContext = context;
		}

		/**
		 * The text is resolved at once from the builder's context, so the resource id must be
		 * valid when this is called.
		 */
		public Builder setTitle(int resId) {
			mTitle = mContext.getString(resId);
			return this;
		}

		/**
		 * If no message is set, it stays null and the TextView shows nothing.
		 */
		public Builder setMessage(String message) {
			mMessage = message;
			return this;
		}

		/**
		 * Setting a button's text is what makes it visible; a null listener still shows the
		 * button, and a click just dismisses the dialog.
		 */
		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			mPositiveText = mContext.getString(textId);
			mPositiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			mNegativeText = mContext.getString(textId);
			mNegativeListener = listener;
			return this;
		}

		public CustomDialog create() {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final CustomDialog dialog = new CustomDialog(mContext, R.style.CustomDialog);
			// Inflated with a null root, so the layout's root layout attributes are not applied;
			// the dialog's style governs the window instead.
			View layout = inflater.inflate(R.layout.dialog_custom, null);

			((TextView) layout.findViewById(R.id.dialog_title)).setText(mTitle);
			((TextView) layout.findViewById(R.id.dialog_message)).setText(mMessage);
			// Each button gets its DialogInterface constant, so a shared listener can tell which
			// button was pressed.
			bindButton(dialog, (Button) layout.findViewById(R.id.dialog_positive), mPositiveText,
					mPositiveListener, DialogInterface.BUTTON_POSITIVE);
			bindButton(dialog, (Button) layout.findViewById(R.id.dialog_negative), mNegativeText,
					mNegativeListener, DialogInterface.BUTTON_NEGATIVE);

			dialog.setContentView(layout);
			return dialog;
		}

		// A button that was not set stays hidden.
		private void bindButton(final CustomDialog dialog, Button button, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener runs before dismiss, so it still sees the dialog showing.
					if (listener != null)
						listener.onClick(dialog, which);
					dialog.dismiss();
				}
			});
		}
	}
}
