/*
 * Button that draws its text in Roboto Regular loaded from the app's font assets.
 */
package com.dranonix.ilit.subview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class ILITButton extends Button {

	private Context context;

	public ILITButton(Context context, AttributeSet attrs) {

		super(context, attrs);
		this.context=context;
		// Asset loading is skipped in the layout editor preview, so the view still renders there.
		if(!this.isInEditMode()){
			String fontName = "fonts/Roboto-Regular.ttf";

			if (fontName != null) 
			{
				Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontName);
				setTypeface(typeface);
			}	
		}
	}
	
	
	public void setTextBold(boolean flag) {
		String fontName = "fonts/Roboto-Bold.ttf";
			Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontName);
			setTypeface(typeface);
	}
}
