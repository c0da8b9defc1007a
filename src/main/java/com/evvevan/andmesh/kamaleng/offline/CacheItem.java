/*
 * Holds one mutable cache record per link. The package-private copy constructor gives a
 * field-by-field snapshot, so a caller can hand out or compare state without sharing the instance.
 */
package com.evvevan.andmesh.kamaleng.offline;

/**
 * One entry of the audio cache: the state of a link's download or playback, whether its
 * downloaded file is kept, the file's path and a stored progress value.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public CacheState state = CacheState.NONE;
    public boolean retained;
    /**
     * The path of the downloaded file, or "" when there is none.
     */
    public String filename = "";
    public int progress;

    public CacheItem() {
    }

    /**
     * Copies all four fields, so later changes to other do not reach this copy.
     */
    CacheItem(CacheItem other) {
        state = other.state;
        retained = other.retained;
        filename = other.filename;
        progress = other.progress;
    }

    /**
     * A new item in state NONE, not retained, with no file.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
