/*
 * Background service that loads, expands and saves playlists. The three actions are queued intents
 * handled one at a time by onHandleIntent, while a cancel intent is acted on at once in
 * onStartCommand. Progress is kept twice: in a volatile field that broadcasts report, and in
 * SharedPreferences so other components can poll it with the static is* queries. Each outcome goes
 * out as a local broadcast. The static currentPlaylist ties the actions together: a successful
 * load or expand sets it, and a later expand or save reads it, so one of those (or
 * setCurrentPlaylist) must come first.
 */
package com.zendero.icecream;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1598638439_5f153b04f4_PlaylistManager extends IntentService {
	private static final String PREFS_NAME = "com.example.icecream.Audioplayer_1598638439_5f153b04f4.PlaylistManager";

	private static final String ACTION_LOAD = "com.example.icecream.Audioplayer_1598638439_5f153b04f4.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.example.icecream.Audioplayer_1598638439_5f153b04f4.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.example.icecream.Audioplayer_1598638439_5f153b04f4.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.example.icecream.Audioplayer_1598638439_5f153b04f4.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.example.icecream.Audioplayer_1598638439_5f153b04f4.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.icecream.Audioplayer_1598638439_5f153b04f4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.icecream.Audioplayer_1598638439_5f153b04f4.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.example.icecream.Audioplayer_1598638439_5f153b04f4.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.example.icecream.Audioplayer_1598638439_5f153b04f4.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.example.icecream.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.icecream.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.example.icecream.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.example.icecream.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.example.icecream.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.example.icecream.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.icecream.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.icecream.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.icecream.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Used only when a load intent lacks the max-age extra; createLoadIntent always puts 0
	 * instead.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * loader and expander are volatile because onStartCommand and onDestroy on the main thread
	 * cancel them while the worker thread may be running them.
	 */
	private volatile Playlist.PlaylistLoader loader; 
	private volatile Playlist.PlaylistExpander expander; 
	/**
	 * Static, so it outlives a service instance between intents.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager localBroadcastManager;
	private volatile boolean cancelled;
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1598638439_5f153b04f4_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the staleness check, because loadPlaylist compares ages only when maxAge
		// is greater than 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0); // no max
		return intent;
	}

	public Audioplayer_1598638439_5f153b04f4_PlaylistManager() {
		super("Audioplayer_1598638439_5f153b04f4_PlaylistManager");
	}
	
	/**
	 * These queries read the persisted status, not the field, so they need no service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// An empty or missing filename fails at once with ERROR_LOADING; the error
				// broadcast then carries no filename.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading returns, so a cancel that arrives
					// mid-load reports CANCELLED_LOADING even if a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else if(playlist != null) {
						// sendPlaylistLoadedBroadcast itself chooses between the loaded and
						// not-loaded broadcasts according to whether playlist is null.
						sendPlaylistLoadedBroadcast(filename, playlist);
					} else {
						sendPlaylistLoadedBroadcast(filename, playlist);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// All four array IDs must be supplied; a missing extra yields 0, which
					// getStringArray rejects with Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after the expand happens only when a non-empty filename is present
					// and the flag is true.
					boolean saveAfterExpanding = filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] types = resources.getStringArray(trackTypesResId);
									// The expanded playlist keeps the source playlist's creator,
									// image, description and info.
									expander.creator = playlist.creator;
									expander.imageUrl = playlist.imageUrl;
									expander.description = playlist.description;
									expander.info = playlist.info;
									expandedPlaylist = expander.expand(files, titles, descriptions, types).getPlaylist();
								}
							}
						}
					}

					// A cancel on the expander wins over any result it returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service is told before the broadcast goes out, and the save
						// follows, so the status moves from EXPANDED on to SAVING and then SAVED
						// or ERROR_SAVING.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						sendPlaylistExpandedBroadcast(expandedPlaylist);
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {}
		} 
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * Returns a playlist only when it loads cleanly and is fresh enough. Otherwise it returns null
	 * with status STALE, NOT_FOUND or ERROR_LOADING, or with status still LOADING if the loader
	 * was cancelled or flagged an error. For example, with maxAge 1000 and lastModified 5000 ms
	 * before now, age is 5000, which exceeds 1000, so the status becomes STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent loading does not count
				// toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasError()) {
					long age = now - loader.lastModified;
					// A negative age means lastModified lies in the future; when a max age is set,
					// that also counts as stale.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private static SharedPreferences getStatusPrefs(ContextWrapper context) {
		return context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * Replaces the loader field with one wrapping the playlist; onDestroy leaves that loader alone
	 * while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this,filename);
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSavedBroadcast(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(filename, null);
				}
			}
		}
	}

	private void writeStatus(String name, PlaylistStatus value) {
		SharedPreferences prefs = getStatusPrefs(this);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored by enum name so that readStatus can turn it back with valueOf; commit
				// writes synchronously, so pollers see the new value straight away.
				editor.putString(name, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN until a status has been written.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = getStatusPrefs(context);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * The field feeds EXTRA_STATUS in broadcasts and the preference feeds the static queries, so
	 * both must always change together.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(PREF_STATUS, status);
	}

	private void sendPlaylistLoadedBroadcast(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist changes only here and in the expanded broadcast and
			// setCurrentPlaylist, so a failed load leaves the previous playlist in place.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		} else {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status lets receivers tell STALE, NOT_FOUND, ERROR_LOADING and a cancelled load
			// (still LOADING) apart.
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILENAME, filename);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	private void sendPlaylistExpandedBroadcast(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	private void sendPlaylistSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Filename and playlist ID are attached only when non-null, so receivers must allow for either
	 * to be absent.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled, so a save already in progress can finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	public static String getPreferencesName() {
		return PREFS_NAME;
	}

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Lets other components supply the playlist that a later expand or save will work on.
	 */
	static void setCurrentPlaylist(
			Playlist playlist) {
		Audioplayer_1598638439_5f153b04f4_PlaylistManager.currentPlaylist = playlist;
	}

}
