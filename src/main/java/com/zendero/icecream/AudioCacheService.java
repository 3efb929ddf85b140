package com.zendero.icecream;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service that manages the audio file cache map as well as file
 * downloads, reporting its state through local broadcasts.
 */
public class AudioCacheService extends Service implements CacheStatusNotifier
{
    // actions
    public static final String ACTION_START =
        "com.zendero.icecream.AudioCache.action.START";
    public static final String ACTION_DOWNLOAD =
        "com.zendero.icecream.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE =
        "com.zendero.icecream.AudioCache.action.DELETE";
    public static final String ACTION_LOAD_CACHE =
        "com.zendero.icecream.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE =
        "com.zendero.icecream.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_SET_ITEM =
        "com.zendero.icecream.AudioCache.action.SET_ITEM";
    // broadcasts
    public static final String BROADCAST_ALREADY_IN_CACHE =
        "com.zendero.icecream.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_CANCELLED =
        "com.zendero.icecream.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DELETED =
        "com.zendero.icecream.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_DOWNLOADED =
        "com.zendero.icecream.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING =
        "com.zendero.icecream.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR =
        "com.zendero.icecream.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_LOADED =
        "com.zendero.icecream.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED =
        "com.zendero.icecream.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_STATUS_CHANGE =
        "com.zendero.icecream.AudioCache.broadcast.STATUS_CHANGE";
    // extra fields
    public static final String EXTRA_ERROR_MESSAGE =
        "com.zendero.icecream.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILENAME =
        "com.zendero.icecream.extra.FILENAME";
    public static final String EXTRA_FILE =
        "com.zendero.icecream.extra.FILE";
    public static final String EXTRA_FROM_URI =
        "com.zendero.icecream.extra.FROM_URI";
    public static final String EXTRA_MERGE_AND_DELETE =
        "com.zendero.icecream.extra.MERGE_AND_DELETE";
    public static final String EXTRA_AUTOPLAY =
        "com.zendero.icecream.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT =
        "com.zendero.icecream.extra.AUTOPLAY_INTENT";
    // path to the downloaded file
    public static final String EXTRA_TO_PATH =
        "com.zendero.icecream.extra.TO_PATH";
    // overwrite if already downloaded
    public static final String EXTRA_OVERWRITE =
        "com.zendero.icecream.extra.OVERWRITE";
    // only save the cache map if it changed
    public static final String EXTRA_ONLY_IF_CHANGED =
        "com.zendero.icecream.extra.ONLY_IF_CHANGED";
    // name of the item status
    public static final String EXTRA_STATUS =
        "com.zendero.icecream.extra.STATUS";
    // download progress
    public static final String EXTRA_PROGRESS_BYTES =
        "com.zendero.icecream.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES =
        "com.zendero.icecream.extra.TOTAL_BYTES";
    // additional arguments
    protected static final String EXTRA_KEY =
        "com.zendero.icecream.extra.KEY";
    protected static final String EXTRA_PATH =
        "com.zendero.icecream.extra.PATH";
    protected static final String EXTRA_ACCEPT_HEADER =
        "com.zendero.icecream.extra.ACCEPT_HEADER";
    protected static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
        "com.zendero.icecream.extra.UNACCEPTABLE_MIME_TYPES";
    protected static final String EXTRA_AUDIO_CACHE_FILENAME =
        "com.zendero.icecream.extra.AUDIO_CACHE_FILENAME";
    protected static final String EXTRA_TIMESTAMP =
        "com.zendero.icecream.extra.TIMESTAMP";
    // preferences
    protected static final String PREFERENCES_AUDIOCACHESERVICE = "AudioCacheService";
    // shared preferences key prefix for cache files not found
    protected static final String SP_NOTFOUND = "notfound_";
    // notification channel id
    protected static final String AUDIO_CACHE_CHANNEL = "audio_cache";

    /**
     * This registry is static, so it outlives a service instance and is visible to the other
     * services in the process. Saver and loader requests carry only a filename, and a map is
     * reached through this registry by that name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private CacheStatusListener statusListener;
    LocalBroadcastManager localBroadcastManager;
    /**
     * currentFilename starts empty, meaning the cache is not tied to any file until switchToFile
     * names one.
     */
    private String currentFilename ="";
    /**
     * A load deferred until the current save replies. It is cleared whenever that file's load
     * starts or completes.
     */
    private String pendingFilename = "";
    private String savingFilename;
    private long savedAt;
    private long changedAt;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private String loadingFilename;
    /**
     * The number of downloads this instance has put into foreground mode and not yet seen finish.
     * It never goes below 0.
     */
    private int activeDownloads;
    /**
     * URIs requested or seen downloading but not yet finished. The set is created lazily and set
     * back to null when it empties.
     */
    private Set<String> pendingDownloads;

