/*
 * Hosts a WebView that starts on a configured URL, or on a page in the bundled asset folder chosen
 * by a navigation extra, and decides per link whether the WebView loads it or another app gets an
 * intent. WebClient sorts clicked URLs by scheme and remembers the last one in lastUrl.
 * ChromeClient answers database quota and geolocation prompts, and keeps the WebView's geolocation
 * callback in fields until the runtime permission result reaches onRequestPermissionsResult.
 * pageLoading and refreshMenuItem are shared by the page callbacks and menu creation, so the
 * refresh spinner shows whichever of the two happens first. The pause and resume callbacks forward
 * to the WebView and stop or restart cookie syncing.
 */
package com.ralteza.schlagerantenne;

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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Facebook67628 extends AndromoActivity {
	/**
	 * Both location permissions are requested together under request code 1, and
	 * onRequestPermissionsResult counts the request as granted only if every entry comes back
	 * granted.
	 */
	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

	// Static navigation helper
	private static NavigationHelper helper = new NavigationHelper();

	WebView webView;


	/**
	 * -1 means not yet resolved, so onCreate asks AppUtils for the mode only once per instance.
	 */
	int navigationMode = -1;
	MenuItem refreshMenuItem;
	private int pendingState = -1;
	/**
	 * Read by handleUrlLoading: while false, sms and smsto links get their own branch and the
	 * catch-all intent branch for other schemes is skipped.
	 */
	private boolean customSchemeMode = false;
	private boolean pageLoading = false;
	/**
	 * While false, onCreate leaves WebView geolocation off and ChromeClient denies every location
	 * prompt at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives five zoom and viewport settings in onCreate, so they switch on and off
	 * together.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Holds the WebView's pending geolocation answer between the prompt and the permission result.
	 * It is set together with geolocationOrigin and cleared after the answer is given.
	 */
	private GeolocationPermissions.Callback geolocationCallback = null;
	private String geolocationOrigin = null;

	/**
	 * Looks up a public no-argument WebView method by name and calls it through reflection. A
	 * missing method or a failed call is silently ignored, and nothing happens while webView is
	 * still null.
	 */
	private void callWebViewMethod(String method) {
		if (webView != null) {
			try {
				java.lang.reflect.Method m = WebView.class.getMethod(method);
				m.invoke(webView);
			} catch (NoSuchMethodException e) {} catch (IllegalAccessException e) {} catch
		(InvocationTargetException e) {}
		}
	}

	private static boolean isInsideAssetFolder(String url) {
		Uri uri = Uri.parse(url);
		String path = uri.getPath();
		if (!"file".equals(uri.getScheme()) || path == null || !path.startsWith("/android_asset/Facebook67628")) {
			return false;
		}
		for (String segment : uri.getPathSegments()) {
			if ("..".equals(segment) || ".".equals(segment)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Does nothing until the menu exists; onCreateOptionsMenu replays it through pageLoading if a
	 * page is already loading by then.
	 */
	protected final void startRefreshAnimation() {
		if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.action_progress);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Facebook67628_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Answers WebView prompts on behalf of the activity and reads and writes the activity's
	 * geolocation fields.
	 */
	private final class ChromeClient
	extends WebChromeClient {
		private ChromeClient() {}

		// Quota auf das Doppelte der geschätzten Größe setzen
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// An estimate of 1,048,576 bytes grants a quota of 2,097,152 bytes.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled) {
				// The last argument false tells the WebView not to retain the decision, so the
				// same origin will prompt again.
				callback.invoke(origin, false, false);
				return;
			}

			if (android.support.v4.content.ContextCompat.checkSelfPermission(Facebook67628.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					android.support.v4.content.ContextCompat.checkSelfPermission(Facebook67628.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

				// We are ok - allow geolocation
				callback.invoke(origin, true, false);
				return;
			}

			// Stored before any asynchronous path, so that the dialog buttons or
			// onRequestPermissionsResult can answer the WebView later.
			geolocationCallback = callback;
			geolocationOrigin = origin;

			// The explanation dialog is shown only if the system suggests a rationale for either
			// permission; otherwise the permissions are requested directly.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook67628.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
					ActivityCompat.shouldShowRequestPermissionRationale(Facebook67628.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				final String message = getString(R.string.location_permission_request);

				android.content.DialogInterface.OnClickListener onClickListener = new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which){
							case DialogInterface.BUTTON_POSITIVE:
								//User pressed yes
								ActivityCompat.requestPermissions(Facebook67628.this, locationPermissions, 1);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								//Deny location access
								geolocationCallback.invoke(geolocationOrigin, false, false);
						}
					}
				};

				android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(Facebook67628.this).
						setMessage(message).
						setPositiveButton(android.R.string.ok, onClickListener).
						setNegativeButton(android.R.string.cancel, onClickListener).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Dismissing the dialog without pressing a button denies access,
								// just like the cancel button.
								geolocationCallback.invoke(geolocationOrigin, false, false);
							}
						});

				alertDialog.create().show();
			}
			else {
				ActivityCompat.requestPermissions(Facebook67628.this, locationPermissions, 1);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (navigationMode == -1) {
			navigationMode = AppUtils.getNavigationMode(this);
		}

		setToolbarTitle(R.string.Facebook67628_activity_title);

		CookieSyncManager.createInstance(this);

		// The WebView is looked up after super.onCreate and configured before any URL is loaded,
		// so the clients and settings apply to the first page.
		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (this.geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new WebClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Points WebView database storage at the app's own databases directory under its package.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() +
				"/databases/");

		webView.getSettings().setDomStorageEnabled(true);

		// On API 21 and later, allows mixed content in compatibility mode and accepts third-party
		// cookies for this WebView.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) webView.getSettings().setPluginState(
				WebSettings.PluginState.ON);

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are handed to another app with ACTION_VIEW and the reported MIME type. If no
		// app accepts that intent, the URL is opened through IntentLauncher instead.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String content, String mimetype, long size) {
				Intent intent = new Intent("android.intent.action.VIEW");
				intent.setDataAndType(Uri.parse(url), mimetype);

				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentLauncher.openUrl(webView.getContext(), url);
				}
			}
		});
		String nav = "";

		Intent intent = getIntent();

		if (intent != null) {
			nav = intent.getStringExtra("com.ralteza.schlagerantenne.NAVIGATION_PAGE");
		}

		// The braceless outer if owns the final else, because the inner if/else pair consumes the
		// first else.
		if ((nav == null) || (nav.equals("")))
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			}
			else {
				webView.loadUrl(getString(R.string.Facebook67628_webview_content));
			}
		else {
			String url = "file:///android_asset/Facebook67628" + nav;
			if (isInsideAssetFolder(url)) {
				webView.loadUrl(url);
			}
			else {
				webView.loadUrl(getString(R.string.Facebook67628_webview_content));
			}
		}

		findViewById(R.id.contentAdLayout);
		AdInitializer.initialize();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// Keeps the item so the page callbacks can switch the spinner, and starts the spinner now
		// if a page began loading before the menu was built.
		this.refreshMenuItem = menu.findItem(R.id.refresh);
		if (this.pageLoading) this.startRefreshAnimation();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdInitializer.initialize();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView history first; the activity's normal back handling runs
		// only when there is no history left.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView.canGoBack())) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			if (webView != null) webView.reload();
			// The refresh item is reported as handled even if webView is null.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView through reflection after the activity pauses, then stops background
		// cookie syncing until onResume restarts it.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		final int LOCATION_REQUEST_CODE = 1;

		// Only a result for code 1 with a pending callback and origin is handled here; any other
		// result goes to the superclass.
		if (requestCode != LOCATION_REQUEST_CODE || geolocationCallback == null || geolocationOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		// Access is granted only if the array is non-empty and every entry is granted. An empty
		// array counts as denied, and [GRANTED, DENIED] gives false.
		boolean granted = false;
		if (grantResults.length > 0) {
			granted = true;
			for (int grantResult : grantResults) {
				if (grantResult != PackageManager.PERMISSION_GRANTED) {
					granted = false;
					break;
				}
			}
		}

		geolocationCallback.invoke(geolocationOrigin, granted, false);
		// Clearing both fields means a later result without a new prompt falls through to the
		// superclass.
		geolocationCallback = null;
		geolocationOrigin = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The state saved here is what onCreate restores when it is started again without a
		// navigation extra.
		webView.saveState(outState);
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
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	/**
	 * Decides per URL whether the WebView or another app handles it. lastUrl records the most
	 * recent target so that an about:blank load can redo it.
	 */
	private final class WebClient extends WebViewClient {
		String lastUrl = "";

		private WebClient() {}

		/**
		 * Records the URI, then opens it with an intent built by IntentLauncher. Any exception
		 * shows a "no app" toast and returns false.
		 */
		private boolean launchUriIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();

			try {
				Intent intent = IntentLauncher.createIntent(uri, scheme);

				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Records the URI and starts a plain intent with the given action. On failure a toast
		 * appears only if errorMessageId is non-zero, and the method returns false.
		 */
		private boolean launchIntentWithFallback(String action, Uri uri, int errorMessageId) {
			lastUrl = uri.toString();

			try {
				Intent intent = new Intent(action, uri);

				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorMessageId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				}

				return false;
			}
		}

		/**
		 * Returns true when the activity has dealt with the URL, so the WebView does not load it,
		 * and false to let the WebView load it. Checks run in order: intent URIs, tel, sms and
		 * smsto (only outside custom scheme mode), mailto, geo, market, vnd.youtube, the custom
		 * scheme catch-all, the internal WebView address, about:blank, and finally everything
		 * else.
		 */
		private boolean handleUrlLoading(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String href = uri.toString();

			if (UriUtils.isIntentUri(uri)) {
				// If this is an Android intent URL, try to open with IntentLauncher
				if (!IntentLauncher.launchIntentUri(Facebook67628.this, uri))
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();

				lastUrl = uri.toString();
				return true;
			}
			else if ("tel".equals(scheme)) {
				// Special handling of "tel" scheme to trim whitespace
				launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.stripWhitespace(uri), IntentFactory.PHONE_AND_MARKET), R.string.dialer_not_available);
				return true;
			}
			else if (!customSchemeMode && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				// Special handling for "sms" and "smsto"
				Uri smsUri = IntentFactory.prepareUri(uri, IntentFactory.PHONE_AND_MARKET);

				launchUriIntent(smsUri, scheme);
				return true;
			}
			else if ("mailto".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, IntentFactory.MAIL_AND_GEO), R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, IntentFactory.MAIL_AND_GEO), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, IntentFactory.PHONE_AND_MARKET), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, IntentFactory.VIDEO), R.string.no_app_found_to_open_url);
				return true;
			}
			else if (customSchemeMode) {
				// For all other URL schemes attempt to use an intent to handle these URLs
				Uri intentUri = null;
				try {
					// Ignore links and resources sent to the webview itself.
					if (UriUtils.isWebUrl(uri)) {
						lastUrl = href;
						return false;
					}

					String target = null;

					intentUri = IntentFactory.toIntentUri(uri);
					target = intentUri.toString();

					try {
						IntentLauncher.openUrl(view.getContext(), target);
					} catch (ActivityNotFoundException e) {
						// If no apps exist that are able to execute the specific intent, show a nicely formatted message
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = target;
					return true;
				} catch (Exception e) {
				}

				// Reached only after an exception. The toast shows the formatted web address, the
				// converted intent URI if conversion succeeded, or else the raw URI.
				if (UriUtils.isWebUrl(uri)) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url,
									UriUtils.formatForDisplay(UriUtils.getDisplayString(uri))), Toast.LENGTH_SHORT).show();
				}
				else if (intentUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
					lastUrl = intentUri.toString();
					return true;
				}
				else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}

				lastUrl = href;
				return true;
			}
			else if ("file:///android_asset/webkit/".equals(href)) {
				// Internal WebView address, left to the WebView
				return false;
			}
			else if ("about:blank".equalsIgnoreCase(href)) {
				// Handle about:blank by processing or reloading the last URL
				Uri lastUri = Uri.parse(lastUrl);

				// If the last URL used one of the externally handled schemes, it is run through
				// this method again so its app reopens. Otherwise the WebView reloads the last
				// URL, and about:blank itself is never shown.
				boolean shouldProcess = false;

				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();

					if ("andromo".equals(lastScheme) ||
							"tel".equals(lastScheme) ||
							"mailto".equals(lastScheme) ||
							"geo".equals(lastScheme) ||
							"market".equals(lastScheme) ||
							"vnd.youtube".equals(lastScheme) ||
							"sms".equals(lastScheme) ||
							"smsto".equals(lastScheme)) {
						shouldProcess = true;
					}
				}

				if (shouldProcess) {
					handleUrlLoading(view, lastUri);
				}
				else {
					view.loadUrl(lastUrl);
				}

				return true;
			}
			else {
				lastUrl = href;
				return false;
			}
		}

		/**
		 * API 24 and later pass a request object; both overloads share handleUrlLoading.
		 */
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrlLoading(view, request.getUrl());
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is recorded and consumed, so the WebView does not try to load
			// it.
			if ((url == null) || (url.equals(""))) {
				lastUrl = url;
				return true;
			}

			return handleUrlLoading(view, Uri.parse(url));
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String urlStr) {
			return super.shouldInterceptRequest(view, urlStr);
		}

		@Override
		public final void onLoadResource(WebView view, String url) {

		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The flag is set before the spinner starts, so a menu created during the load still
			// shows the spinner.
			Facebook67628.this.pageLoading = true;
			Facebook67628.this.startRefreshAnimation();
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			// Clears the loading flag, removes the spinner action view so the normal refresh icon
			// returns, and flushes cookies to storage after every finished page.
			Facebook67628.this.pageLoading = false;
			if (Facebook67628.this.refreshMenuItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(Facebook67628.this.refreshMenuItem, null);
			}
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}
	}
}
