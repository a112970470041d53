/*
 * Stand-in for the RadaeePDF library's reader view (a PDF renderer, not served by any package
 * registry). It shows the open document's page count instead of rendering its pages.
 */
package com.radaee.reader;

import android.content.Context;
import android.widget.TextView;

import com.radaee.pdf.Document;

public class ReaderController extends TextView {
	public ReaderController(Context context) {
		super(context);
	}

	public void open(Document doc) {
		setText(doc.IsOpened() ? "PDF: " + doc.GetPageCount() + " page(s)" : "");
	}

	public void close() {
		setText("");
	}
}
