/*
 * Gathers small helpers the activities share: logging that runs only in debug builds, an alert
 * with just an OK button posted to the UI thread, short toasts, and the device query string.
 */
package com.melsavio.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.melsavio.BuildConfig;
import com.melsavio.R;

/**
 * Helpers shared by the activities: debug log, alert dialog, toast and the device info that the
 * server takes once.
 */
public class Utility {

	private static final String LOG_TAG = "melsavio";

	public static void logD(String msg) {
		if (BuildConfig.DEBUG) {
			Log.d(LOG_TAG, msg);
		}
	}

	public static void alert(Context context, int msgResId) {
		// Resolves the resource first; the context must be an Activity, because the other overload
		// casts it to one.
		alert(context, context.getString(msgResId));
	}

	/**
	 * Callers run it on a background thread too, so the dialog is shown on the activity's UI
	 * thread.
	 */
	public static void alert(final Context context, final String msg) {
		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(context)
						.setTitle(R.string.alert_title)
						.setMessage(msg)
						.setPositiveButton(android.R.string.ok, null)
						.show();
			}
		});
	}

	public static void showToast(Context context, int msgResId) {
		Toast.makeText(context, msgResId, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The tail of a query string naming the device, e.g. "&model=Pixel&os=15".
	 */
	public static String getDeviceInfo(Context context) {
		// Uri.encode percent-escapes spaces and other reserved characters, so a model name with a
		// space cannot split the query.
		return "&model=" + Uri.encode(Build.MODEL) + "&os=" + Uri.encode(Build.VERSION.RELEASE);
	}
}
