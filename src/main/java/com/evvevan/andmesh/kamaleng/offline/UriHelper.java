/*
 * Classifies a page's link by its scheme and reshapes it for display or dialing. Every method is
 * static and keeps no state, so callers may use them in any order.
 */
package com.evvevan.andmesh.kamaleng.offline;

import android.net.Uri;

/**
 * Sorts the links a web page opens (the app's own links, web links) and gives the text and the
 * dial URI the web screen needs for them.
 */
public class UriHelper {

    /** The scheme of the app's own links, e.g. andromo://Audio544824/page.html. */
    private static final String APP_LINK_SCHEME = "andromo";

    /** Whether the link is one of the app's own links, which name a screen of this app. */
    public static boolean isAppLink(Uri uri) {
        // Comparing from the constant's side means a relative link, whose scheme is null, counts
        // as not an app link instead of throwing.
        return APP_LINK_SCHEME.equals(uri.getScheme());
    }

    /** Whether the link is an http or https link. */
    public static boolean isWebLink(Uri uri) {
        String scheme = uri.getScheme();
        // Same null rule as isAppLink: a link with no scheme is not a web link.
        return "http".equals(scheme) || "https".equals(scheme);
    }

    /** The text a message shows for the link: the link as it is written. */
    public static String getDisplayUrl(Uri uri) {
        return uri.toString();
    }

    /** The link text without leading or trailing white space. */
    public static String formatUrl(String url) {
        return url.trim();
    }

    /**
     * A tel: URI holding just the number: the scheme-specific part without a leading "//" or a
     * query, keeping only digits and the dial characters + * # , ;
     */
    public static Uri toDialUri(Uri uri) {
        String part = uri.getSchemeSpecificPart();
        if (part.startsWith("//")) {
            part = part.substring(2);
        }
        // Cutting at '?' before filtering keeps digits in a query out of the number. For example,
        // tel:+1 (234) 567;ext=8?x=9 becomes +1234567;8, because the letters, spaces, brackets and
        // = are dropped.
        int query = part.indexOf('?');
        if (query >= 0) {
            part = part.substring(0, query);
        }
        StringBuilder number = new StringBuilder();
        for (char c : part.toCharArray()) {
            if ((c >= '0' && c <= '9') || "+*#,;".indexOf(c) >= 0) {
                number.append(c);
            }
        }
        // fromParts encodes the number, so a kept # stays part of it and is not read as a
        // fragment.
        return Uri.fromParts("tel", number.toString(), null);
    }
}
