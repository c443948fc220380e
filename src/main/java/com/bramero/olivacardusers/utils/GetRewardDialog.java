/*
 * A DialogFragment showing the help_view layout, whose two tappable areas forward to the hosting
 * activity. onAttach requires the activity to implement OnGetRewardDialogListener and keeps it.
 * The OK area calls onDismissDialog and the travel area calls onTravel. The fragment never closes
 * itself, so the listener must do that.
 */
package com.bramero.olivacardusers.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.bramero.olivacardusers.R;

public class GetRewardDialog extends DialogFragment {


	private TextView title;
	private TextView subtitle;
	private OnGetRewardDialogListener mListener;

	private ArcProgress progress;
	private String mReward;
	private View view;
	private ImageView image;

	private TextView talk;
	private TextView subtitle1;
	private TextView subtitle2;
	private TextView subtitle3;
	private TextView text;


	/**
	 * Fragments need a public no-argument constructor so the system can re-create them;
	 * newInstance simply calls it.
	 */
	public GetRewardDialog() {
		// Required empty public constructor
	}

	public static GetRewardDialog newInstance() {

		return new GetRewardDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		view = getActivity().getLayoutInflater().inflate(R.layout.help_view, null);
		LinearLayout helperOK = (LinearLayout)view.findViewById(R.id.helperok);
		helperOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissDialog();
			}
		});

		LinearLayout travel = (LinearLayout)view.findViewById(R.id.travel);
		travel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				travel();
			}
		});

		builder.setView(view);
		return builder.create();
	}
	
	/**
	 * Does nothing when no listener has been attached.
	 */
	private void dismissDialog() {
		if (mListener != null) {
			mListener.onDismissDialog();
		}
	}
	
	private void travel() {
		if (mListener != null) {
			mListener.onTravel();
		}
	}

	/**
	 * Fails fast with a ClassCastException naming the activity when it does not implement the
	 * listener interface.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnGetRewardDialogListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnGetRewardDialogListener");
		}
	}

	public interface OnGetRewardDialogListener {
		void onDismissDialog();
		void onTravel();
	}
}
