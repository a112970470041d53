/*
 * A plain separator view that inflates the seperator layout into itself when it is built from
 * code.
 */
package com.dranonix.ilit.student.view20;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.dranonix.myeld.student.viewbts2017.R;

public class DividerView extends RelativeLayout{

	public DividerView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.seperator, this, true);
	}

}
