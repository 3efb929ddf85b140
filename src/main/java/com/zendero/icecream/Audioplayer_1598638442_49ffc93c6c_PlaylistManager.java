/*
 * Background IntentService that loads, expands and saves a playlist on its worker thread, driven
 * by LOAD, EXPAND and SAVE intents; a CANCEL intent is caught earlier, in onStartCommand. Each
 * step records a PlaylistStatus both in a field and in private shared preferences, so static
 * helpers can query progress from any context. Outcomes go out as local broadcasts, and the
 * resulting playlist is held in a static field. EXPAND and SAVE work on that current playlist, so
 * a successful LOAD or a setCurrentPlaylist call must come first.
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

public class Audioplayer_1598638442_49ffc93c6c_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives each service instance. Set after a successful load or expansion, or by
   * setCurrentPlaylist, and read by EXPAND and SAVE.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy touch the expander and loader on the main thread
   * while onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Last value passed to setStatus. broadcastError and the not-loaded broadcast copy its name so
   * receivers can tell which stage ended the request.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by CANCEL and never cleared here, so every later LOAD or EXPAND handled by this instance
   * ends as cancelled. SAVE does not check it.
   */
  private volatile boolean cancelled;

  public Audioplayer_1598638442_49ffc93c6c_PlaylistManager()
  {
    super("Audioplayer_1598638442_49ffc93c6c_PlaylistManager");
  }

  /**
   * A max age of 0 switches off the staleness test in loadPlaylist, so a saved playlist of any age
   * is accepted.
   */
  static Intent loadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.zendero.icecream.Audioplayer_1598638442_49ffc93c6c.PlaylistManager.action.LOAD", null, context, Audioplayer_1598638442_49ffc93c6c_PlaylistManager.class);
    intent.putExtra("com.zendero.icecream.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.zendero.icecream.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns a playlist only when the load finished without cancellation or error and passed the
   * age test. Otherwise it returns null, with the status set to STALE, NOT_FOUND or ERROR_LOADING.
   * A cancelled or failed load leaves the status at LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
      try
      {
        // The clock is read before loading, so age is measured from the start of the load.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.hasError())) {
          // Example: a limit of 86400000 and a file modified 90000000 ms before now gives an age
          // above the limit, so STALE and null. A negative age, meaning a timestamp after now, is
          // stale too.
          long age = now - this.loader.lastModified;
          // With a positive maximum age, a saved playlist outside that age is reported as stale
          if ((maxAgeMillis > 0L) && (
            (age < 0L) || (age > maxAgeMillis))) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = this.loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // The audio service learns of the playlist here, before onHandleIntent makes it
            // current and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      }
      catch (FileNotFoundException notFound)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the status persisted by putStatus, so callers outside the service see progress, and
   * returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the stored
   * string is not a constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper) {
    PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.zendero.icecream.Audioplayer_1598638442_49ffc93c6c.PlaylistManager", MODE_PRIVATE);

    if ((preferences != null) && (preferences.contains("STATUS")))
    {
      String name = preferences.getString("STATUS", savedStatus.name());
      savedStatus = PlaylistStatus.valueOf(name);
    }
    return savedStatus;
  }

  static String prefix() {
    return "com.zendero.icecream.Audioplayer_1598638442_49ffc93c6c.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist, or a null or empty file name, fails at once with ERROR_SAVING and an error
   * broadcast. Otherwise the status goes SAVING, then SAVED with a saved broadcast, or
   * ERROR_SAVING with an error broadcast if writing throws.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader != null) {
        try
        {
          this.loader.save(this, fileName);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(fileName);
        }
        catch (IOException ioException)
        {
          ioException.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(fileName, null);
          return;
        }
      }
    }
    else {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }

  /**
   * Keeps the in-memory and persisted status in step. Every status change in this service goes
   * through here.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    putStatus("STATUS", newStatus);
  }

  private void broadcastSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction(prefix() + "broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.zendero.icecream.PlaylistManager.extra.FILENAME", fileName);
    localBroadcastManager.sendBroadcast(intent);
  }

  private void putStatus(String key, PlaylistStatus savedStatus)
  {
    SharedPreferences preferences = getSharedPreferences("com.zendero.icecream.Audioplayer_1598638442_49ffc93c6c.PlaylistManager", MODE_PRIVATE);

    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(key, savedStatus.name());
        // commit writes synchronously, so a readStatus call made after setStatus returns already
        // sees the new value.
        editor.commit();
      }
    }
  }

  /**
   * The file name and playlist id extras are added only when non-null. EXPAND errors pass a null
   * file name, and LOAD errors pass a null id.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(prefix() + "broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.zendero.icecream.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null) {
      intent.putExtra("com.zendero.icecream.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.zendero.icecream.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    localBroadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * These static queries read the persisted value, so they reflect the last status written by any
   * instance, even one already destroyed.
   */
  static boolean isExpanding(ContextWrapper wrapper) {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus savedStatus = readStatus(wrapper);
    if (savedStatus == PlaylistStatus.LOADING) {
      return true;
    }
    return savedStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus savedStatus = readStatus(wrapper);
    if (savedStatus == PlaylistStatus.SAVING) {
      return true;
    }
    return savedStatus == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is left to finish. Otherwise, a pending or running load is flagged
    // cancelled and a pending or running expansion is cancelled.
    if ((status != PlaylistStatus.SAVING) && (this.loader != null)
        && (this.loader.isPending() || this.loader.isRunning()))
    {
      this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning()))
    {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.zendero.icecream.Audioplayer_1598638442_49ffc93c6c.PlaylistManager.action.LOAD".equals(action)) {
      // LOADING is stored before validation, so an empty file name moves LOADING to ERROR_LOADING.
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.zendero.icecream.PlaylistManager.extra.FILENAME");
      // Without the extra, the limit defaults to 86400000 ms, which is 24 hours. loadIntent always
      // sends 0 instead.
      long maxAgeMillis = intent.getLongExtra("com.zendero.icecream.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName == null) || ("".equals(fileName))) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
      // Cancellation overrides any result, so even a fully loaded playlist is discarded once
      // CANCEL has arrived.
      if (cancelled
          || ((loader != null) && loader.isCancelled())
          || ((expander != null) && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if (playlist != null)
      {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.zendero.icecream.Audioplayer_1598638442_49ffc93c6c.PlaylistManager.broadcast.PLAYLIST_LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Made current before sending, so a receiver calling getCurrentPlaylist gets this
        // playlist.
        setCurrentPlaylist(playlist);
        loadedIntent.putExtra("com.zendero.icecream.PlaylistManager.extra.FILENAME", fileName);
        loadedIntent.putExtra("com.zendero.icecream.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        localBroadcastManager.sendBroadcast(loadedIntent);
        return;
      }
      // Reached after a stale, missing, unreadable or failed load. The status extra tells
      // receivers which one.
      Intent notLoadedIntent = new Intent();
      notLoadedIntent.setAction("com.zendero.icecream.Audioplayer_1598638442_49ffc93c6c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      notLoadedIntent.putExtra("com.zendero.icecream.PlaylistManager.extra.STATUS", status.name());
      notLoadedIntent.putExtra("com.zendero.icecream.PlaylistManager.extra.FILENAME", fileName);
      localBroadcastManager.sendBroadcast(notLoadedIntent);
    } else if ("com.zendero.icecream.Audioplayer_1598638442_49ffc93c6c.PlaylistManager.action.EXPAND".equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist current = currentPlaylist;
      if (current == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      // Captured up front so later error broadcasts name the playlist being expanded.
      String playlistId = current.id;
      // Each of the four ids names a string-array resource and defaults to 0 when absent; 0 is not
      // a valid resource id.
      int filesResId = intent.getIntExtra("com.zendero.icecream.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.zendero.icecream.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.zendero.icecream.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.zendero.icecream.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = intent.getStringExtra("com.zendero.icecream.PlaylistManager.extra.FILENAME");
      boolean saveAfterExpanding = false;
      // Saving afterwards needs both a non-empty file name and the flag. Without both, the
      // expanded playlist stays only in memory.
      if ((fileName != null) && (!"".equals(fileName))
          && (intent.getBooleanExtra("com.zendero.icecream.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
        saveAfterExpanding = true;
      }
      Playlist expanded = null;
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, current.id);
        return;
      } else {
        Resources resources = getResources();
        if (resources != null) {
          // The expander is seeded with the current playlist's id and title, and then with its
          // description, image URL, creator and info.
          expander = new Playlist.PlaylistExpander(current.id, current.title);
          if (expander != null) {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            expander.description = current.description;
            expander.imageUrl = current.imageUrl;
            expander.creator = current.creator;
            expander.info = current.info;
            expanded = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
          }
        }
      }
      // Checked before the result, so an expansion cancelled midway is reported as cancelled even
      // if it produced a playlist.
      if ((expander != null) && (expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expanded != null) {
        // The steps run in order: status EXPANDED, audio service notified, playlist made current,
        // broadcast, then the optional save. A failed save moves the status to ERROR_SAVING after
        // the expanded broadcast has gone out.
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(expanded);
        Intent expandedIntent = new Intent();
        expandedIntent.setAction("com.zendero.icecream.Audioplayer_1598638442_49ffc93c6c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(expanded);
        expandedIntent.putExtra("com.zendero.icecream.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
        localBroadcastManager.sendBroadcast(expandedIntent);
        if (saveAfterExpanding)
          savePlaylist(expanded, fileName);
      }
      else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    } else if ("com.zendero.icecream.Audioplayer_1598638442_49ffc93c6c.PlaylistManager.action.SAVE".equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      // savePlaylist treats a null current playlist or a missing file name as ERROR_SAVING.
      savePlaylist(currentPlaylist, intent.getStringExtra("com.zendero.icecream.PlaylistManager.extra.FILENAME"));
    }
    // CANCEL is handled in onStartCommand
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread as each intent arrives, while onHandleIntent handles
    // intents one at a time. This is how CANCEL reaches a load or expansion already in progress.
    String cancelAction = "com.zendero.icecream.Audioplayer_1598638442_49ffc93c6c.PlaylistManager.action.CANCEL";
    if (intent != null) {
      if (cancelAction.equals(intent.getAction())) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Stopping leads to onDestroy, which flags the loader and expander again under its own
        // conditions.
        stopSelf();
      }
    }
    // The cancel intent is still passed on to super and queued. onHandleIntent then matches no
    // action for it and does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
