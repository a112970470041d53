/*
 * Displays a single answer-option row: it inflates its layout, shows a letter label and
 * HTML-rendered option text, and reports clicks on its radio button to a listener by row index.
 * The owner calls populateData to set the index and text, then setRadioButtonStatus or
 * disableRadioButton to show the selection state.
 */
package com.dranonix.ilit.student.view20;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranonix.myeld.student.viewbts2017.R;

public class CustomRow extends RelativeLayout implements
		CompoundButton.OnCheckedChangeListener {

	TextView optionIndexTV, optionTV;
	RadioButton radioBtn;
	RadioGroup radiogrp;
	int optionIndex;

	/**
	 * This constructor inflates nothing; the view fields are assigned only by the single-argument
	 * constructor below.
	 */
	public CustomRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomRow(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.listview_item, this, true);

		optionIndexTV = (TextView) view.findViewById(R.id.indexTV);
		optionTV = (TextView) view.findViewById(R.id.optionTV);

		radioBtn = (RadioButton) view.findViewById(R.id.radiobutton);

		// A click reports only the row index, not the checked state, so keeping just one row
		// selected is left to the listener.
		radioBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onRowSelected(optionIndex);
				}
			}
		});

	}

	OnRadioButtonChangeListner listener;

	public void setListener(OnRadioButtonChangeListner _listener) {
		listener = null;
		listener = _listener;
	}

	public void populateData(String data, int index) {
		optionIndex = index;
		// Maps the index to a capital letter: 0 gives A, 1 gives B and 3 gives D.
		optionIndexTV.setText(String.valueOf((char) (65 + index)));
		optionTV.setText(Html.fromHtml(data));

	}

	public void setRadioButtonStatus(boolean isSelected) {
		radioBtn.setChecked(isSelected);
	}

	public void disableRadioButton() {
		radioBtn.setEnabled(false);
	}

	public interface OnRadioButtonChangeListner {
		public void onRowSelected(int rowNo);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		System.out.println(isChecked);

	}

}
