/*
 * Login screen that inflates its layout and, on each measure pass, compares the offered height
 * with the tallest height seen so far to detect the window shrinking, for example when a soft
 * keyboard appears. When the window shrinks, it hides the footer and pulls the upper image up with
 * a negative top margin; otherwise it restores both. In either case it notifies the hosting
 * context, which must implement OnLoginViewResizeListener.
 */
package com.dranonix.ilit.student.view20;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranonix.ilit.utility.ILITUtility;
import com.dranonix.myeld.student.viewbts2017.R;

public class ILITLoginView extends RelativeLayout{

	private ImageView loginLogo;
	private Button loginButton;
	private TextView studentTextView;
	private View loginImagView;
	private RelativeLayout loginUpperImgView = null;
	private RelativeLayout footerRLId = null;
	private Context context;

	public ILITStudentApplication myApp;

	public ILITLoginView(Context context){
		super(context);
		this.context = context;
		// This cast throws if the context does not implement the resize listener.
		listener=(OnLoginViewResizeListener)context;
		myApp = (ILITStudentApplication) context.getApplicationContext();
		LayoutInflater mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if("myeld".equalsIgnoreCase("myeld"))
			mLayoutInflater.inflate(R.layout.myeld_login_relative_layout, this);
		else if(!"myeld".equalsIgnoreCase("wtw"))
			mLayoutInflater.inflate(R.layout.ilit_login_relative_layout, this);
		loginUpperImgView = (RelativeLayout)findViewById(R.id.loginUpperImgViewId);
		footerRLId = (RelativeLayout)findViewById(R.id.footerRLId);
		loginImagView = findViewById(R.id.loginbgId);
		loginLogo = (ImageView)findViewById(R.id.ilitLogoId);
		loginButton = (Button)findViewById(R.id.loginButtonId);
		studentTextView = (TextView)findViewById(R.id.studentTVId);
	}

	int largestHeight;
	private OnLoginViewResizeListener listener;


	public interface OnLoginViewResizeListener{
		public void onLoginViewResize();
	}

	@Override
	protected void onMeasure(int wMeasureSpec, int hMeasureSpec) {
		int proposedheight = MeasureSpec.getSize(hMeasureSpec);
		// getHeight is the size from the last layout, so the first pass sees 0 and takes the
		// restore branch.
		largestHeight = Math.max(largestHeight, getHeight());
		// The cast requires the parent of the upper image to be a LinearLayout.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) loginUpperImgView.getLayoutParams();

		if (largestHeight > proposedheight) {
			// Example: a tallest height of 1200, a navigation bar of 48 and an offered height of
			// 800 give 448, halved to 224. The top margin then becomes -286 with a navigation bar
			// or -264 without one.
			int diff = largestHeight + ILITUtility.getNavigationBarHeight(context) - proposedheight;
			footerRLId.setVisibility(View.GONE);
			diff = diff/2;
			if(ILITUtility.hasNavBar(context))	{	
				params.setMargins(0, -diff-62, 0, 0);
			} else {
				params.setMargins(0, -diff-40, 0, 0);
			}
			loginUpperImgView.setLayoutParams(params);
			if(listener != null) {
				listener.onLoginViewResize();
			}
		} else {
			footerRLId.setVisibility(View.VISIBLE);
			params.setMargins(0, 0, 0, 0);
			loginUpperImgView.setLayoutParams(params);
			if(listener != null) {
				listener.onLoginViewResize();
			}
		}
		
		super.onMeasure(wMeasureSpec, hMeasureSpec);
	}
}
