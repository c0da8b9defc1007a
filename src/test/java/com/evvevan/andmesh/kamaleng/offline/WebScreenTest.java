/*
 * Drives the web screen Facebook68784 while playing the browser's part against Robolectric's
 * ShadowWebView. The show helper adds a page to history and fires its start and finish. The follow
 * helper asks shouldOverrideUrlLoading first and loads the link only when the client declines it.
 * launch fills controller, screen, web and client, so it must run before any other helper, and
 * attach must run again after recreate because the activity and its WebView are new. Outside apps
 * are imitated by handler, which registers an intent filter, and started reads the next activity
 * the screen launched.
 */
package com.evvevan.andmesh.kamaleng.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/**
 * The web page screen (jobs 15-19), started from its launcher entry, with Robolectric's WebView
 * shadow as the browser: the test calls the clients' callbacks as a browser would.
 */
@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {
    /**
     * This extra carries a page path, which the screen resolves inside the asset folder, as the
     * tests expect ASSET plus the path.
     */
    private static final String NAV = "com.evvevan.andmesh.kamaleng.offline.NAVIGATION_PAGE";
    private static final String ASSET = "file:///android_asset/Facebook68784";
    private final Application app = RuntimeEnvironment.getApplication();
    private final String setting = app.getString(R.string.Facebook68784_webview_content);
    private ActivityController<Facebook68784> controller;
    private Facebook68784 screen;
    private WebView web;
    private WebViewClient client;

    private void launch(String page) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, Facebook68784.class.getName());
        // Without the extra, the screen opens the configured page in setting.
        if (page != null) intent.putExtra(NAV, page);
        controller = Robolectric.buildActivity(Facebook68784.class, intent).setup();
        attach();
    }

    private void attach() {
        screen = controller.get();
        web = screen.webView;
        // The client is read from the shadow on every attach, since a recreated activity installs
        // a new one.
        client = shadowOf(web).getWebViewClient();
    }

    private String loaded() {
        return shadowOf(web).getLastLoadedUrl();
    }

    /** The browser shows a page: it enters the history, starts and finishes. */
    private void show(String url) {
        shadowOf(web).pushEntryToHistory(url);
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
    }

    /** A tapped link: the browser asks the client and loads the link when it is let. */
    private boolean follow(String url) {
        // A true answer means the screen handled the link itself, by starting an app, showing a
        // toast or loading something else. The link is then not loaded.
        if (client.shouldOverrideUrlLoading(web, new Request(url))) return true;
        web.loadUrl(url);
        show(url);
        return false;
    }

    private void back() {
        // A full press is sent, key down and then key up.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            screen.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
        }
    }

    private Intent started() {
        return shadowOf(screen).getNextStartedActivity();
    }

    private void handler(String action, String scheme, String type) throws Exception {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // The component name differs for each scheme and type, so each call registers a separate
        // fake app.
        ComponentName viewer = new ComponentName("com.other", "com.other.A" + scheme.hashCode() + type);
        pm.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        // With a type, the filter matches only intents that carry a matching MIME type.
        if (type != null) filter.addDataType(type);
        pm.addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void opensConfiguredOrNavigationPageAndRestoresState() {
        launch(null);
        assertEquals(setting, loaded());
        show(setting);
        follow(ASSET + "/b.html");
        // Recreate rebuilds the activity from saved state. The page and its back history must
        // survive it.
        controller.recreate();
        attach();
        assertEquals(ASSET + "/b.html", loaded());
        assertTrue(web.canGoBack());

        launch("/about.html");
        assertEquals(ASSET + "/about.html", loaded());
        // A path that climbs out of the asset folder is refused, and the screen falls back to
        // setting.
        launch("/../Audio544824/a.mp3");
        assertEquals(setting, loaded());
    }

    @Test
    public void refreshShowsProgressAndBackWalksHistory() {
        launch(null);
        show(setting);
        follow(ASSET + "/b.html");
        // The last page started is now about:blank. Refresh must still reload b.html.
        client.onPageStarted(web, "about:blank", null);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertEquals(ASSET + "/b.html", loaded());
        client.onPageStarted(web, loaded(), null);
        // While a page loads, the refresh item's action view is a ProgressBar, and it is cleared
        // when the page finishes.
        assertTrue(screen.refreshItem.getActionView() instanceof ProgressBar);
        client.onPageFinished(web, loaded());
        assertNull(screen.refreshItem.getActionView());

        follow(ASSET + "/c.html");
        back();
        assertEquals(ASSET + "/b.html", web.getUrl());
        back();
        assertEquals(setting, web.getUrl());
        // Back walks the history first and finishes the screen only once there is nothing left to
        // go back to.
        assertFalse(screen.isFinishing());
        back();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void failedMainPageShowsBlankAndRetry() {
        launch(null);
        show(setting);
        // Request reports .png URLs as not main frame, so a failing image raises no dialog.
        client.onReceivedError(web, new Request(ASSET + "/logo.png"), new NetError());
        assertNull(ShadowDialog.getLatestDialog());
        client.onReceivedError(web, new Request(setting), new NetError());
        assertEquals("about:blank", loaded());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No Internet connection", ((TextView) dialog.findViewById(R.id.alertTitle)).getText());
        show("about:blank");
        // After the error the history is cleared, so back cannot return to the failed page.
        assertFalse(web.canGoBack());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The looper runs the work the click posted, so the reload has happened before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(setting, loaded());

        controller.pause();
        // While the screen is paused, an error shows no new dialog.
        client.onReceivedError(web, new Request(setting), new NetError());
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void linkSchemesStartOutsideAppsOrToast() throws Exception {
        launch(null);
        // With this on, starting an activity that nothing resolves throws, so the screen takes its
        // toast path.
        shadowOf(app).checkActivities(true);
        // Each row gives the link, the expected action, the expected data and the toast shown when
        // no app exists. For example, "tel:555-1234%23" is dialed as "tel:5551234%23": the dashes
        // go and the encoded hash stays.
        String[][] links = {
                {"tel:555-1234%23", Intent.ACTION_DIAL, "tel:5551234%23", "No dialer is available"},
                {"sms:5551234?body=See%20http%3A%2F%2Fexample.com%2Fp%3Fa%3D1%26b%3D2", Intent.ACTION_SENDTO, "smsto:5551234", "No app found to open the link"},
                {"mailto:a@b.org", Intent.ACTION_VIEW, "mailto:a@b.org", "No email client is set up"},
                {"geo:1.5,2.5", Intent.ACTION_VIEW, "geo:1.5,2.5", "No app found to open the map location"},
                {"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x", "No app found to open the store link"},
                {"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc", "No app found to open the link"},
        };
        for (String[] link : links) {
            assertTrue(follow(link[0]));
            assertEquals(link[3], ShadowToast.getTextOfLatestToast());
            assertNull(started());
            // Once an app for the expected action and scheme exists, the same link starts it
            // instead of showing a toast.
            handler(link[1], Uri.parse(link[2]).getScheme(), null);
            assertTrue(follow(link[0]));
            Intent intent = started();
            assertEquals(link[1], intent.getAction());
            assertEquals(link[2], intent.getDataString());
        }
        follow(links[1][0]);
        // The sms row sends to an smsto URI, and its decoded body query becomes the sms_body
        // extra.
        assertEquals("See http://example.com/p?a=1&b=2", started().getStringExtra("sms_body"));
    }

    @Test
    public void appLinkOpensNamedScreen() {
        launch(null);
        // The host names the screen to open. The path, query and fragment are passed to it in the
        // navigation extra.
        assertTrue(follow("andromo://Audio544824/list.html?from=link#top"));
        Intent intent = started();
        assertEquals(Audio544824.class.getName(), intent.getComponent().getClassName());
        assertEquals("/list.html?from=link#top", intent.getStringExtra(NAV));
        // An unknown screen name gives a toast and starts nothing.
        assertTrue(follow("andromo://Nowhere/x.html"));
        assertEquals("Failed to open andromo://Nowhere/x.html", ShadowToast.getTextOfLatestToast());
        assertNull(started());
    }

    @Test
    public void downloadIsOfferedToViewer() throws Exception {
        launch(null);
        shadowOf(app).checkActivities(true);
        handler(Intent.ACTION_VIEW, "http", null);
        DownloadListener download = shadowOf(web).getDownloadListener();
        String url = "http://127.0.0.1/a.mp3";
        download.onDownloadStart(url, null, null, "audio/mpeg", 10);
        Intent intent = started();
        assertEquals(url, intent.getDataString());
        assertNull(intent.getType());
        handler(Intent.ACTION_VIEW, "http", "audio/*");
        download.onDownloadStart(url, null, null, "audio/mpeg", 10);
        assertEquals("audio/mpeg", started().getType());
    }

    @Test
    public void geolocationRefusedWhileOffAndDatabaseQuotaDoubled() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        launch(null);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        StringBuilder answer = new StringBuilder();
        chrome.onGeolocationPermissionsShowPrompt("http://a", (origin, allow, retain) -> answer.append(origin + allow));
        assertEquals("http://afalse", answer.toString());
        long[] quota = {0};
        // The estimated size of 5,000,000 is doubled to a new quota of 10,000,000.
        chrome.onExceededDatabaseQuota(setting, "db", 0, 5_000_000, 0, q -> quota[0] = q);
        assertEquals(10_000_000, quota[0]);
    }

    @Test
    public void navigationPageMustStayInsideAssetFolder() {
        // An encoded ".." and backslash separators are refused too. A ".." inside a file name or
        // in the query or fragment is accepted.
        launch("/%2E%2E/x.html");
        assertEquals(setting, loaded());
        launch("/sub\\..\\..\\x.html");
        assertEquals(setting, loaded());
        launch("/sub/a..b.html?up=../#../");
        assertEquals(ASSET + "/sub/a..b.html?up=../#../", loaded());
    }

    @Test
    public void aboutBlankRestoresLastLink() {
        launch(null);
        follow("tel:5551234");
        assertEquals(Intent.ACTION_DIAL, started().getAction());
        // about:blank is overridden. After an outside link it restarts that link and reloads
        // setting. After an asset page it reloads that page and starts nothing.
        assertTrue(follow("about:blank"));
        assertEquals("tel:5551234", started().getDataString());
        assertEquals(setting, loaded());
        follow(ASSET + "/b.html");
        assertTrue(follow("about:blank"));
        assertEquals(ASSET + "/b.html", loaded());
        assertNull(started());
    }

    private static final class Request implements WebResourceRequest {
        private final Uri url;

        Request(String url) { this.url = Uri.parse(url); }
        @Override public Uri getUrl() { return url; }
        /**
         * Treating .png as a sub-resource lets tests tell image failures from page failures.
         */
        @Override public boolean isForMainFrame() { return !url.toString().endsWith(".png"); }
        @Override public boolean isRedirect() { return false; }
        @Override public boolean hasGesture() { return true; }
        @Override public String getMethod() { return "GET"; }
        @Override public Map<String, String> getRequestHeaders() { return null; }
    }

    private static final class NetError extends WebResourceError {
        @Override public int getErrorCode() { return -2; }
        @Override public CharSequence getDescription() { return "offline"; }
    }
}
