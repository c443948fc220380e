/*
 * Builds the app's alert and progress dialogs against the activity from the latest
 * getInstance(Activity) call. Each show or create method inflates a layout into a new AlertDialog
 * and stores it in the shared alert field, so dismissDialog closes whichever one was built last.
 * The perso and unauthorized dialogs are shown at once and styled with Fonts. The rewards,
 * incomplete and unsubscribe dialogs are returned unshown and ignore touches outside.
 * getSpinnerProgressDialog is static and needs no instance.
 */
package com.bramero.olivacardusers.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bramero.olivacardusers.R;

import java.lang.ref.WeakReference;

public class Dialogs {

	private static WeakReference<Activity> activityWeakReference;
	private static Context context;
	private static Dialogs INSTANCE = null;
	ProgressDialog progressDialog;
	Fonts fonts;
	AlertDialog alert;
	EditText pin_entered;
	String afterPIN;

	/**
	 * Each call replaces the stored activity and context, while the instance itself is made once.
	 * The methods below read the activity through the weak reference, so it must still be alive
	 * when they run.
	 */
	public static synchronized Dialogs getInstance(Activity currentActivity) {
		activityWeakReference = new WeakReference<Activity>(currentActivity);
		context = currentActivity.getBaseContext();

		if (INSTANCE == null) {
			INSTANCE = new Dialogs();
		}

		return INSTANCE;
	}

	public static synchronized Dialogs getInstance() {
		return INSTANCE;
	}

	/**
	 * Dialog used to show a message
	 * 
	 * @param type
	 *            dialog type used to control text and other parameters
	 */
	public void showPersoDialog(String type) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				activityWeakReference.get());
		builder.setView(activityWeakReference.get().getLayoutInflater()
				.inflate(R.layout.dialog_perso, null));
		alert = builder.create();

		// Views are looked up only after show(), since AlertDialog installs the view set on the
		// builder when it is first shown.
		alert.show();
		fonts = Fonts.getInstance(activityWeakReference.get());

		TextView dialog_text = (TextView) alert
				.findViewById(R.id.dialog_content);
		dialog_text.setTypeface(fonts.getOpenSans());
		TextView dialog_title = (TextView) alert.findViewById(R.id.dialog_title);
		dialog_title.setTypeface(fonts.getPtSans());

		Button button = (Button) alert
				.findViewById(R.id.persoDialogDismissButton);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dismissDialog(v);
			}
		});
		// Keys other than these two keep whatever text the dialog_perso layout already holds.
		if (type.equals(Constants.DIALOG_INCORRECT_EMAIL)) {

			dialog_text.setText(R.string.incorrect_email_text);
			dialog_title.setText(R.string.incorrect_email_title);

		} else if (type.equals(Constants.DIALOG_SESSION_END)) {
			dialog_text.setText(R.string.session_end_text);
			dialog_title.setText(R.string.session_end_title);

		}
	}

	/**
	 * Closes the dialog currently held in alert; the clicked view is not used.
	 */
	public void dismissDialog(View v) {

		alert.dismiss();

	}

	/**
	 * Uses the same layout and fonts as showPersoDialog but always shows the session-end texts and
	 * ignores type. It also blocks dismissal by outside touches and returns the shown dialog.
	 */
	public AlertDialog showUnauthorizedDialog(String type) {

		AlertDialog.Builder builder = new AlertDialog.Builder(
				activityWeakReference.get());
		builder.setView(activityWeakReference.get().getLayoutInflater()
				.inflate(R.layout.dialog_perso, null));
		alert = builder.create();
		alert.setCanceledOnTouchOutside(false);

		alert.show();
		fonts = Fonts.getInstance(activityWeakReference.get());

		TextView dialog_text = (TextView) alert
				.findViewById(R.id.dialog_content);
		dialog_text.setTypeface(fonts.getOpenSans());
		TextView dialog_title = (TextView) alert.findViewById(R.id.dialog_title);
		dialog_title.setTypeface(fonts.getPtSans());

		Button button = (Button) alert
				.findViewById(R.id.persoDialogDismissButton);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dismissDialog(v);
			}
		});

		dialog_text.setText(R.string.session_end_text);
		dialog_title.setText(R.string.session_end_title);

		return alert;
	}

	/**
	 * Returned before show(), so the caller must show it and wire its buttons. It also becomes the
	 * dialog that dismissDialog closes.
	 */
	public AlertDialog createRewardsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				activityWeakReference.get());
		builder.setView(activityWeakReference.get().getLayoutInflater()
				.inflate(R.layout.dialog_rewards, null));
		alert = builder.create();
		alert.setCanceledOnTouchOutside(false);
		return alert;
	}

	
	public AlertDialog createIncompleteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				activityWeakReference.get());
		builder.setView(activityWeakReference.get().getLayoutInflater()
				.inflate(R.layout.dialog_incomplete, null));
		alert = builder.create();
		alert.setCanceledOnTouchOutside(false);
		return alert;
	}
	

	public AlertDialog createUnsubscribeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				activityWeakReference.get());
		builder.setView(activityWeakReference.get().getLayoutInflater()
				.inflate(R.layout.dialog_unsuscribe, null));
		alert = builder.create();
		alert.setCanceledOnTouchOutside(false);
		return alert;
	}

	
	/**
	 * Builds a non-cancelable spinner with the given title and message. The caller must show it
	 * and dismiss it.
	 */
	public static ProgressDialog getSpinnerProgressDialog(
			Context context, String title, String message) {

		ProgressDialog pDialog = new ProgressDialog(context);
		pDialog.setTitle(title);
		pDialog.setMessage(message);
		pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pDialog.setProgress(0);
		pDialog.setCancelable(false);
		return pDialog;

	}
}
