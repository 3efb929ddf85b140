package com.zendero.icecream;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.zendero.icecream.Playlist.PlaylistExpander;
import com.zendero.icecream.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Performs background tasks to load, expand and save playlists.
 * Communicates status to other components by broadcasting Intents
 * and by storing the current status in the shared preferences.
 * 
 * A class extends IntentService, which creates a single worker
 * thread and dequeues a new request whenever the thread is free.
 */
public class Audioplayer_1598638441_3c9ecff606_PlaylistManager extends IntentService {

    public Audioplayer_1598638441_3c9ecff606_PlaylistManager() {
        // The name labels the single worker thread that runs onHandleIntent. Requests are handled
        // one at a time, in the order they arrive.
        super("Audioplayer_1598638441_3c9ecff606_PlaylistManager");
        this.localBroadcastManager = null;
        this.status               = PlaylistStatus.UNKNOWN;
    }

    private static final String ACTION_PREFIX =
        "com.zendero.icecream.Audioplayer_1598638441_3c9ecff606.PlaylistManager.";

    static final String ACTION_LOAD_PLAYLIST
        = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND_PLAYLIST
        = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE_PLAYLIST
        = ACTION_PREFIX + "action.SAVE";
    // Cancel a playlist loading or expansion operation.
    static final String ACTION_CANCEL_PLAYLIST
        = ACTION_PREFIX + "action.CANCEL";

    static final String BC_PLAYLIST_ERROR_TO_CLIENT
        = ACTION_PREFIX + "broadcast.ERROR";
    static final String BC_PLAYLIST_LOADED_TO_CLIENT
        = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BC_PLAYLIST_NOT_LOADED_TO_CLIENT
        = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BC_PLAYLIST_EXPANDED_TO_CLIENT
        = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BC_PLAYLIST_SAVED_TO_CLIENT
        = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    static final String EXTRA_PLAYLIST_FILENAME
        = "com.zendero.icecream.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID
        = "com.zendero.icecream.PlaylistManager.extra.PLAYLIST_ID";
    // For broadcasting the manager's current status.
    static final String EXTRA_PLAYLIST_STATUS
        = "com.zendero.icecream.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILES_RES_ID
        = "com.zendero.icecream.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID
        = "com.zendero.icecream.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID
        = "com.zendero.icecream.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID
        = "com.zendero.icecream.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING
        = "com.zendero.icecream.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_MAX_AGE
        = "com.zendero.icecream.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Contain a loader and expander that can be cancelled from the main thread.
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    // Shortcut to the most recently loaded or expanded playlist.
    private static Playlist currentPlaylist;

    // Cancels the loading or expansion operation.
    private volatile boolean cancelled;

    /**
     * Mirrors the value last written to preferences. broadcastError and broadcastPlaylistNotLoaded
     * send this field, so setStatus must run before them.
     */
    private volatile PlaylistStatus status;

    // Default max age for default playlist:
    // (1 day) x (24 hours/day) x (60 min/hour) x (60 sec/min) x (1000 millisec/sec)
    private static final long DEFAULT_MAX_AGE = 1L * 24L * 60L * 60L * 1000L;

    // Sends notifications only within this application, though it
    // is based on Intent.
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Status is shared through this preferences file, so other components can read it with the
     * static getters without binding to the service.
     */
    private static final String prefName =
        "com.zendero.icecream.Audioplayer_1598638441_3c9ecff606.PlaylistManager";

    private static final String KEY_PLAYLIST_STATUS
        = "STATUS";

