/*
 * Shows a PDF pushed to the class during a broadcast in a full-screen panel with a title bar and a
 * back button, and reports show and hide events to an ILITPDFViewListener. attachPDFView puts a
 * view built by the caller into the container and reports the broadcasted PDF type. hide, or a
 * back press, removes that view and reports the hide time. The broadcast callbacks lock the back
 * button while a broadcast runs and record whether it has stopped, and a back press passes that
 * flag to onPDFHide.
 */
package com.dranonix.ilit.student.view20;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranonix.ilit.network.callservice.ClassStatus;
import com.dranonix.ilit.utility.ILITUtility;
import com.dranonix.ilit.utility.PDFTypes;
import com.dranonix.myeld.student.viewbts2017.R;

public class ILITBroadcastedPDFView extends RelativeLayout implements View.OnClickListener, ILITStudentActivity.ILITBroadcastListener{

	/**
	 * Receives the show, hide and hide-time events. attachPDFView and hide call it without a null
	 * check, so it must be set, and only the two-argument constructor sets it.
	 */
	ILITPDFViewListener pdfViewListener;
	private RelativeLayout containerView;
	private TextView titleTV;
	private Button backButton;
	private ClassStatus broadcastedInfo=null;
	private boolean hasClosedAutomatically;
	private boolean isManualPDF = false;
	private String pdfType = PDFTypes.BROADCASTED.pdfType();
	private String mediaID = null;
	private boolean isBroadcastStopped;
	private boolean isOpen = false;
	private boolean isBroadcastedPDF;
	
	public ILITBroadcastedPDFView(Context context, ILITPDFViewListener listener) {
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
	public ILITBroadcastedPDFView(Context context) {
		super(context);
	}
	
	public void attachPDFView(View pdfView, String pdfTitle){
		// Each newly attached PDF starts with the stopped flag cleared; only onBroadcastStop sets
		// it again.
		isBroadcastStopped = false;
		// The title is parsed as HTML, so markup in it is rendered instead of shown as raw tags.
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
			// Passes the stopped flag so the listener knows whether the broadcast had ended before
			// the panel was closed.
			if (pdfViewListener != null)			
				pdfViewListener.onPDFHide(isBroadcastStopped);
			break;
			
		default:
			break;
		}

	}
	
	public void hide(){
		setVisibility(View.GONE);
		// Re-enables back so the next showing is not locked by a broadcast that was still running
		// when the panel was hidden.
		backButton.setEnabled(true);
		// Drops the attached PDF view so the next attachPDFView does not stack a second one on top
		// of it.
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
		isBroadcastStopped = false;
		// Keeps the student in the PDF while the teacher broadcasts; onBroadcastStop or hide
		// unlock the button.
		backButton.setEnabled(false);
	}
	
	@Override
	public void onBroadcastStop(){
		isBroadcastStopped = true;
		ILITUtility.log("ILITPDFViEW", "onBroadcastStop : ");
		backButton.setEnabled(true);
	}
	
	public ClassStatus getBroadcastedInfo() {
		return broadcastedInfo;
	}
	public void setBroadcastedInfo(ClassStatus broadcastedInfo) {
		this.broadcastedInfo = broadcastedInfo;
	}
	public boolean isBroadcastedPDF() {
		return isBroadcastedPDF;
	}
	public void setBroadcastedPDF(boolean isBroadcastedPDF) {
		this.isBroadcastedPDF = isBroadcastedPDF;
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
