package com.zendero.icecream;

/**
 * Told of every state change of a cache item.
 */
public interface CacheStatusListener
{
    void onStatusChanged(String key, CacheItem.CacheItemState state);
}