    // callback invoked when a cached file has been deleted
    private AudioCacheMap.CacheMapListener mapListener = new AudioCacheMap.CacheMapListener() {
        /**
         * Invoked when a file gets deleted from cached storage
         *
         * @param key unique resource identifier (an URL)
         * @param path the cached file path it was stored to
         * @param succeeded was it deleted
         */
        @Override
        public final void onFileDeleted(String key, String path, boolean succeeded) {
            // Outcomes of deletions made by the map itself are reported the same way as
            // deleteCachedFile: DELETED on success, ERROR with a message on failure.
            if (succeeded) {
                broadcastDeleted(key, path);
            } else {
                String info = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(key, info);
            }
        }
    };

    // current cache map, associated with the current audio file
    private AudioCacheMap cache =
        new AudioCacheMap(1024, mapListener);

    // callback invoked when a cache item changes status
    private CacheStatusListener mapStatusListener = new CacheStatusListener() {
        /**
         * Invoked when a status of a cached item changes; it broadcasts
         * the change and invokes the status listener, if defined
         *
         * @param key the item key (its URI)
         * @param status the one of {@link CacheItem.CacheItemState} values
         */
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheItemState status) {
            // Every item status change moves changedAt forward. This is what makes saveIfChanged
            // and ONLY_IF_CHANGED saves fire.
            changedAt = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Return the default capacity
     *
     * @return capacity
     */
    static int getDefaultCapacity() {
        // Same value as the capacity literal used when maps are built in this class; change them
        // together.
        return 1024;
    }

    /**
     * Post the notification instruct the OS to keep the service running
     *
     * @param notification notification to post
     */
    private void showForegroundNotification(Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Register the CacheMap given its name (which is the filename)
     *
     * @param name the name, i.e., the filename
     * @param map the cache map
     */
    public static void registerCacheMap(String name, AudioCacheMap map)
    {
        // Null or empty names are ignored. A null map removes the entry, and the backing map is
        // created on first registration.
        if (name != null && name.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(name, map);
                } else {
                    cacheMaps.remove(name);
                }
            }
        }
    }

    /**
     * Find and return the CacheMap, if registered with a given name
     *
     * @param name the name, i.e., the filename
     * @return the cache map
     */
    public static AudioCacheMap getCacheMap(String name)
    {
        AudioCacheMap result = null;
        if (name != null && name.length() > 0 && cacheMaps != null) {
            result = cacheMaps.get(name);
        }
        return result;
    }

