/*
 * An immutable value built only through parse or empty. parse reduces the page to one line, splits
 * it into seven comma-separated fields, reads the first six as integers and keeps the seventh as
 * the title. Callers detect "no statistics" by comparing the result to empty() by identity, so
 * every failure path returns EMPTY itself.
 */
package com.evvevan.andmesh.kamaleng.offline;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A live stream server's statistics as read from its status line "current listeners,status,peak
 * listeners,max listeners,unique listeners,bitrate,song title". {@link #empty()} is the one
 * instance that stands for "no statistics", and is compared by identity.
 */
public final class StreamStats {
    /**
     * All counts are zero and the title is "". parse returns this same instance on every failure,
     * so identity checks work.
     */
    private static final StreamStats EMPTY = new StreamStats(0, 0, 0, 0, 0, 0, "");
    /**
     * DOTALL lets the body span lines, and the reluctant group stops at the first closing tag.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Matches any single tag, so "<b>3,1,...</b>" is reduced to "3,1,...".
     */
    private static final Pattern TAG = Pattern.compile("<[^>]*>");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String serverTitle;

    private StreamStats(int currentListeners, int status, int peakListeners, int maxListeners,
                        int uniqueListeners, int bitrate, String serverTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.serverTitle = serverTitle;
    }

    public static StreamStats empty() {
        return EMPTY;
    }

    /**
     * The song title the server reports, "" when none.
     */
    public String getServerTitle() {
        return serverTitle;
    }

    /**
     * Parses the status page: the text inside &lt;body&gt;…&lt;/body&gt; when there is one, else the
     * whole text, with any tags removed. The title is everything after the sixth comma, as titles
     * may hold commas. A null or unparsable page gives {@link #empty()}.
     */
    static StreamStats parse(String page) {
        if (page == null) return EMPTY;
        Matcher body = BODY.matcher(page);
        String line = body.find() ? body.group(1) : page;
        line = TAG.matcher(line).replaceAll("").trim();
        // The limit of 7 keeps later commas in the title; "3,1,10,50,2,128,Artist, Song" gives the
        // title "Artist, Song".
        String[] parts = line.split(",", 7);
        // Fewer than six commas means a field is missing, so the result is empty.
        if (parts.length < 7) return EMPTY;
        // One non-numeric field among the first six, such as a bitrate of "128k", makes the whole
        // result empty.
        try {
            return new StreamStats(
                    Integer.parseInt(parts[0].trim()),
                    Integer.parseInt(parts[1].trim()),
                    Integer.parseInt(parts[2].trim()),
                    Integer.parseInt(parts[3].trim()),
                    Integer.parseInt(parts[4].trim()),
                    Integer.parseInt(parts[5].trim()),
                    parts[6].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
    }
}
