/*
 * Declares the audio cache's operations keyed by download link. Players such as AudioService use
 * it to check for and locate a downloaded copy without depending on the service class itself.
 */
package com.evvevan.andmesh.kamaleng.offline;

import android.app.PendingIntent;

/**
 * What the audio cache offers its clients: downloading and deleting the file of a link, and
 * reading or changing the link's cache entry. AudioCacheService implements it.
 */
public interface AudioCacheApi {
    boolean download(String link, boolean overwrite, boolean autoplay, PendingIntent play_intent);

    boolean delete(String link);

    boolean downloadDefault(String link);

    CacheItem getItem(String link);

    boolean hasItem(String link);

    boolean isCached(String link);

    String getPath(String link);

    void setRetain(String link, boolean retain);

    void setProgress(String link, int progress);

    void setStatus(String link, CacheItem.CacheState status);
}
