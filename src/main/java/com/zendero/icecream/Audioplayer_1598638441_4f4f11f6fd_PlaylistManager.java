/*
 * Loads, expands and saves one playlist on an IntentService worker thread, driven by LOAD, EXPAND,
 * SAVE and CANCEL actions. Each step records a PlaylistStatus both in a field and in private
 * shared preferences, so other components can poll it through the static getStatus helpers.
 * Results are reported as local broadcasts. A static loadedPlaylist links the actions: LOAD sets
 * it, EXPAND uses it as the source and replaces it, and SAVE writes it out. CANCEL is handled in
 * onStartCommand on the main thread, so it can reach a loader or expander while the worker is
 * busy.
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

public class Audioplayer_1598638441_4f4f11f6fd_PlaylistManager extends IntentService {
    /**
     * The extra keys use a shorter prefix than the action and broadcast names; only the action and
     * broadcast names start with getActionPrefix().
     */
    public static final String EXTRA_FILENAME = "com.zendero.icecream.PlaylistManager.extra.FILENAME";
    public static final String ACTION_SAVE = "com.zendero.icecream.Audioplayer_1598638441_4f4f11f6fd.PlaylistManager.action.SAVE";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.zendero.icecream.Audioplayer_1598638441_4f4f11f6fd.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_FILES_RES_ID = "com.zendero.icecream.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.zendero.icecream.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zendero.icecream.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zendero.icecream.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.zendero.icecream.PlaylistManager.extra.PLAYLIST_ID";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.zendero.icecream.Audioplayer_1598638441_4f4f11f6fd.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.zendero.icecream.Audioplayer_1598638441_4f4f11f6fd.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zendero.icecream.Audioplayer_1598638441_4f4f11f6fd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.zendero.icecream.Audioplayer_1598638441_4f4f11f6fd.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zendero.icecream.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.zendero.icecream.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.zendero.icecream.PlaylistManager.extra.STATUS";

    /**
     * Names the shared-preferences file that holds the persisted status and forms the action
     * prefix, so renaming it loses any stored status.
     */
    private static final String INTENT_SERVICE_ID = "com.zendero.icecream.Audioplayer_1598638441_4f4f11f6fd.PlaylistManager";

    private static final String PERSIST_STATUS = "STATUS";

    /**
     * Static, so it outlives a service instance: a later EXPAND or SAVE job, or a caller of
     * getLoadedPlaylist, sees what an earlier LOAD stored.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Written only through setStatus; broadcastError and the NOT_LOADED broadcast report its
     * current name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set by CANCEL and never reset, so for the rest of this instance every LOAD ends as
     * CANCELLED_LOADING and every EXPAND as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast can rely
     * on it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1598638441_4f4f11f6fd_PlaylistManager() {
        super(Audioplayer_1598638441_4f4f11f6fd_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted. Without this extra, onHandleIntent falls back to one day.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent("com.zendero.icecream.Audioplayer_1598638441_4f4f11f6fd.PlaylistManager.action.LOAD",
                null, context, Audioplayer_1598638441_4f4f11f6fd_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on a loader error, cancellation, stale file, missing file or IOException; only
     * the success path sets FRESH and notifies AudioService. On a loader error or cancellation the
     * status stays LOADING as set by the caller.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        Playlist playlist = null;
        // Kept in the field rather than a local so CANCEL and onDestroy can mark it cancelled
        // while load runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before loading, so the time spent reading the file does not count toward
                // its age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                if (playlistLoader.hasError() || playlistLoader.isCancelled()) {
                    return playlist;
                }
                long delta = now - playlistLoader.lastModified;
                // Example: now 10,000, lastModified 4,000, maxAge 5,000 gives delta 6,000 > 5,000,
                // so the file is STALE. A modification time later than now (negative delta) is
                // also treated as STALE.
                if (maxAge > 0 && (delta < 0 || delta > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears about the playlist before onHandleIntent sends the LOADED
                // broadcast.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted value, so it answers even when no service instance exists, and yields
     * UNKNOWN if nothing was ever stored. valueOf throws IllegalArgumentException if the stored
     * name no longer matches a constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences persisted = contextWrapper.getSharedPreferences(INTENT_SERVICE_ID,
                android.content.Context.MODE_PRIVATE);
        if (persisted != null && persisted.contains(PERSIST_STATUS)) {
            result = PlaylistStatus.valueOf(persisted.getString(PERSIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return INTENT_SERVICE_ID + ".";
    }

    /**
     * Lets callers replace the playlist that a later EXPAND expands and SAVE writes.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name fails at once with ERROR_SAVING and an error
     * broadcast. Otherwise the status moves SAVING → SAVED plus a saved broadcast, and an
     * IOException falls through to the same error path. It replaces playlistLoader, which
     * onDestroy leaves alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, /*playlist id*/ null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException ie) {
                ie.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, /*playlist id*/ null);
        }
    }

    /**
     * The field is updated before broadcastError reads it, so callers set the status first and
     * broadcast after.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PERSIST_STATUS, status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(INTENT_SERVICE_ID,
                android.content.Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously; setStatus is only reached from the worker thread,
                // so a reader calling getStatus afterwards sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which failure occurred, for example NOT_FOUND versus
        // ERROR_LOADING or CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expansion both
     * return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is cancelled unless a save is in progress, so a save is left
        // to finish. The expander is cancelled whenever it is still active.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService hands intents here one at a time on its worker thread, so LOAD, EXPAND and
        // SAVE never overlap within an instance.
        if (intent != null) {
            Playlist playlist = null;
            String action = intent.getAction();
            if ("com.zendero.icecream.Audioplayer_1598638441_4f4f11f6fd.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                // Default max age is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
                long ttl = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (1000 * 60 * 60 * 24));

                if (playlistFile != null && !"".equals(playlistFile)) {
                    playlist = loadPlaylist(playlistFile, ttl);
                    // Cancellation is checked after loading finishes. Any of the three flags turns
                    // even a successful load into CANCELLED_LOADING, and the playlist is dropped.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast is sent, so a receiver calling
                                // getLoadedPlaylist gets this playlist.
                                loadedPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, playlistFile);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
                            // when the loader reported an error or cancellation.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, playlistFile);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFile, /*playlist id*/ null);
                    }
                } else {
                    // A missing or empty file name skips loading entirely.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFile, /*playlist id*/ null);
                }

            } else if ("com.zendero.icecream.Audioplayer_1598638441_4f4f11f6fd.PlaylistManager.action.EXPAND".equals(action)) {
                // The source must already be in loadedPlaylist from a LOAD or setLoadedPlaylist;
                // otherwise the job ends with ERROR_EXPANDING and no ids.
                setStatus(PlaylistStatus.EXPANDING);
                // The old id is kept because loadedPlaylist is replaced on success, and error
                // broadcasts must name the source playlist.
                String loadedOldPlaylistId = loadedPlaylist != null ? loadedPlaylist.id : null;
                if (loadedPlaylist != null) {
                    // Each id defaults to 0, which is not a valid resource, so callers must pass
                    // all four array ids for getStringArray to succeed.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String outputFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs both a non-empty output name and the flag; the
                    // name alone does nothing.
                    boolean saveAfterExpanding = outputFileName != null && !"".equals(outputFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so CANCEL or onDestroy can stop it
                            // mid-expansion. It inherits the source's id, title and other
                            // metadata.
                            playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                            if (playlistExpander != null) {
                                String[] audioFiles = resources.getStringArray(filesResId);
                                String[] audioTitles = resources.getStringArray(titlesResId);
                                String[] audioDescriptions = resources.getStringArray(descriptionsResId);
                                String[] tracksTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = loadedPlaylist.description;
                                playlistExpander.imageUrl = loadedPlaylist.imageUrl;
                                playlistExpander.creator = loadedPlaylist.creator;
                                playlistExpander.info = loadedPlaylist.info;
                                playlist = playlistExpander.expand(audioFiles, audioTitles, audioDescriptions, tracksTypes).getPlaylist();
                            }
                        }
                    }
                    // A cancelled expander wins over any result, so a finished playlist is
                    // discarded.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedOldPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified, then loadedPlaylist is replaced before the
                        // EXPANDED broadcast so receivers read the new playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Runs after the EXPANDED broadcast and moves the status on from EXPANDED
                        // to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, outputFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedOldPlaylistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here even when savePlaylist then rejects a missing playlist or name and
                // switches to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if ("com.zendero.icecream.Audioplayer_1598638441_4f4f11f6fd.PlaylistManager.action.CANCEL".equals(action)) {
                // handled by onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread when the intent arrives, before it is queued for the worker. This
     * lets CANCEL mark the loader and expander used by the job now running. The CANCEL intent is
     * still passed on and later reaches onHandleIntent, which ignores it. stopSelf then leads to
     * onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.zendero.icecream.Audioplayer_1598638441_4f4f11f6fd.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // The loader is cancelled by setting its state directly; the expander has a
                    // cancel method.
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
