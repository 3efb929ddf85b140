/*
 * Marks one key as downloaded in the cache map of a given file, then saves that map, as a
 * foreground service showing AudioCacheSaver's notification. The map is the one AudioCacheService
 * has registered under the file name if there is one. Otherwise it is read from the saved file,
 * or, when no file exists, a new empty map with the default capacity is used. Each request with
 * the SET_DOWNLOADED action ends in one local broadcast: saved, error or cancelled. That broadcast
 * echoes the key, path and autoplay extras so the receiver can go on without keeping the request.
 */
package com.zendero.icecream;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The foreground service that marks a downloaded file in the cache map of a file that is not the
 * current one, and saves that map.
 */
public class AudioCacheUpdater extends IntentService
{
    public static final String ACTION_SET_DOWNLOADED =
        "com.zendero.icecream.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String BROADCAST_SAVED =
        "com.zendero.icecream.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ERROR =
        "com.zendero.icecream.AudioCacheUpdater.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED =
        "com.zendero.icecream.AudioCacheUpdater.broadcast.CANCELLED";

    private volatile boolean destroyed;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(R.id.audio_cache_notification,
            AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Null intents and any other action are dropped without sending a broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        // The file name comes from EXTRA_AUDIO_CACHE_FILENAME, not the EXTRA_FILENAME that the
        // loader and saver read.
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        String action;
        // Once past this check, the map is read, changed and written to the end, even if the
        // service is destroyed meanwhile.
        if (destroyed) {
            action = BROADCAST_CANCELLED;
        } else {
            try {
                File file = getFileStreamPath(filename);
                // the map in memory if it is still registered, else the saved one
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    map = file.exists()
                        ? AudioCacheMap.readFrom(file, AudioCacheService.getDefaultCapacity(), null)
                        : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
                // All three setters run before the single write, so one writeTo saves the path,
                // the flag and the DOWNLOADED state together.
                map.setFilePath(key, path);
                map.setFlag(key, true);
                map.setState(key, CacheItem.CacheItemState.DOWNLOADED);
                map.writeTo(file);
                action = BROADCAST_SAVED;
            } catch (IOException | RuntimeException ex) {
                action = BROADCAST_ERROR;
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_KEY, key);
        result.putExtra(AudioCacheService.EXTRA_PATH, path);
        result.putExtra(AudioCacheService.EXTRA_AUTOPLAY,
            intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        // The PendingIntent is copied only when present, so the result carries no such extra when
        // the request had none.
        PendingIntent autoPlayIntent = intent.getParcelableExtra(
            AudioCacheService.EXTRA_AUTOPLAY_INTENT);
        if (autoPlayIntent != null) {
            result.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy()
    {
        destroyed = true;
        stopForeground(true);
        super.onDestroy();
    }
}
