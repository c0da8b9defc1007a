/*
 * Static helpers with no state that resolve attributes against the theme of the given context.
 */
package com.evvevan.andmesh.kamaleng.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from a context's theme.
 */
public final class ThemeAttrs {
    private ThemeAttrs() {
    }

    public static int getColor(Context context, int attr) {
        // Reads a single attribute at index 0 and defaults to 0, which is transparent, when the
        // theme does not set it. The recycle in finally returns the array even if getColor throws.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * 0 when the theme does not set the attribute.
     */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false, an attribute that refers to a resource is not followed; its data
        // is the referenced id, and other values take resourceId.
        if (context.getTheme().resolveAttribute(attr, value, false)) {
            return value.type == TypedValue.TYPE_REFERENCE ? value.data : value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        // Wraps the context so inflation and attribute lookups through the result use themeRes.
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The theme's primary text colour, which icons on that theme's bars take.
     */
    public static int getIconColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The active colour at the theme's disabled alpha, so an option that is off can be told from
     * one that is on.
     */
    public static int getInactiveIconColor(Context context, int activeColor) {
        TypedValue value = new TypedValue();
        // 0.5 is used when the theme has no float disabledAlpha.
        float alpha = 0.5f;
        if (context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)
                && value.type == TypedValue.TYPE_FLOAT) {
            alpha = value.getFloat();
        }
        // The unsigned shift reads alpha as 0 to 255. For example, 0xFF2196F3 at 0.5 gives
        // round(127.5) = 128, which is 0x80, so the result is 0x802196F3 with the RGB kept.
        int a = Math.round((activeColor >>> 24) * alpha);
        return (a << 24) | (activeColor & 0x00FFFFFF);
    }
}
