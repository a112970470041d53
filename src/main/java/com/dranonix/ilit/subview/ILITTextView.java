/*
 * TextView that draws in Roboto Regular from the app's font assets and can switch to Roboto Bold.
 * fontName records the asset path loaded last.
 */
package com.dranonix.ilit.subview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class ILITTextView extends TextView {

	private Context context;
	String fontName="";

	public ILITTextView(Context context, AttributeSet attrs) {

		super(context, attrs);
		this.context=context;


		fontName = "fonts/Roboto-Regular.ttf";
		if(!this.isInEditMode()){

			if (fontName != null) {
				Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontName);
				setTypeface(typeface);
			}	
		}
	}
	/**
	 * size goes to TextView.setTextSize(float), so it is in scaled pixels. It is applied in both
	 * branches.
	 */
	public void setTextBold(boolean bold,float size) {
		if(bold)
		{
			fontName = "fonts/Roboto-Bold.ttf";
			Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontName);
			setTypeface(typeface);
			setTextSize(size);
		}
		else
		{
			fontName = "fonts/Roboto-Regular.ttf";
			Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontName);
			setTypeface(typeface);
			setTextSize(size);
		}

	}


	/**
	 * Changes only the typeface. The text size stays as it is.
	 */
	public void setTextBold() {

		fontName = "fonts/Roboto-Bold.ttf";
		Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontName);
		setTypeface(typeface);

	}

}