    /**
     * Create an Intent that, when sent to this Service,
     * will load a playlist.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent =
            new Intent(ACTION_LOAD_PLAYLIST, null, context,
                Audioplayer_1598638441_3c9ecff606_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        // A max age of 0 accepts a playlist of any age.
        intent.putExtra(EXTRA_PLAYLIST_MAX_AGE,  0L);

        return intent;
    }

    /**
     * Creates a playlist from the filename parameter and returns the object.
     * 
     * A positive <tt>maxAgeMillis</tt> rejects a playlist older than that age
     * and sets the status to STALE.  Returns null if the playlist was not loaded.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        this.loader = new PlaylistLoader();
        if (this.loader != null) {
            try {
                // The clock is read before loading, so age is measured from the start of the load,
                // not from its end.
                final long parsedAtMillis = System.currentTimeMillis();

                this.loader.load(this, filename);

                // A cancelled or failed load returns null and leaves the status unchanged.
                if (! this.loader.isCancelled() && ! this.loader.hasError() ) {
                    // Test whether the playlist is "fresh" -- age < max age.
                    final long age = parsedAtMillis - loader.lastModified;

                    // Example: with maxAgeMillis 86,400,000 and a file modified 2 hours earlier,
                    // age is 7,200,000, so the playlist is FRESH. A negative age, from a timestamp
                    // later than the clock, is STALE whenever a max age is set.
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so clients
                // can tell the two apart through the status extra.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves the playlist to a permanent store.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null or empty filename fails before any write. The error broadcast carries the
        // filename as given and omits it when it is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, so a later cancel or onDestroy sees the save loader.
            // onDestroy leaves it alone while the status is SAVING.
            this.loader = new PlaylistLoader(playlist);

            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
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

    /**
     * Call this method to change the state of this Service.
     * Saves the value so that other components can query
     * the state.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // Written synchronously with commit, so a component that reads the preferences right
        // afterwards sees the new value.
        saveStatus(KEY_PLAYLIST_STATUS, status);
    }

    /**
     * Broadcasts to clients that the given playlist was saved.
     * @param filename The playlist's filename as a reference
     */
    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BC_PLAYLIST_SAVED_TO_CLIENT);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);

        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Just saves a setting in the app's preferences.  Used for communicating the
     * manager's status.
     */
    @SuppressLint("CommitPrefEdits")
    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs =
            getSharedPreferences(prefName, Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Stored by enum name and read back with valueOf. Renaming or removing a
                // PlaylistStatus constant makes getStatus throw on an old stored value.
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Announces an operation failure to clients.
     */
    private void broadcastError(final String filename,
        final String playlistID) {

        final Intent intent = new Intent();
        intent.setAction(BC_PLAYLIST_ERROR_TO_CLIENT);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status was set last, so callers set the failure status first.
        intent.putExtra(EXTRA_PLAYLIST_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        this.localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true if this manager is currently expanding a playlist.
     * The method queries a state saved in the application's preferences.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if this manager is currently loading or expanding a playlist.
     * The method queries a state saved in the application's preferences.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus s = getStatus(context);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if this manager is expanding a playlist or saving the
     * current playlist.  The method queries a state saved in the application's
     * preferences.
     */
    static boolean isBusy(final ContextWrapper context) {
        final PlaylistStatus s = getStatus(context);
        // LOADING does not count as busy here, so a load can be running while this returns false.
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns this manager's status from preferences.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus stat = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs =
            context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        // With no stored value yet, the status reads as UNKNOWN.
        if (prefs != null && prefs.contains(KEY_PLAYLIST_STATUS)) {
            stat = PlaylistStatus.valueOf(
                prefs.getString(KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return stat;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through this manager, and it is null until onCreate runs.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled, so a save in progress runs to completion.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.isPending() || this.loader.isRunning()) {
                    this.loader.state = PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Handles an Intent for loading, expanding or saving a playlist.
     * Broadcasts a status object to indicate success or failure of an
     * operation.  Only handles one operation at a time.
     * 
     * LOAD_PLAYLIST loads a playlist from the given filename.
     * EXPAND_PLAYLIST expands the current playlist from resources and
     * optionally saves it.
     * SAVE_PLAYLIST saves the current playlist.
     * CANCEL_PLAYLIST is handled by onStartCommand().
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                    intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // A missing max-age extra falls back to the one-day default, but createLoadIntent
                // always sends 0.
                long maxAge = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE, DEFAULT_MAX_AGE);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // Checked after loading returns. A cancel set from the main thread wins over a
                    // loaded playlist, which is then neither broadcast as loaded nor made current.
                    if (this.cancelled
                        || this.loader != null && this.loader.isCancelled()
                        || this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so a later change to the static field cannot swap the
                // playlist during expansion.
                final Playlist playlistToExpand = currentPlaylist;

                if (playlistToExpand != null) {
                    // All four array IDs must be supplied. A missing extra reads as 0, which names
                    // no resource, and getStringArray then throws.
                    final int filesResID =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                        intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                    // Saving after expansion needs both the flag and a non-empty filename;
                    // otherwise the expanded playlist is only broadcast.
                    final boolean saveExpanded =
                        (filename != null && ! "".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;

                    // Only a cancel that arrived before this point stops here. A later one is
                    // caught by the expander check below.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        final Resources res = getResources();

                        if (res != null) {
                            this.expander = new PlaylistExpander(
                                playlistToExpand.id, playlistToExpand.title);

                            if (this.expander != null) {
                                final String[] fileNames =
                                    res.getStringArray(filesResID);
                                final String[] titles =
                                    res.getStringArray(titlesResID);
                                final String[] descriptions =
                                    res.getStringArray(descriptionsResID);
                                final String[] trackTypes =
                                    res.getStringArray(trackTypesResID);

                                // The expanded playlist carries over the source playlist's
                                // metadata.
                                this.expander.creator = playlistToExpand.creator;
                                this.expander.imageUrl = playlistToExpand.imageUrl;
                                this.expander.description = playlistToExpand.description;
                                this.expander.info = playlistToExpand.info;

                                expandedPlaylist = this.expander.expand(fileNames, titles,
                                    descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }

                    // Report the results.
                    if (this.expander != null && this.expander.isCancelled()) {
                        // Cancellation is checked before the result, so a cancelled expansion is
                        // never reported as expanded, even if it returned a playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The order is: status EXPANDED, service notified, broadcast (which also
                        // makes the playlist current), then the optional save. The save moves the
                        // status on to SAVING and then SAVED or ERROR_SAVING.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveExpanded) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    }
                } else {
                    // There is no current playlist to expand, so the error carries neither a
                    // filename nor an ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again. An empty filename or no current playlist ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist,
                    intent.getStringExtra(EXTRA_PLAYLIST_FILENAME));
            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // Ignore: this is handled by onStartCommand().
            }
        }
    }

    /**
     * This is the only code that gets involved in cancelling either
     * 1) a loading operation, or
     * 2) an expansion operation.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // This runs on the main thread while onHandleIntent may be busy on the worker, which
            // is why loader, expander, cancelled and status are volatile. cancelled is never
            // cleared, so every later load or expand this instance handles reports cancelled.
            if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // Handled here instead of in onHandleIntent(), so that a
                // running operation can be interrupted.
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stopping triggers onDestroy, which cancels again whatever is still pending or
                // running.
                this.stopSelf();
            }
        }
        // The superclass still queues the cancel intent; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcasts to clients that a playlist was loaded.
     * @param playlist The playlist that was loaded
     * @param filename The playlist's filename as a reference
     */
    private void broadcastPlaylistLoaded(final String filename,
        final Playlist playlist) {

        // currentPlaylist is static, so the latest loaded or expanded playlist outlives this
        // service instance and is what the next EXPAND and SAVE use.
        if (playlist != null) {
            // Remember for convenience: this is the current Playlist.
            currentPlaylist = playlist;

            final Intent intent = new Intent();
            intent.setAction(BC_PLAYLIST_LOADED_TO_CLIENT);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            this.localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcasts to clients that a playlist was expanded.
     * @param playlist The playlist to broadcast
     */
    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BC_PLAYLIST_EXPANDED_TO_CLIENT);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Remember for convenience: this is the current Playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            this.localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcasts a message that the playlist was not loaded,
     * together with the manager's current status.
     */
    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BC_PLAYLIST_NOT_LOADED_TO_CLIENT);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells clients why nothing loaded, such as STALE, NOT_FOUND or ERROR_LOADING.
        intent.putExtra(EXTRA_PLAYLIST_STATUS, this.status.name());
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);

        this.localBroadcastManager.sendBroadcast(intent);
    }
}
