/*
 * Writes the cache map that AudioCacheService holds under each request's file name to the file of
 * that name in the files dir. It runs as a foreground service from onCreate until onDestroy,
 * holding the notification built by foregroundNotification. Each non-null request ends in one
 * local broadcast carrying the file name. That broadcast is saved, error when no map is registered
 * or the write throws, or cancelled when the service is being destroyed. AudioCacheUpdater reuses
 * the same notification.
 */
package com.zendero.icecream;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The foreground service that writes the audio cache map registered under a file name to that
 * file in the app's files dir.
 */
public class AudioCacheSaver extends IntentService
{
    public static final String BROADCAST_SAVED =
        "com.zendero.icecream.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR =
        "com.zendero.icecream.AudioCacheSaver.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED =
        "com.zendero.icecream.AudioCacheSaver.broadcast.CANCELLED";

    private volatile boolean destroyed;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * Return the notification that keeps a cache map writing service in the foreground
     *
     * @param context the service
     * @return the notification
     */
    static Notification foregroundNotification(Context context)
    {
        // AudioCacheUpdater shows this same notification under the same notification id,
        // R.id.audio_cache_notification.
        return new NotificationCompat.Builder(context, AudioCacheService.AUDIO_CACHE_CHANNEL)
            .setContentTitle(context.getString(R.string.app_name))
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOngoing(true)
            .build();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action;
        // A missing map is reported as an error, not as cancelled, even when the service is also
        // being destroyed.
        if (map == null) {
            action = BROADCAST_ERROR;
        } else if (destroyed) {
            action = BROADCAST_CANCELLED;
        } else {
            try {
                map.writeTo(getFileStreamPath(filename));
                action = BROADCAST_SAVED;
            } catch (IOException | RuntimeException ex) {
                action = BROADCAST_ERROR;
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy()
    {
        destroyed = true;
        // Passing true removes the ongoing notification together with the foreground state.
        stopForeground(true);
        super.onDestroy();
    }
}
