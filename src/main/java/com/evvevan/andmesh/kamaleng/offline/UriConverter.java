/*
 * Returns the page's link unchanged for the outside app: convert ignores its conversion code and
 * forwards to convertForExternalApp, which hands back the very Uri object it was given.
 */
package com.evvevan.andmesh.kamaleng.offline;

import android.net.Uri;

/**
 * Gives the URI an outside app receives for a link the web page opens.
 */
public class UriConverter {

    /**
     * The URI for an outside app. The callers pass a conversion code (5432, 5418 or 5383), but
     * nothing says what each code selects, so every code gets the same plain conversion: the URI as
     * the page gave it, still encoded, so that encoded separators stay part of their values.
     */
    public static Uri convert(Uri uri, int conversion) {
        return convertForExternalApp(uri);
    }

    /** The URI passed to an outside app when native intents are on: the same plain conversion. */
    public static Uri convertForExternalApp(Uri uri) {
        return uri;
    }
}
