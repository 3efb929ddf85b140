package com.zendero.icecream;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache map: URL -> {@link CacheItem}. It holds at most its capacity of items: past
 * it, the least recently used item is evicted and its cached file deleted.
 */
public class AudioCacheMap
{
    /**
     * Told when the cached file of an evicted item has been deleted
     */
    public interface CacheMapListener
    {
        void onFileDeleted(String key, String path, boolean succeeded);
    }

    /**
     * With a capacity of 0, an item created in this map is evicted as soon as it is added, so it
     * never keeps an item. No listener is told, since it has none.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    public CacheStatusListener statusListener;
    public CacheMapListener mapListener;

    private final int capacity;
    // in access order: the eldest entry is the least recently used one
    private final LinkedHashMap<String, CacheItem> items =
        new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int capacity, CacheMapListener mapListener)
    {
        this.capacity = capacity;
        this.mapListener = mapListener;
    }

    public synchronized boolean isCached(String key)
    {
        // On this access-ordered map, get counts as a use: checking an item moves it to the newest
        // end and delays its eviction.
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized boolean hasItem(String key)
    {
        // containsKey is not an access, so this leaves the eviction order as it is.
        return items.containsKey(key);
    }

    /**
     * Return the item of the key, or an empty item if there is none
     *
     * @param key the resource identifier (URL)
     * @return the item
     */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Return the name of the item's cached file
     *
     * @param key the resource identifier (URL)
     * @return the file name, or an empty string
     */
    public synchronized String getItemName(String key)
    {
        return new File(getFilePath(key)).getName();
    }

    public synchronized String getFilePath(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    public synchronized void setFilePath(String key, String path)
    {
        item(key).path = path;
    }

    /**
     * Return the path in the cache directory for the file of the URL, named after the URL's
     * hash and last path segment, so that URLs ending in the same name keep files of their own
     *
     * @param url the URL
     * @return the path
     */
    public String createFilePath(String url)
    {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.length() == 0) {
            // With no last segment the name is the hash alone. toHexString writes a negative hash
            // in two's complement, so a hashCode of -1 becomes "ffffffff".
            name = Integer.toHexString(url.hashCode());
        } else {
            name = Integer.toHexString(url.hashCode()) + "_" + name;
        }
        return new File(getDirectory(), name).getPath();
    }

    /**
     * Return the directory the files are cached in, on the external storage
     *
     * @return the directory path
     */
    public String getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(), "IceCream/cache").getPath();
    }

    public synchronized CacheItem.CacheItemState getState(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheItemState.READY;
    }

    public void setState(String key, CacheItem.CacheItemState state)
    {
        boolean changed;
        // The listener is called outside the lock and only on a real change. Setting the same
        // state twice gives one notice.
        synchronized (this) {
            CacheItem item = item(key);
            changed = item.state != state;
            item.state = state;
        }
        if (changed && statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    public synchronized void setProgress(String key, int bytes)
    {
        item(key).progress = bytes;
    }

    public void setProgressState(String key, int bytes, CacheItem.CacheItemState state)
    {
        // Progress and state are set under separate locks, so another thread can see the new
        // progress with the old state.
        setProgress(key, bytes);
        setState(key, state);
    }

    public synchronized void setFlag(String key, boolean value)
    {
        item(key).downloaded = value;
    }

    /**
     * Take in the items of another map: they replace the items of the same keys
     *
     * @param other the map to merge from
     */
    public void mergeFrom(AudioCacheMap other)
    {
        Map<String, CacheItem> taken;
        // The copy is taken under the other map's lock, which is released before this map's lock
        // is taken. Two maps merging from each other then never wait on each other's lock.
        synchronized (other) {
            taken = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            // putAll counts as a use of each key, so merged items become the newest and this map's
            // own eldest items are evicted first. Both maps now hold the same CacheItem objects.
            items.putAll(taken);
        }
        evict();
    }

    /**
     * Write the map to a file
     *
     * @param file the file
     * @throws IOException if it can't be written
     */
    public void writeTo(File file) throws IOException
    {
        JSONArray array = new JSONArray();
        try {
            // Only building the JSON holds the lock. The file I/O runs outside it.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject().put("key", entry.getKey()).put("path", item.path)
                        .put("downloaded", item.downloaded).put("state", item.state.name())
                        .put("progress", item.progress));
                }
            }
        } catch (JSONException ex) {
            throw new IOException(ex);
        }
        // The map is written to a temp file and then renamed, so the file is only ever replaced by
        // a complete copy. If the rename fails, the temp file is removed.
        File temp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    /**
     * Read a map from a file
     *
     * @param file the file
     * @param capacity the capacity of the map
     * @param mapListener told of the files of evicted items
     * @return the map
     * @throws IOException if it can't be read
     */
    public static AudioCacheMap readFrom(File file, int capacity, CacheMapListener mapListener)
        throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(capacity, mapListener);
        try {
            JSONArray array = new JSONArray(
                new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.path = json.getString("path");
                item.downloaded = json.getBoolean("downloaded");
                // valueOf throws IllegalArgumentException on an unknown state name. One bad entry
                // fails the whole read.
                item.state = CacheItem.CacheItemState.valueOf(json.getString("state"));
                item.progress = json.getInt("progress");
                // Entries are put straight in, without item(), so nothing is evicted while
                // reading. The first entry in the file becomes the eldest, and since writeTo
                // writes in access order, the LRU order survives a round trip.
                map.items.put(json.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException ex) {
            throw new IOException("Not a cache map file: " + file, ex);
        }
        // If the file holds more items than the capacity, the eldest are evicted now and their
        // files deleted.
        map.evict();
        return map;
    }

    // the item of the key, created if there is none
    private CacheItem item(String key)
    {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            evict();
        }
        return item;
    }

    // evict the least recently used items past the capacity, deleting their files
    private void evict()
    {
        // The lock is held for one removal at a time. When the caller holds no lock, as with
        // mergeFrom and readFrom, the file deletion and the listener run outside it.
        while (true) {
            String key;
            CacheItem item;
            synchronized (this) {
                if (items.size() <= capacity) {
                    return;
                }
                Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
                Map.Entry<String, CacheItem> entry = eldest.next();
                key = entry.getKey();
                item = entry.getValue();
                eldest.remove();
            }
            // An evicted item with no path, or whose file is already gone, is dropped without
            // telling the listener.
            if (item.path != null && item.path.length() > 0) {
                File file = new File(item.path);
                if (file.exists()) {
                    boolean deleted = file.delete();
                    if (mapListener != null) {
                        mapListener.onFileDeleted(key, item.path, deleted);
                    }
                }
            }
        }
    }
}
