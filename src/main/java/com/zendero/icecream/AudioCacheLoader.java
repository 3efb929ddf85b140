/*
 * Reads the cache map saved under each request's file name on the IntentService worker thread and
 * registers it with AudioCacheService under that name. Each non-null request ends in one local
 * broadcast carrying the file name: loaded, file not found, error or cancelled. The destroyed flag
 * is set by onDestroy on the main thread. It is read only after the read finishes, so a map loaded
 * while the service is going away is dropped and not registered.
 */
package com.zendero.icecream;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The service that reads a saved audio cache map from the app's files dir in the background and
 * registers it with {@link AudioCacheService#registerCacheMap(String, AudioCacheMap)}.
 */
public class AudioCacheLoader extends IntentService
{
    public static final String BROADCAST_LOADED =
        "com.zendero.icecream.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND =
        "com.zendero.icecream.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR =
        "com.zendero.icecream.AudioCacheLoader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED =
        "com.zendero.icecream.AudioCacheLoader.broadcast.CANCELLED";

    private volatile boolean destroyed;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action;
        try {
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                action = BROADCAST_FILE_NOT_FOUND;
            } else {
                AudioCacheMap map = AudioCacheMap.readFrom(file,
                    AudioCacheService.getDefaultCapacity(), null);
                // Checked only after the whole file has been read, so a cancel during reading
                // still pays for the full read but keeps the map out of the registry.
                if (destroyed) {
                    action = BROADCAST_CANCELLED;
                } else {
                    AudioCacheService.registerCacheMap(filename, map);
                    action = BROADCAST_LOADED;
                }
            }
        } catch (IOException | RuntimeException ex) {
            action = BROADCAST_ERROR;
        }
        Intent result = new Intent(action);
        // Receivers must list CATEGORY_DEFAULT in their filters, because a filter matches only
        // when it holds every category of the intent.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // Echoed from the request, false when absent, so the receiver can act on it without
        // keeping the request.
        result.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
            intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy()
    {
        destroyed = true;
        super.onDestroy();
    }
}
