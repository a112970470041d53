/*
 * Shows one Buzz in a title-less dialog: its comment text and, when its star count is above zero,
 * a rating bar. The close button dismisses the dialog and then tells the optional listener through
 * onBuzzHide.
 */
package com.dranonix.ilit.subview;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranonix.ilit.core.Buzz;
import com.dranonix.myeld.student.viewbts2017.R;

public class BuzzAlert extends Dialog implements android.view.View.OnClickListener{
	private Object activity;
	private RatingBar rtbar;
	private RelativeLayout rating;
	private Button close;
	private TextView bztext;
	public Buzz buzz;

	/**
	 * Dialog Listener used to interact with the Dialog.
	 */
	ILITBuzzViewListener buzzViewListener;


	public BuzzAlert(FragmentActivity activity, int theme,Buzz buzz,ILITBuzzViewListener listener) {
		super(activity,theme);

		this.activity = activity;
		this.buzzViewListener = listener;
		this.buzz = buzz;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.buzz_dialog);

		rating = (RelativeLayout) findViewById(R.id.rating);
		bztext = (TextView) findViewById(R.id.buzzcomment);
		rtbar = (RatingBar) findViewById(R.id.ratingBar1);
		close = (Button)findViewById(R.id.close);

		try{
			// starCount is parsed as a float; if it cannot be parsed, the catch leaves the bar and
			// the rating row as the layout set them. A count of 0 makes the row INVISIBLE, which
			// keeps its space in the layout.
			rtbar.setRating(Float.valueOf(buzz.starCount));
			if(Float.valueOf(buzz.starCount)==0){
				rating.setVisibility(View.INVISIBLE);
			}
			else{
				rating.setVisibility(View.VISIBLE);
			}
		}catch(Exception e){

		}
		bztext.setText(buzz.comment);

		close.setOnClickListener(this);
	}

	/**
	 * Re-reads the current buzz field into the views, so call it only after onCreate has looked
	 * them up.
	 */
	public void setbuzz(){
		try{
			rtbar.setRating(Float.valueOf(buzz.starCount));}catch(Exception e){}
		bztext.setText(buzz.comment);
	}

	@Override
	public void onClick(View v) {               

		switch (v.getId()) {                
		case R.id.close:
			// The dialog is dismissed before the listener runs, so onBuzzHide always sees it
			// closed.
			dismiss();
			if(buzzViewListener!=null)
			{
				buzzViewListener.onBuzzHide();
			}
			break;

		}
	}

	public interface ILITBuzzViewListener {
		public void onBuzzHide();
	}

}
