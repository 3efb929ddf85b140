package com.zendero.icecream;

/**
 * Sets the progress, state and downloaded flag of the items of a cache.
 */
public interface CacheStatusNotifier
{
    void setItemProgress(String key, int bytes);

    void setItemProgressState(String key, int bytes, CacheItem.CacheItemState state);

    void setItemState(String key, CacheItem.CacheItemState state);

    void setItemFlag(String key, boolean value);
}
