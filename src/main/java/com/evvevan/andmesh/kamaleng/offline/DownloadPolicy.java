/*
 * Reads the external storage state again at each call, so a later unmount is seen at the next
 * check.
 */
package com.evvevan.andmesh.kamaleng.offline;

import android.os.Environment;

/**
 * Decides whether audio may be downloaded now: the cache folder is on external storage, so that
 * storage must be mounted and writable.
 */
public final class DownloadPolicy {
    private DownloadPolicy() {
    }

    public static boolean isAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
