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
 * Runs tasks loading, expanding and saving playlists.
 */
public class Audioplayer_1598638443_a3d8fba730_PlaylistManager extends IntentService {
    /**
     * The action for loading a playlist asynchronously
     */
    public static final String ACTION_LOAD = "com.zendero.icecream.Audioplayer_1598638443_a3d8fba730.PlaylistManager.action.LOAD";
    /**
     * The action for expanding a playlist asynchronously
     */
    public static final String ACTION_EXPAND = "com.zendero.icecream.Audioplayer_1598638443_a3d8fba730.PlaylistManager.action.EXPAND";
    /**
     * The action for saving a playlist asynchronously
     */
    public static final String ACTION_SAVE = "com.zendero.icecream.Audioplayer_1598638443_a3d8fba730.PlaylistManager.action.SAVE";
    /**
     * The action for cancelling any playlist operation asynchronously
     */
    public static final String ACTION_CANCEL = "com.zendero.icecream.Audioplayer_1598638443_a3d8fba730.PlaylistManager.action.CANCEL";
    /**
     * The extra for the playlist file name.
     */
    public static final String EXTRA_FILENAME = "com.zendero.icecream.PlaylistManager.extra.FILENAME";
    /**
     * The extra for the resource id of the array of the file names of all of the items in the playlist
     */
    public static final String EXTRA_FILES_RES_ID = "com.zendero.icecream.PlaylistManager.extra.FILES_RES_ID";
    /**
     * The extra for the resource id of the array of the title names of all of the items in the playlist.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.zendero.icecream.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * The extra for the resource id of the array of the descriptions of all of the items in the playlist
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zendero.icecream.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * The extra for the resource id of the array of the track types of all of the items in the playlist
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zendero.icecream.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * The extra indicating whether the expanded playlist should be saved to the given file name afterwards.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zendero.icecream.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The extra for the status describing the current playlist state
     */
    public static final String EXTRA_STATUS = "com.zendero.icecream.PlaylistManager.extra.STATUS";
    /**
     * The extra for the playlist ID.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.zendero.icecream.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The extra for the (maximum) age in milliseconds of a playlist when it is loaded.
     * If the playlist is older than this, it is not returned and the status is set to STALE.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.zendero.icecream.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The action for broadcast for indicating that the playlist has been loaded
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.zendero.icecream.Audioplayer_1598638443_a3d8fba730.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends without a playlist and was not cancelled. EXTRA_STATUS tells the cases
     * apart: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader reported an error without
     * throwing.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zendero.icecream.Audioplayer_1598638443_a3d8fba730.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * The action for broadcast for indicating that the playlist has been expanded
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.zendero.icecream.Audioplayer_1598638443_a3d8fba730.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * The action for broadcast for indicating that the playlist has been saved
     */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.zendero.icecream.Audioplayer_1598638443_a3d8fba730.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * The action for broadcast for indicating an error has occurred while doing some operation on a playlist
     */
    public static final String BROADCAST_ERROR = "com.zendero.icecream.Audioplayer_1598638443_a3d8fba730.PlaylistManager.broadcast.ERROR";
    /**
     * Serves as both the preferences file name and the action prefix. The status is persisted in
     * this file under the key "STATUS".
     */
    private static final String PREFS_NAME = "com.zendero.icecream.Audioplayer_1598638443_a3d8fba730.PlaylistManager";
    /**
     * Volatile because the worker thread writes these and onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static, so it outlives a single service instance. Expand and save read it; a successful load
     * or expansion replaces it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the last status passed to setStatus. Broadcasts copy this field, so setStatus has to
     * run before any broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Never reset once set. For the rest of this instance, loads report CANCELLED_LOADING and
     * expansions stop before starting.
     */
    private volatile boolean cancelled;

    /**
     * The name passed to super names the worker thread.
     */
    public Audioplayer_1598638443_a3d8fba730_PlaylistManager() {
        super("Audioplayer_1598638443_a3d8fba730_PlaylistManager");
    }

    /**
     * Get a prefix for playlist specific Audioplayer actions such as loading / expanding / saving playlists, or getting status.
     *
     * @return The prefix for an Audioplayer playlist action.
     */
    public static String getActionPrefix() {
        // Example: getActionPrefix() + "action.LOAD" equals ACTION_LOAD. The same holds for the
        // other action and broadcast constants.
        return PREFS_NAME + ".";
    }

