/*
 * Background service that loads, expands and saves one shared playlist. It handles LOAD, EXPAND
 * and SAVE intents one at a time on the IntentService worker thread, while CANCEL is caught
 * earlier in onStartCommand on the main thread. Each step records a PlaylistStatus both in a field
 * and in private SharedPreferences, so other components can poll it through the static getStatus
 * helpers without binding. Outcomes go out as local broadcasts whose actions start with
 * getActionPrefix. A successful load or expand replaces the static playlist that getPlaylist
 * returns.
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

public class Audioplayer_1598638440_3050f07acb_PlaylistManager
     extends IntentService
{
     /**
      * Names the preferences file that holds the persisted status; with a trailing dot it also
      * forms the prefix of every broadcast action.
      */
     private static final String PREFS_NAME = "com.zendero.icecream.Audioplayer_1598638440_3050f07acb.PlaylistManager";
     /**
      * Static, so the playlist outlives each service instance. LOAD and EXPAND replace it on
      * success, EXPAND and SAVE read it, and setPlaylist lets other code install one.
      */
     private static Playlist playlist = null;
     /**
      * These volatile fields are shared between the worker thread running onHandleIntent and the
      * main thread running onStartCommand and onDestroy.
      */
     private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
     private volatile Playlist.PlaylistLoader loader;
     private volatile Playlist.PlaylistExpander expander;
     /**
      * Only ever set to true, by a CANCEL intent, and it stays set for this instance, so later
      * LOAD and EXPAND intents handled by it end as cancelled.
      */
     private volatile boolean cancelled;
     /**
      * Set in onCreate; every broadcast path uses it, so none may run before the service is
      * created.
      */
     private android.support.v4.content.LocalBroadcastManager broadcastManager;

     public Audioplayer_1598638440_3050f07acb_PlaylistManager()
     {
          super("Audioplayer_1598638440_3050f07acb_PlaylistManager");
     }

     /**
      * Builds a LOAD intent for the given file with a maximum age of 0, which switches off the
      * staleness check in loadPlaylist.
      */
     static Intent createLoadIntent(Context context, String fileName)
     {
          Intent intent = new Intent("com.zendero.icecream.Audioplayer_1598638440_3050f07acb.PlaylistManager.action.LOAD", null, context, Audioplayer_1598638440_3050f07acb_PlaylistManager.class);
          intent.putExtra("com.zendero.icecream.PlaylistManager.extra.FILENAME", fileName);
          intent.putExtra("com.zendero.icecream.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
          return intent;
     }

     /**
      * Reads the file with a new loader, kept in the field so a cancel can reach it, and returns
      * the playlist or null. On success it sets FRESH and tells AudioService before the caller
      * stores the playlist. A cancelled or failed loader returns null without touching the status,
      * which stays LOADING. Example: now 10,000, lastModified 4,000 and max age 5,000 give an age
      * of 6,000, so the result is STALE and null; with a max age of 0 the same file is accepted.
      */
     private Playlist loadPlaylist(String filename, long maxAgeMillis)
     {
          this.loader = new Playlist.PlaylistLoader();
          Playlist loadedPlaylist = null;
          if (this.loader != null)
          {
               PlaylistStatus errorStatus;
               try
               {
                    // The time is read before loading, so the length of the load itself does not
                    // add to the computed age.
                    long timeNow = System.currentTimeMillis();
                    this.loader.load(this, filename);
                    if ((!this.loader.isCancelled()) && (!this.loader.hasError()))
                    {
                         // a positive maximum age rejects playlists saved too long ago (or in the future)
                         long age = timeNow - this.loader.lastModified;
                         if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
                         {
                              setStatus(PlaylistStatus.STALE);
                              return loadedPlaylist;
                         }
                         loadedPlaylist = this.loader.getPlaylist(this);
                         setStatus(PlaylistStatus.FRESH);
                         AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                    return loadedPlaylist;
               }
               catch (FileNotFoundException fnfe)
               {
                    errorStatus = PlaylistStatus.NOT_FOUND;
               }
               catch (IOException ioe)
               {
                    ioe.printStackTrace();
                    errorStatus = PlaylistStatus.ERROR_LOADING;
               }
               setStatus(errorStatus);
          }
          return loadedPlaylist;
     }

     /**
      * Reads the status last persisted by setStatus, from any context, and gives UNKNOWN when none
      * was ever stored. The stored text is an enum name written by saveStatus, which valueOf maps
      * back.
      */
     static PlaylistStatus getStatus(ContextWrapper caller)
     {
          PlaylistStatus status = PlaylistStatus.UNKNOWN;
          SharedPreferences prefs = caller.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
          if (prefs != null)
          {
               if (prefs.contains("STATUS"))
                    status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
          }
          return status;
     }

     /**
      * For example, an error broadcast's action is the preferences name followed by
      * ".broadcast.ERROR".
      */
     public static String getActionPrefix()
     {
          return PREFS_NAME + '.';
     }

     static void setPlaylist(Playlist newPlaylist)
     {
          playlist = newPlaylist;
     }

     /**
      * Writes the playlist to the file and reports success with SAVED and a PLAYLIST_SAVED
      * broadcast. A null playlist, a null or empty filename, or an IOException all end in
      * ERROR_SAVING and an error broadcast carrying the filename, which may be null. The loader
      * field now holds this save, which is why onDestroy leaves the loader alone while the status
      * is SAVING.
      */
     private void savePlaylist(Playlist playlistToSave, String filename)
     {
          if ((playlistToSave != null) && (filename != null) && (!"".equals(filename)))
          {
               setStatus(PlaylistStatus.SAVING);
               this.loader = new Playlist.PlaylistLoader(playlistToSave);
               if (this.loader == null)
                    return;
               try
               {
                    this.loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
               }
               catch (IOException ioe)
               {
                    ioe.printStackTrace();
               }
          }
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
     }

     /**
      * Updates the in-memory status first, then persists it so that getStatus in other components
      * sees the same value.
      */
     private void setStatus(PlaylistStatus status)
     {
          this.status = status;
          saveStatus("STATUS", status);
     }

     /**
      * commit writes synchronously on the calling thread, so the new status is stored before any
      * broadcast that follows it.
      */
     private void saveStatus(String key, PlaylistStatus status)
     {
          SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
          if (prefs != null)
          {
               SharedPreferences.Editor editor = prefs.edit();
               if (editor != null)
               {
                    editor.putString(key, status.name());
                    editor.commit();
               }
          }
     }

     /**
      * Sends the current status name with the error, so every caller sets the failing status
      * first. The filename and playlist ID extras are added only when non-null.
      */
     private void broadcastError(String filename, String playlistId)
     {
          Intent intent = new Intent();
          intent.setAction(getActionPrefix() + "broadcast.ERROR");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra("com.zendero.icecream.PlaylistManager.extra.STATUS", this.status.name());
          if (filename != null)
               intent.putExtra("com.zendero.icecream.PlaylistManager.extra.FILENAME", filename);
          if (playlistId != null)
               intent.putExtra("com.zendero.icecream.PlaylistManager.extra.PLAYLIST_ID", playlistId);
          this.broadcastManager.sendBroadcast(intent);
     }

     private void broadcastSaved(String filename)
     {
          Intent intent = new Intent();
          intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra("com.zendero.icecream.PlaylistManager.extra.FILENAME", filename);
          this.broadcastManager.sendBroadcast(intent);
     }

     static Playlist getPlaylist()
     {
          return playlist;
     }

     /**
      * These helpers read the persisted status, not the field, so they work from any component
      * without a service instance.
      */
     static boolean isExpanding(ContextWrapper caller)
     {
          return getStatus(caller) == PlaylistStatus.EXPANDING;
     }

     static boolean isLoadingOrExpanding(ContextWrapper caller)
     {
          PlaylistStatus status = getStatus(caller);
          return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
     }

     static boolean isSavingOrExpanding(ContextWrapper caller)
     {
          PlaylistStatus status = getStatus(caller);
          return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
     }

     @Override
     public void onCreate()
     {
          super.onCreate();
          this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
     }

     /**
      * A pending or running load is marked cancelled unless the status is SAVING, since the same
      * loader field then holds a save. A pending or running expansion is always cancelled.
      */
     @Override
     public void onDestroy()
     {
          if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
               this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
          if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
               this.expander.cancel();
          super.onDestroy();
     }

     @Override
     protected void onHandleIntent(Intent intent)
     {
          if (intent == null)
               return;
          String action = intent.getAction();
          if ("com.zendero.icecream.Audioplayer_1598638440_3050f07acb.PlaylistManager.action.LOAD".equals(action))
          {
               // LOADING is persisted before any check, so pollers see the load even if it fails
               // at once.
               setStatus(PlaylistStatus.LOADING);
               String filename = intent.getStringExtra("com.zendero.icecream.PlaylistManager.extra.FILENAME");
               // Without this extra the limit defaults to 86,400,000 ms, while createLoadIntent
               // always sends 0, which disables the age check.
               long maxAgeMillis = intent.getLongExtra("com.zendero.icecream.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
               if ((filename != null) && (!"".equals(filename)))
               {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Any cancellation, whether from the flag, the loader or a leftover expander,
                    // wins over the result: the status becomes CANCELLED_LOADING even if a
                    // playlist was read.
                    if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
                    {
                         if (loadedPlaylist != null)
                         {
                              if (loadedPlaylist != null)
                              {
                                   Intent loadedBroadcast = new Intent();
                                   loadedBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                   loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                   // The shared playlist is replaced before the broadcast goes
                                   // out, so receivers calling getPlaylist get the new one.
                                   playlist = loadedPlaylist;
                                   loadedBroadcast.putExtra("com.zendero.icecream.PlaylistManager.extra.FILENAME", filename);
                                   loadedBroadcast.putExtra("com.zendero.icecream.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                                   this.broadcastManager.sendBroadcast(loadedBroadcast);
                              }
                              return;
                         }
                         // No playlist and no cancel: the broadcast carries whatever status
                         // loadPlaylist left. That is STALE, NOT_FOUND or ERROR_LOADING, or
                         // LOADING when the loader reported an error without throwing.
                         Intent notLoadedBroadcast = new Intent();
                         notLoadedBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                         notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                         notLoadedBroadcast.putExtra("com.zendero.icecream.PlaylistManager.extra.STATUS", this.status.name());
                         notLoadedBroadcast.putExtra("com.zendero.icecream.PlaylistManager.extra.FILENAME", filename);
                         this.broadcastManager.sendBroadcast(notLoadedBroadcast);
                         return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
               }
               // A LOAD with a null or empty filename fails at once, before any file is read.
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
          }
          if ("com.zendero.icecream.Audioplayer_1598638440_3050f07acb.PlaylistManager.action.EXPAND".equals(action))
          {
               setStatus(PlaylistStatus.EXPANDING);
               // Expansion works on the shared playlist; without one it ends in ERROR_EXPANDING
               // with neither a filename nor an ID.
               Playlist currentPlaylist = playlist;
               if (currentPlaylist != null)
               {
                    // The ID is taken now so the error broadcasts below can name the playlist
                    // being expanded.
                    String playlistId = currentPlaylist.id;
                    boolean saveAfterExpanding = false;
                    // Callers must supply all four string-array IDs; the default 0 does not name a
                    // resource.
                    int filesResId = intent.getIntExtra("com.zendero.icecream.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.zendero.icecream.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsResId = intent.getIntExtra("com.zendero.icecream.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.zendero.icecream.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.zendero.icecream.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs both the SAVE_AFTER_EXPANDING flag and a
                    // non-empty filename.
                    if ((filename != null) && (!"".equals(filename)) && (intent.getBooleanExtra("com.zendero.icecream.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
                         saveAfterExpanding = true;
                    Playlist expandedPlaylist = null;
                    // A cancel received before this point stops the expansion before any resources
                    // are read.
                    if (this.cancelled)
                    {
                         setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                         broadcastError(null, currentPlaylist.id);
                         return;
                    }
                    else
                    {
                         Resources resources = getResources();
                         if ((currentPlaylist != null) && (resources != null))
                         {
                              // The expander starts from the current playlist's ID and title, and
                              // is then given its description, creator, image URL and info.
                              this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                              if (this.expander != null)
                              {
                                   // the track data comes from parallel string-array resources
                                   String[] files = resources.getStringArray(filesResId);
                                   String[] titles = resources.getStringArray(titlesResId);
                                   String[] descriptions = resources.getStringArray(descsResId);
                                   String[] types = resources.getStringArray(typesResId);
                                   this.expander.description = currentPlaylist.description;
                                   this.expander.creator = currentPlaylist.creator;
                                   this.expander.imageUrl = currentPlaylist.imageUrl;
                                   this.expander.info = currentPlaylist.info;
                                   expandedPlaylist = this.expander.expand(files, titles, descriptions, types).getPlaylist();
                              }
                         }
                    }
                    // A cancel that arrives while expand runs is noticed here, after the work, and
                    // the result is discarded.
                    if ((this.expander != null) && (this.expander.isCancelled()))
                    {
                         setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                         broadcastError(null, playlistId);
                         return;
                    }
                    if (expandedPlaylist != null)
                    {
                         // EXPANDED is set and AudioService is told before the shared playlist is
                         // swapped and the broadcast is sent.
                         setStatus(PlaylistStatus.EXPANDED);
                         AudioService.onPlaylistExpanded(expandedPlaylist);
                         if (expandedPlaylist != null)
                         {
                              Intent expandedBroadcast = new Intent();
                              expandedBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                              expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                              playlist = expandedPlaylist;
                              expandedBroadcast.putExtra("com.zendero.icecream.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                              this.broadcastManager.sendBroadcast(expandedBroadcast);
                         }
                         // When saving was requested, the status then moves through SAVING to
                         // SAVED or ERROR_SAVING, and a second broadcast follows.
                         if (saveAfterExpanding)
                         {
                              savePlaylist(expandedPlaylist, filename);
                              return;
                         }
                    }
                    else
                    {
                         setStatus(PlaylistStatus.ERROR_EXPANDING);
                         broadcastError(null, playlistId);
                    }
                    return;
               }
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
          }
          if ("com.zendero.icecream.Audioplayer_1598638440_3050f07acb.PlaylistManager.action.SAVE".equals(action))
          {
               // SAVE writes the shared playlist as it stands; if it is null, savePlaylist reports
               // ERROR_SAVING.
               setStatus(PlaylistStatus.SAVING);
               savePlaylist(playlist, intent.getStringExtra("com.zendero.icecream.PlaylistManager.extra.FILENAME"));
               return;
          }
          if ("com.zendero.icecream.Audioplayer_1598638440_3050f07acb.PlaylistManager.action.CANCEL".equals(action));
     }

     @Override
     public int onStartCommand(Intent intent, int flags, int startId)
     {
          // cancelling is handled here so it does not wait behind the queued work
          if ((intent != null) && ("com.zendero.icecream.Audioplayer_1598638440_3050f07acb.PlaylistManager.action.CANCEL".equals(intent.getAction())))
          {
               // The flag and the marked loader and expander let the worker notice the cancel at
               // its next check. stopSelf then stops the service, whose onDestroy cancels any work
               // still pending.
               this.cancelled = true;
               if (this.loader != null)
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
               if (this.expander != null)
                    this.expander.cancel();
               stopSelf();
          }
          // The CANCEL intent is still passed on to IntentService and so is queued like any other.
          return super.onStartCommand(intent, flags, startId);
     }
}
