/*
 * Robolectric tests that Recorder writes a WAV file whose header and length match the audio it
 * read and that PlayAudio can then play to its end, and that a device without a microphone gets
 * only an error event. Robolectric's ShadowAudioRecord feeds the microphone data, and waitFor runs
 * the main looper so that posted callbacks are delivered.
 */
package com.dranonix.ilit.audiolib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
	private final List<String> events = new ArrayList<String>();
	private final Application app = RuntimeEnvironment.getApplication();

	private final RecorderEvent recorderEvent = new RecorderEvent() {
		public void onStopRecording(boolean autoStopped) { events.add("stop:" + autoStopped); }
		public void onStartRecording() { events.add("start"); }
		public void onProgressUpdate() { }
		public void onError(String message) { events.add("error"); }
	};

	/**
	 * Polls for up to 10 seconds, idling the main looper each time so the isRecordingStop callback
	 * posted by the recording thread can run; on timeout it returns without failing and leaves the
	 * asserts to report it.
	 */
	private void waitFor(String event) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!events.contains(event) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void recordingLeavesAPlayableWavOfTheRecordedLengthThatPlays() throws Exception {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
		// the microphone: 16 kHz 16-bit mono arrives in real time
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// Sleeping size/32 ms paces the reads at 32000 bytes a second, the rate of 16 kHz
				// 16-bit mono, so the recorded length follows the wall clock.
				try { Thread.sleep(size / 32); } catch (InterruptedException e) { }
				return size;
			}
		});
		final Recorder recorder = new Recorder(recorderEvent);
		File dir = new File(app.getFilesDir(), "Audiorecorder");
		recorder.createRecorder(app, dir.getPath(), new Recorder.isRecordingStop() {
			public void isRecordingFinished() { events.add("finished"); }
		}, 120000L);
		recorder.startRecording();
		assertTrue(recorder.isRecording);
		// About 1.3 s of audio, roughly 41600 bytes, which getRecordDuration rounds down to 1
		// second.
		Thread.sleep(1300);
		recorder.stopRecording();
		waitFor("finished");
		assertEquals("start", events.get(0));
		assertTrue(events.contains("stop:false"));

		byte[] wav = Files.readAllBytes(new File(recorder.getFilePath()).toPath());
		ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
		assertEquals("data", new String(wav, 36, 4, "US-ASCII"));
		// Offsets of the little-endian header: 24 holds the sample rate, 36 the "data" tag and 40
		// the data size, which must equal the bytes after the 44-byte header.
		assertEquals(16000, header.getInt(24));
		int dataBytes = header.getInt(40);
		assertEquals(wav.length - 44, dataBytes);
		assertEquals(1, recorder.getRecordDuration());
		assertEquals(1, dataBytes / 32000);

		// The shadow player needs a duration for the file: dataBytes / 32 is its length in
		// milliseconds, since 32 bytes make one millisecond.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recorder.getFilePath()), new ShadowMediaPlayer.MediaInfo(dataBytes / 32, 0));
		PlayAudio play = new PlayAudio(new PlayStopEvent() {
			public void onPlayStop() { events.add("played"); }
			public void onPlayStart() { events.add("playing"); }
			public void onPlayPause() { events.add("paused"); }
		});
		play.playSound(app, recorder.getFilePath());
		assertTrue(play.isPlaying());
		// Two seconds of main-looper time cover the just over one second of audio, so the
		// completion listener fires and reports "played".
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		assertTrue(events.contains("playing"));
		assertTrue(events.contains("played"));
	}

	@Test
	public void noMicrophoneReportsTheError() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, false);
		Recorder recorder = new Recorder(recorderEvent);
		recorder.createRecorder(app, app.getFilesDir() + "/Audiorecorder", null, 120000L);
		recorder.startRecording();
		// No "start" or stop event appears, because the microphone check comes before anything is
		// opened or the flag is set.
		assertEquals("[error]", events.toString());
		assertEquals(false, recorder.isRecording);
	}
}