    /**
     * Mark file not found (nonexistent) by setting a shared preference flag
     *
     * @param context the service
     * @param filename the file name
     */
    private static void markNotFound(Context context, String filename)
    {
        // Empty names are not flagged. The write is asynchronous, via apply.
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                PREFERENCES_AUDIOCACHESERVICE, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putBoolean(SP_NOTFOUND + filename, true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * Start saving the cache map in background
     *
     * @param filename the name of the file to save the cache map under
     * @param map the map to save
     */
    private void startSaving(String filename, AudioCacheMap map)
    {
        // start saving the current map
        if (filename != null && filename.length() > 0 && map != null) {
            // Only one save per filename is in flight. A second request for the same name is
            // dropped until the saver replies. A request for a different name replaces
            // savingFilename, so the receiver then acts only on the reply for the newer name.
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The saver intent carries only the filename. The map is published under that name
                // before the service is started.
                AudioCacheService.registerCacheMap(filename, map);
                intent.putExtra(EXTRA_FILENAME, filename);
                savingFilename = filename;
                // Started as a foreground service, so the save can begin while the app is in the
                // background.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Activate the given cache map object for the given audio
     * file as the default audio file
     *
     * @param filename the audio file name
     * @param restore merge the current cache map into the found one
     */
    private void activateCacheMap(String filename, boolean restore) {
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // An unregistered filename gets an empty map of capacity 1024 right away, registered under
        // that name, while the file loads asynchronously. The loader's LOADED reply calls back
        // here with restore set.
        if (map == null) {
            cache = new AudioCacheMap(1024,
                mapListener);
            cache.statusListener = mapStatusListener;
            AudioCacheService.registerCacheMap(filename, cache);
            loadFile(filename);
        } else {
            map.mapListener = mapListener;
            map.statusListener = mapStatusListener;
            // Merging happens only when restoring into a different map object; activating the same
            // map twice leaves it untouched.
            if (restore && cache != null && map != cache) {
                map.mergeFrom(cache);
            }
            cache = map;
        }
        currentFilename = filename;
    }

    /**
     * Save cache map if needed
     */
    private void saveIfChanged()
    {
        if (hasChanges()) {
            startSaving(currentFilename, cache);
        }
    }

    /**
     * Broadcast ALREADY_IN_CACHE
     *
     * @param fromUri replace extra {@link AudioCacheService#EXTRA_FROM_URI}
     * @param toPath replace extra {@link AudioCacheService#EXTRA_TO_PATH}
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent result = new Intent();
        result.setAction(BROADCAST_ALREADY_IN_CACHE);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FROM_URI, fromUri);
        result.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(result);
    }

    /**
     * Broadcast STATUS_CHANGE
     *
     * @param key the item key (its URI)
     * @param status the new status of the item
     */
    private void broadcastStatusChange(String key, CacheItem.CacheItemState status)
    {
        Intent result = new Intent();
        result.setAction(BROADCAST_STATUS_CHANGE);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as the enum constant's name, a String, not as the enum itself.
        result.putExtra(EXTRA_STATUS, status.name());
        result.putExtra(EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(result);
    }

    /**
     * Returns true if there are changes in the cache
     *
     * @return bool if changed
     */
    private boolean hasChanges()
    {
        // Strictly later only. Example: changed at 2000 and saved at 2000 gives false. A status
        // change at 2001 makes it true. Both stay 0 until the first change, so a fresh service
        // reports no changes.
        return changedAt > savedAt;
    }

    /**
     * Create notification builder
     *
     * @return an initialized notification builder
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            final Context context = getApplicationContext();
            // The builder is created once and reused for every download. Each build shows the text
            // and progress set last.
            notificationBuilder = new NotificationCompat.Builder(context, AUDIO_CACHE_CHANNEL)
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Start saving the current cache to a file
     *
     * @param filename file name
     */
    private void saveCache(String filename)
    {
        startSaving(filename, cache);
    }

    /**
     * Indicate that a request to download a file has been issued
     *
     * @param key the file key
     */
    private void markPending(String key)
    {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Broadcast LOADED
     *
     * @param filename filename
     */
    private void broadcastLoaded(String filename)
    {
        Intent result = new Intent();
        result.setAction(BROADCAST_LOADED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(result);
    }

    /**
     * Start loading the cache asynchronously
     *
     * @param name the filename that the cache map will be initialized from
     */
    final void loadFile(String name)
    {
        // Loads are deduplicated by name while one is awaited. loadingFilename is cleared when the
        // loader reports LOADED, CANCELLED, ERROR or FILE_NOT_FOUND for the current file.
        if (name != null && name.length() > 0 &&
                !name.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, name);
            loadingFilename = name;
            startService(intent);
            // the pending load is now under way
            if (name.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Broadcast DOWNLOADED
     *
     * @param fromUri originating URI
     * @param toPath path the file has been saved to
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent result = new Intent();
        result.setAction(BROADCAST_DOWNLOADED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FROM_URI, fromUri);
        result.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(result);
    }

    /**
     * Broadcast DOWNLOADING
     *
     * @param fromUri originating URI
     * @param toPath path the file is being saved to
     */
    private void broadcastDownloading(String fromUri, String toPath)
    {
        Intent result = new Intent();
        result.setAction(BROADCAST_DOWNLOADING);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FROM_URI, fromUri);
        result.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(result);
    }

    /**
     * Broadcast SAVED
     *
     * @param filename the file the cache map has been saved to
     */
    private void broadcastSaved(String filename)
    {
        Intent result = new Intent();
        result.setAction(BROADCAST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(result);
    }

    /**
     * Set the progress bytes of a cache item
     *
     * @param key a resource identifier (URL)
     * @param bytes the progress
     */
    public final void setItemProgress(String key, int bytes)
    {
        // With no map, progress and state updates are dropped silently.
        if (cache != null) {
            cache.setProgress(key, bytes);
        }
    }

    /**
     * Set the progress bytes and progress state of a cache item
     *
     * @param key a resource identifier (URL)
     * @param bytes the progress
     * @param state one of CacheItemState.* constants describing the state
     *  of the file being downloaded
     */
    public final void setItemProgressState(String key, int bytes,
        CacheItem.CacheItemState state)
    {
        if (cache != null) {
            cache.setProgressState(key, bytes, state);
        }
    }

    /**
     * Set the state of a cache item
     *
     * @param key a resource identifier (URL)
     * @param state one of CacheItemState.* constants describing the state
     *  of the file being downloaded
     */
    public final void setItemState(String key, CacheItem.CacheItemState state)
    {
        if (cache != null) {
            cache.setState(key, state);
        }
    }

    /**
     * Set the downloaded flag of a cache item
     *
     * @param key a resource identifier (URL)
     * @param value the flag value
     */
    public final void setItemFlag(String key, boolean value)
    {
        if (cache != null) {
            cache.setFlag(key, value);
        }
    }

    /**
     * Download the file from the given URL using the current
     * file as the audio cache map file, unless already downloaded.
     *
     * @param fromUri requested file
     *
     * @return true if the file is cached or its download is pending,
     *   false otherwise
     */
    public final boolean download(String fromUri)
    {
        return requestDownload(fromUri, false, false, null);
    }

    /**
     * Broadcast DELETED
     *
     * @param fromUri replacement for the extra {@link #EXTRA_FROM_URI}
     * @param toPath replacement for the extra {@link #EXTRA_TO_PATH}
     */
    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent result = new Intent();
        result.setAction(AudioCacheService.BROADCAST_DELETED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        result.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(result);
    }

    /**
     * Broadcast ERROR
     *
     */
    final void broadcastError()
    {
        Intent result = new Intent();
        result.setAction(AudioCacheService.BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty EXTRA_FILE marks an error that is not tied to a single item.
        result.putExtra(AudioCacheService.EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(result);
    }

    /**
     * Start merging with the given file and delete the original file
     *
     * @param filename file to merge with then delete
     */
    public final void mergeAndDeleteCache(String filename)
    {
        // skip files already known to be missing
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(
                    PREFERENCES_AUDIOCACHESERVICE,
                    MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean(
                        AudioCacheService.SP_NOTFOUND + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFilename)) {
                // need to start a new cache map loader to load
                // the cache map and immediately merge it
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                intent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    /**
     * Broadcast ERROR with the error message
     *
     * @param key the resource identifier (URL)
     * @param info the info message
     */
    final void broadcastErrorMessage(String key, String info)
    {
        Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_ERROR_MESSAGE, info);
        result.putExtra(EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(result);
    }

    /**
     * Switch the audio cache to be saved to and loaded from the
     * given file, first saving the current version of the cache
     *
     * @param name indicated the file to save to and to load from
     */
    public final void switchToFile(String name)
    {
        // name must be non-null; an empty name does nothing.
        if (name.length() > 0) {
            if (cache != null) {
                if (name.equals(currentFilename)) {
                    // name hasn't changed; nothing to do here
                    return;
                }
                // With a named current file, the current map is registered and saved under its own
                // name before switching. The target is then activated without merging.
                if (currentFilename != null && currentFilename.length() > 0) {
                    registerCacheMap(currentFilename, cache);
                    saveCache(currentFilename);
                } else {
                    // With no current filename the in-memory map belongs to no file. Its entries
                    // are merged into the target's map (restore) so they are not lost.
                    activateCacheMap(name, true);
                    return;
                }
            }
            // Also reached when cache is null, in which case nothing is saved.
            activateCacheMap(name, false);
        }
    }

    /**
     * Download has been requested on the backend but has not
     * succeeded or failed, yet
     *
     * @param fromUri URI
     */
    final boolean isPending(String fromUri)
    {
        boolean result = false;
        // A null URI or an absent set both read as not pending.
        if (pendingDownloads != null && fromUri != null) {
            // pendingDownloads is a collection of download URIs
            result = pendingDownloads.contains(fromUri);
        }
        return result;
    }

    /**
     * Request download of the given file from the given URI, letting the
     * caller indicate whether to overwrite the previously downloaded file.
     *
     * @param fromUri the URI of the file to download; it defines the cache
     *   map item (interpreted as a resource identifier)
     * @param overwrite pass true if overwriting previously downloaded file
     * @param auto pass true if starting play immediately after downloaded
     * @param intent pending intent to launch upon completion of downloading
     *
     * @return true if the file is cached or its download is pending,
     *   false otherwise
     */
    public final boolean requestDownload(final String fromUri,
        boolean overwrite, boolean auto, PendingIntent intent)
    {
        // Checked before the null and empty guards. A URI that is already pending returns true
        // even when cache is null.
        if (isPending(fromUri)) {
            return true;
        }
        if (cache == null || fromUri == null || fromUri.length() == 0) {
            return false;
        }
        // With overwrite false, a cached item whose file still exists is only marked READY and
        // announced. If the file has gone, the item falls through and is downloaded again.
        if (!overwrite && cache.isCached(fromUri)) {
            // don't download again if want to check the cache
            final String toPath = cache.getFilePath(fromUri);
            if (new File(toPath).exists()) {
                cache.setState(fromUri, CacheItem.CacheItemState.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                return true;
            }
        }
        // Without a network nothing changes: no state, no notification, no pending mark.
        if (NetworkUtils.isAvailable()) {
            // The content text is cleared so the previous item's name is not shown for a new
            // request.
            Notification notification = getNotificationBuilder().setContentText("").build();
            // Each accepted request increments activeDownloads. Every terminal DOWNLOADED,
            // CANCELLED or ERROR reply for a pending URI decrements it. Foreground mode ends only
            // when it reaches 0.
            showForegroundNotification(notification);
            // start downloading in a background service
            cache.setState(fromUri, CacheItem.CacheItemState.QUEUED);
            new File(cache.getDirectory()).mkdirs();
            // set filepath based on fromUri
            String toPath = cache.createFilePath(fromUri);
            cache.setFilePath(fromUri, toPath);
            // next, download
            Intent dltIntent = new Intent(this, FileDownloader.class);
            dltIntent.putExtra(EXTRA_FROM_URI, fromUri);
            dltIntent.putExtra(EXTRA_TO_PATH, cache.getFilePath(fromUri));
            dltIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
            dltIntent.putExtra(EXTRA_AUTOPLAY, auto);
            // Records which cache map file the download belongs to. FileDownloaderReceiver
            // compares it with currentFilename when replies arrive.
            dltIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
            dltIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            if (intent != null) {
                dltIntent.putExtra(EXTRA_AUTOPLAY_INTENT, intent);
            }
            dltIntent.putExtra(EXTRA_OVERWRITE, overwrite);
            // reject HTML pages served in place of the audio file
            ArrayList<String> mimeList = new ArrayList<String>();
            mimeList.add("text/html");
            dltIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, mimeList);
            startService(dltIntent);
            // The URI is marked pending only after the downloader is started. A repeated request
            // before any reply returns true at the top without starting a second download.
            markPending(fromUri);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Return the cache path
     *
     * @return the cache path
     */
    public final String getCacheDirectory()
    {
        String result = "";
        // Empty when there is no map.
        if (cache != null) {
            result = cache.getDirectory();
        }
        return result;
    }
    /**
     * Request cancellation of a queued or running download
     *
     * @param key URI
     */
    public final void cancelDownload(final String key)
    {
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.CacheItemState state = cache.getState(key);
            // Only QUEUED and DOWNLOADING items are cancelled; any other state is ignored. The
            // cancel goes to FileDownloader as a start command, and its CANCELLED reply updates
            // the item.
            if (state == CacheItem.CacheItemState.QUEUED ||
                    state == CacheItem.CacheItemState.DOWNLOADING) {
                // add URI extra
                Intent dltIntent = new Intent(
                    "com.zendero.icecream.FileDownloader.action.CANCEL",
                  null, getApplicationContext(), FileDownloader.class);
                dltIntent.putExtra(EXTRA_FROM_URI, key);
                // indicate when the cancel request was created
                long timestamp = System.currentTimeMillis();
                dltIntent.putExtra(EXTRA_TIMESTAMP, timestamp);
                dltIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME,
                    currentFilename);
                startService(dltIntent);
            }
        }
    }

    /**
     * Delete recently downloaded file and clear the cache status
     *
     * @param fromUri URI of the file to be deleted
     *
     * @return true if started deletion request, false otherwise
     */
    public final boolean deleteCachedFile(final String fromUri)
    {
        // Returns true for any cached item, even when its path is empty or the deletion result is
        // still to come. Outcomes arrive as DELETED or ERROR broadcasts.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (cache.isCached(fromUri)) {
                final String cachePath = cache.getFilePath(fromUri);
                if (cachePath != null && cachePath.length() > 0) {
                    File file = new File(cachePath);
                    if (file.exists()) {
                        FileDeleteTask task = new FileDeleteTask(
                                new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onDeleted(boolean ok)
                            {
                                // On success the downloaded flag is cleared and the item is
                                // returned to READY, so it can be downloaded again.
                                if (ok) {
                                    cache.setFlag(fromUri, false);
                                    cache.setState(fromUri,
                                        CacheItem.CacheItemState.READY);
                                    broadcastDeleted(fromUri, cachePath);
                                } else {
                                    String info = getString(
                                        R.string.unable_to_delete_file,
                                            cachePath);
                                    broadcastErrorMessage(fromUri, info);
                                }
                            }
                        });
                        task.execute(cachePath);
                    } else {
                        cache.setFlag(fromUri, false);
                        cache.setState(fromUri, CacheItem.CacheItemState.READY);
                    }
                }
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Return the cache map item associated with a particular audio file
     *
     * @param fromUri the item key
     *
     * @return the cache item
     */
    public final CacheItem getCacheItem(String fromUri)
    {
        CacheItem result =  null;
        if (cache != null) {
            result = cache.getItem(fromUri);
        } else {
            // Callers get an empty item instead of null when there is no map.
            result = CacheItem.empty();
        }
        return result;
    }

    /**
     * Return true if the audio file has a non-empty entry in the cache map
     *
     * @param fromUri given a filename, indicate if it has an entry in
     *        the cache map
     *
     * @return true if the filename is in the cache map
     */
    public final boolean hasItem(String fromUri)
    {
        boolean result = false;
        if (cache != null) {
            result = cache.hasItem(fromUri);
        }
        return result;
    }

    /**
     * Return true if an audio file with a given filename has been cached
     *
     * @param fromUri the filename of the audio file to look up in cache
     *
     * @return true if the file has been downloaded, otherwise false
     */
    public final boolean isCached(String fromUri)
    {
        boolean result = false;
        if (cache != null) {
            result = cache.isCached(fromUri);
        }
        return result;
    }

    /**
     * Get the audio file path in cache
     *
     * @param fromUri the URI of the URL of the downloaded file
     *
     * @return path where the file has been saved when/if downloaded
     */
    public final String getFilePath(String fromUri)
    {
        String result = "";
        if (cache != null) {
            result = cache.getFilePath(fromUri);
        }
        return result;
    }

    /**
     * Retrieve item's filename in the cache
     *
     * @param fromUri file key (URL)
     *
     * @return a local filename, if found, otherwise empty string
     */
    public final String getItemName(String fromUri)
    {
        String result = "";
        if (cache != null) {
            result = cache.getItemName(fromUri);
        }
        return result;
    }

    /**
     * Broadcast CANCELLED
     *
     */
    final void broadcastCancelled(String filename)
    {
        Intent result = new Intent();
        result.setAction(BROADCAST_CANCELLED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(result);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager =
            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The channel is low importance, hidden on
        // the lock screen, with no badge, lights or vibration. Creating it again with the same id
        // does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(
                AUDIO_CACHE_CHANNEL, getString(R.string.audio_manager_notification_channel),
                importance);
            channel.setLockscreenVisibility(
                Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // allocate, if needed
        if (cache == null || cache == AudioCacheMap.EMPTY_MAP) {
            cache = new AudioCacheMap(1024,
                mapListener);
        }
        cache.statusListener = mapStatusListener;
        // register download events receiver
        if (downloaderReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.zendero.icecream.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.zendero.icecream.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.zendero.icecream.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.zendero.icecream.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.zendero.icecream.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        // register cache saving receiver
        if (saverReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.zendero.icecream.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.zendero.icecream.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.zendero.icecream.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // No save or load reply can be awaited by a newly registered receiver, so the
                // in-flight markers start empty.
                savingFilename = "";
            }
        }
        // register cache loading receiver
        if (loaderReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.zendero.icecream.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.zendero.icecream.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.zendero.icecream.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.zendero.icecream.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        // register receiver that deals with updating cache
        // from background threads
        if (updaterReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.zendero.icecream.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.zendero.icecream.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.zendero.icecream.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // unregister downloader broadcast receiver
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // unregister cacher saver receiver if it was ever started
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        // unregister cache loader receiver if it was ever started
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        // unregister cache updater broadcast receiver
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The receivers are already unregistered at this point. The SAVED, CANCELLED or ERROR
        // reply from AudioCacheSaver therefore never reaches this instance, and savedAt is not
        // updated by this save.
        saveIfChanged();
        // The map can stay in the static cacheMaps registry after the service is gone. Detaching
        // both listeners stops it from broadcasting or touching changedAt through the destroyed
        // service.
        if (cache != null) {
            cache.statusListener = null;
            cache.mapListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Every start intent must carry an action; a null action throws here. Unknown actions, and
        // SET_ITEM, are accepted and ignored.
        String action = intent.getAction();
        if (action.equals(AudioCacheService.ACTION_START)) {
            // nothing to do
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                // A missing filename falls back to the current file. If both are empty,
                // startSaving ignores the request.
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra(
                    EXTRA_ONLY_IF_CHANGED, false);
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE always saves.
            if (!onlyIfChanged || hasChanges()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Falls back to the current file. An empty result is ignored by loadFile.
            if (filename == null || filename.length() == 0) {
                // if no filename supplied, use the current filename
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            loadFile(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // not handled
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra(
                EXTRA_AUTOPLAY_INTENT);
            requestDownload(fromUri, overwrite, autoplay, autoPlayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(fromUri);
        }
        // With START_NOT_STICKY the system does not recreate the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes later binds call onRebind instead of onBind.
        return true;
    }

    /**
     * The receiver that receives broadcasts from cache saver backgrounded task
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        /**
         * Create new instance
         */
        public AudioCacheSaverReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.zendero.icecream.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Replies for any name other than the save currently awaited are ignored. SAVED,
                // CANCELLED and ERROR each end the save and then start any deferred load in
                // pendingFilename.
                if (filename != null && filename.equals(savingFilename)) {
                    savingFilename = "";
                    // savedAt is taken when the reply arrives, not when the save started.
                    // hasChanges compares it with changedAt, both in milliseconds.
                    savedAt = System.currentTimeMillis();
                    broadcastSaved(filename);
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.zendero.icecream.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    savingFilename = "";
                    broadcastCancelled(filename);
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.zendero.icecream.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    savingFilename = "";
                    broadcastError();
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * The receiver that receives broadcasts from cache loader background task
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        /**
         * Create new instance
         */
        public AudioCacheLoaderReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.zendero.icecream.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // The loader echoes the merge flag, which separates merge-and-delete loads
                    // from ordinary activation.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        boolean deleted = false;
                        // merge the loaded cache map into the current one
                        if (filename != null && filename.length() > 0 &&
                                !filename.equals(currentFilename)) {
                            // The merge only happens when the loader left a map registered under
                            // this filename. If none is registered, nothing is merged or deleted,
                            // and no LOADED broadcast is sent.
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                if (map != null) {
                                    map.mapListener = mapListener;
                                    map.statusListener = mapStatusListener;
                                    // A map already current is not merged into itself.
                                    if (map != cache && cache != null) {
                                        // The current entries are merged into the loaded map,
                                        // which then becomes the current cache. It is registered
                                        // again under the current filename, so the old file's
                                        // contents continue under the current name.
                                        map.mergeFrom(cache);
                                    }
                                    cache = map;
                                    registerCacheMap(currentFilename, cache);
                                }
                                // The merged file lives in the app's private files directory
                                // (getFileStreamPath). Deleting it runs asynchronously, and only a
                                // failure is broadcast.
                                File file = getFileStreamPath(filename);
                                final String absolutePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(
                                        new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public final void onDeleted(boolean ok)
                                            {
                                                if (!ok) {
                                                    broadcastErrorMessage(absolutePath,
                                                        getString(R.string.unable_to_delete_file,
                                                            absolutePath));
                                                }
                                            }
                                        });
                                    task.execute(absolutePath);
                                }
                                // The flag makes later mergeAndDeleteCache calls skip this
                                // filename. Dropping the registry entry stops the old name from
                                // resolving to the map that is now current.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }
                                deleted = true;
                            }
                        }
                        if (deleted) {
                            // The merged map differs from what is on disk under the current
                            // filename. Bumping changedAt makes the next saveIfChanged persist it.
                            changedAt = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        activateCacheMap(filename, true);
                        // A completed load also satisfies a deferred request for the same file.
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        changedAt = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.zendero.icecream.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Cancellations for names not being awaited are ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.zendero.icecream.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    // A missing merge source is remembered, so mergeAndDeleteCache does not start
                    // another loader for it.
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    // Only the load awaited for the current file is reported missing. Other names
                    // are dropped.
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.zendero.icecream.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors from merge-and-delete loads are silent. Only the load being awaited as
                // the current file is reported.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * The receiver that receives broadcasts from audiocache updater
     * backgrounded task
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        /**
         * Create new instance
         */
        public AudioCacheUpdaterReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.zendero.icecream.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(
                            EXTRA_AUTOPLAY_INTENT);
                        // A cancelled PendingIntent is ignored. The download still counts as
                        // completed.
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // Only a URI this instance still counts as pending decrements activeDownloads.
                    // Replies for other keys are just passed on as DOWNLOADED.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        // The counter is clamped at 0, so extra replies cannot drive it negative.
                        // The cache is saved before foreground mode is dropped.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.zendero.icecream.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    // Cancellations for keys not pending here change nothing.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.zendero.icecream.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    // Updater errors for keys not pending here change nothing.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * The receiver that receives broadcasts from FileDownloader
     * and updates our cache structure and visible status
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Create new instance
         */
        public FileDownloaderReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename =
                intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // A download carries the name of the cache map file that was current when it was
            // requested. fileFound is false once the service has switched files. Such a download
            // is then handled here only if the current map happens to hold the same key.
            boolean fileFound = (filename != null &&
                filename.equals(currentFilename));
            if ("com.zendero.icecream.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // The current map gets state updates for its own downloads, and for keys it
                    // already holds.
                    if (fileFound || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setState(fromUri,
                            CacheItem.CacheItemState.DOWNLOADING);
                        // Marked pending again here. A download started before this instance was
                        // created is then still counted by isPending.
                        markPending(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            // These are separate ifs, not else-ifs. An intent has one action, so only one branch
            // runs.
            if ("com.zendero.icecream.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (fileFound || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setFlag(fromUri, true);
                        cache.setState(fromUri,
                            CacheItem.CacheItemState.DOWNLOADED);
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(
                                EXTRA_AUTOPLAY_INTENT);
                            if (autoPlayIntent != null) {
                                // A cancelled PendingIntent is ignored, so the rest of the
                                // completion handling still runs.
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // Pending status is read before the URI is removed from pendingDownloads
                        // just below. Reversing the two steps would always read false for a
                        // download from another map file, and activeDownloads would never drop for
                        // it.
                        boolean isPending = (fileFound || isPending(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs even when the branch above already handled the item. The extras
                    // are forwarded whole, so AUTOPLAY and AUTOPLAY_INTENT travel on to
                    // AudioCacheUpdater. Its SAVED reply is handled by AudioCacheUpdaterReceiver,
                    // which fires the autoplay intent for a download whose item is not in the
                    // current map.
                    if (!fileFound) {
                        // the download belongs to another, currently
                        // inactive cache map file
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Forwarding needs the owning file name, the key and the path. If any is
                        // missing, the download is not recorded in its own map file.
                        if (filename != null && filename.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 &&
                                filePath != null && filePath.length() > 0) {
                            Intent updaterIntent = new Intent("com.zendero.icecream.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                 // The downloader's extras are copied first, and the three puts
                                 // after it override any same-named values.
                                 updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, filename);
                            updaterIntent.putExtra(EXTRA_KEY, fromUri);
                            updaterIntent.putExtra(EXTRA_PATH, filePath);
                            // Started as a foreground service, since the service may be started
                            // while the app is in the background.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("com.zendero.icecream.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (fileFound || cache.hasItem(fromUri)) {
                        long bytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        String itemName = "";
                        if (toPath != null) {
                            final char SLASH = '/';
                            final char ALTERNATIVE_SLASH = '\\';
                            // The item name is the text after the last '/', or after the last '\'
                            // if there is no '/'. Example: "/cache/a/b.mp3" gives "b.mp3",
                            // "x\y.mp3" gives "y.mp3", and "b.mp3" stays as it is.
                            int idx = toPath.lastIndexOf(SLASH);
                            if (idx < 0) {
                                idx = toPath.lastIndexOf(ALTERNATIVE_SLASH);
                            }
                            if (idx >= 0) {
                                itemName = toPath.substring(idx + 1);
                            } else {
                                itemName = toPath;
                            }
                        }
                        NotificationCompat.Builder builder = getNotificationBuilder();
                        builder.setContentText(itemName);
                        // setProgress takes ints, so the long byte counts are narrowed with a
                        // cast. A total of 0 is passed as is.
                        builder.setProgress((int) total, (int) bytes, false);
                        Notification notification = builder.build();
                        // This uses the same id as startForeground, so progress updates replace
                        // the foreground notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.zendero.icecream.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (fileFound || cache.hasItem(fromUri)) {
                        cache.setState(fromUri,
                            CacheItem.CacheItemState.CANCELLED);
                        // fileFound counts as pending here, so a download of the current file
                        // always decrements activeDownloads. This holds even if its URI was never
                        // marked in this instance.
                        if (fileFound || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.zendero.icecream.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (fileFound || cache.hasItem(fromUri)) {
                        cache.setState(fromUri,
                            CacheItem.CacheItemState.ERROR);
                        String info =
                        intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // With a message, ERROR names the item and the text. Without one, it falls
                        // back to broadcastError, whose EXTRA_FILE is empty.
                        if (info != null && info.length() > 0) {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_ERROR);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            result.putExtra(EXTRA_ERROR_MESSAGE, info);
                            result.putExtra(EXTRA_FILE, fromUri);
                            localBroadcastManager.sendBroadcast(result);
                        } else {
                            broadcastError();
                        }
                        if (fileFound || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