    /**
     * Returns UNKNOWN when no status is stored. valueOf throws IllegalArgumentException if the
     * stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus =
                    PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Checks if any playlist loading or expanding operation is under way.
     *
     * @param contextWrapper A ContextWrapper for accessing the shared preferences shared by this application
     * @return Whether the playlist is being loaded or expanded, {@code false} if not.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // The stored status persists, so a run that never reached a final setStatus still reads as
        // LOADING or EXPANDING here.
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if any playlist expanding operation is under way.
     *
     * @param contextWrapper A ContextWrapper for accessing the shared preferences shared by this application
     * @return Whether the playlist is being expanded, {@code false} if not.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if any playlist saving or expanding operation is under way.
     *
     * @param contextWrapper A ContextWrapper for accessing the shared preferences shared by this application
     * @return Whether the playlist is being saved or expanded, {@code false} if not.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * An age limit of 0 turns the staleness check off. Leaving the extra out instead gets
     * onHandleIntent's 24-hour default.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1598638443_a3d8fba730_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from a file with a {@code PlaylistLoader}.
     *
     * @param filename        The name of the file from which the playlist will be loaded.
     * @param maxAgeMilliSecs The maximum age the loaded playlist may have; 0 or less accepts any age.
     * @return The loaded playlist, or {@code null} if it is stale or could not be loaded.
     */
    private Playlist loadPlaylist(final String filename,
                                  long maxAgeMilliSecs) {
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The age is measured from the moment before the file is read.
                final long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load sets no status here and returns null; onHandleIntent
                // decides what to report.
                if (!loader.isCancelled() && !loader.hasError()) {
                    long playlistAge = currentTime - loader.lastModified;
                    // A negative age (lastModified in the future) also counts as stale. Example: a
                    // limit of 86400000 and a file written 25 h ago give an age of 90000000, so
                    // STALE is set and null is returned.
                    if (maxAgeMilliSecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        newPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist before currentPlaylist is replaced
                        // in onPlaylistLoaded.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Updates the field and the preferences together, so status readers in other components and
     * the broadcast extras agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty input fails before any write is attempted. broadcastError leaves out a
        // null filename.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The save goes through the loader field so that a cancel request can reach it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void saveStatus(String preferenceKey, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(preferenceKey, playlistStatus.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the next step. Its boolean result is ignored.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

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
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running; only loads and expansions are cancelled here.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService runs this on its single worker thread, one intent at a time, in arrival
        // order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to 86400000 ms, which is 24 hours.
                long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliSeconds);
                    // A cancel flag on any of these counts, including one on an expander left over
                    // from an earlier intent in this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist != null) {
                        onPlaylistLoaded(newPlaylist, filename);
                    } else {
                        Intent broadCastIntent = new Intent();
                        broadCastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadCastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadCastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadCastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                // Takes a snapshot of the static playlist so a reassignment during expansion does
                // not change this run.
                Playlist currentPlaylist = Audioplayer_1598638443_a3d8fba730_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = currentPlaylist.id;
                    // Missing ids default to 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so all four extras are required.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save follows only when the flag is true and the filename is non-empty.
                    boolean saveAfterExpanding = filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Resources resources = null;
                    String[] files = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypes = null;
                    Playlist expandedPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            resources = getResources();
                        }
                        if (resources != null) {
                            expander =
                                    new Playlist.PlaylistExpander(currentPlaylist.id,
                                            currentPlaylist.title);
                            if (expander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description =
                                        currentPlaylist.description;
                                expander.imageUrl =
                                        currentPlaylist.imageUrl;
                                expander.creator =
                                        currentPlaylist.creator;
                                expander.info =
                                        currentPlaylist.info;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }
                    // A run cancelled while expanding falls through to these checks as well
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the broadcast goes out and before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        onPlaylistExpanded(expandedPlaylist, filename, saveAfterExpanding);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the last load or expansion left in currentPlaylist. A null
                // playlist ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    private void onPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent broadCastIntent = new Intent();
            broadCastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before the broadcast is sent, so receivers calling getCurrentPlaylist get
            // the new playlist.
            currentPlaylist = playlist;
            broadCastIntent.putExtra(EXTRA_FILENAME, filename);
            broadCastIntent.putExtra(EXTRA_PLAYLIST_ID,
                    playlist.id);
            broadcastManager.sendBroadcast(broadCastIntent);
        }
    }

    private void onPlaylistExpanded(Playlist expandedPlaylist,
            String filename, boolean saveAfterExpanding) {
        if (expandedPlaylist != null) {
            Intent broadCastIntent = new Intent();
            broadCastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            broadCastIntent.putExtra(EXTRA_PLAYLIST_ID,
                    expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadCastIntent);
        }
        // Runs on the same worker thread after the broadcast, so the status moves from EXPANDED to
        // SAVING to SAVED or ERROR_SAVING.
        if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, filename);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state directly; the expander uses
                    // cancel().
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
}
