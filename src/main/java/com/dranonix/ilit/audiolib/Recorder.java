/*
 * Records 16 kHz 16-bit mono microphone audio into a WAV file. createRecorder picks the file and
 * the byte limit, and it must come before startRecording, which returns at once while context is
 * null. startRecording opens the microphone and the file on the calling thread, then hands both to
 * a worker thread that copies audio chunks until isRecording turns false or the limit is reached.
 * The worker then writes the real header over the 44 placeholder bytes, releases the microphone,
 * reports through RecorderEvent on its own thread and posts the isRecordingStop callback to the
 * main thread. stopRecording only clears the flag, so the file is complete only once that callback
 * has run.
 */
package com.dranonix.ilit.audiolib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone into a 16-bit mono PCM WAV file, on a thread of its own, until
 * stopRecording or the longest length given to createRecorder.
 */
public class Recorder {

	private static final int SAMPLE_RATE = 16000;
	/**
	 * Two bytes per 16-bit mono sample, so 32000 bytes make one second; every conversion between
	 * milliseconds, seconds and bytes goes through this value.
	 */
	private static final int BYTES_PER_SECOND = SAMPLE_RATE * 2;

	public interface isRecordingStop {
		void isRecordingFinished();
	}

	/**
	 * Volatile because the worker thread reads it as its loop condition while stopRecording clears
	 * it from another thread.
	 */
	public volatile boolean isRecording;

	private final RecorderEvent event;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private Context context;
	private String filePath = "";
	private isRecordingStop stopCallback;
	private long maxBytes;
	private volatile long recordedBytes;

	public Recorder(RecorderEvent event) {
		this.event = event;
	}

	public boolean isMicPresent(Context ctx) {
		return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
	}

	/**
	 * Prepares a new recording in dirPath; nothing is recorded before startRecording.
	 */
	public void createRecorder(Context ctx, String dirPath, isRecordingStop callback, long maxMillis) {
		context = ctx;
		new File(dirPath).mkdirs();
		filePath = new File(dirPath, "recording_" + System.currentTimeMillis() + ".wav").getAbsolutePath();
		stopCallback = callback;
		// A worked limit: 120000 ms gives 120000 * 32000 / 1000 = 3840000 bytes of audio.
		maxBytes = maxMillis * BYTES_PER_SECOND / 1000;
		recordedBytes = 0;
	}

	public void startRecording() {
		// A second call while a recording runs does nothing, so only one worker thread writes the
		// file at a time.
		if (isRecording || context == null)
			return;
		if (!isMicPresent(context)) {
			event.onError("No microphone is available.");
			return;
		}
		int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT), 4096);
		final AudioRecord audioRecord;
		final RandomAccessFile out;
		try {
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
				audioRecord.release();
				event.onError("The microphone could not be opened.");
				return;
			}
			out = new RandomAccessFile(filePath, "rw");
			out.setLength(0);
			// Reserves room for the 44-byte header, whose sizes are known only when recording
			// ends; writeHeader fills it in then.
			out.write(new byte[44]);
			audioRecord.startRecording();
		} catch (Exception e) {
			event.onError("The microphone could not be opened.");
			return;
		}
		isRecording = true;
		event.onStartRecording();
		final byte[] buffer = new byte[bufferSize];
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean autoStopped = false;
				try {
					while (isRecording) {
						// Never asks for more than the bytes left before the limit, so the data
						// stops exactly at maxBytes.
						int read = audioRecord.read(buffer, 0, (int) Math.min(buffer.length, maxBytes - recordedBytes));
						if (read > 0) {
							out.write(buffer, 0, read);
							recordedBytes += read;
							event.onProgressUpdate();
						}
						if (recordedBytes >= maxBytes) {
							autoStopped = true;
							break;
						}
					}
					writeHeader(out, recordedBytes);
					out.close();
				} catch (IOException e) {
					event.onError(e.getMessage());
				}
				audioRecord.stop();
				audioRecord.release();
				isRecording = false;
				event.onStopRecording(autoStopped);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (stopCallback != null)
							stopCallback.isRecordingFinished();
					}
				});
			}
		}).start();
	}

	public void stopRecording() {
		isRecording = false;
	}

	/** The recorded length in whole seconds. */
	public int getRecordDuration() {
		// Whole seconds, rounded down: 41600 bytes, 1.3 s of audio, give 1.
		return (int) (recordedBytes / BYTES_PER_SECOND);
	}

	public String getFilePath() {
		return filePath;
	}

	/**
	 * RandomAccessFile writes big-endian, so each number is byte-reversed to get the little-endian
	 * order WAV needs; the RIFF size is the data plus the 36 header bytes that follow its own 8.
	 */
	private static void writeHeader(RandomAccessFile out, long dataBytes) throws IOException {
		out.seek(0);
		out.writeBytes("RIFF");
		out.writeInt(Integer.reverseBytes((int) (36 + dataBytes)));
		out.writeBytes("WAVEfmt ");
		out.writeInt(Integer.reverseBytes(16));
		out.writeShort(Short.reverseBytes((short) 1)); // PCM
		out.writeShort(Short.reverseBytes((short) 1)); // mono
		out.writeInt(Integer.reverseBytes(SAMPLE_RATE));
		out.writeInt(Integer.reverseBytes(BYTES_PER_SECOND));
		out.writeShort(Short.reverseBytes((short) 2)); // block align
		out.writeShort(Short.reverseBytes((short) 16)); // bits per sample
		out.writeBytes("data");
		out.writeInt(Integer.reverseBytes((int) dataBytes));
	}
}
