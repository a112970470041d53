/*
 * Checks the pieces the login flow relies on: ILITPerson.parseME turning the login reply's
 * ClassInfo into ILITClassInfo objects, GradeInfoDetails reading grade content and surviving a
 * round trip through mainjson, and the unzip classes extracting nested folders and reporting a
 * truncated archive through their handler.
 */
package com.dranonix.ilit.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dranonix.ilit.utility.ILITOnDemandUnzip;
import com.dranonix.ilit.utility.UnzipUtil;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LoginReplyParsingTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void classListAndGradeInfoParsedAsTheLoginFlowUsesThem() throws Exception {
		// Three classes: the first with every field, the second with only ids, a name and a
		// section, the third without SectionName, so defaults and the "N/A" section can be
		// checked.
		String reply = "{\"Status\":200,\"Error\":null,\"Content\":{\"UserID\":\"u1\",\"UserRole\":\"S\",\"AppZipRevisionNo\":1,"
				+ "\"ClassInfo\":[{\"ClassID\":\"c1\",\"ProductGradeID\":\"pg1\",\"ClassName\":\"Reading 1\",\"ProductCode\":\"myeld_p1\","
				+ "\"CacheDurationInDays\":\"30\",\"ClassRevisionNumber\":\"2\",\"DeploymentOptionNumber\":\"A\",\"SectionName\":\"\","
				+ "\"ClassDisplayCode\":\"R1\",\"DisplayOrder\":\"1\",\"ClassStartDate\":\"2026-09-01 00:00:00\"},"
				+ "{\"ClassID\":\"c2\",\"ProductGradeID\":\"pg2\",\"ClassName\":\"Reading 2\",\"SectionName\":\"B\"},"
				+ "{\"ClassID\":\"c3\",\"ProductGradeID\":\"pg2\",\"ClassName\":\"Reading 3\"}]}}";
		ILITPerson person = new ILITPerson().parseME(reply);
		// a class with no section name is read too, as "N/A"
		assertEquals(3, person.ClassInfo.size());
		assertEquals("N/A", person.ClassInfo.get(2).sectionName);
		ILITClassInfo first = person.ClassInfo.get(0);
		assertEquals("c1", first.getClassID());
		assertEquals("pg1", first.getProductGradeID());
		assertEquals("myeld_p1", first.getProductCode());
		// Revision and cache days come back as text that must still parse as numbers.
		assertEquals(2, Integer.parseInt(first.getClassrevisionnumber()));
		assertEquals(30, Integer.valueOf(first.getCachedurationindays()).intValue());
		assertEquals("N/A", first.sectionName);
		assertEquals("", person.ClassInfo.get(1).getLocalServerAddress());
		assertEquals("", person.ClassInfo.get(1).visiblity);

		// RevisionNumber is a JSON number while the field is a String, and LibraryImageZipURL
		// carries two zip paths joined by a comma.
		JSONObject content = new JSONObject("{\"GradeCode\":\"g1\",\"RevisionNumber\":3,\"ContentBaseURL\":\"http://h/content/\","
				+ "\"ProductGradeID\":\"pg1\",\"JsonZipURL\":\"z/g1_json.zip\",\"LibraryImageZipURL\":\"a.zip,b.zip\",\"TotalUnits\":4}");
		GradeInfoDetails grade = new GradeInfoDetails();
		grade.parseJson(content);
		assertEquals("g1", grade.GradeCode);
		assertEquals("3", grade.RevisionNumber);
		assertEquals("z/g1_json.zip", grade.JsonZipURL);
		assertEquals(2, grade.LibraryImageZipURL.split(",").length);
		// A key absent from the content leaves the field at its initial empty string.
		assertEquals("", grade.VideoZipURL);
		assertEquals(4, grade.TotalUnits);
		// Parsing the saved mainjson again must give back the same values.
		GradeInfoDetails restored = new GradeInfoDetails();
		restored.parseJson(new JSONObject(grade.mainjson));
		assertEquals("pg1", restored.ProductGradeID);
	}

	@Test
	public void unzipExtractsNestedFoldersAndReportsACutArchive() throws Exception {
		File location = tmp.newFolder("iLit_Student");
		File zip = new File(location, "g1_json.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		// Directory entries are written before the file, parent first, so extraction has to create
		// each nested folder.
		for (String dir : new String[] {"content/", "content/P/", "content/P/curriculum/", "content/P/curriculum/g1/"}) {
			out.putNextEntry(new ZipEntry(dir));
			out.closeEntry();
		}
		out.putNextEntry(new ZipEntry("content/P/curriculum/g1/grade_items.js"));
		out.write("var objGradeItemsData = {}".getBytes("UTF-8"));
		out.closeEntry();
		out.close();

		// The zip path and the destination are passed separately; null for the application is
		// accepted because the UnzipUtil constructor ignores it.
		UnzipUtil unzip = new UnzipUtil(null, location + "/" + zip.getName(), location + "/", 1);
		unzip.unzip();
		File items = new File(location, "content/P/curriculum/g1/grade_items.js");
		assertEquals("var objGradeItemsData = {}", new String(Files.readAllBytes(items.toPath()), "UTF-8"));

		// an archive cut off midway is reported with its error and kept
		ZipOutputStream cut = new ZipOutputStream(new FileOutputStream(zip));
		cut.putNextEntry(new ZipEntry("a1/a1.js"));
		cut.write(new byte[100000]);
		cut.close();
		// Keeping only the first 50 bytes cuts the archive inside the entry's data, so reading it
		// must fail.
		Files.write(zip.toPath(), Arrays.copyOf(Files.readAllBytes(zip.toPath()), 50));
		final Message[] done = new Message[1];
		ILITOnDemandUnzip task = new ILITOnDemandUnzip();
		task.setUnzipHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The message is copied with Message.obtain because the looper recycles the
				// original after handleMessage returns.
				if (msg.what == ILITOnDemandUnzip.UNZIP_COMPLETED) done[0] = Message.obtain(msg);
			}
		});
		task.execute(zip.getName(), location.getPath());
		// Waits up to 500 rounds of 20 ms, 10 seconds in all, idling the main looper so the
		// handler gets the completion message.
		for (int i = 0; i < 500 && done[0] == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// A failed unzip reports UNZIP_COMPLETED with the exception as obj, and the zip file stays
		// on disk.
		assertTrue(done[0].obj instanceof Exception);
		assertTrue(zip.isFile());
	}
}
