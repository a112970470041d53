/*
 * Saves a QueueDS of two DownloadItems with SaveToDisk, reads it back as one serialized object
 * from the app's private files, and checks that items come out first in, first out, with their
 * file name and track intact.
 */
package com.dranonix.ilit.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ObjectInputStream;

@RunWith(RobolectricTestRunner.class)
public class QueueDSTest {

	@Test
	public void queueSavedToDiskReadsBackInOrder() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		QueueDS<DownloadItem> queue = new QueueDS<DownloadItem>();
		queue.push(new DownloadItem("content/P/G_audio.zip", CommonResponseCode.AudioZipURL, "Audio", true));
		queue.push(new DownloadItem("content/P/G_video.zip", CommonResponseCode.VideoZipURL, "Video", true));
		queue.SaveToDisk(context, "BKGDownlaodQ1_P.png");

		ObjectInputStream in = new ObjectInputStream(context.openFileInput("BKGDownlaodQ1_P.png"));
		@SuppressWarnings("unchecked")
		QueueDS<DownloadItem> read = (QueueDS<DownloadItem>) in.readObject();
		in.close();

		DownloadItem first = read.pop();
		// Only the last path segment of the URL given to DownloadItem is kept as filename.
		assertEquals("G_audio.zip", first.filename);
		assertEquals(CommonResponseCode.AudioZipURL, first.track);
		assertEquals("G_video.zip", read.pop().filename);
		// Popping an empty queue gives null rather than throwing.
		assertNull(read.pop());
	}
}
