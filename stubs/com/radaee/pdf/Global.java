/*
 * Stand-in for the RadaeePDF library's Global (a PDF renderer, not served by any package
 * registry). The stand-in makes no temporary files, so there are none to remove.
 */
package com.radaee.pdf;

public class Global {
	public static void RemoveTmp() {
	}
}
