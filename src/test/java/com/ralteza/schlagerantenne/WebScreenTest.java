/*
 * Checks the Facebook67628 web screen under Robolectric: its start page, WebView settings and
 * title, how its WebViewClient routes tapped links, and the UriUtils and IntentFactory helpers
 * behind those routes. Links are fed straight to shouldOverrideUrlLoading. A web link is left to
 * the WebView, while other schemes become started intents with cleaned URIs, intent: links launch
 * their target or a fallback, and a missing app gives a toast. checkActivities(true) makes
 * starting an intent that no installed activity resolves fail, so install decides which apps exist
 * in each test. Further tests cover the refresh spinner, back-key history, geolocation refusal and
 * download routing.
 */
package com.ralteza.schlagerantenne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {
    private Application app;
    private Facebook67628 activity;
    private WebView webView;
    /**
     * The WebViewClient the activity set on its WebView, taken from the shadow so tests can call
     * its callbacks directly.
     */
    private WebViewClient client;

    @Before
    public void openScreen() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Facebook67628.class).setup().get();
        webView = activity.findViewById(R.id.webView1);
        client = shadowOf(webView).getWebViewClient();
        // With activity checks on, startActivity throws ActivityNotFoundException for intents that
        // no registered activity resolves; the screen's reaction to that is what the toast tests
        // see.
        shadowOf(app).checkActivities(true);
    }

    /** Installs an app whose activity takes action on links of the scheme (and MIME type). */
    private void install(String pkg, String action, String scheme, String type) throws Exception {
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        // DEFAULT and BROWSABLE are both added so the filter matches intents carrying either or
        // both categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme(scheme);
        // A null type leaves the filter matching only intents without a MIME type.
        if (type != null) filter.addDataType(type);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** Follows a link in the page; returns the intent started for it, or null. */
    @SuppressWarnings("deprecation")
    private Intent click(String url, boolean consumed) {
        // The URL serves as the failure message; true means the screen handled the link itself and
        // the WebView must not load it.
        assertEquals(url, consumed, client.shouldOverrideUrlLoading(webView, url));
        // Idles the main looper so work the client posted there runs before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void opensStartPageWithItsSettingsAndTitle() {
        // The start page and the title both come from string resources.
        assertEquals(activity.getString(R.string.Facebook67628_webview_content), shadowOf(webView).getLastLoadedUrl());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.supportZoom() && settings.getBuiltInZoomControls() && settings.getUseWideViewPort());
        assertFalse(settings.getDisplayZoomControls());
        assertEquals(activity.getString(R.string.Facebook67628_activity_title), activity.getTitle().toString());
    }

    @Test
    public void linksGoToTheirAppsWithPreparedUris() throws Exception {
        install("org.example.dialer", Intent.ACTION_DIAL, "tel", null);
        install("org.example.mail", Intent.ACTION_VIEW, "mailto", null);
        install("org.example.maps", Intent.ACTION_VIEW, "geo", null);
        install("org.example.sms", Intent.ACTION_SENDTO, "smsto", null);
        install("org.example.messages", Intent.ACTION_SENDTO, "sms", null);
        install("org.example.store", Intent.ACTION_VIEW, "market", null);
        install("org.example.video", Intent.ACTION_VIEW, "vnd.youtube", null);
        // An https link is not consumed and starts nothing, leaving it to the WebView.
        assertNull(click("https://www.example.org/news", false));
        String[][] links = {
            {"tel:%2B49 30%20123#x", Intent.ACTION_DIAL, "tel:+4930123"},
            {"mailto://info@example.org\n#top", Intent.ACTION_VIEW, "mailto:info@example.org"},
            {"geo:52.5,13.4?q=Berlin%2DMitte\t ", Intent.ACTION_VIEW, "geo:52.5,13.4?q=Berlin-Mitte"},
            {"smsto:%2B49123?body=Hallo%20du", Intent.ACTION_SENDTO, "smsto:+49123"},
            {"market://details?id=org.ex%61mple#x", Intent.ACTION_VIEW, "market://details?id=org.example"},
            {"vnd.youtube://abc123/?", Intent.ACTION_VIEW, "vnd.youtube:abc123"},
        };
        for (String[] link : links) {
            Intent intent = click(link[0], true);
            assertEquals(link[0], link[1], intent.getAction());
            assertEquals(link[0], link[2], intent.getDataString());
        }
        // No toast, since every link above found its app.
        assertNull(ShadowToast.getLatestToast());
        // For sms the body from the query arrives in the sms_body extra, with %0A decoded to a
        // line break.
        assertEquals("Zeile1\nZeile2", click("sms:+43664111222?body=Zeile1%0AZeile2", true).getStringExtra("sms_body"));
    }

    @Test
    public void intentLinkLaunchesItsTargetOrFallbackOrToasts() throws Exception {
        install("org.example.scanner", Intent.ACTION_VIEW, "zxing", null);
        Intent scan = click("intent://scan/#Intent;scheme=zxing;package=org.example.scanner;end", true);
        assertEquals("zxing://scan/", scan.getDataString());

        // No app handles the scheme nothing; the fallback URL is percent-encoded in the S. extra.
        String noApp = "intent://x/#Intent;scheme=nothing;S.browser_fallback_url=https%3A%2F%2Fexample.org%2Fapp;end";
        assertNull(click(noApp, true));
        // Without a browser the fallback cannot open either, and the toast names the link in
        // display form, without its #Intent part.
        assertEquals(activity.getString(R.string.failed_to_open_url, "intent://x/"), ShadowToast.getTextOfLatestToast());

        install("org.example.browser", Intent.ACTION_VIEW, "https", null);
        // Once an https app exists, the decoded fallback URL is opened instead.
        assertEquals("https://example.org/app", click(noApp, true).getDataString());
    }

    @Test
    public void schemeWithoutAppShowsItsToast() {
        // Both links are still consumed; tel gets its own dialer message and other schemes get the
        // generic one.
        assertNull(click("tel:123", true));
        assertEquals(activity.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
        assertNull(click("sms:123", true));
        assertEquals(activity.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutBlankReplaysTheLastLink() throws Exception {
        install("org.example.dialer", Intent.ACTION_DIAL, "tel", null);
        // The last consumed link is remembered.
        click("tel:123", true);
        // about:blank starts the remembered tel link again.
        assertEquals("tel:123", click("about:blank", true).getDataString());
        click("https://www.example.org/page", false);
        // After a web link, about:blank starts nothing, and the WebView's last loaded URL is that
        // page.
        assertNull(click("about:blank", true));
        assertEquals("https://www.example.org/page", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void refreshReloadsAndSpinnerRunsWhilePageLoads() {
        // Loading starts before the menu exists, so creating the menu has to reflect the current
        // loading state.
        client.onPageStarted(webView, "https://www.example.org/", null);
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem refresh = menu.findItem(R.id.refresh);
        // A ProgressBar as the action view is the spinner.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        client.onPageFinished(webView, "https://www.example.org/");
        assertNull(refresh.getActionView());
        // The spinner comes back on a later load, on the same menu item.
        client.onPageStarted(webView, "https://www.example.org/", null);
        assertTrue(refresh.getActionView() instanceof ProgressBar);

        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        // Selecting refresh reloads the page exactly once.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void backGoesBackInHistoryBeforeLeaving() {
        shadowOf(webView).pushEntryToHistory("https://www.example.org/");
        shadowOf(webView).pushEntryToHistory("https://www.example.org/second");
        // With two history entries, the back key goes back once and keeps the activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // The WebView can no longer go back, so back reaches the activity, which finishes; the
        // goBack count stays at one.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void locationRequestIsRefusedWhileGeolocationIsOff() {
        final Boolean[] allowed = new Boolean[1];
        // The prompt callback records its allow flag.
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://www.example.org",
                (origin, allow, retain) -> allowed[0] = allow);
        // The request is refused outright with FALSE, and no runtime permission is requested.
        assertEquals(Boolean.FALSE, allowed[0]);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void downloadGoesToAppForItsTypeElseToBrowser() throws Exception {
        install("org.example.player", Intent.ACTION_VIEW, "https", "audio/mpeg");
        install("org.example.browser", Intent.ACTION_VIEW, "https", null);
        DownloadListener downloads = shadowOf(webView).getDownloadListener();
        // With an app filtered for audio/mpeg on https, the MP3 is opened with that MIME type set.
        downloads.onDownloadStart("https://www.example.org/a.mp3", "ua", "attachment", "audio/mpeg", 10);
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals("audio/mpeg", play.getType());
        downloads.onDownloadStart("https://www.example.org/a.pdf", "ua", "attachment", "application/pdf", 10);
        Intent view = shadowOf(app).getNextStartedActivity();
        // No app is filtered for application/pdf, so the URL is opened without a type, which the
        // browser's typeless filter matches.
        assertEquals(Uri.parse("https://www.example.org/a.pdf"), view.getData());
        assertNull(view.getType());
    }

    @Test
    public void uriUtilsRules() {
        // Scheme checks ignore case.
        assertTrue(UriUtils.isIntentUri(Uri.parse("INTENT://x#Intent;end")));
        assertTrue(UriUtils.isWebUrl(Uri.parse("HTTP://a")) && UriUtils.isWebUrl(Uri.parse("https://a")));
        assertFalse(UriUtils.isWebUrl(Uri.parse("ftp://a")) || UriUtils.isWebUrl(Uri.parse("about:blank")));
        // The display form decodes escapes and drops the fragment.
        assertEquals("intent://scan/a b", UriUtils.getDisplayString(Uri.parse("intent://scan/a%20b#Intent;end")));
        // Trims the text and drops the scheme and a trailing slash.
        assertEquals("example.org/a", UriUtils.formatForDisplay(" https://example.org/a/ "));
        // The 80 x's left after the scheme is dropped are longer than MAX_DISPLAY_LENGTH, so the
        // result is cut to exactly that length and ends in three dots.
        String longText = UriUtils.formatForDisplay("http://" + new String(new char[80]).replace('\0', 'x'));
        assertEquals(UriUtils.MAX_DISPLAY_LENGTH, longText.length());
        assertTrue(longText.endsWith("xx..."));
        // Raw and escaped whitespace are both removed, so %20, %0A and the tab all vanish.
        assertEquals("tel:+4930", UriUtils.stripWhitespace(Uri.parse("tel: +49%2030%0A\t")).toString());
    }

    @Test
    public void intentFactoryRules() throws Exception {
        // For phone links the scheme is lowercased and all whitespace, CR and LF included, is
        // stripped.
        assertEquals("tel:123", IntentFactory.prepareUri(Uri.parse(" TEL:1\r\n2\t3 "), IntentFactory.PHONE_AND_MARKET).toString());
        // escaped line breaks and spaces are content of a mail body and stay
        String mail = "mailto:studio@radio.test?body=Titel%3A%20Sommerlied%0D%0AName%3A%20Eva";
        assertEquals(mail, IntentFactory.prepareUri(Uri.parse(mail), IntentFactory.MAIL_AND_GEO).toString());
        // unreserved escapes only: "%26" (&) and "%2B" in the query keep their meaning
        assertEquals("market://search?q=a%26b%2Bc", IntentFactory.prepareUri(Uri.parse("market://se%61rch?q=a%26b%2Bc"), IntentFactory.PHONE_AND_MARKET).toString());
        // The slashes after the scheme and before the query are dropped; the query and fragment
        // stay.
        assertEquals("vnd.youtube:id?t=1#x", IntentFactory.prepareUri(Uri.parse("vnd.youtube://id//?t=1#x"), IntentFactory.VIDEO).toString());
        // Wraps a custom-scheme URI as an intent: URI, which Intent.parseUri turns back into
        // ACTION_VIEW on the original data.
        Uri intentUri = IntentFactory.toIntentUri(Uri.parse("myapp://path?x=1"));
        assertTrue(UriUtils.isIntentUri(intentUri));
        Intent intent = Intent.parseUri(intentUri.toString(), Intent.URI_INTENT_SCHEME);
        assertEquals("myapp://path?x=1", intent.getDataString());
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
    }
}
