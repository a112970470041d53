/*
 * Extracts a zip archive into the folder that holds it. The constructor fixes the folder path with
 * a trailing '/'. unzip() then streams the entries one by one, making folders and writing files
 * beneath that folder, and rethrows any failure to the caller.
 */
package com.dranonix.ilit.utility;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class OnDemandUnzip  {

	private String zip, loc;

	public OnDemandUnzip(String zip, String loc) {
		this.zip = zip;
		// loc must be non-empty, or charAt throws. The trailing '/' lets loc + zip and loc + dir
		// form paths directly.
		if (loc.charAt(loc.length() - 1) != '/')
			loc = loc + "/";
		this.loc = loc;
	}

	public void unzip() throws Exception {
		// zip is a file name resolved relative to loc.
		try (ZipInputStream zin = new ZipInputStream(new FileInputStream(loc + zip))) {
			ZipEntry ze = null;
			while ((ze = zin.getNextEntry()) != null) {
				Log.v("UnzipUtil", "Unzipping " + ze.getName());
				File target = entryFile(ze.getName());

				if (ze.isDirectory()) {
					checkDir(ze.getName());
				} else {
					byte[] buffer = new byte[2048];
					// The entry's folders are made here too, as a zip need not list them.
					target.getParentFile().mkdirs();
					try (BufferedOutputStream bufferOut = new BufferedOutputStream(new FileOutputStream(target), buffer.length)) {
						int size;
						while ((size = zin.read(buffer, 0, buffer.length)) != -1) {
							bufferOut.write(buffer, 0, size);
						}
					}
					// Ends this entry so getNextEntry can move to the next one.
					zin.closeEntry();
				}
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Resolves the entry name against the canonical target folder. An entry such as "../x"
	 * resolves outside it and is rejected with an IOException, so no file is written there.
	 */
	private File entryFile(String name) throws IOException {
		File base = new File(loc).getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		String basePath = base.getPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		// The folder itself is allowed, for example for an entry named "./". Anything else must
		// lie under basePath plus a separator, so a sibling such as "dir2" does not pass for
		// "dir".
		if (!target.equals(base) && !target.getPath().startsWith(basePath)) {
			throw new IOException("Zip entry is outside of the target folder: " + name);
		}
		return target;
	}

	private void checkDir(String dir) {
		File f = new File(loc + dir);
		if (!f.isDirectory()) {
			f.mkdirs();
		}
	}
}
