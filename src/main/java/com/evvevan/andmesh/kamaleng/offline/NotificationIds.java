/*
 * An AtomicInteger keeps ids unique across threads; they start at 1 and count up for the life of
 * the process.
 */
package com.evvevan.andmesh.kamaleng.offline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that differ at each call, for notifications and PendingIntent request codes.
 */
public final class NotificationIds {
    private static final AtomicInteger lastId = new AtomicInteger();

    private NotificationIds() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
