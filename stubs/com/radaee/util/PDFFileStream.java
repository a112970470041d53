/*
 * Stand-in for the RadaeePDF library's PDFFileStream (part of a PDF renderer, not served by any
 * package registry): a random-access stream over a PDF file.
 */
package com.radaee.util;

import java.io.IOException;
import java.io.RandomAccessFile;

public class PDFFileStream {
	private RandomAccessFile file;

	public boolean open(String path) {
		close();
		try {
			file = new RandomAccessFile(path, "r");
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Reads up to buf.length bytes at pos; -1 when the stream is not open or at its end. */
	public int read(long pos, byte[] buf) {
		if (file == null) return -1;
		try {
			file.seek(pos);
			return file.read(buf);
		} catch (IOException e) {
			return -1;
		}
	}

	public void close() {
		if (file != null) {
			try {
				file.close();
			} catch (IOException e) {
			}
			file = null;
		}
	}
}
