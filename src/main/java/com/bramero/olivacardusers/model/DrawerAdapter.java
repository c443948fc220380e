/*
 * Array adapter over NavItem rows that inflates item_nav for each row and fills its title,
 * subtitle and icon from the item at that position.
 */
package com.bramero.olivacardusers.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramero.olivacardusers.R;

import java.util.ArrayList;

/**
 * Shows each drawer row with its icon, title and subtitle.
 */
public class DrawerAdapter extends ArrayAdapter<NavItem> {

	public DrawerAdapter(Context context, ArrayList<NavItem> navItems) {
		// Resource 0 is passed because getView inflates its own layout instead of using
		// ArrayAdapter's default one.
		super(context, 0, navItems);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A recycled row is reused as it is; all three views are set again on every call, so no
		// value from its earlier item stays.
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(R.layout.item_nav, parent, false);
		}
		NavItem item = getItem(position);
		((TextView) view.findViewById(R.id.navTitle)).setText(item.mTitle);
		((TextView) view.findViewById(R.id.navSubtitle)).setText(item.mSubtitle);
		((ImageView) view.findViewById(R.id.navIcon)).setImageResource(item.mIcon);
		return view;
	}
}
