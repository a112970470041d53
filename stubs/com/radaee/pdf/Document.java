/*
 * Stand-in for the RadaeePDF library's Document (a PDF renderer, not served by any package
 * registry). It checks that the stream holds a PDF file and counts its pages; it renders nothing.
 */
package com.radaee.pdf;

import com.radaee.util.PDFFileStream;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Document {
	private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?!s)");
	private PDFFileStream stream;
	private int pageCount;

	/** 0 for a readable PDF file; -1 when the stream can't be read, -3 when it is not a PDF. */
	public int OpenStream(PDFFileStream stream, String password) {
		byte[] head = new byte[5];
		if (stream == null || stream.read(0, head) != head.length) return -1;
		if (!"%PDF-".equals(new String(head, StandardCharsets.ISO_8859_1))) return -3;
		StringBuilder text = new StringBuilder();
		byte[] buf = new byte[8192];
		int n;
		for (long pos = 0; (n = stream.read(pos, buf)) > 0; pos += n) {
			text.append(new String(buf, 0, n, StandardCharsets.ISO_8859_1));
		}
		Matcher m = PAGE.matcher(text);
		pageCount = 0;
		while (m.find()) pageCount++;
		this.stream = stream;
		return 0;
	}

	public int GetPageCount() {
		return pageCount;
	}

	public boolean IsOpened() {
		return stream != null;
	}

	public void Close() {
		stream = null;
		pageCount = 0;
	}
}
