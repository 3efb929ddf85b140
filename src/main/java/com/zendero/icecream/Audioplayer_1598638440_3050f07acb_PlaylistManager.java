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
     private static final String PREFS_NAME = "com.zendero.icecream.Audioplayer_1598638440_3050f07acb.PlaylistManager";
     private static Playlist playlist = null;
     private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
     private volatile Playlist.PlaylistLoader loader;
     private volatile Playlist.PlaylistExpander expander;
     private volatile boolean cancelled;
     private android.support.v4.content.LocalBroadcastManager broadcastManager;

     public Audioplayer_1598638440_3050f07acb_PlaylistManager()
     {
          super("Audioplayer_1598638440_3050f07acb_PlaylistManager");
     }

     static Intent createLoadIntent(Context paramContext, String paramString)
     {
          Intent localIntent = new Intent("com.zendero.icecream.Audioplayer_1598638440_3050f07acb.PlaylistManager.action.LOAD", null, paramContext, Audioplayer_1598638440_3050f07acb_PlaylistManager.class);
          localIntent.putExtra("com.zendero.icecream.PlaylistManager.extra.FILENAME", paramString);
          localIntent.putExtra("com.zendero.icecream.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
          return localIntent;
     }

     private Playlist loadPlaylist(String paramString, long paramLong)
     {
          this.loader = new Playlist.PlaylistLoader();
          Playlist.PlaylistLoader localPlaylistLoader = this.loader;
          Playlist localPlaylist = null;
          if (localPlaylistLoader != null)
          {
               PlaylistStatus localPlaylistStatus;
               try
               {
                    long l1 = System.currentTimeMillis();
                    this.loader.load(this, paramString);
                    if ((!this.loader.isCancelled()) && (!this.loader.hasError()))
                    {
                         // a positive maximum age rejects playlists saved too long ago (or in the future)
                         long l2 = l1 - this.loader.lastModified;
                         if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
                         {
                              setStatus(PlaylistStatus.STALE);
                              return localPlaylist;
                         }
                         localPlaylist = this.loader.getPlaylist(this);
                         setStatus(PlaylistStatus.FRESH);
                         AudioService.onPlaylistLoaded(localPlaylist);
                    }
                    return localPlaylist;
               }
               catch (FileNotFoundException localException)
               {
                    localPlaylistStatus = PlaylistStatus.NOT_FOUND;
               }
               catch (IOException localIOException)
               {
                    localIOException.printStackTrace();
                    localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
               }
               setStatus(localPlaylistStatus);
          }
          return localPlaylist;
     }

     static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
     {
          PlaylistStatus localPlaylistStatus1 = PlaylistStatus.UNKNOWN;
          SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences(PREFS_NAME, 0);
          PlaylistStatus localPlaylistStatus2 = localPlaylistStatus1;
          if (localSharedPreferences != null)
          {
               boolean bool = localSharedPreferences.contains("STATUS");
               localPlaylistStatus2 = localPlaylistStatus1;
               if (bool)
                    localPlaylistStatus2 = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
          }
          return localPlaylistStatus2;
     }

     public static String getActionPrefix()
     {
          return PREFS_NAME + '.';
     }

     static void setPlaylist(Playlist paramPlaylist)
     {
          playlist = paramPlaylist;
     }

     private void savePlaylist(Playlist paramPlaylist, String paramString)
     {
          if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
          {
               setStatus(PlaylistStatus.SAVING);
               this.loader = new Playlist.PlaylistLoader(paramPlaylist);
               if (this.loader == null)
                    return;
               try
               {
                    this.loader.save(this, paramString);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(paramString);
                    return;
               }
               catch (IOException localIOException)
               {
                    localIOException.printStackTrace();
               }
          }
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(paramString, null);
     }

     private void setStatus(PlaylistStatus paramPlaylistStatus)
     {
          this.status = paramPlaylistStatus;
          saveStatus("STATUS", paramPlaylistStatus);
     }

     private void saveStatus(String paramString1, PlaylistStatus paramPlaylistStatus)
     {
          SharedPreferences localSharedPreferences = getSharedPreferences(PREFS_NAME, 0);
          if (localSharedPreferences != null)
          {
               SharedPreferences.Editor localEditor = localSharedPreferences.edit();
               if (localEditor != null)
               {
                    localEditor.putString(paramString1, paramPlaylistStatus.name());
                    localEditor.commit();
               }
          }
     }

     private void broadcastError(String paramString1, String paramString2)
     {
          Intent localIntent = new Intent();
          localIntent.setAction(getActionPrefix() + "broadcast.ERROR");
          localIntent.addCategory("android.intent.category.DEFAULT");
          localIntent.putExtra("com.zendero.icecream.PlaylistManager.extra.STATUS", this.status.name());
          if (paramString1 != null)
               localIntent.putExtra("com.zendero.icecream.PlaylistManager.extra.FILENAME", paramString1);
          if (paramString2 != null)
               localIntent.putExtra("com.zendero.icecream.PlaylistManager.extra.PLAYLIST_ID", paramString2);
          this.broadcastManager.sendBroadcast(localIntent);
     }

     private void broadcastSaved(String paramString)
     {
          Intent localIntent = new Intent();
          localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
          localIntent.addCategory("android.intent.category.DEFAULT");
          localIntent.putExtra("com.zendero.icecream.PlaylistManager.extra.FILENAME", paramString);
          this.broadcastManager.sendBroadcast(localIntent);
     }

     static Playlist getPlaylist()
     {
          return playlist;
     }

     static boolean isExpanding(ContextWrapper paramContextWrapper)
     {
          return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
     }

     static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
     {
          PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
          return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
     }

     static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
     {
          PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
          return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
     }

     @Override
     public void onCreate()
     {
          super.onCreate();
          this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
     }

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
     protected void onHandleIntent(Intent paramIntent)
     {
          if (paramIntent == null)
               return;
          String str1 = paramIntent.getAction();
          if ("com.zendero.icecream.Audioplayer_1598638440_3050f07acb.PlaylistManager.action.LOAD".equals(str1))
          {
               setStatus(PlaylistStatus.LOADING);
               String str5 = paramIntent.getStringExtra("com.zendero.icecream.PlaylistManager.extra.FILENAME");
               long l = paramIntent.getLongExtra("com.zendero.icecream.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
               if ((str5 != null) && (!"".equals(str5)))
               {
                    Playlist localPlaylist3 = loadPlaylist(str5, l);
                    if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
                    {
                         if (localPlaylist3 != null)
                         {
                              if (localPlaylist3 != null)
                              {
                                   Intent localIntent3 = new Intent();
                                   localIntent3.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                   localIntent3.addCategory("android.intent.category.DEFAULT");
                                   playlist = localPlaylist3;
                                   localIntent3.putExtra("com.zendero.icecream.PlaylistManager.extra.FILENAME", str5);
                                   localIntent3.putExtra("com.zendero.icecream.PlaylistManager.extra.PLAYLIST_ID", localPlaylist3.id);
                                   this.broadcastManager.sendBroadcast(localIntent3);
                              }
                              return;
                         }
                         Intent localIntent2 = new Intent();
                         localIntent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                         localIntent2.addCategory("android.intent.category.DEFAULT");
                         localIntent2.putExtra("com.zendero.icecream.PlaylistManager.extra.STATUS", this.status.name());
                         localIntent2.putExtra("com.zendero.icecream.PlaylistManager.extra.FILENAME", str5);
                         this.broadcastManager.sendBroadcast(localIntent2);
                         return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(str5, null);
                    return;
               }
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(str5, null);
               return;
          }
          if ("com.zendero.icecream.Audioplayer_1598638440_3050f07acb.PlaylistManager.action.EXPAND".equals(str1))
          {
               setStatus(PlaylistStatus.EXPANDING);
               Playlist localPlaylist1 = playlist;
               if (localPlaylist1 != null)
               {
                    String str2 = localPlaylist1.id;
                    boolean bool = false;
                    int i = paramIntent.getIntExtra("com.zendero.icecream.PlaylistManager.extra.FILES_RES_ID", 0);
                    int j = paramIntent.getIntExtra("com.zendero.icecream.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int k = paramIntent.getIntExtra("com.zendero.icecream.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int m = paramIntent.getIntExtra("com.zendero.icecream.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String str4 = paramIntent.getStringExtra("com.zendero.icecream.PlaylistManager.extra.FILENAME");
                    if ((str4 != null) && (!"".equals(str4)) && (paramIntent.getBooleanExtra("com.zendero.icecream.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
                         bool = true;
                    Playlist localPlaylist2 = null;
                    if (this.cancelled)
                    {
                         setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                         broadcastError(null, localPlaylist1.id);
                         return;
                    }
                    else
                    {
                         Resources localResources = getResources();
                         if ((localPlaylist1 != null) && (localResources != null))
                         {
                              this.expander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.title);
                              if (this.expander != null)
                              {
                                   // the track data comes from parallel string-array resources
                                   String[] arrayOfString1 = localResources.getStringArray(i);
                                   String[] arrayOfString2 = localResources.getStringArray(j);
                                   String[] arrayOfString3 = localResources.getStringArray(k);
                                   String[] arrayOfString4 = localResources.getStringArray(m);
                                   Playlist.PlaylistExpander localPlaylistExpander = this.expander;
                                   localPlaylistExpander.description = localPlaylist1.description;
                                   localPlaylistExpander.creator = localPlaylist1.creator;
                                   localPlaylistExpander.imageUrl = localPlaylist1.imageUrl;
                                   localPlaylistExpander.info = localPlaylist1.info;
                                   localPlaylist2 = localPlaylistExpander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).getPlaylist();
                              }
                         }
                    }
                    if ((this.expander != null) && (this.expander.isCancelled()))
                    {
                         setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                         broadcastError(null, str2);
                         return;
                    }
                    if (localPlaylist2 != null)
                    {
                         setStatus(PlaylistStatus.EXPANDED);
                         AudioService.onPlaylistExpanded(localPlaylist2);
                         if (localPlaylist2 != null)
                         {
                              Intent localIntent1 = new Intent();
                              localIntent1.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                              localIntent1.addCategory("android.intent.category.DEFAULT");
                              playlist = localPlaylist2;
                              localIntent1.putExtra("com.zendero.icecream.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
                              this.broadcastManager.sendBroadcast(localIntent1);
                         }
                         if (bool)
                         {
                              savePlaylist(localPlaylist2, str4);
                              return;
                         }
                    }
                    else
                    {
                         setStatus(PlaylistStatus.ERROR_EXPANDING);
                         broadcastError(null, str2);
                    }
                    return;
               }
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
          }
          if ("com.zendero.icecream.Audioplayer_1598638440_3050f07acb.PlaylistManager.action.SAVE".equals(str1))
          {
               setStatus(PlaylistStatus.SAVING);
               savePlaylist(playlist, paramIntent.getStringExtra("com.zendero.icecream.PlaylistManager.extra.FILENAME"));
               return;
          }
          if ("com.zendero.icecream.Audioplayer_1598638440_3050f07acb.PlaylistManager.action.CANCEL".equals(str1));
     }

     @Override
     public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
     {
          // cancelling is handled here so it does not wait behind the queued work
          if ((paramIntent != null) && ("com.zendero.icecream.Audioplayer_1598638440_3050f07acb.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
          {
               this.cancelled = true;
               if (this.loader != null)
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
               if (this.expander != null)
                    this.expander.cancel();
               stopSelf();
          }
          return super.onStartCommand(paramIntent, paramInt1, paramInt2);
     }
}
