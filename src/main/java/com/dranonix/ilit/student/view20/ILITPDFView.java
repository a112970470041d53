/*
 * Shows a manually opened PDF in a full-screen panel with a title bar and a back button, and
 * reports the manual PDF type to an ILITPDFViewListener when a view is attached and when it is
 * hidden. A back press hides the panel and always reports onPDFHide with false, because this view
 * keeps no broadcast-stopped flag. Broadcast start and stop only lock and unlock the back button.
 */
package com.dranonix.ilit.student.view20;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranonix.ilit.utility.ILITUtility;
import com.dranonix.ilit.utility.PDFTypes;
import com.dranonix.myeld.student.viewbts2017.R;

public class ILITPDFView extends RelativeLayout implements View.OnClickListener, ILITStudentActivity.ILITBroadcastListener{

	/**
	 * attachPDFView and hide use this without a null check, so it must be non-null; only the
	 * two-argument constructor sets it.
	 */
	ILITPDFViewListener pdfViewListener;
	private RelativeLayout containerView;
	private TextView titleTV;
	private Button backButton;
	private boolean hasClosedAutomatically;
	private boolean isManualPDF = false;
	private String pdfType = PDFTypes.MANUAL.pdfType();
	private String mediaID = null;
	private boolean isOpen = false;
	
	public ILITPDFView(Context context, ILITPDFViewListener listener) {
		super(context);
		pdfViewListener = listener;
		LayoutInflater mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mainView  = mLayoutInflater.inflate(R.layout.ilit_pdf_layout, this);
		
		containerView = (RelativeLayout) mainView.findViewById(R.id.pdfContainerViewID);
		titleTV = (TextView) mainView.findViewById(R.id.titleBarID);
		backButton = (Button) mainView.findViewById(R.id.backButtonID);
		backButton.setOnClickListener(this);
		setClickable(false);
	}
	
	public ILITPDFView(Context context) {
		super(context);
	}
	
	public void attachPDFView(View pdfView, String pdfTitle){

		// The title is parsed as HTML before it is displayed.
		titleTV.setText(Html.fromHtml(pdfTitle));
		containerView.addView(pdfView);
		pdfViewListener.onPDFShow(getPdfType());
	}

	public void resetTitle(){
		titleTV.setText("");
	}
	
	@Override
	public void onClick(View view) {

		switch (view.getId()) {

		case R.id.backButtonID:
			hide();
			if (pdfViewListener != null)			
				pdfViewListener.onPDFHide(false);
			break;
			
		default:
			break;
		}

	}
	
	public void hide(){
		setVisibility(View.GONE);
		// Restores back so a later showing is not left locked by a broadcast that was running when
		// the panel closed.
		backButton.setEnabled(true);
		// Removes the PDF view so the next attachPDFView starts with an empty container.
		containerView.removeAllViews();
		pdfViewListener.onPDFHideTime(getPdfType());
	}
	public boolean isBackbuttonEnable(){
		return backButton.isEnabled();
	}
	public boolean isHasClosedAutomatically() {
		return hasClosedAutomatically;
	}
	public void setHasClosedAutomatically(boolean hasClosedAutomatically) {
		this.hasClosedAutomatically = hasClosedAutomatically;
	}
	
	@Override
	public void onBroadcastStart(){
		// Stops the student leaving the PDF while a broadcast runs; onBroadcastStop or hide
		// re-enable the button.
		backButton.setEnabled(false);
	}
	
	@Override
	public void onBroadcastStop(){
		ILITUtility.log("ILITPDFViEW", "onBroadcastStop : ");
		backButton.setEnabled(true);
	}
	
	public boolean isManualPDF() {
		return isManualPDF;
	}
	public void setManualPDF(boolean isManualPDF) {
		this.isManualPDF = isManualPDF;
	}
	public String getMediaID() {
		return mediaID;
	}
	public void setMediaID(String mediaID) {
		this.mediaID = mediaID;
	}
	public String getPdfType() {
		return pdfType;
	}
	
	public boolean isOpen() {
		return isOpen;
	}
	public void setOpen(boolean isOpen) {
		this.isOpen = isOpen;
	}
	
}
