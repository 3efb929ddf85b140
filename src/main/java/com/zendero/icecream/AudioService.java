package com.zendero.icecream;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * The playback service: plays a local audio file with a {@link MediaPlayer}, a new play
 * replacing the one playing, and keeps the playlist that the tracks are played from.
 */
public class AudioService extends Service {
	static final String ACTION_PLAY = "com.zendero.icecream.AudioService.action.PLAY";
	static final String EXTRA_PATH = "com.zendero.icecream.AudioService.extra.PATH";

	/** The playlist the tracks are played from: the one most recently loaded or expanded. */
	static volatile Playlist playlist;

	MediaPlayer mediaPlayer;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	static Intent createPlayIntent(Context context, String path) {
		return new Intent(ACTION_PLAY, null, context, AudioService.class).putExtra(EXTRA_PATH, path);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
			play(intent.getStringExtra(EXTRA_PATH));
		}
		return START_NOT_STICKY;
	}

	private void play(String path) {
		release();
		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (IOException | RuntimeException e) {
			Log.w("AudioService", "Unable to play " + path, e);
			release();
		}
	}

	private void release() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
