/*
 * Supplies ListView rows for a list of ILITClassInfo, showing the class name, display code and
 * section name. One row can be highlighted through setSelectedIndex. Rows whose visiblity is "H"
 * in any case are drawn gray and cannot be picked. Row views are recycled through a ViewHolder
 * stored in each view's tag.
 */
package com.dranonix.ilit.subview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dranonix.ilit.core.ILITClassInfo;
import com.dranonix.myeld.student.viewbts2017.R;

import java.util.ArrayList;

public class CustomClassListAdapter extends BaseAdapter {

	Context context;
	public ArrayList<ILITClassInfo> initialList;
	private int selectedIndex;
	private LayoutInflater inflater = null;

	public CustomClassListAdapter(Context activity,ArrayList<ILITClassInfo> initialList) {
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.initialList=initialList;
		this.context = activity;
		// -1 means no row is highlighted.
		selectedIndex = -1;
	}

	@Override
	public int getCount() {
		return initialList.size();
	}

	@Override
	public Object getItem(int position) {
		return initialList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setSelectedIndex(int ind){
		selectedIndex = ind;
		// The redraw goes through getView, which applies the new highlight.
		notifyDataSetChanged();
	}
	@Override
	public boolean isEnabled(int position)
	{
		// Returning false here stops the ListView from treating these rows as clickable or
		// selectable.
		return !initialList.get(position).visiblity.equalsIgnoreCase("H");
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi=convertView;

		ViewHolder holder;
		if(vi==null){
			vi = inflater.inflate(R.layout.classlist_row, parent, false);
			holder = new ViewHolder();
			holder.cName = (TextView) vi.findViewById(R.id.className);
			holder.cid = (TextView) vi.findViewById(R.id.classId);
			holder.sName = (TextView) vi.findViewById(R.id.sectionName);
			vi.setTag(holder);
		}else
		{
			holder = (ViewHolder)vi.getTag();
		}
		// The background is set on every call because recycled views still carry the previous
		// row's color.
		if(selectedIndex != -1 && position == selectedIndex)
		    vi.setBackgroundResource(R.color.selected);
		else
		    vi.setBackgroundResource(android.R.color.white);
		
		// This runs after the highlight, so the gray replaces it even when the row is the selected
		// index.
		if(initialList.get(position).visiblity.equalsIgnoreCase("H")){
			vi.setBackgroundResource(R.color.gray);
			vi.setEnabled(false);
			vi.setFocusable(false);
			vi.setOnTouchListener(null);
			vi.setClickable(false);
			vi.setFocusableInTouchMode(false);
		}

		ILITClassInfo item = initialList.get(position);


		holder.cName.setText(item.getClassName());
		holder.cid.setText(item.classDisplayCode);
		holder.sName.setText(item.sectionName);
		return vi;

	}

	private static class ViewHolder
	{
		TextView cName;
		TextView sName;
		TextView cid;
	}
}
