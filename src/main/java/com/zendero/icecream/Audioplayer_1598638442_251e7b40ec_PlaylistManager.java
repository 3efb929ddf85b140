/*
 * Background service that loads, expands and saves playlists one intent at a time on the
 * IntentService worker thread. Each step records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, so other components can poll it through readStatus and the is*
 * helpers. Outcomes go out as local broadcasts carrying the filename, playlist id or status name.
 * The loaded or expanded playlist is kept in a static field that other classes read. CANCEL is
 * acted on in onStartCommand on the calling thread, by setting flags that the worker checks after
 * each load or expand.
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

public class Audioplayer_1598638442_251e7b40ec_PlaylistManager extends IntentService {

    /**
     * Actions accepted by onHandleIntent; CANCEL is handled in onStartCommand instead.
     */
    private static final String ACTION_EXPAND = "com.zendero.icecream.Audioplayer_1598638442_251e7b40ec.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.zendero.icecream.Audioplayer_1598638442_251e7b40ec.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD = "com.zendero.icecream.Audioplayer_1598638442_251e7b40ec.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.zendero.icecream.Audioplayer_1598638442_251e7b40ec.PlaylistManager.action.CANCEL";

    /**
     * Extra keys shared by incoming intents and outgoing broadcasts; FILENAME, PLAYLIST_ID and
     * STATUS appear in both directions.
     */
    private static final String FILENAME = "com.zendero.icecream.PlaylistManager.extra.FILENAME";
    private static final String FILES_RES_ID = "com.zendero.icecream.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_ID = "com.zendero.icecream.PlaylistManager.extra.PLAYLIST_ID";
    private static final String STATUS = "com.zendero.icecream.PlaylistManager.extra.STATUS";
    private static final String TITLES_RES_ID = "com.zendero.icecream.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "com.zendero.icecream.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "com.zendero.icecream.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String MAX_AGE_MILLISECS = "com.zendero.icecream.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String SAVE_AFTER_EXPANDING = "com.zendero.icecream.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Sent only through LocalBroadcastManager, so only receivers in this process get them.
     */
    private static final String ACTION_PLAYLIST_SAVED = "com.zendero.icecream.Audioplayer_1598638442_251e7b40ec.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_LOADED = "com.zendero.icecream.Audioplayer_1598638442_251e7b40ec.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.zendero.icecream.Audioplayer_1598638442_251e7b40ec.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.zendero.icecream.Audioplayer_1598638442_251e7b40ec.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR = "com.zendero.icecream.Audioplayer_1598638442_251e7b40ec.PlaylistManager.broadcast.ERROR";

    /**
     * Preferences file that holds the status as an enum name under PREFS_STATUS; getPrefsName
     * exposes it to other classes.
     */
    private static final String PREFS_NAME = "com.zendero.icecream.Audioplayer_1598638442_251e7b40ec.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Written by onStartCommand and read on the worker thread, hence volatile. This class never
     * resets it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Replaced for each load or save and each expand, and kept afterwards so that cancel and
     * onDestroy can reach the one currently running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives a single service instance and is what other components read through
     * getCurrentPlaylist; ACTION_EXPAND and ACTION_SAVE both work on it.
     */
    private static Playlist currentPlaylist;

    /**
     * Read by broadcastError and the NOT_LOADED broadcast for their STATUS extra, so it must be
     * set before they send.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates the PlaylistManager service with its worker thread name.
     */

    public Audioplayer_1598638442_251e7b40ec_PlaylistManager() {
        super("Audioplayer_1598638442_251e7b40ec_PlaylistManager");
    }

    public static String getPrefsName() {
        return PREFS_NAME;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    /**
     * Save and load share the loader field, so the loader is marked cancelled only when no save is
     * in progress; a running or pending expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        if ((this.status != PlaylistStatus.SAVING)
                && (loader != null)
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null)
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Builds an intent that loads the given playlist file without an age limit.
     */

    static Intent createLoadIntent(Context context, String filename) {
        // A zero max age turns off the staleness check in loadPlaylist, which applies it only when
        // maxAgeMillis > 0.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1598638442_251e7b40ec_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);

        intent.putExtra(MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME);
                // Without the extra, a file older than one day (86,400,000 ms) counts as stale.
                long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                Intent broadcastIntent = null;
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // A cancel can arrive through the flag, the loader or the expander; any of
                    // them turns the result into CANCELLED_LOADING.
                    if ((!cancelled)
                            && ((loader == null) || !loader.isCancelled())
                            && ((expander == null) || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (null != playlist) {
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before broadcasting so that receivers calling
                                // getCurrentPlaylist see the new playlist.
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(FILENAME, filename);
                                broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {         /*method loadPlaylist() returned null, lets broadcast not loaded */
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(STATUS, status.name());
                            broadcastIntent.putExtra(FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the playlist left by an earlier load or expand and fails at
                // once if there is none.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                Playlist expandedPlaylist = null;
                // The caller must supply all four string-array resource ids; 0 is only the default
                // when an extra is absent.
                int filesResID = intent.getIntExtra(FILES_RES_ID, 0);
                int titlesResID = intent.getIntExtra(TITLES_RES_ID, 0);
                int descriptionsResID = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                int trackTypesResID = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(FILENAME);
                boolean saveAfterExpanding = false;
                // Saving after expansion is enabled only when a non-empty target filename came
                // with the intent.
                if (filename != null && !"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                }

                Intent broadcastIntent;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the current playlist's id and title, and
                            // the remaining metadata is copied over before expand runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String files[] = res.getStringArray(filesResID);
                                String titles[] = res.getStringArray(titlesResID);
                                String descriptions[] = res.getStringArray(descriptionsResID);
                                String trackTypes[] = res.getStringArray(trackTypesResID);

                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.creator = playlist.creator;
                                expander.info = playlist.info;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }
                }
                // A cancellation during expand outranks any result it produced.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the broadcast goes out.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (null != expandedPlaylist) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        broadcastIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save sets its own status and sends its own SAVED or ERROR broadcast,
                    // after the EXPANDED one.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand before the intent is queued.
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Updates memory first and then the stored preference. commit writes synchronously, so the new
     * value is stored before the next step runs.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(PREFS_STATUS, status);
    }

    private void saveStatusPref(String tag, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(tag, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. A stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS)) {
                String val = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(val);

            }
        }
        return status;
    }


    static boolean isExpanding(ContextWrapper contextWrapper) {

        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading, so a caller sees true from the start of a load until expansion
     * ends.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * EXPANDING also counts as saving, so while a playlist expands both isLoading and isSaving
     * return true.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Not synchronized; the worker thread writes the field that other threads read.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1598638442_251e7b40ec_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Returns the playlist only when the load succeeds and the file is fresh enough; otherwise it
     * returns null and leaves the reason in status. The clock is read before load, so the load's
     * own duration does not add to the file's age. For example, with maxAgeMillis 86,400,000 and a
     * file modified two days earlier, the age is 172,800,000, so the result is STALE and null. A
     * negative age, meaning a modification time in the future, is also stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        try {
            loader = new Playlist.PlaylistLoader();
            if (null != loader) {
                long currentMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader was cancelled or reports an error, the result stays null and
                // status stays LOADING.
                if (!loader.isCancelled() && !loader.hasError()) {
                    long fileAgeMillis = currentMillis - loader.lastModified;
                    if ((maxAgeMillis > 0) &&
                            ((fileAgeMillis < 0) || (fileAgeMillis > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent stores it as
                        // current and broadcasts.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Wraps the playlist in a fresh loader that replaces the field; while status is SAVING,
     * onDestroy leaves that loader alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (null != loader) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * STATUS comes from the current status field, and each call site sets it just before calling.
     * Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);

    }

    /**
     * Carries only the filename the playlist was written to.
     */
    private void broadcastSaved(String originalFilename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, originalFilename);

        broadcastManager.sendBroadcast(intent);
    }
}
