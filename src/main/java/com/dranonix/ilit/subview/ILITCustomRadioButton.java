/*
 * Radio button built in code for a RadioGroup, stretched to the group's width at its content
 * height, with black text.
 */
package com.dranonix.ilit.subview;

import android.content.Context;
import android.graphics.Color;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class ILITCustomRadioButton extends RadioButton {


	public ILITCustomRadioButton(Context context) {
        super(context);
        setLayoutParams(new RadioGroup.LayoutParams(
        		RadioGroup.LayoutParams.FILL_PARENT,
        		RadioGroup.LayoutParams.WRAP_CONTENT));
        setTextColor(Color.BLACK);

	}
	

}
