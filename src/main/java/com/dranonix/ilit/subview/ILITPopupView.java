/*
 * Wraps a PopupWindow with the given content, size and a fixed background drawable. It can be
 * shown under an anchor or at absolute coordinates, and a touch outside it closes it.
 */
package com.dranonix.ilit.subview;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.dranonix.myeld.student.viewbts2017.R;

public class ILITPopupView {

	private PopupWindow poupWindow = null;

	public ILITPopupView(Context context, View contentViev, int width, int height, int animation) {
		poupWindow = new PopupWindow(context);
		poupWindow.setOutsideTouchable(true);
		poupWindow.setFocusable(true);
		poupWindow.setTouchable(true);

		poupWindow.setWidth(width);
		poupWindow.setHeight(height);

		poupWindow.setContentView(contentViev);

		poupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.info_pop_over));

		// -1 keeps the window's default animation.
		if(animation!=-1){
			poupWindow.setAnimationStyle (animation);
		}

		poupWindow.setTouchInterceptor(new View.OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				boolean flag=false;

				// ACTION_OUTSIDE arrives because outside touches were enabled above. Returning
				// true consumes that touch after closing.
				if(event.getAction() == MotionEvent.ACTION_OUTSIDE)
				{
					poupWindow.dismiss();
					flag=true;
				}

				return flag;
			}
		}); 

		poupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				System.out.println("setOnDismissListener");
				poupWindow.dismiss();
			}
		});
	}

	public void showPopup(View anchorView) {
		poupWindow.showAsDropDown(anchorView);
	}

	public void showPopup(View anchorView, int x, int y) {
		if(poupWindow != null)
			poupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, x, y);
	}

	public void updatePopup(int x, int y) {
		// -1 for width and height keeps the current size. true forces the update even if the
		// position is unchanged.
		poupWindow.update(x, y, -1, -1, true);
	}

	public void dismisWindow() {
		poupWindow.dismiss();
	}

	public Boolean getPopUpStatus() {
		return poupWindow.isShowing();
	}

}
