package com.zendero.icecream;

/**
 * One entry of the {@link AudioCacheMap}: where the downloaded file of a URL is cached, whether
 * it has been downloaded, and the state and progress of its download.
 */
public class CacheItem {

    /**
     * The state of the download of a cache item.
     */
    public enum CacheItemState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";
    public boolean downloaded;
    public CacheItemState state = CacheItemState.READY;
    public int progress;

    /**
     * Return an item that caches nothing
     *
     * @return an empty item
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
