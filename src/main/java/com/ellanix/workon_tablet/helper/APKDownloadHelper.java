/*
 * Downloads an APK from a URL into the external storage root on a background task, then opens the
 * package installer for it. installAPK starts the task, and the constructor fixes the target file
 * from the URL's last path segment. onPreExecute shows a progress dialog that cannot be cancelled,
 * and doInBackground forwards UrlDownloader progress to that dialog. onPostExecute dismisses the
 * dialog and uses the result code to choose between installing and showing an alert. Every result
 * other than 0 deletes the file.
 */
package com.ellanix.workon_tablet.helper;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.ellanix.workon_tablet.util.UrlDownloader;

import java.io.File;

public class APKDownloadHelper {

	public APKDownloadHelper() {
		
	}
	
	public void installAPK(Context context, String url) {
		new APKDownloadTask(context, url).execute();
	}
	
	public class APKDownloadTask extends AsyncTask<Void, Integer, Integer> {

		private Context context;
		private ProgressDialog progressDialog;
		private File apk;
		private String url;
		
		public APKDownloadTask(Context context, String url) {
			this.context = context;
			this.url = url;
			this.apk = new File(Environment.getExternalStorageDirectory(),
					APKDownloadHelper.getFilenameFromUrl(url));
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage("Downloading ...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			progressDialog.setProgress(progress[0]);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			UrlDownloader urlDownloader = 
					new UrlDownloader(context, new UrlDownloader.IDownloadListener() {
						@Override
						public void onProgress(int progress) {
							publishProgress(progress);
						}
					});
			
			// The result code is read by onPostExecute: 0 means success, 1 means not connected,
			// and anything else is an unknown failure.
			return urlDownloader.download(url, apk);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			progressDialog.dismiss();
			
			// Null is checked first because comparing a null Integer with 0 would unbox it and
			// throw a NullPointerException.
			if (result == null) {
				apk.delete();
				alertUnknown();
			} else if (result == 0) {	// success
				Uri uri = Uri.fromFile(apk);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(uri, "application/vnd.android.package-archive");
				context.startActivity(intent);
			} else if (result == 1) {	// not connected
				apk.delete();
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("Download Fail");
				builder.setMessage("인터넷에 연결되어 있지 않습니다.");
				builder.setNeutralButton("OK", null);
				builder.show();
			} else {
				apk.delete();
				alertUnknown();
			}
		}
		
		private void alertUnknown() {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Download Fail");
			builder.setMessage("다운로드를 실패하였습니다. 잠시 후 다시 시도하여 주십시요.");
			builder.setNeutralButton("OK", null);
			builder.show();
		}
		
	}
	
	public static String getFilenameFromUrl(String url) {
		String[] tokens = url.split("/");
		return tokens[tokens.length - 1];
	}
	
}
