/*
 * A callback with one method, given the link and its new CacheItem state.
 */
package com.evvevan.andmesh.kamaleng.offline;

/**
 * Told by an AudioCacheMap each time the state of one of its links is set.
 */
public interface StatusListener {
    void onStatusChanged(String link, CacheItem.CacheState state);
}
