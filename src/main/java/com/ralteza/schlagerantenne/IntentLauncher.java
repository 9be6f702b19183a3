package com.ralteza.schlagerantenne;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/** Starts the apps that links of the web screen point to. */
public final class IntentLauncher {
    /** Extra of an intent: link naming the web address to open when no app takes the intent. */
    static final String EXTRA_BROWSER_FALLBACK_URL = "browser_fallback_url";
    /** Extra that messaging apps read as the text of a new message. */
    static final String EXTRA_SMS_BODY = "sms_body";

    private IntentLauncher() {}

    /**
     * Views the URL in the app that takes it (an intent: URL is started as the intent it describes).
     *
     * @throws ActivityNotFoundException when no app takes it
     */
    public static void openUrl(Context context, String url) {
        Intent intent;
        try {
            // An intent: URL is parsed into the intent it describes; any other URL is viewed with
            // ACTION_VIEW.
            intent = UriUtils.isIntentUri(Uri.parse(url)) ? parseIntentUri(url) : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        } catch (URISyntaxException e) {
            // This is rethrown as ActivityNotFoundException, so callers handle a malformed intent:
            // link the same way as a link no app takes.
            throw new ActivityNotFoundException("Malformed intent URL: " + url);
        }
        start(context, intent);
    }

    /**
     * The intent for a link: sms and smsto send a message (ACTION_SENDTO to the number, with the
     * link's body parameter as sms_body), every other scheme is viewed (ACTION_VIEW).
     */
    public static Intent createIntent(Uri uri, String scheme) {
        if (!"sms".equals(scheme) && !"smsto".equals(scheme)) return new Intent(Intent.ACTION_VIEW, uri);
        String part = uri.getEncodedSchemeSpecificPart();
        int query = part.indexOf('?');
        // Example: sms:123?body=Hi%20there gives ACTION_SENDTO to sms:123 with sms_body "Hi
        // there".
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(scheme + ":" + (query < 0 ? part : part.substring(0, query))));
        if (query >= 0) {
            for (String pair : part.substring(query + 1).split("&")) {
                // Only the body parameter is kept and the others are dropped. When body= repeats,
                // the last one wins.
                if (pair.startsWith("body=")) intent.putExtra(EXTRA_SMS_BODY, Uri.decode(pair.substring(5)));
            }
        }
        return intent;
    }

    /**
     * Starts the intent an intent: link describes; when no app takes it, opens the link's
     * browser_fallback_url (http or https only). Returns false when nothing could be started.
     */
    public static boolean launchIntentUri(Context context, Uri uri) {
        Intent intent;
        try {
            intent = parseIntentUri(uri.toString());
        } catch (URISyntaxException e) {
            return false;
        }
        try {
            start(context, intent);
            return true;
        } catch (ActivityNotFoundException e) {
            String fallback = intent.getStringExtra(EXTRA_BROWSER_FALLBACK_URL);
            // A fallback that isWebUrl rejects is not opened, and false is returned.
            if (fallback == null || !UriUtils.isWebUrl(Uri.parse(fallback))) return false;
            try {
                // A fallback that no app takes also gives false.
                openUrl(context, fallback);
                return true;
            } catch (ActivityNotFoundException e2) {
                return false;
            }
        }
    }

    private static Intent parseIntentUri(String uri) throws URISyntaxException {
        return Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
    }

    private static void start(Context context, Intent intent) {
        // A context that is not an Activity has no task to start into, so startActivity needs this
        // flag. The flag is added to the caller's intent.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
