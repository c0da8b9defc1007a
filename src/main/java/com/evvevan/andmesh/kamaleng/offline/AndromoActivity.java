/*
 * Gives every screen the same start and the same Up handling. onCreate asks the subclass for its
 * layout, hides the support action bar when the subclass turns the toolbar off, and shows the Up
 * arrow when isParentReachable says so. Pressing Up passes the subclass's parent class names
 * through ReachabilityChecker.findParent. It starts the first name the package manager resolves,
 * clears the screens above it and finishes this one. The remaining hooks are abstract or empty,
 * for subclasses to fill in or override.
 */
package com.evvevan.andmesh.kamaleng.offline;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the screen's layout, its action bar title and the Up
 * arrow, which leads to the first parent screen that this app declares.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent can be reached: one of the parent class names that the
     * screen gives is an activity of this app's manifest.
     */
    public static class ReachabilityChecker {
        public boolean isReachable(Activity activity, String style) {
            // The style argument plays no part; only findParent decides.
            return findParent(activity) != null;
        }

        static String findParent(Activity activity) {
            if (activity instanceof AndromoActivity) {
                String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
                // Names are tried in array order, so the first one declared in the manifest wins.
                // A name the package manager cannot resolve throws NameNotFoundException, and the
                // loop moves on to the next.
                for (String name : names) {
                    try {
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                        return name;
                    } catch (PackageManager.NameNotFoundException ignored) {
                    }
                }
            }
            // Reached for a screen that is not an AndromoActivity, or when no name resolves;
            // callers read null as having no parent.
            return null;
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's layout is set first, so the action bar looked up next reflects whatever
        // that layout put in place.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            // This runs even when the bar is hidden, so the Up state is already right if the bar
            // is shown later.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called when a delayed ad may be loaded; the ad stand-in has none, so nothing calls it here.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called with the toolbar's colour and its title colour once they are known.
     */
    protected void onToolbarSwatchReady(int swatchRgb, int toolbarTitleTextColor) {
    }

    /**
     * The screens inflate their own menu and hand on here; the flag adds nothing in this app.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String parent = ReachabilityChecker.findParent(this);
            if (parent != null) {
                // CLEAR_TOP brings back a parent already in the back stack and removes the screens
                // above it. finish then drops this screen too, so Up never leaves it behind.
                startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        // Any other item, or Up without a resolvable parent, gets the platform's default handling.
        return super.onOptionsItemSelected(item);
    }
}
