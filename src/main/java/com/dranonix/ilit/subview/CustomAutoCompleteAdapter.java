/*
 * Shows the districts of the list it wraps, which ArrayAdapter keeps as its own data, by putting
 * each DistName into the district_name text of a district_list_item row.
 */
package com.dranonix.ilit.subview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dranonix.ilit.core.DistrictItem;
import com.dranonix.myeld.student.viewbts2017.R;

import java.util.ArrayList;

/**
 * Rows of the district picker: one district name per row, in the order of the list given.
 */
public class CustomAutoCompleteAdapter extends ArrayAdapter<DistrictItem> {

	public CustomAutoCompleteAdapter(Context context, ArrayList<DistrictItem> districts) {
		super(context, R.layout.district_list_item, districts);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is and only its text is set; the layout must hold a
		// TextView with id district_name.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.district_list_item, parent, false);
		}
		((TextView) convertView.findViewById(R.id.district_name)).setText(getItem(position).getDistName());
		return convertView;
	}
}
