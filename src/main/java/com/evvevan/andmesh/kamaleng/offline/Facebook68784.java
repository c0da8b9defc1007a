/*
 * Displays a web page in a WebView hosted by this activity, starting from a page in its asset
 * folder named in the launching intent, from saved browsing state, or from a start URL in string
 * resources. A WebViewClient subclass tracks the current page URL and a loading flag, and swaps
 * the refresh menu item for a progress bar while a page loads. It replaces failed pages with
 * about:blank plus a retry dialog, and sends tel, sms, mailto, geo, market and vnd.youtube links
 * to other apps through intents. A WebChromeClient subclass answers geolocation prompts, keeping
 * the pending callback and origin in fields until onRequestPermissionsResult delivers the outcome
 * for request code 1. Lifecycle callbacks pause and resume the WebView and cookie syncing, and the
 * back key walks WebView history before leaving the activity.
 */
package com.evvevan.andmesh.kamaleng.offline;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Facebook68784 extends AndromoActivity {

    /**
     * Both location permissions are requested together under request code 1, and the page gets
     * location only if every returned entry is granted.
     */
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * Shared by all instances of the activity and used only by isParentReachable.
     */
    private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();
    /**
     * Assigned from the layout in onCreate; onSaveInstanceState and onKeyDown use it directly
     * after that.
     */
    WebView webView;
    /**
     * Last non-blank URL a page load started with. The refresh item and the retry dialog reload
     * it, and showConnectionError compares failing URLs against it so only failures of the main
     * page raise the dialog.
     */
    private String pageUrl;
    /**
     * Null until the options menu is inflated, so loading-indicator changes are skipped before
     * then; onCreateOptionsMenu catches up using the loading flag.
     */
    MenuItem refreshItem;
    /**
     * True between onResume and onPause; the connection-error dialog is built only while this
     * holds.
     */
    private boolean resumed;
    /**
     * -1 means not yet resolved; onCreate fills it once from NowPlayingLabels.getMode.
     */
    int adMode = -1;
    private int lastErrorCode = -1;
    /**
     * Never reassigned in this class, so handleUrl always takes its in-WebView branch and
     * sms/smsto links go through launchIntent.
     */
    private boolean useNativeIntents = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can show the
     * progress bar for a load that began before the menu existed.
     */
    private boolean loading = false;
    /**
     * While false, onCreate leaves WebView geolocation off and every prompt is refused at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Pending geolocation prompt held while the permission flow runs; onRequestPermissionsResult
     * answers it and clears both fields.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    // Calls a no-argument WebView method by name, ignoring it if unavailable
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                if (method != null) {
                    method.invoke(webView);
                }
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Tracks page state for the activity and decides, per navigation, whether the WebView loads a
     * URL itself or hands it to another app. lastUrl records the latest target so an about:blank
     * navigation can be sent back to it.
     */
    private final class BrowserViewClient extends WebViewClient {

        /**
         * Starts empty and is overwritten with the target of each link handleUrl routes, whether
         * it stays in the WebView or goes to another app.
         */
        String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, String str) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clearing the flag and the action view together restores the plain refresh icon, and
            // the sync writes cookies from the finished load to storage.
            loading = false;
            if (refreshItem != null) {
                MenuItemCompat.setActionView(refreshItem, null);
            }
            CookieSyncManager.getInstance().sync();
            // A failed page is replaced by about:blank. Clearing history once that finishes
            // empties the back stack, so the back key leaves the activity instead of stepping onto
            // the blank page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so pageUrl keeps the failed page's address for the retry
            // dialog and the refresh item.
            if (!url.equals("about:blank")) {
                pageUrl = url;
            }
            loading = true;
            showLoadingIndicator();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Pre-API-23 callback; both overloads funnel into showConnectionError with the failing
            // URL.
            showConnectionError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            showConnectionError(view, request.getUrl().toString());
        }

        private void showConnectionError(final WebView view, String failingUrl) {
            if (pageUrl != null && pageUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                // The dialog is only built for a resumed, non-finishing activity; otherwise the
                // user is left on the blank page with no prompt.
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder ad = new AlertDialog.Builder(Facebook68784.this);
                    ad.setTitle("No Internet connection");
                    ad.setMessage("Please check your connection and try again.");
                    ad.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry reloads the remembered page, not the view's current
                            // about:blank.
                            if (pageUrl != null) {
                                view.loadUrl(pageUrl);
                            }
                        }
                    });
                    ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    ad.create().show();
                }
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true cancels empty navigations outright.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }

        /**
         * Returns true when the navigation is consumed (handed to another app, redirected or
         * dropped) and false when the WebView should load it itself. Checks run in order: app
         * links, then the tel, sms/smsto, mailto, geo, market and vnd.youtube schemes, each
         * launched as an intent, then the fallback for everything else.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String original = uri.toString();
            // App links are tried first, so they win over every scheme rule below; if no handler
            // opens the link, a toast names it.
            if (UriHelper.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Facebook68784.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // Uses the dial action, which opens the dialer with the number filled in rather
                // than placing a call.
                launchAction(Intent.ACTION_DIAL, UriConverter.convert(UriHelper.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            if (!useNativeIntents && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntent(UriConverter.convert(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            // Native-intent mode: web links stay in the WebView, and any other URI is converted
            // and opened externally. An exception from the conversion or the helpers falls through
            // to the toast section below.
            if (useNativeIntents) {
                Uri convertedUri = null;
                String convertedString = null;
                try {
                    if (UriHelper.isWebLink(uri)) {
                        lastUrl = original;
                        return false;
                    }
                    convertedUri = UriConverter.convertForExternalApp(uri);
                    convertedString = convertedUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), convertedString);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = convertedString;
                    return true;
                } catch (Exception e) {
                    // continue to the section below
                }
                // Reached only after an exception. convertedUri is non-null only if conversion
                // succeeded before the failure, and in that case the converted address is shown
                // and recorded.
                if (UriHelper.isWebLink(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.formatUrl(UriHelper.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                } else if (convertedUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(convertedUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = convertedString;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = original;
                return true;
            } else {
                // The WebView's own asset webkit URL loads in place without touching lastUrl.
                if ("file:///android_asset/webkit/".equals(original)) {
                    return false;
                } else if ("about:blank".equalsIgnoreCase(original)) {
                    boolean restoreLastLocation = false;
                    Uri last = Uri.parse(lastUrl);
                    if (last != null) {
                        String scheme2 = last.getScheme();
                        restoreLastLocation = "andromo".equals(scheme2) || "tel".equals(scheme2) || "mailto".equals(scheme2)
                                || "geo".equals(scheme2) || "market".equals(scheme2) || "vnd.youtube".equals(scheme2)
                                || "sms".equals(scheme2) || "smsto".equals(scheme2);
                    }
                    if (restoreLastLocation) {
                        handleUrl(view, last);
                    } else {
                        view.loadUrl(lastUrl);
                    }
                } else {
                    // Ordinary links are recorded and left for the WebView to load.
                    lastUrl = original;
                    return false;
                }
            }
            return true;
        }

        /**
         * Records the URI before launching so a later about:blank can reroute it. Any failure to
         * build or start the intent gives a generic toast and false.
         */
        private boolean launchIntent(Uri uri, String scheme) {
            this.lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createSmsIntent(uri, scheme);
                Facebook68784.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Facebook68784.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Same pattern for any intent action. A toastMsgId of 0 suppresses the message, but every
         * caller here passes a real resource.
         */
        private boolean launchAction(String what, Uri uri, int toastMsgId) {
            this.lastUrl = uri.toString();
            try {
                Intent intent = new Intent(what, uri);
                Facebook68784.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                if (toastMsgId != 0) {
                    Toast.makeText(Facebook68784.this.getApplicationContext(), toastMsgId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
    }

    /**
     * Handles storage-quota requests and geolocation prompts raised by page scripts.
     */
    private final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimate, so a 5 MB estimate yields a 10 MB quota, leaving
            // room beyond the current request.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation off for this activity, the else branch refuses every prompt without
            // asking the user.
            if (Facebook68784.this.geolocationEnabled) {
                // With both permissions already held, the origin is allowed; the third argument
                // false means the decision is not retained, so the page asks again next time.
                if (ContextCompat.checkSelfPermission(Facebook68784.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Facebook68784.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
                // Kept so the rationale dialog and onRequestPermissionsResult can answer this same
                // prompt later; a second prompt before then overwrites both fields.
                geoCallback = callback;
                geoOrigin = origin;
                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook68784.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        || ActivityCompat.shouldShowRequestPermissionRationale(Facebook68784.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                    // Show an explanation to the user asynchronously; after the user
                    // sees the explanation, try again to request the permission.
                    String msg = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK asks the system for both permissions, and the answer arrives in
                            // onRequestPermissionsResult; Cancel denies the page.
                            switch (which) {
                                case AlertDialog.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Facebook68784.this, locationPermissions, 1);
                                    break;
                                case AlertDialog.BUTTON_NEGATIVE:
                                    geoCallback.invoke(geoOrigin, false, false);
                                    break;
                            }
                        }
                    };
                    // Dismissing the dialog with back or an outside tap also denies, so the page
                    // gets an answer.
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    };
                    new AlertDialog.Builder(Facebook68784.this)
                            .setMessage(msg)
                            .setPositiveButton(android.R.string.ok, listener)
                            .setNegativeButton(android.R.string.cancel, listener)
                            .setOnCancelListener(cancelListener)
                            .create()
                            .show();

                } else {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(Facebook68784.this, locationPermissions, 1);
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Analytics reports this activity under its title string and the fixed type Website.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Facebook68784_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Delegates to the shared checker, passing this activity and the key material.
     */
    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    /**
     * Parent class names come from a string-array resource and are returned to the base activity.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The clients, settings and download handler are applied before the first loadUrl, so the
     * initial navigation already goes through BrowserViewClient with these settings. Ads load
     * last, into the content layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (adMode == -1) {
            adMode = NowPlayingLabels.getMode(this);
        }
        setToolbarTitle(R.string.Facebook68784_activity_title);

        // Must run before any CookieSyncManager.getInstance call, which onPageFinished, onPause
        // and onResume make.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new BrowserViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database path sits under the app's private data directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and the third-party cookie setting exist only from API 21, hence the
        // guard.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // Built-in zoom stays on while its on-screen buttons are hidden, leaving pinch zoom.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // A download is offered to any app that can view the URL with the server's MIME type; if
        // none matches, the helper opens the bare URL instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });
        // The start page is chosen in order: an asset page named in the intent extra, then saved
        // WebView state, then the configured start URL. An extra of /help.html is appended to the
        // asset folder URL and opens that folder's help.html.
        String page = "";
        Intent webIntent = getIntent();
        if (webIntent != null) {
            page = webIntent.getStringExtra("com.evvevan.andmesh.kamaleng.offline.NAVIGATION_PAGE");
        }
        // Empty or rejected extras fall through to the saved state or the default page.
        if (page != null && !page.equals("") && isPageInsideAssetFolder(page)) {
            String url = "file:///android_asset/Facebook68784" + page;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Facebook68784_webview_content));
        }
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Position.NONE);

    }

    // Checks that a navigation page path does not step out of the activity's asset folder
    private static boolean isPageInsideAssetFolder(String page) {
        String path = page;
        int end = path.length();
        int query = path.indexOf('?');
        if (query >= 0) {
            end = Math.min(end, query);
        }
        int fragment = path.indexOf('#');
        if (fragment >= 0) {
            end = Math.min(end, fragment);
        }
        // Percent-decoding first catches encoded dots, so %2E%2E/x becomes ../x and fails. Turning
        // backslashes into slashes catches .. separated by a backslash.
        path = Uri.decode(path.substring(0, end)).replace('\\', '/');
        for (String segment : path.split("/")) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Captures the refresh item for the loading indicator. If a page is already loading, the
     * progress bar is applied now, because onPageStarted found no item to update.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.loading) {
            showLoadingIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Replaces the refresh icon with a progress bar; onPageFinished clears the action view to undo
     * it. Does nothing before the menu exists.
     */
    protected final void showLoadingIndicator() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, new ProgressBar(this));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.refresh) {
            if (this.webView != null) {
                // Loading the last real page URL means a refresh after an error leaves
                // about:blank; reload() is used only when no page has started yet.
                if (this.pageUrl != null) {
                    this.webView.loadUrl(this.pageUrl);
                } else {
                    this.webView.reload();
                }
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * When the base class signals a delayed load, ads are loaded again into the same content
     * layout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Position.NONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The WebView is paused and cookie syncing stopped, and resumed goes false so connection
        // errors stop raising dialogs.
        super.onPause();
        this.invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    protected void onResume() {
        // Mirror of onPause: the WebView resumes, cookie syncing restarts and error dialogs are
        // allowed again.
        super.onResume();
        this.invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // WebView history and state go into the bundle, which onCreate restores when no asset page
        // is requested.
        super.onSaveInstanceState(outState);
        this.webView.saveState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first, and only with no history left does the key reach
        // the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && (this.webView.canGoBack())) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 belongs to the location request made for a geolocation prompt. granted starts
        // false for an empty result array and turns false on any denied entry, so fine granted
        // with coarse denied gives false. The pending callback is answered once and then cleared
        // so a later result cannot reuse it.
        switch (requestCode) {
            case 1: {
                if (geoCallback != null && geoOrigin != null) {
                    // If request is cancelled, the result arrays are empty.
                    boolean granted = grantResults.length > 0;
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            granted = false;
                            break;
                        }
                    }
                    geoCallback.invoke(geoOrigin, granted, false);
                    geoCallback = null;
                    geoOrigin = null;
                } else {
                    // Code 1 with no pending prompt goes to the base class like any other code.
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
