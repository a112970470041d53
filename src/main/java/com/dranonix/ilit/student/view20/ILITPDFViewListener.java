/*
 * Callbacks the PDF panels use to report showing, closing and hide time.
 */
package com.dranonix.ilit.student.view20;

public interface ILITPDFViewListener {
	public void onPDFShow(String pdfType);
	public void onPDFHide(boolean isBroadcastStop);
	public void onPDFHideTime(String pdfType);
}
