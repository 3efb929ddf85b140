/*
 * Runs playlist load, expand and save jobs, queued as intents, one at a time on the IntentService
 * worker thread, and reports each outcome through local broadcasts. Status changes only through
 * setStatus, which writes the volatile status field and commits the same value to private shared
 * preferences, so the static status queries see progress from any context. A loaded or expanded
 * playlist replaces the static currentPlaylist before its success broadcast goes out, and EXPAND
 * and SAVE act on whatever that field holds. A CANCEL intent is handled in onStartCommand before
 * queueing: it flags and stops any loader or expander still held.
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

public class Audioplayer_1598638443_c63bb498ea_PlaylistManager extends IntentService {
    /**
     * Shared by all instances. It is filled by a successful load or expansion, or by
     * setCurrentPlaylist, and read by EXPAND and SAVE, which turn a null value into
     * ERROR_EXPANDING or ERROR_SAVING.
     */
    private static Playlist currentPlaylist;

    /**
     * broadcastError and the not-loaded broadcast send this field's name, so it must be updated
     * before they run. onDestroy reads it on the main thread while jobs write it on the worker
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The latest loader and expander are kept in fields so that onStartCommand and onDestroy can
     * cancel them from the main thread while onHandleIntent is using them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never cleared here. After a cancel, every later LOAD or EXPAND
     * handled by this instance ends with a cancelled status.
     */
    private volatile boolean cancelled;

    /**
     * Created in onCreate. Every broadcast is sent through it, so sending relies on the service
     * lifecycle having run onCreate before any intent is handled.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audioplayer_1598638443_c63bb498ea_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1598638443_c63bb498ea_PlaylistManager");
    }

    /** Создать Intent для загрузки плейлиста из файла без ограничения возраста */
    static Intent createLoadIntent(Context ctx, String filename) {
        // The age is put as 0, which makes loadPlaylist skip its age check entirely. Any saved
        // playlist is therefore accepted however old it is.
        Intent result = new Intent("com.zendero.icecream.Audioplayer_1598638443_c63bb498ea.PlaylistManager.action.LOAD",
                null, ctx, Audioplayer_1598638443_c63bb498ea_PlaylistManager.class);
        result.putExtra("com.zendero.icecream.PlaylistManager.extra.FILENAME", filename);
        result.putExtra("com.zendero.icecream.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return result;
    }

    /**
     * Загрузить плейлист из файла.
     *
     * @param filename имя файла для загрузки плейлиста
     * @param maxAge   максимально допустимый возраст плейлиста; 0 — без ограничения
     * @return загруженный плейлист или null
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        PlaylistStatus errorStatus = null;
        Playlist result = null;

        // The loader is stored in the field before loading starts, so a CANCEL arriving mid-load
        // can mark this very loader as cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long start = System.currentTimeMillis();

                loader.load(this, filename);

                // A load that was cancelled, or that failed without throwing, sets no status here
                // and returns null, so the LOADING status set by the caller stays in place.
                if (!loader.isCancelled() && !loader.hasError()) {
                    // The age runs from the file's last modification to the start of this call.
                    // For example, with maxAge 86400000 and a file modified 25 hours earlier,
                    // loadAge is 90000000, which is over the limit, so the playlist is dropped as
                    // STALE. A modification time later than start gives a negative age, which is
                    // also treated as stale.
                    long loadAge = start - loader.lastModified;
                    if (maxAge > 0 && (loadAge < 0 || loadAge > maxAge)) {
                        // Слишком старый плейлист
                        result = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent stores the playlist
                        // in currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }

            if (errorStatus != null)
                setStatus(errorStatus);
        }

        return result;
    }

    /**
     * Reads the persisted value rather than an instance field, so callers with no reference to the
     * running service see the last committed status; a missing key gives UNKNOWN. valueOf throws
     * IllegalArgumentException for a stored name that is not a PlaylistStatus constant, but
     * putStatus only ever writes value.name().
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = ctx.getSharedPreferences("com.zendero.icecream.Audioplayer_1598638443_c63bb498ea.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                String status = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());

                result = PlaylistStatus.valueOf(status);
            }
        }

        return result;
    }

    /**
     * Every action and broadcast string in this class starts with this prefix, for example prefix
     * + "action.LOAD" or prefix + "broadcast.ERROR". The extra keys use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.zendero.icecream.Audioplayer_1598638443_c63bb498ea.PlaylistManager.";
    }

    /**
     * Supplies the playlist that a later EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an
        // error broadcast. Otherwise the status goes to SAVING, then either to SAVED with a
        // PLAYLIST_SAVED broadcast, or to ERROR_SAVING if the write throws.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the field, so a later CANCEL sees the saving loader.
            // onDestroy leaves it alone while the status is SAVING.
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

    /**
     * Keeps the in-memory status and the persisted copy in step. Callers that broadcast afterwards
     * read the field, so they must call setStatus first.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zendero.icecream.Audioplayer_1598638443_c63bb498ea.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zendero.icecream.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences("com.zendero.icecream.Audioplayer_1598638443_c63bb498ea.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the calling thread, so the static queries see the
                // new value as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the current field, so the error kind is whatever was set just
     * before this call. Filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.zendero.icecream.Audioplayer_1598638443_c63bb498ea.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zendero.icecream.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.zendero.icecream.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.zendero.icecream.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        // Returns null until a load, an expansion or setCurrentPlaylist has stored a playlist.
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they reflect the last value committed, even by a
     * job that has already ended. For example, after a successful expansion the stored EXPANDED
     * makes isExpanding return false.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone. A loader still running or pending any other job
        // is marked CANCELLED through its state field.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();


    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread one intent at a time, so LOAD, EXPAND and SAVE never overlap
        // within this service. A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.zendero.icecream.Audioplayer_1598638443_c63bb498ea.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is committed first, so isLoadingOrExpanding reports the job while the
                // file is being read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.zendero.icecream.PlaylistManager.extra.FILENAME");
                // A LOAD intent without this extra gets a limit of one day, 86400000 ms.
                long maxAge = intent.getLongExtra("com.zendero.icecream.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation takes priority over the load result: even a playlist that
                    // loaded before the CANCEL arrived is discarded, and CANCELLED_LOADING is
                    // reported. An expander left cancelled by an earlier EXPAND also lands here.
                    if (cancelled || 
                        (loader != null && loader.isCancelled()) || 
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.zendero.icecream.Audioplayer_1598638443_c63bb498ea.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.zendero.icecream.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.zendero.icecream.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(broadcast);
                    } else if (loadedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.zendero.icecream.Audioplayer_1598638443_c63bb498ea.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before sending, so receivers that call
                        // getCurrentPlaylist find the new playlist.
                        currentPlaylist = loadedPlaylist;
                        broadcast.putExtra("com.zendero.icecream.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.zendero.icecream.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
            } else if ("com.zendero.icecream.Audioplayer_1598638443_c63bb498ea.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND builds a new playlist from the current one plus four string-array
                // resources whose ids arrive as extras.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = playlist.id;

                    // Each id must name a string-array resource. getStringArray throws
                    // Resources.NotFoundException for an id that doesn't exist, which includes the
                    // default 0 when an extra is missing.
                    int filesResId = intent.getIntExtra("com.zendero.icecream.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.zendero.icecream.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.zendero.icecream.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.zendero.icecream.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.zendero.icecream.PlaylistManager.extra.FILENAME");
                    // Saving happens only when both a non-empty filename and the
                    // SAVE_AFTER_EXPANDING flag are given; a filename alone is ignored.
                    boolean saveAfterExpanding = (filename != null && !"".equals(filename) && intent.getBooleanExtra("com.zendero.icecream.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    Playlist expandedPlaylist = null;

                    // A CANCEL flagged before this point ends the job before any resource is read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The descriptive fields are copied from the source playlist so
                                // the expanded one keeps them; id and title were passed to the
                                // constructor.
                                expander.description = playlist.description;
                                expander.info = playlist.info;
                                expander.creator = playlist.creator;
                                expander.imageUrl = playlist.imageUrl;

                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }

                    // The expander's own flag decides cancellation, so a CANCEL during expand
                    // reports CANCELLED_EXPANDING even if a playlist came back.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService learns of the expanded playlist before currentPlaylist is
                        // replaced and the broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.zendero.icecream.Audioplayer_1598638443_c63bb498ea.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra("com.zendero.icecream.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        // The save runs after the PLAYLIST_EXPANDED broadcast, so receivers then
                        // see PLAYLIST_SAVED or an error. The stored status ends as SAVED or
                        // ERROR_SAVING rather than EXPANDED.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ("com.zendero.icecream.Audioplayer_1598638443_c63bb498ea.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is committed before savePlaylist runs; savePlaylist sets it again unless
                // the playlist or filename is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.zendero.icecream.PlaylistManager.extra.FILENAME"));
            } else if ("com.zendero.icecream.Audioplayer_1598638443_c63bb498ea.PlaylistManager.action.CANCEL".equals(action)) {
                // Отмена обрабатывается в onStartCommand
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL reaches a job
        // already running on the worker thread instead of waiting behind it.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.zendero.icecream.Audioplayer_1598638443_c63bb498ea.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                // Loader and expander are cancelled whatever they are doing, including a loader
                // that is saving, which onDestroy would spare.
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();

                // stopSelf asks the system to stop the service, which leads on to onDestroy and
                // its own cancel checks.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
