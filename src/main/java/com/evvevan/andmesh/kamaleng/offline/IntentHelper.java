/*
 * Turns links into intents through three stateless static helpers. openAppLink and openUrl start
 * the intent right away, while createSmsIntent returns it for the caller to start.
 */
package com.evvevan.andmesh.kamaleng.offline;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Builds and starts the intents for the links a web page opens: the app's own screens, outside
 * viewer apps and text messages.
 */
public class IntentHelper {

    /**
     * Starts the screen an app link names. The link's host is the screen's class, either a simple
     * name in this app's package (andromo://Audio544824) or a fully qualified name, and its path,
     * when there is one, becomes the screen's navigation page, followed by the link's query and
     * fragment. Returns false when the host names no activity of this app's manifest.
     */
    public static boolean openAppLink(Context context, Uri uri) {
        String host = uri.getHost();
        // A link with no host names no screen and yields false.
        if (host == null || host.equals("")) {
            return false;
        }
        // A host containing a dot is used as the full class name; otherwise the package name is
        // prefixed, e.g. host Player in package com.x gives com.x.Player.
        String className = host.indexOf('.') >= 0 ? host : context.getPackageName() + "." + host;
        ComponentName component = new ComponentName(context, className);
        try {
            // Looking the component up first turns an unknown class into false instead of an
            // ActivityNotFoundException from startActivity.
            context.getPackageManager().getActivityInfo(component, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        Intent intent = new Intent();
        intent.setComponent(component);
        // The path is kept encoded: the screen decodes it when it checks the page and appends it
        // to its asset folder URL.
        String page = uri.getEncodedPath();
        if (page != null && !page.equals("")) {
            // Query and fragment are added only when there is a path, e.g. /a.html?x=1#top is
            // passed whole; a link with only a query passes no page.
            if (uri.getEncodedQuery() != null) page += "?" + uri.getEncodedQuery();
            if (uri.getEncodedFragment() != null) page += "#" + uri.getEncodedFragment();
            intent.putExtra("com.evvevan.andmesh.kamaleng.offline.NAVIGATION_PAGE", page);
        }
        context.startActivity(intent);
        return true;
    }

    /**
     * Views the URL in an outside app. Throws ActivityNotFoundException when no app can view it.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a non-Activity context such as a service needs a new task, so
        // the flag is added only then.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * An intent that writes a text message to the number of an sms: or smsto: link (scheme), with
     * the text of the link's "body" parameter, e.g. sms:5551234?body=Hello.
     */
    public static Intent createSmsIntent(Uri uri, String scheme) {
        // The part is split at the first '?', e.g. 5551234?body=Hi gives number 5551234 and query
        // body=Hi.
        String part = uri.getEncodedSchemeSpecificPart();
        String query = null;
        int queryStart = part.indexOf('?');
        if (queryStart >= 0) {
            query = part.substring(queryStart + 1);
            part = part.substring(0, queryStart);
        }
        // The number is decoded, e.g. %2B1555 becomes +1555, and is always sent as smsto: with
        // ACTION_SENDTO.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.decode(part)));
        if (query != null) {
            // An sms: link is not hierarchical, so its query is read through a URI built from it.
            String body = new Uri.Builder().encodedQuery(query).build().getQueryParameter("body");
            // getQueryParameter returns the decoded value, e.g. Hello%20there gives "Hello there",
            // or null when there is no body parameter, in which case no sms_body is set.
            if (body != null) {
                intent.putExtra("sms_body", body);
            }
        }
        return intent;
    }
}
