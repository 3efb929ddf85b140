/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: it loads a playlist
 * file, expands the current playlist from string array resources, saves it, or cancels. Each step
 * records a PlaylistStatus in the volatile status field and in private shared preferences, so
 * other components can poll it through readStatus and the is helpers without a service instance.
 * Outcomes go out as local broadcasts that carry the file name, the playlist id or the status
 * name. The loaded or expanded playlist is kept in the static currentPlaylist, which later expand
 * and save requests read, so a load or a setCurrentPlaylist call has to come before them.
 */
package com.zendero.icecream;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1598638440_4443965889_PlaylistManager extends IntentService {

    /**
     * onHandleIntent reports each outcome through one of these broadcast actions.
     */
    private static final String ACTION_BROADCAST_ERROR = "com.zendero.icecream.Audioplayer_1598638440_4443965889.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.zendero.icecream.Audioplayer_1598638440_4443965889.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.zendero.icecream.Audioplayer_1598638440_4443965889.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.zendero.icecream.Audioplayer_1598638440_4443965889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.zendero.icecream.Audioplayer_1598638440_4443965889.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Request actions. ACTION_LOAD is the only public one, and it is the only one with a factory
     * method here.
     */
    private static final String ACTION_CANCEL = "com.zendero.icecream.Audioplayer_1598638440_4443965889.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.zendero.icecream.Audioplayer_1598638440_4443965889.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.zendero.icecream.Audioplayer_1598638440_4443965889.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.zendero.icecream.Audioplayer_1598638440_4443965889.PlaylistManager.action.SAVE";
    /**
     * Extra keys. They use a shorter prefix than the action strings, so they do not start with
     * getPrefix().
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zendero.icecream.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.zendero.icecream.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.zendero.icecream.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zendero.icecream.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.zendero.icecream.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zendero.icecream.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.zendero.icecream.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.zendero.icecream.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zendero.icecream.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Name of the preferences file that holds the stored status under STATUS_PREF_KEY.
     */
    private static final String PLAYLIST_PREFS_NAME = "com.zendero.icecream.Audioplayer_1598638440_4443965889.PlaylistManager";
    private static final String STATUS_PREF_KEY = "STATUS";
    /**
     * Static, so it outlives any single service instance. Load and expand replace it, and expand
     * and save read it.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand writes these fields on the main thread while onHandleIntent
     * reads them on the worker thread. cancelled is only ever set to true, so after one CANCEL
     * every later LOAD or EXPAND on the same instance reports cancellation.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Starts as UNKNOWN for each new instance. setStatus keeps it in step with the stored
     * preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1598638440_4443965889_PlaylistManager() {
        super("Audioplayer_1598638440_4443965889_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which turns off the age check in loadPlaylist. An intent without this
     * extra would get the 86400000 ms default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1598638440_4443965889_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, on a loader error, for a stale file, for a missing file and on an
     * I/O error. The cancel and loader-error cases set no status here. Example: a max age of 0
     * accepts any lastModified, while a max age of 86400000 rejects a file modified 90000000 ms
     * before now, and also one whose lastModified lies after now (a negative age).
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }
        try {
            // now is read before the load, so the time spent reading the file does not add to the
            // age.
            long now = System.currentTimeMillis();
            this.playlistLoader.load(this, fileName);
            if (this.playlistLoader.isCancelled() || this.playlistLoader.hasError()) {
                return null;
            }
            long age = now - this.playlistLoader.lastModified;
            if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist playlist = this.playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // The status becomes FRESH and AudioService is notified before onHandleIntent sends
            // the loaded broadcast.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * Reads the stored status, so it reflects the last setStatus call from any instance, or
     * UNKNOWN if nothing was stored. A stored string that is not a PlaylistStatus name makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Matches the start of the ACTION_ strings but not the EXTRA_ keys.
     */
    public static String getPrefix() {
        return "com.zendero.icecream.Audioplayer_1598638440_4443965889.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or an empty file name fails at once with ERROR_SAVING. Otherwise the status
     * moves to SAVING, then to SAVED with a PLAYLIST_SAVED broadcast, or to ERROR_SAVING with an
     * error broadcast if the write throws IOException.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            this.playlistLoader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Each change is also written to preferences, so readStatus in other components sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_PREF_KEY, status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, which blocks the calling worker thread until the preferences
     * file is updated.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name is always included so that receivers can tell which step failed. The
     * file name and the playlist id are added only when they are not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status rather than the field, so callers need only a
     * ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, because every broadcast method depends on it.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks the loader cancelled only when it is pending or running and no save is under way,
        // so a save in progress is never marked cancelled here.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistLoader == null || (!this.playlistLoader.isPending() && !this.playlistLoader.isRunning()))) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // The expander is cancelled whenever it is pending or running, with no exception for the
        // status.
        if (!(this.playlistExpander == null || (!this.playlistExpander.isPending() && !this.playlistExpander.isRunning()))) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // LOAD sets LOADING first, so readStatus reports it while the file is read. The max
            // age defaults to 86400000 ms (24 hours) when the extra is missing; createLoadIntent
            // always passes 0.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
                // Cancellation is checked after the load returns, whether or not a playlist came
                // back, so a cancel always wins over a result. The expander check also picks up an
                // expander left from an earlier EXPAND on this instance.
                if (this.cancelled || ((this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                    return;
                } else {
                    // A null result without a cancel broadcasts the status that loadPlaylist left
                    // behind: STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the loader
                    // only reported an error.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                boolean saveAfterExpanding;
                // EXPAND works on currentPlaylist, so it needs an earlier load, setCurrentPlaylist
                // call or expand first. Without one it fails with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // Each resource id defaults to 0 when its extra is absent. getStringArray throws
                // Resources.NotFoundException for an id that does not exist, and that exception is
                // not caught in this method.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after the expansion needs a non-empty file name. Without one the flag is
                // set to false whatever the intent says.
                if (fileName == null || "".equals(fileName)) {
                    saveAfterExpanding = false;
                } else {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                Playlist expandedPlaylist = null;
                // The cancelled flag is checked only before expanding. After that, the expander's
                // own cancelled state decides the outcome.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander takes the id and title through its constructor and the
                        // creator, description, image URL and info through its fields, then builds
                        // the expanded playlist from the four resource arrays.
                        this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (this.playlistExpander != null) {
                            this.playlistExpander.creator = playlist.creator;
                            this.playlistExpander.description = playlist.description;
                            this.playlistExpander.imageUrl = playlist.imageUrl;
                            this.playlistExpander.info = playlist.info;
                            expandedPlaylist = this.playlistExpander.expand(res.getStringArray(filesResId), res.getStringArray(titlesResId), res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId)).getPlaylist();
                        }
                    }
                }
                // As in the load path, a cancelled expander wins over any result.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    // On success AudioService is notified, the expanded playlist replaces
                    // currentPlaylist and is broadcast, and only then is it saved if that was
                    // asked for. So a failed save still follows an EXPANDED broadcast and leaves
                    // the status at ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE stores whatever currentPlaylist holds now. savePlaylist sets SAVING again
                // itself, or sets ERROR_SAVING if the playlist is null.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
