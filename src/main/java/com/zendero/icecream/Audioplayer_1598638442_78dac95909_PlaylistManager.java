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

/**
 * An {@link IntentService} subclass for loading, expanding and saving {@link Playlist}s on a
 * background thread.
 */
public class Audioplayer_1598638442_78dac95909_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "com.zendero.icecream.Audioplayer_1598638442_78dac95909.PlaylistManager.";
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	/**
	 * The current <code>{@link PlaylistStatus}</code>.
	 */
	static final String EXTRA_STATUS = "com.zendero.icecream.PlaylistManager.extra.STATUS";
	
	/**
	 * The most recently loaded, or expanded, <code>{@link Playlist}</code>.
	 */
	private static Playlist currentPlaylist = null;
	
	// ACTIONS
	/**
	 * Used to action a <code>LOAD</code> for this <code>PlaylistManager</code> to load a
	 * <code>{@link Playlist}</code> from file.
	 */
	static final String ACTION_LOAD	= ACTION_PREFIX + "action.LOAD";
	
	/**
	 * Used to action an <code>EXPAND</code> for this <code>PlaylistManager</code> to expand the
	 * current <code>{@link Playlist}</code> from string array resources.
	 */
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	/**
	 * Used to action a <code>CANCEL</code> for this <code>PlaylistManager</code> to cancel a
	 * running load/expand.
	 */
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Used to action a <code>SAVE</code> for this <code>PlaylistManager</code> to save a
	 * <code>{@link Playlist}</code> to file.
	 */
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	// EXTRAS FOR ACTIONS
	/**
	 * Name of the file that is read or written for the <code>{@link Playlist}</code>.
	 */
	private static final String EXTRA_FILENAME = "com.zendero.icecream.PlaylistManager.extra.FILENAME";
	
	/**
	 * The id of the loaded or expanded <code>{@link Playlist}</code>.
	 */
	static final String EXTRA_PLAYLIST_ID = "com.zendero.icecream.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Maximum age in milliseconds of the <code>{@link Playlist}</code> file for it not to be
	 * considered stale. If <code>0</code>, the playlist is never considered stale.
	 */
	static final String EXTRA_MAX_AGE = "com.zendero.icecream.PlaylistManager.extra.MAX_AGE_MILLISECS" ;
	
	/**
	 * When expanding a <code>{@link Playlist}</code>, the resource ids of the string arrays to
	 * expand it from, and whether it is to be saved once expanded.
	 */
	private static final String EXTRA_FILE_RES_ID = "com.zendero.icecream.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLE_RES_ID = "com.zendero.icecream.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTION_RES_ID = "com.zendero.icecream.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TYPE_RES_ID = "com.zendero.icecream.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_PLAYLIST = "com.zendero.icecream.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Broadcast sent when a <code>{@link Playlist}</code> has been saved to file.
	 */
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	/**
	 * Broadcast sent when a <code>{@link Playlist}</code> has been loaded.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	
	/**
	 * Broadcast sent when a <code>{@link Playlist}</code> has been expanded.
	 */
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	/**
	 * Broadcast sent when a <code>{@link Playlist}</code> has <em>not</em> been
	 * successfully loaded.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	/**
	 * Broadcast sent when loading, expanding or saving failed or was cancelled.
	 */
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * The worker fields are volatile because onHandleIntent writes them on the worker thread while
	 * onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile boolean cancelled = false;
	
	private LocalBroadcastManager broadcaster;

	/**
	 * Returns an <code>{@link Intent}</code> suitable for use in an
	 * <code>{@link Context#startService(Intent)}</code> call to load a
	 * <code>{@link Playlist}</code> from file.
	 * @param context
	 *            A context.
	 * @param fileName
	 *            The name of the file in which the <code>Playlist</code> is encoded.
	 * @return An <code>Intent</code> suitable for use in a call to <code>startService(Intent)</code> to
	 * load the specified <code>Playlist</code> file.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		// An explicit component intent, so only this service receives the action.
		Intent loadPlaylistIntent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1598638442_78dac95909_PlaylistManager.class);
		loadPlaylistIntent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 means the playlist is never considered stale.
		loadPlaylistIntent.putExtra(EXTRA_MAX_AGE, 0L);
		return loadPlaylistIntent;
	}
	
	/**
	 * Returns the current <dfn>status</dfn> of the <code>PlaylistManager</code>.
	 * @param caller
	 *            A wrapper object whose {@link SharedPreferences} hold the <dfn>status</dfn>
	 *            of the <code>PlaylistManager</code>.
	 * @return The current <dfn>status</dfn> of the <code>PlaylistManager</code>.
	 */
	static PlaylistStatus getStatus(final ContextWrapper caller) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preferences file name must match the one in putStatus, or the stored status is
		// never found.
		SharedPreferences prefs = caller.getSharedPreferences("com.zendero.icecream.Audioplayer_1598638442_78dac95909.PlaylistManager", MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * @return The <em>Prefix</em> that will be used for Intent "Actions".
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * The playlist is static, so it is shared by every instance and outlives the service.
	 */
	static void setPlaylist(Playlist playlist) {
		Audioplayer_1598638442_78dac95909_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * @return The most recently loaded, or expanded, <code>{@link Playlist}</code>.
	 */
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Whether the <code>{@link Playlist}</code> is currently being expanded.
	 * @param caller
	 * 			  A <code>ContextWrapper</code> object whose {@link SharedPreferences} hold the
	 *            {@link PlaylistStatus}.
	 * @return Whether the <code>{@link Playlist}</code> is currently being expanded.
	 */
	static boolean isExpanding(final ContextWrapper caller) {
		return  getStatus(caller) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Whether the <code>{@link Playlist}</code> file is currently being loaded or expanded.
	 * @param caller
	 *            A wrapper object whose {@link SharedPreferences} hold the <dfn>status</dfn>
	 *            of the <code>PlaylistManager</code>.
	 * @return Whether the <code>{@link Playlist}</code> is currently being loaded or expanded.
	 */
	static boolean isLoading(final ContextWrapper caller) {
		PlaylistStatus status = getStatus(caller);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Whether the <code>{@link Playlist}</code> is currently being expanded or saved to file.
	 * @param caller
	 *            A wrapper object whose {@link SharedPreferences} hold the <dfn>status</dfn>
	 *            of the <code>PlaylistManager</code>.
	 * @return Whether the Playlist is busy expanding or saving itself to a file.
	 */
	static boolean isBusy(final ContextWrapper caller) {
		PlaylistStatus status = getStatus(caller);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Creates an {@link IntentService}.
	 */
	public Audioplayer_1598638442_78dac95909_PlaylistManager() {
		super("Audioplayer_1598638442_78dac95909_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel a running load unless saving, and a running expand.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {		
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				if(filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// A result that arrives after a cancel is dropped, even if the load itself
					// completed.
					if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if(loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent loadBroadcastIntent = new Intent();
								loadBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only on success; a failed load keeps
								// the previous playlist.
								currentPlaylist = loadedPlaylist;
								loadBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
								loadBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								broadcaster.sendBroadcast(loadBroadcastIntent);
							}
						} else {
							Intent loadBroadcastIntent = new Intent();
							loadBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							loadBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING when the loader reported an error
							// without throwing.
							loadBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
							loadBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(loadBroadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
				} else {
					// A null or empty filename is treated as a load error and sends no NOT_LOADED
					// broadcast.
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			} else {
				if (ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					Playlist playlist = currentPlaylist;
					if(playlist != null) {
						final String playlistId = playlist.id;
						// A missing resource id stays 0. All four arrays are read below, so all
						// four ids must be supplied.
						final int filesResId = intent.getIntExtra(EXTRA_FILE_RES_ID, 0);
						final int titlesResId = intent.getIntExtra(EXTRA_TITLE_RES_ID, 0);
						final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTION_RES_ID, 0);
						final int typesResId = intent.getIntExtra(EXTRA_TYPE_RES_ID, 0);
						// getStringExtra() returns a null if the Extra could not be found
						final String simpleFileName = intent.getStringExtra(EXTRA_FILENAME);
						// A save happens only with a non-empty filename and the save flag set; the
						// flag defaults to false.
						final boolean saveAfterExpanding = (simpleFileName != null && !"".equals(simpleFileName) && intent.getBooleanExtra(EXTRA_SAVE_PLAYLIST, false));
						Playlist expandedPlaylist = null;
						// cancelled is never reset on this instance, so after a cancel every later
						// expand is refused.
						if(cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							sendErrorBroadcast(null, playlist.id);
							return;
						} else if(playlist != null) {
							Resources resources = getResources();
							if(resources != null) {
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descsResId);
									final String[] types = resources.getStringArray(typesResId);
									expander.description = playlist.description;
									expander.imageUrl = playlist.imageUrl;
									expander.creator = playlist.creator;
									expander.info = playlist.info;
									expandedPlaylist = expander.expand(files, titles, descriptions,
											types).getPlaylist();
								}
							}
						}
						// The cancel check comes first, so a cancelled expand reports an error
						// even if a playlist was produced.
						if(expander != null && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							sendErrorBroadcast(null, playlistId);
						} else {
							if(expandedPlaylist != null) {
								setStatus(PlaylistStatus.EXPANDED);
								// AudioService is told before the broadcast is sent and before any
								// save.
								AudioService.onPlaylistExpanded(expandedPlaylist);
								if(expandedPlaylist != null) {
									Intent expandBroadcastIntent = new Intent();
									expandBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
									expandBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									currentPlaylist = expandedPlaylist;
									expandBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
									broadcaster.sendBroadcast(expandBroadcastIntent);
								}
								// Saving overwrites the status, so after an expand-and-save the
								// final status is SAVED or ERROR_SAVING, not EXPANDED.
								if(saveAfterExpanding) savePlaylist(expandedPlaylist, simpleFileName);
							} else {
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								sendErrorBroadcast(null, playlistId);
							}
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, null);
					}
				} else {
					if (ACTION_SAVE.equals(action)) {
						setStatus(PlaylistStatus.SAVING);
						// A null current playlist or an empty filename ends in ERROR_SAVING with
						// an error broadcast.
						savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
					} else {
						if (ACTION_CANCEL.equals(action)) {
							// Cancelling is handled in onStartCommand().
						}
					}
				}
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			// Cancel is handled here, on the main thread, because onHandleIntent runs queued
			// intents one at a time and would only see this one after the running load or expand
			// had finished.
			if(ACTION_CANCEL != null && ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null)	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if(expander != null)	expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent still goes to super, so it is also queued and later reaches
		// onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	private void putStatus(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.zendero.icecream.Audioplayer_1598638442_78dac95909.PlaylistManager", MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if(ed != null) {
				ed.putString(name, status.name());
				// commit() writes before returning, which is acceptable because this runs on the
				// worker thread.
				ed.commit();
			}
		}
	}
	
	/**
	 * The field serves this instance; the preferences copy lets other components read the status
	 * through getStatus without reaching the service.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus("STATUS", newStatus);
	}
	
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent errorBroadcastIntent = new Intent();
		errorBroadcastIntent.setAction(BROADCAST_ERROR);
		errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The extra carries the status at send time, so callers set the status before calling
		// this.
		errorBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			errorBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			errorBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorBroadcastIntent);
	}
	
	private void sendSavedBroadcast(String filename) {
		Intent saveBroadcastIntent = new Intent();
		saveBroadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		saveBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		saveBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(saveBroadcastIntent);
	}
	
	private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Each load gets a new loader, so cancel and onDestroy always act on the latest one.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Time is taken before loading, so the time spent loading does not add to the age.
				final long timeNow = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.hasError()) {
					boolean isStale = false;
					final long age = timeNow - loader.lastModified;
					// With a max age of 0 or less, a file is never stale. Example: a max age of
					// 86,400,000 and a file modified 25 hours ago give an age of 90,000,000, so it
					// is STALE. A negative age, meaning a modification time in the future, is also
					// stale.
					if(maxAgeMillis > 0) {
						if(age < 0 || age > maxAgeMillis) {
							isStale = true;
						}
					}
					if(!isStale) {
						// Only a fresh file yields a playlist. A stale one returns null, so the
						// caller sends NOT_LOADED with status STALE.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// This catch must stay before IOException because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
					return;
				} catch(IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		// Reached on bad arguments or a failed write; every successful save has already returned.
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}
}
