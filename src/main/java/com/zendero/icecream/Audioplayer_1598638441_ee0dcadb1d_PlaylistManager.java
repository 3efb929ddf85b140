/*
 * A background intent service that loads a playlist from a file, expands it from string-array
 * resources and saves it, handling one request at a time on its worker thread. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, so other components can query
 * progress through the static getStatus, isLoading, isExpanding and isSaving helpers. Results go
 * out as local broadcasts carrying filename, playlist id or status extras. A loaded or expanded
 * playlist is kept in a static field that later expand and save requests read, so a load has to
 * come first for them to have data. A cancel request is acted on in onStartCommand and flags the
 * running loader or expander.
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

public class Audioplayer_1598638441_ee0dcadb1d_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names are the getKeyPrefix string plus a suffix, so receivers must
     * filter on the same full names.
     */
    private static final String ACTION_LOAD = getKeyPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getKeyPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getKeyPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getKeyPrefix() + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = getKeyPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getKeyPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getKeyPrefix() + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = getKeyPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getKeyPrefix() + "broadcast.ERROR";

    /**
     * Extras use their own fixed prefix, which differs from getKeyPrefix, so they are not built
     * from it.
     */
    private static final String EXTRA_FILENAME = "com.zendero.icecream.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.zendero.icecream.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.zendero.icecream.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zendero.icecream.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zendero.icecream.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.zendero.icecream.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zendero.icecream.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zendero.icecream.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.zendero.icecream.PlaylistManager.extra.STATUS";

    /**
     * The status lives in this private preferences file under KEY_STATUS so other components can
     * read it through getStatus without binding to the service.
     */
    private static final String SHARED_PREFS_NAME = "com.zendero.icecream.Audioplayer_1598638441_ee0dcadb1d.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    // the current playlist, used during expansion and saving
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;
    /**
     * Loader, expander, cancelled and status are volatile because onStartCommand and onDestroy
     * touch them on the main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1598638441_ee0dcadb1d_PlaylistManager() {
        super("Audioplayer_1598638441_ee0dcadb1d_PlaylistManager");
    }

    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, so a file of any age loads;
     * without this extra the load handler would assume one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1598638441_ee0dcadb1d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null for a cancelled or failed load, a stale file, a missing file or a read error;
     * only on success does it set FRESH and notify AudioService. A load that ends cancelled or
     * with an error without throwing leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {

                // The time is taken before loading so the read's own duration does not count
                // toward the age.
                long now = System.currentTimeMillis();

                this.loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasError()) {
                    // a positive max age rejects playlists that are older
                    // than it or dated in the future
                    long age = now - loader.lastModified;
                    // Example: with the one-day limit of 86400000 and a file last changed two days
                    // ago, age is 172800000, which exceeds the limit, so the status becomes STALE
                    // and null is returned.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }

            } catch (FileNotFoundException e) {
                // A missing file is recorded as NOT_FOUND rather than as a load error, so the
                // not-loaded broadcast can tell the two apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status and returns UNKNOWN when none has been stored yet; valueOf throws
     * if the stored text is not the name of a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return Audioplayer_1598638441_ee0dcadb1d_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Expanding counts as loading here and also as saving in isSaving, so both helpers report busy
     * during an expansion.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = Audioplayer_1598638441_ee0dcadb1d_PlaylistManager.getStatus(context);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = Audioplayer_1598638441_ee0dcadb1d_PlaylistManager.getStatus(context);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * The current playlist is static, so it is kept between service instances and shared with
     * every caller of these accessors.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1598638441_ee0dcadb1d_PlaylistManager.currentPlaylist = playlist;
    }

    public static String getKeyPrefix() {
        return "com.zendero.icecream.Audioplayer_1598638441_ee0dcadb1d.PlaylistManager.";
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // The broadcast manager has to exist before any intent is handled, since every result is
        // sent through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Destroying the service cancels a pending or running load unless a save is in progress,
     * because saving also uses the loader field; an expansion is cancelled regardless of status.
     */
    @Override
    public void onDestroy() {

        // best if playlist saving is not interrupted!
        if (status != PlaylistStatus.SAVING) {

            // in case we are loading
            if (this.loader != null) {
                if (this.loader.isPending() || this.loader.isRunning()) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        // in case we are expanding
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, so a cancel sent during a long load is
     * recorded by onStartCommand and only checked here after the load returns.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // LOADING is stored before the filename is checked, so callers see the service as
                // busy even for a request that then fails.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                if (filename != null && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation wins over any result: even a loaded playlist is discarded, and
                    // only an error broadcast with CANCELLED_LOADING goes out.
                    if (cancelled
                            || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            // broadcast that playlist has been loaded.
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static current playlist is replaced before the broadcast is
                            // sent, so a receiver that reads it gets the new one.
                            Audioplayer_1598638441_ee0dcadb1d_PlaylistManager.currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {

                        // the playlist was not found, is stale or could not be read
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(
                                EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                        return;
                    }
                } else {

                    // A null or empty filename counts as a loading error, and the error broadcast
                    // then carries no filename extra when it was null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist left by an earlier load; with none, it fails at
                // once with ERROR_EXPANDING and an error broadcast carrying no ids.
                final Playlist playlist = currentPlaylist;

                if (playlist != null) {

                    final String playlistId = playlist.id;

                    // Each extra is a string-array resource id, and 0 is used when an extra is
                    // missing.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs both the flag and a non-empty filename; without a
                    // filename the flag is ignored.
                    boolean saveAfterExpanding = filename != null && !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before this intent ran stops expansion before any
                    // resources are read.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {

                        Resources res = getResources();
                        if (res != null) {

                            // first load the resource files arrays
                            String[] files = null;
                            String[] titles = null;
                            String[] descriptions = null;
                            String[] trackTypes = null;

                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.expander != null) {

                                files = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                trackTypes = res.getStringArray(trackTypesResId);

                                // The expander receives the rest of the loaded playlist's
                                // metadata; id and title were already passed to its constructor.
                                this.expander.description = playlist.description;
                                this.expander.info = playlist.info;
                                this.expander.imageUrl = playlist.imageUrl;
                                this.expander.creator = playlist.creator;

                                // The four arrays are passed in the order files, titles,
                                // descriptions, track types, and the built playlist is taken from
                                // the returned object.
                                expandedPlaylist = this.expander.expand(
                                        files, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }

                    // A cancel during expansion is checked first, so a finished result is dropped
                    // when the expander was cancelled.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService learns of the expanded playlist before the static field is
                        // replaced and receivers are told.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {

                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audioplayer_1598638441_ee0dcadb1d_PlaylistManager.currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);

                        }

                        // When a save follows, the status moves from EXPANDED to SAVING and then
                        // to SAVED or ERROR_SAVING, and savePlaylist sends its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                            return;
                        }

                    } else {
                        // Reached when resources were unavailable or the expander produced no
                        // playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // SAVE writes whichever playlist is current, which is null before any load;
                // savePlaylist then records ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {

                // the service should already have been marked as cancelled
                // in onStartCommand
            }
        }
    }

    /**
     * Calling startService() with action ACTION_CANCEL, will result in
     * onStartCommand() being called with action ACTION_CANCEL, which
     * cancels any running load or expansion.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (Audioplayer_1598638441_ee0dcadb1d_PlaylistManager.ACTION_CANCEL.equals(action)) {

                // The flag, the loader state and the expander are all marked, so whichever step
                // the worker is in sees the cancel; the flag is never cleared afterwards in this
                // service instance.
                this.cancelled = true;

                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (this.expander != null) {
                    this.expander.cancel();
                }

                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Fails with ERROR_SAVING and an error broadcast when the playlist is null, the filename is
     * null or empty, or writing throws; a successful write returns before reaching that.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ((playlist != null) && (filename != null) && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // The loader field is reused for saving, which is why onDestroy leaves it alone while
            // the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // Each status change is kept in the field and also written to preferences, so getStatus
        // called from another component sees it.
        this.status = status;
        saveStatus(KEY_STATUS, this.status);
    }

    private void saveStatus(String key, PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is persisted before the handler's
                // next step runs.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is always included, so receivers can tell a cancel from a failure;
        // filename and playlist id are added only when they are known.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }
}
