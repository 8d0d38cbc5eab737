/*
 * Shows a dialog with a message line and a progress bar, built from the dialog_simple_progress
 * layout. Builder.create inflates that layout and fills the message and bar fields. show(context,
 * message) creates the dialog through the Builder, applies the message and displays it.
 */
package com.ellanix.workon_tablet.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ellanix.workon_tablet.R;

public class SimpleProgressDialog extends CustomDialog {

	private TextView mTvMessage;
	private ProgressBar mProgressBar;
	
	public SimpleProgressDialog(Context context) {
		super(context);
	}

	public SimpleProgressDialog(Context context, int theme) {
		super(context, theme);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every instance passes false to the inherited back-key setting as soon as it is created.
		setBackKeyEnabled(false);
	}

	public static SimpleProgressDialog show(Context context) {
		return show(context, null);
	}
	
	public static SimpleProgressDialog show(Context context, String message) {
		Builder builder = new Builder(context);
		// Only Builder.create assigns the message and bar fields, so a dialog made with the public
		// constructors leaves them null.
		SimpleProgressDialog loadingDialog = builder.create();
		
		loadingDialog.setMessage(message);
		loadingDialog.show();
		
		return loadingDialog;
	}
	
	/**
	 * @param max the max to set
	 */
	public void setMax(int max) {
		mProgressBar.setMax(max);
	}

	/**
	 * @param progress the progress to set
	 */
	public void setProgress(int progress) {
		mProgressBar.setProgress(progress);
	}

	/**
	 * @param message the message to set
	 */
	public void setMessage(String message) {
		// A null message keeps the text already set, which here is the Builder's own message.
		if (message != null) {
			mTvMessage.setText(message);
		}
	}
	
	public static class Builder extends CustomDialog.Builder {

		public Builder(Context context) {
			super(context);
		}

		@Override
		public SimpleProgressDialog create() {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
			
			// mContext and mMessage come from CustomDialog.Builder, and the layout is inflated
			// without a parent and then set as the content view.
			final SimpleProgressDialog dialog = new SimpleProgressDialog(mContext, R.style.CustomDialog);
			
			View layout = inflater.inflate(R.layout.dialog_simple_progress, null);
			dialog.mTvMessage = (TextView) layout.findViewById(R.id.message);
			dialog.mProgressBar = (ProgressBar) layout.findViewById(R.id.progressBar);
			dialog.mTvMessage.setText(mMessage);
			
			dialog.setContentView(layout);
			
			return dialog;
		}
	}
}
