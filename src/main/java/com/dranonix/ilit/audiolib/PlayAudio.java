package com.dranonix.ilit.audiolib;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays a recorded file. The player is shared by all instances, so an instance made for a pause
 * pauses the player that another instance started.
 */
public class PlayAudio {

	private static MediaPlayer player;

	private final PlayStopEvent listener;

	public PlayAudio(PlayStopEvent listener) {
		this.listener = listener;
	}

	public boolean isPlaying() {
		return player != null && player.isPlaying();
	}

	public void playSound(Context ctx, String filePath) throws IOException {
		// Releases any player still held, whichever instance started it, before the shared field
		// is replaced.
		clearResource();
		final MediaPlayer mp = new MediaPlayer();
		player = mp;
		mp.setDataSource(filePath);
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer completed) {
				listener.onPlayStop();
				// A newer playSound may already have replaced the player; only the one that
				// finished is released.
				if (player == completed)
					clearResource();
			}
		});
		mp.prepare();
		mp.start();
		listener.onPlayStart();
	}

	public void stop() {
		if (player != null) {
			player.stop();
			clearResource();
			listener.onPlayPause();
		}
	}

	public void clearResource() {
		if (player != null) {
			player.release();
			player = null;
		}
	}
}
