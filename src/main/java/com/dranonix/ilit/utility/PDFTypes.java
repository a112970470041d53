/*
 * Two PDF kinds, each with a one-letter code returned by pdfType().
 */
package com.dranonix.ilit.utility;

public enum PDFTypes {

	MANUAL("M"), BROADCASTED("B");

	private String pdfType;

	private PDFTypes(String pdfType) {
		this.pdfType = pdfType;
	}
	
	public String pdfType() {
		return pdfType;
	}
}
