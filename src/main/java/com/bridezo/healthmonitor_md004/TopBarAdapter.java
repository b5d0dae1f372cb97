/*
 * BaseAdapter for the top bar grid that binds one icon and one name to each position, reusing item
 * views where it can.
 */
package com.bridezo.healthmonitor_md004;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The items of MainActivity's top bar: one icon and one name per tab.
 */
public class TopBarAdapter extends BaseAdapter {
	private Context mContext;
	private String[] mNames;
	private int[] mIcons;

	public TopBarAdapter(Context context, String[] names, int[] icons) {
		mContext = context;
		mNames = names;
		mIcons = icons;
	}

	@Override
	public int getCount() {
		// The count follows names, so icons needs at least as many entries or getView throws.
		return mNames.length;
	}

	@Override
	public Object getItem(int position) {
		return mNames[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only a missing view is inflated; a recycled one is refilled below, so both the icon and
		// the text are always set.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.top_bar_gird_item, parent, false);
		}
		((ImageView) convertView.findViewById(R.id.top_bar_grid_item_iv)).setImageResource(mIcons[position]);
		((TextView) convertView.findViewById(R.id.top_bar_grid_item_tv)).setText(mNames[position]);
		return convertView;
	}
}
