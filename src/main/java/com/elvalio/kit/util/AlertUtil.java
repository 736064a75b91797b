/*
 * Builds and shows Android alert and progress dialogs from static helpers, and keeps the latest
 * alert and the single progress dialog in static fields so later calls can query or dismiss them.
 * Every alert is non-cancelable, so it closes only through its buttons. A button given a null
 * listener gets one that just cancels the dialog. Only one progress dialog exists at a time: both
 * progress show methods ignore calls while one is held, until dismissProgress clears it.
 */
package com.elvalio.kit.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.elvalio.app.R;
import com.elvalio.kit.development.DebugLog;

/**
 * 
 * Handle alert and progress dialogs in a generic way.
 * 
 */
public class AlertUtil {
	public static final String TAG = "AlertUtil";
	/**
	 * Overwritten by every show call, so isAlertShowing and dismissAlert see only the most recent
	 * alert.
	 */
	private static AlertDialog alert;
	/**
	 * Non-null from a successful progress show call until dismissProgress runs; while it is set,
	 * new progress requests are refused.
	 */
	private static ProgressDialog dialog;

	public static void show(Context context, String title, String message,
			DialogInterface.OnClickListener clickListener) {
		AlertDialog.Builder ab = new AlertDialog.Builder(context);
		ab.setCancelable(false);
		ab.setTitle(title);
		ab.setMessage(message);
		if (clickListener == null) {
			ab.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
		} else {
			ab.setPositiveButton(R.string.ok, clickListener);
		}
		alert = ab.create();
		alert.show();
	}

	/**
	 * The cancel label comes from R.string.cancel; the overload below takes the cancel label as a
	 * string instead.
	 */
	public static void showWithCancel(Context context, String title,
			String message, String okText,
			DialogInterface.OnClickListener okClickListener,
			DialogInterface.OnClickListener cancelClickListener) {
		AlertDialog.Builder ab = new AlertDialog.Builder(context);
		ab.setCancelable(false);
		ab.setTitle(title);
		ab.setMessage(message);
		if (okClickListener == null) {
			ab.setPositiveButton(okText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
		} else {
			ab.setPositiveButton(okText, okClickListener);
		}
		if (cancelClickListener == null) {
			ab.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
		} else {
			ab.setNegativeButton(R.string.cancel, cancelClickListener);
		}
		alert = ab.create();
		alert.show();
	}
	
	public static void showWithCancel(Context context, String title,
			String message, String okText,
			DialogInterface.OnClickListener okClickListener,
			String cancelText,
			DialogInterface.OnClickListener cancelClickListener) {
		AlertDialog.Builder ab = new AlertDialog.Builder(context);
		ab.setCancelable(false);
		ab.setTitle(title);
		ab.setMessage(message);
		if (okClickListener == null) {
			ab.setPositiveButton(okText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
		} else {
			ab.setPositiveButton(okText, okClickListener);
		}
		if (cancelClickListener == null) {
			ab.setNegativeButton(cancelText,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
		} else {
			ab.setNegativeButton(cancelText, cancelClickListener);
		}
		alert = ab.create();
		alert.show();
	}

	public static void showProgress(Context context, String title,
			String message) {
		// A second call while a dialog is held only logs an error, and the existing title and
		// message stay unchanged.
		if (dialog == null) {
			dialog = new ProgressDialog(context);
			dialog.setCancelable(false);
			dialog.setTitle(title);
			dialog.setMessage(message);
			dialog.show();
		} else {
			DebugLog.e(TAG, "ProgressDialog is already showing.");
		}
	}

	public static void showProgressWithCancel(Context context, String title,
			String message, DialogInterface.OnClickListener clickListener) {
		if (dialog == null) {
			dialog = new ProgressDialog(context);
			dialog.setCancelable(false);
			dialog.setTitle(title);
			dialog.setMessage(message);
			if (clickListener != null) {
				// The fixed "Cancel" label sits on the positive button and is added only when a
				// listener is given; without one the dialog shows no button.
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", clickListener);
			}
			dialog.show();
		} else {
			DebugLog.e(TAG, "ProgressDialog is already showing.");
		}
	}
	
	public static void updateProgressMessage(String message) {
		// Does nothing when no dialog is held or when the held dialog is not showing.
		if (dialog != null && dialog.isShowing()) {
			dialog.setMessage(message);
		}
	}
	
	public static void updateProgress(int progress) {
		
	}
	
	/**
	 * Reports only the progress dialog; isAlertShowing covers alerts.
	 */
	public static boolean isShowing() {
		if (dialog != null) {
			return dialog.isShowing();
		}
		return false;
	}
	
	public static boolean isAlertShowing() {
		if (alert != null) {
			return alert.isShowing();
		}
		return false;
	}
	
	public static void dismissProgress() {
		if (dialog != null) {
			dialog.dismiss();
			// Clearing the field is what lets the next showProgress call build a fresh dialog.
			dialog = null;
		} else {
			DebugLog.e(TAG, "ProgressDialog is null.");
		}
	}

	public static void dismissAlert() {
		if (alert != null) {
			alert.dismiss();
			alert = null;
		} else {
			DebugLog.e(TAG, "AlertDialog is null.");
		}
	}
}
