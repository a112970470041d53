package com.dranonix.ilit.utility;

import com.dranonix.ilit.student.view20.ILITStudentApplication;

import java.io.File;

/**
 * Unzips a downloaded app or grade zip that lies in destDir into destDir. track is the kind of
 * zip (CommonResponseCode's zip kinds, -1 for the app zip).
 */
public class UnzipUtil extends OnDemandUnzip {

	public UnzipUtil(ILITStudentApplication myApp, String zipPath, String destDir, int track) {
		// Only the file name of zipPath is passed on. The zip is looked up inside destDir.
		super(new File(zipPath).getName(), destDir);
	}
}
