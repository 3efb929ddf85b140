/*
 * Runs playlist work in the background, one intent at a time. A load reads a playlist file and
 * checks its age, an expand builds a playlist from the loaded one plus four string-array
 * resources, and a save writes the loaded playlist to a file. Each status is kept in a field and
 * committed to private shared preferences, where the static isLoading, isExpanding and isSaving
 * checks read it back. Results go out as local broadcasts, and the loaded playlist sits in a
 * static field that load and expand both replace. A cancel intent is caught in onStartCommand so
 * it can flag work that is already running.
 */
package com.zendero.icecream;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves Playlist data in the background.
 */
public class Audioplayer_1598638443_c02f8aaf30_PlaylistManager extends IntentService {
	/**
	 * Set in onCreate, so it is ready before any intent is handled.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read by onDestroy on the main thread, which is why it is
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in a field so onStartCommand and onDestroy, on the main thread, can mark it cancelled
	 * while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Set by a cancel intent and never reset, so every later load or expand handled by this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives the service instance: load and expand store into it, and save reads
	 * from it.
	 */
	private static Playlist loadedPlaylist;

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	public Audioplayer_1598638443_c02f8aaf30_PlaylistManager() {
		super("Audioplayer_1598638443_c02f8aaf30_PlaylistManager");
	}


	/**
	 * Puts a max age of 0, which loadPlaylist treats as no age limit; an intent without this extra
	 * would instead get the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.example.icecream.Audioplayer_1598638443_c02f8aaf30.PlaylistManager.action.LOAD", null, context,
		                      Audioplayer_1598638443_c02f8aaf30_PlaylistManager.class);
		intent.putExtra("com.example.icecream.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.example.icecream.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the load finished without cancellation or error and the file
	 * is young enough. Otherwise it returns null, with the reason in status; a cancelled load or a
	 * loader error without an exception leaves status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled()) {
					if (!playlistLoader.hasError()) {
						// The age runs from the file's lastModified to a time taken before loading
						// began, so time spent loading is not counted.
						final long age = now - playlistLoader.lastModified;
						// With a one-day limit of 86400000 and a file modified two hours earlier,
						// age is 7200000, so the playlist counts as fresh. A negative age, meaning
						// a file dated in the future, is stale unless the limit is 0 or less.
						if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
							playlist = playlistLoader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService is told before onHandleIntent sends the loaded
							// broadcast.
							AudioService.onPlaylistLoaded(playlist);
						}
						else {
							setStatus(PlaylistStatus.STALE);
						}
					}
				}
			}
			catch (final FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first to tell a missing file apart from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	public static String getPrefsName() {
		return "com.example.icecream.Audioplayer_1598638443_c02f8aaf30.PlaylistManager";
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				"com.example.icecream.Audioplayer_1598638443_c02f8aaf30.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// A stored name that matches no enum constant makes valueOf throw
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", status.name()));
		}
		return status;
	}

	/**
	 * Sets the Loaded Playlist
	 *
	 * @param playlist The playlist to be set as the loaded playlist
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts here and also in isSaving, so while an expand runs both checks return
		// true.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field is updated first, and commit then writes synchronously, so another component
		// reading the status right after this call sees the new value.
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(
				"com.example.icecream.Audioplayer_1598638443_c02f8aaf30.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null) {
				prefsEditor.putString(key, value.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * A null playlist or an empty filename goes straight to ERROR_SAVING with an error broadcast.
	 * A successful write returns early after SAVED and a saved broadcast, and an IOException falls
	 * through to the same error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader wraps the given playlist to write it, and because it is stored in the
			// field, onDestroy will not cancel it while status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.example.icecream.Audioplayer_1598638443_c02f8aaf30.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.icecream.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.example.icecream.Audioplayer_1598638443_c02f8aaf30.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status goes into every error broadcast so receivers can tell which step
		// failed; filename and playlist id are added only when present.
		intent.putExtra("com.example.icecream.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.example.icecream.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.example.icecream.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running; a load is cancelled by setting the loader state
		// directly.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			String filename = null;
			if ("com.example.icecream.Audioplayer_1598638443_c02f8aaf30.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.example.icecream.PlaylistManager.extra.FILENAME");
				// The default is one day when the extra is missing, though createLoadIntent always
				// puts 0, which means no limit.
				long maxAgeMillisecs = intent.getLongExtra("com.example.icecream.PlaylistManager.extra.MAX_AGE_MILLISECS",
				                                           DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Cancellation is checked after the load returns, so a cancel that arrives during
				// loading discards any playlist read and reports CANCELLED_LOADING.
				if (cancelled ||
				    (playlistLoader != null && playlistLoader.isCancelled()) ||
				    (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.example.icecream.Audioplayer_1598638443_c02f8aaf30.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast is sent, so receivers that call
						// getLoadedPlaylist get the new playlist.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra("com.example.icecream.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.example.icecream.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// A null result covers a missing file, a stale file and a read error, and the
					// status extra tells receivers which one happened.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.example.icecream.Audioplayer_1598638443_c02f8aaf30.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.example.icecream.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.example.icecream.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if ("com.example.icecream.Audioplayer_1598638443_c02f8aaf30.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				final Playlist source = getLoadedPlaylist();

				if (source != null) {
					final String playlistId = source.id;
					// The expander combines these four resource arrays with the loaded playlist's
					// id, title, creator, info, description and image url.
					final int filesResId = intent.getIntExtra("com.example.icecream.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.example.icecream.PlaylistManager.extra.TITLES_RES_ID",
					                                           0);
					final int descriptionsResId = intent.getIntExtra(
							"com.example.icecream.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypeResId = intent.getIntExtra("com.example.icecream.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					                                              0);
					filename = intent.getStringExtra("com.example.icecream.PlaylistManager.extra.FILENAME");
					// Saving needs both a non-empty filename and the flag; with the flag true but
					// no filename this is false, so the expanded playlist is kept only in memory.
					final boolean saveAfterExpanding = filename != null && !("".equals(filename)) &&
					                                   intent.getBooleanExtra(
							                                   "com.example.icecream.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							                                   false);

					// A cancel that arrived before this point stops the expand before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					else if (source != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
									source.id,
									source.title);

							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypeResId);
								expander.creator = source.creator;
								expander.info = source.info;
								expander.description = source.description;
								expander.imageUrl = source.imageUrl;
								playlist = expander
										.expand(files, titles, descriptions, trackTypes)
										.getPlaylist();
							}
						}
					}

					// Cancellation is checked before the result, so a playlist built while a
					// cancel was in progress is dropped.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the playlist first, then it replaces the static loaded
						// playlist and is broadcast, and only then is it saved, so a failed save
						// still leaves it loaded.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.example.icecream.Audioplayer_1598638443_c02f8aaf30.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							broadcastIntent.putExtra("com.example.icecream.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// With no loaded playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.example.icecream.Audioplayer_1598638443_c02f8aaf30.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra("com.example.icecream.PlaylistManager.extra.FILENAME");
				// Saves whatever the static field holds, which may have been set by an earlier
				// service instance; a null value ends in ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			}
			else if ("com.example.icecream.Audioplayer_1598638443_c02f8aaf30.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before the intent is queued for
	 * onHandleIntent, so a cancel can reach work that is already running. The cancel intent is
	 * still passed on to super.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.example.icecream.Audioplayer_1598638443_c02f8aaf30.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Stopping the service also runs onDestroy, which cancels any loader or expander
				// that is still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
