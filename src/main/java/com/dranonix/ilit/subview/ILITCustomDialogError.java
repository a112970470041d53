/*
 * Reusable blocking message dialog with a title, a message and either a single OK button or a
 * Yes/No pair, chosen by alert type. setDialogText fills in the text and picks the buttons. Button
 * taps are passed to the listener together with that type. The dialog does not close itself on a
 * tap, so the listener decides what happens next.
 */
package com.dranonix.ilit.subview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranonix.myeld.student.viewbts2017.R;

public class ILITCustomDialogError extends Dialog implements android.view.View.OnClickListener   {

	public static final int INFO_TYPE_ERROR   = 0;
	/**
	 * INFO_TYPE_WARNIGN and ALERT_CLEAR_SCRIBBLE share the value 1, so setDialogText cannot tell
	 * them apart.
	 */
	public static final int INFO_TYPE_WARNIGN = 1;

	public static final int INFO_NETWORK = 2;

	public static final int ALERT_CLEAR_SCRIBBLE = 1;
	public static final int ALERT_LEAVE_SESSION = 2;
	public static final int ALERT_SIMPLE_MESSAGE = 3;
	public static final int ALERT_SEESION_TIMEOUT = 7;
	public static final int ERROR_CONTENT_DOWNLOADING = 8;
	public static final int ALERT_RETRY = 10;
	private TextView titleView;
	private TextView messageView;
	private TextView cancelButton;
	private TextView okButton;
	private TextView yesButton;
	Context context;
	/**
	 * -1 until setDialogText or setAlertType is called.
	 */
	private int alertType=-1;
	private ILITCustomDialogErrorListener listener;
	private LinearLayout yesNoButtonLayout;
	LayoutInflater inflater;

	/**
	 * Dialog Listener used to interact with the Dialog.
	 */
	public interface ILITCustomDialogErrorListener {
		public void OnAlertCancelButtonClicked(int alerttype);
		public void OnAlertOkButtonClicked(int alerttype);
		public void OnAlertYesButtonClicked(int alerttype);
	}

	public ILITCustomDialogError(Context context,int theme,ILITCustomDialogErrorListener _listener) {
		super(context, theme);

		this.context = context;
		this.listener=_listener;

		// The content view is set in the constructor, so setDialogText may be called before show.
		setContentView(R.layout.custom_dialog_error);
		getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		titleView = (TextView) findViewById(R.id.tvmessagedialogtitle);
		// Back presses and outside taps do not close it, so one of the buttons must lead to
		// dismissal.
		setCancelable(false);
		yesNoButtonLayout = (LinearLayout) findViewById(R.id.buttonContainer);
		messageView = (TextView) findViewById(R.id.tvmessagedialogtext);
		messageView.setTextColor(Color.BLACK);

		yesButton = (TextView) findViewById(R.id.bmessageDialogYes);
		yesButton.setOnClickListener(this);
		cancelButton = (TextView) findViewById(R.id.bmessageDialogNo);
		cancelButton.setOnClickListener(this);
		okButton  = (TextView) findViewById(R.id.bmessageDialogOK);
		okButton.setOnClickListener(this);
		okButton.setVisibility(View.VISIBLE);

	}

	public void setListener(ILITCustomDialogErrorListener _listener) {
		this.listener = _listener;
	}

	@Override
	public void onClick(View v) {               
		switch (v.getId()) {                
		
		// None of the three buttons dismisses the dialog here, and with no listener a tap does
		// nothing.
		case R.id.bmessageDialogOK:
			if(listener!=null){
				listener.OnAlertOkButtonClicked(getAlertType());
			}
			break;
		
		case R.id.bmessageDialogNo:
			if(listener!=null){
				listener.OnAlertCancelButtonClicked(getAlertType());
			}
			break;

		case R.id.bmessageDialogYes:
			if(listener!=null){
				listener.OnAlertYesButtonClicked(getAlertType());
			}
			break;

		default:
			dismiss();
			break;
		}
	}

	public void setDialogText(String title, String message, int type)
	{
		titleView.setText(title);
		// Types not listed keep whatever button layout the previous call left. Retry's labels stay
		// on the Yes/No pair for later yes/no alerts, because no other case resets them.
		switch (type)
		{
		case ALERT_CLEAR_SCRIBBLE:
		case ALERT_LEAVE_SESSION:
		{
   		  okButton.setVisibility(View.GONE);
              yesNoButtonLayout.setVisibility(View.VISIBLE);
		}
			break;
		case ALERT_SIMPLE_MESSAGE:
		case ALERT_SEESION_TIMEOUT:
		case ERROR_CONTENT_DOWNLOADING:
		{
			okButton.setVisibility(View.VISIBLE);
			yesNoButtonLayout.setVisibility(View.GONE);
		}
			break;
    	case ALERT_RETRY:
		{
			okButton.setVisibility(View.GONE);
			yesNoButtonLayout.setVisibility(View.VISIBLE);
			yesButton.setText("Retry");
			cancelButton.setText("Cancel");

		}
			break;


		default:
			break;
		}
		messageView.setText(message);
		setAlertType(type);
	}

	public void setAlertType(int alertType){
		this.alertType = alertType;
	}

	public int getAlertType(){
		return alertType;
	}
}
