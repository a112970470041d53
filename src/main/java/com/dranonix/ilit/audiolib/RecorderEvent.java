package com.dranonix.ilit.audiolib;

/**
 * What a Recorder tells of its recording; the calls may come from the recording thread.
 */
public interface RecorderEvent {
	/**
	 * autoStopped is true only when the longest length was reached.
	 */
	void onStopRecording(boolean autoStopped);

	void onStartRecording();

	void onProgressUpdate();

	void onError(String message);
}
