/*
 * Loads, expands and saves a playlist as an intent service, handling one request at a time on its
 * worker thread and reporting each outcome through local broadcasts. Every step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so other components
 * can query progress through the static readStatus helpers. The last loaded or expanded playlist
 * is held in a static field, and ACTION_EXPAND and ACTION_SAVE both work on that copy, so a load
 * or setLoadedPlaylist must come first. Cancel requests are acted on in onStartCommand on the main
 * thread, which flags the current loader or expander that the worker thread checks.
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

public class Audioplayer_1598638442_48fd1124cc_PlaylistManager extends IntentService {

    /**
     * Private preferences file holding the last status under the STATUS key; readStatus and
     * saveStatus both open it.
     */
    private static final String PREFS_FILENAME =
            "com.zendero.icecream.Audioplayer_1598638442_48fd1124cc.PlaylistManager";
    private static final String ACTION_PREFIX =
            "com.zendero.icecream.Audioplayer_1598638442_48fd1124cc.PlaylistManager.";

    private static final String STATUS = "STATUS";

    /**
     * Volatile because the main thread reads these in onStartCommand and onDestroy while the
     * worker thread replaces them in onHandleIntent.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Last status passed to setStatus; broadcasts report its name, and onDestroy checks it so a
     * loader that is saving is not cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Tracks whether the user has requested the cancellation of a loading/expanding
     * operation.
     */
    private volatile boolean cancelled;

    /**
     * ACTION_LOAD, ACTION_SAVE and ACTION_EXPAND are handled in onHandleIntent, while
     * ACTION_CANCEL takes effect earlier, in onStartCommand.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String EXTRA_FILENAME = "com.zendero.icecream.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.zendero.icecream.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.zendero.icecream.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zendero.icecream.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zendero.icecream.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zendero.icecream.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.zendero.icecream.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.zendero.icecream.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.zendero.icecream.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * LOADED carries filename and playlist id, NOT_LOADED the status and filename, EXPANDED the
     * id, SAVED the filename, and ERROR the status plus whichever of filename and id is non-null.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * This is kept in memory so that it is available when we are expanding it.
     */
    private static Playlist loadedPlaylist;

    /**
     * The simple class name is used as the name of the IntentService worker thread.
     */
    public Audioplayer_1598638442_48fd1124cc_PlaylistManager() {
        super(Audioplayer_1598638442_48fd1124cc_PlaylistManager.class.getSimpleName());
    }

    /**
     * Returns UNKNOWN when no status was ever stored; otherwise the stored name is parsed with
     * valueOf, which throws IllegalArgumentException for text that is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus resultStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PREFS_FILENAME, MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                String statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                resultStatus = PlaylistStatus.valueOf(statusName);
            }
        }

        return resultStatus;
    }

    /**
     * These helpers read the persisted status, not the field, so they work from any component
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Whether the last stored status is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Whether the last stored status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns null until a load or expansion succeeds or setLoadedPlaylist is called.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Keeps the field, used by broadcasts and onDestroy, in step with the persisted value, used by
     * readStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // writes to the private SharedPreferences
        saveStatus(STATUS, newStatus);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled; every broadcast in this class goes through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread for each start request, before the intent is queued, so a cancel can
     * reach work already running on the worker thread; the queued cancel intent itself does
     * nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Cancel whatever is running, then stop the service.
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf with no start id stops the service even with requests still queued,
                // which leads to onDestroy.
                stopSelf();
            }
        }

        // The superclass call queues the intent, a cancel included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A pending or running loader is cancelled unless the status is SAVING, so a save in progress
     * is not marked cancelled; a pending or running expander is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() ||
                        playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isPending() ||
                    playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Each branch sets its in-progress status first, so readStatus reports LOADING, SAVING or
     * EXPANDING before the work ends.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default max age is one day: 1000 × 60 × 60 × 24 = 86,400,000 ms.
                // createLoadIntent sends 0 instead, which turns the staleness check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel request may have come in while loading.
                    if (cancelled
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // A null playlist means loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING, or
                    // the loader reported an error, which leaves LOADING; NOT_LOADED carries
                    // whichever status is current.
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast is sent, so receivers
                            // calling getLoadedPlaylist find it.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename skips loading altogether.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the in-memory playlist; savePlaylist reports ERROR_SAVING when nothing is
                // loaded or the filename is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist kept in memory by the last load.
                final Playlist existingPlaylist = loadedPlaylist;
                if (existingPlaylist != null) {
                    String playlistId = existingPlaylist.id;
                    // These ids go straight to getStringArray, so the caller must supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Whether we save or not depends on whether we have a filename and what
                    // the activity had requested.
                    final boolean saveAfterExpanding = (filename != null) && (!"".equals(filename))  &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // A cancel received before this point ends expansion before any expander is
                    // built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                        return;
                    } else {
                        if (existingPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander is published in the volatile field before expand
                                // runs, so a cancel from the main thread can reach it.
                                playlistExpander =
                                        new Playlist.PlaylistExpander(existingPlaylist.id,
                                                existingPlaylist.title);
                                if (playlistExpander != null) {
                                    String[] expandedFilenames =
                                            resources.getStringArray(filesResId);
                                    String[] expandedTitles =
                                            resources.getStringArray(titlesResId);
                                    String[] expandedDescriptions =
                                            resources.getStringArray(descriptionsResId);
                                    String[] expandedTrackTypes =
                                            resources.getStringArray(trackTypesResId);

                                    // Image, creator, description and info are carried over from
                                    // the loaded playlist; the tracks come from the four arrays.
                                    playlistExpander.imageUrl = existingPlaylist.imageUrl;
                                    playlistExpander.creator = existingPlaylist.creator;
                                    playlistExpander.description = existingPlaylist.description;
                                    playlistExpander.info = existingPlaylist.info;
                                    expandedPlaylist =
                                            playlistExpander
                                                    .expand(
                                                            expandedFilenames,
                                                            expandedTitles,
                                                            expandedDescriptions,
                                                            expandedTrackTypes)
                                                    .getPlaylist();
                                }
                            }
                        }
                    }

                    // Checked after expand returns, so cancellation takes precedence even when a
                    // playlist was produced.
                    if (playlistExpander != null) {
                        if (playlistExpander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                            return;
                        }
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast is sent and before
                        // loadedPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so a later
                            // ACTION_SAVE or ACTION_EXPAND works on it.
                            loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving follows the EXPANDED broadcast, so receivers get EXPANDED and
                        // then SAVED or ERROR, and the status moves on from EXPANDED to SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist in memory, so the error broadcast carries neither filename nor
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * Returns the playlist only when the file loads without a cancel or an error and is fresh
     * enough. Otherwise it returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING,
     * or left unchanged after a cancel or loader error. The loader is published in the volatile
     * field first, so onStartCommand and onDestroy can cancel it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is read before loading, and the age is measured from it.
                long currentTimeMilliSecs = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled()
                        || playlistLoader.hasError()) {
                    // Nothing to read.
                } else {
                    // For example, a file last modified two days ago with the one-day default
                    // gives 172,800,000 > 86,400,000, so the status becomes STALE.
                    long playlistAge =
                            currentTimeMilliSecs - playlistLoader.lastModified;
                    // A max age of zero or less turns the staleness check off.
                    if (maxAgeMilliSecs > 0) {
                        // A negative age means the clock was changed; treat it as stale.
                        if (playlistAge < 0 || playlistAge > maxAgeMilliSecs) {
                            setStatus(PlaylistStatus.STALE);
                            return result;
                        }
                    }
                    result = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified only after the status turns FRESH.
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Replaces the static playlist that later ACTION_SAVE and ACTION_EXPAND requests work on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Reports ERROR_SAVING for a null playlist or a null or empty filename. Otherwise it wraps the
     * playlist in a new loader, published to the field that onDestroy checks, and writes it.
     * Success sets SAVED and broadcasts SAVED, while an IOException falls through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set again here because the expand branch calls this directly while the status is
        // EXPANDED.
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);

        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
            return;
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status name is read from the field, so callers set the error status before calling; a
     * null filename or id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    // Stores the status under the given key in the private preferences.
    private void saveStatus(String key, PlaylistStatus value) {

        SharedPreferences prefs = getSharedPreferences(
                PREFS_FILENAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so readStatus sees the new value once setStatus
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * Builds an explicit ACTION_LOAD intent for this service with a max age of 0, which turns the
     * staleness check off so any readable file is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1598638442_48fd1124cc_PlaylistManager.class);

        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }
}
