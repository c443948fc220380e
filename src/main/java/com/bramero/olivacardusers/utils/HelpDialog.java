/*
 * Dialog fragment over help_view, filled from the values that addContent stores before the dialog
 * is shown. It shows an arc with the user's points out of the points needed, the reward text, and
 * a message chosen by whether the points are enough. A click on the helperok row calls
 * onDismissDialog on the host Activity, which onAttach requires to implement OnHelpDialogListener.
 * The dialog does not close itself.
 */
package com.bramero.olivacardusers.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.bramero.olivacardusers.R;

/**
 * Dialog over help_view that shows a reward with the user's points against the points it needs.
 * Its OK action is forwarded to the host Activity, which closes it.
 */
public class HelpDialog extends DialogFragment {

	private OnHelpDialogListener mListener;
	private boolean enoughpoints;
	private int maxpoints;
	private int currentpoints;
	private String reward;

	public HelpDialog() {
		// Required empty public constructor
	}

	public static HelpDialog newInstance() {

		return new HelpDialog();
	}

	/**
	 * Must be called before the dialog is shown.
	 */
	public void addContent(boolean enoughpoints, int maxpoints, int currentpoints, String reward) {
		this.enoughpoints = enoughpoints;
		this.maxpoints = maxpoints;
		this.currentpoints = currentpoints;
		this.reward = reward;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view = getActivity().getLayoutInflater().inflate(R.layout.help_view, null);

		ArcProgress progress = (ArcProgress) view.findViewById(R.id.helpProgress);
		// A max of 0 or less leaves the arc's own max in place.
		if (maxpoints > 0) {
			progress.setMax(maxpoints);
		}
		// Progress is clamped to the max: 150 points against 100 needed shows 100, a full arc.
		progress.setProgress(Math.min(currentpoints, progress.getMax()));
		((TextView) view.findViewById(R.id.helpReward)).setText(reward);
		((TextView) view.findViewById(R.id.helpText)).setText(enoughpoints ? R.string.enough_points : R.string.not_enough_points);
		// The travel part of help_view is hidden in this dialog.
		view.findViewById(R.id.travel).setVisibility(View.GONE);

		LinearLayout helperOK = (LinearLayout) view.findViewById(R.id.helperok);
		helperOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// mListener stays null only if onAttach has not run.
				if (mListener != null) {
					mListener.onDismissDialog();
				}
			}
		});

		builder.setView(view);
		return builder.create();
	}

	/**
	 * The host Activity must implement OnHelpDialogListener.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnHelpDialogListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnHelpDialogListener");
		}
	}

	public interface OnHelpDialogListener {
		void onDismissDialog();
	}
}
