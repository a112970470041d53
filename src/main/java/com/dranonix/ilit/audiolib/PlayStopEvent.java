package com.dranonix.ilit.audiolib;

/**
 * What a PlayAudio tells of its playback.
 */
public interface PlayStopEvent {
	/**
	 * Called when a file plays to its end.
	 */
	void onPlayStop();

	void onPlayStart();

	void onPlayPause();
}
