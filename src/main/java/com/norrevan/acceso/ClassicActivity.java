/*
 * Hosts one website in a WebView under a native header, with a thin progress bar, a dim loading
 * overlay and a retry panel stacked in the same frame. The WebViewClient decides where each
 * navigation goes: site URLs load in place, plain http links to the site are upgraded to https,
 * the custom login scheme starts the native Google flow, and everything else is handed to another
 * app. The loading overlay is shown on page starts and in-page route changes and is hidden after
 * the next paint, on a matching console message, or after twelve seconds. A session URL passed at
 * launch is loaded first, then the app moves to the home page and clears that step from back
 * history.
 */
package com.norrevan.acceso;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norrevan.acceso.push.NavigationFeedback;
import com.norrevan.acceso.push.PushAccountLink;
import com.norrevan.acceso.push.PushInboxHeader;
import com.norrevan.acceso.push.PushRules;
import com.norrevan.acceso.push.PushSettingsActivity;
import com.norrevan.acceso.push.TacticalLoadingView;

import java.util.UUID;

/**
 * Single activity that builds its whole layout in code; all fields below are touched only from the
 * main thread through view, WebView and lifecycle callbacks.
 */
public final class ClassicActivity extends Activity {
    private static final String WEBSITE = "https://www.sitio-club.example/";
    private static final int FILE_PICKER = 310;
    private static final int ACCENT = 0xFFB1D383;
    private static final int DARK = 0xFF111A1D;
    private FrameLayout root;
    private LinearLayout normal;
    private LinearLayout loadingPanel;
    private WebView webView;
    private ProgressBar progress;
    private LinearLayout errorPanel;
    private View fullScreenView;
    private WebChromeClient.CustomViewCallback fullScreenCallback;
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Target of the Reintentar button and of reloading from the error panel; updated only with
     * URLs that pass isInternal.
     */
    private String lastInternalUrl = WEBSITE;
    /**
     * URL of the current document or in-page route, used to tell a real route change from a
     * hash-only change and to match onPageFinished to its own start.
     */
    private String observedRoute = "";
    /**
     * Set once per activity instance by the first visible commit of a site page and never reset.
     */
    private boolean firstPageCommitted;
    /**
     * True from loading a launch session URL until its first site page finishes or any main-frame
     * load fails.
     */
    private boolean bootstrappingSession;
    private boolean clearBootstrapHistory;
    /**
     * True between onPageStarted and the end of that document load; READY messages and in-page
     * route tracking are ignored while it is set.
     */
    private boolean documentLoading;
    /**
     * Replaced on every page start, so console messages carrying an older document's token no
     * longer match.
     */
    private String navigationToken = UUID.randomUUID().toString();
    /**
     * Counts overlay showings; a paint callback hides the overlay only if no newer showing
     * happened since it was queued.
     */
    private long loadingEpoch;
    private final Handler loadingHandler = new Handler(Looper.getMainLooper());
    /**
     * Fallback that hides the overlay if no other signal arrives in time.
     */
    private final Runnable loadingTimeout = this::hideLoading;

    @SuppressLint("SetJavaScriptEnabled")
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setStatusBarColor(DARK);
        getWindow().setNavigationBarColor(DARK);
        // These flags let content draw under the status and navigation bars; the insets listener
        // below pads the root back so nothing is covered.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        root = new FrameLayout(this); root.setBackgroundColor(DARK);
        // On API 30 and later the keyboard inset is included, so the page shrinks above the
        // keyboard; older releases use the combined system window insets.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            } else {
                view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            // Insets are returned unconsumed so children still receive them.
            return insets;
        });
        normal = new LinearLayout(this); normal.setOrientation(LinearLayout.VERTICAL); root.addView(normal, fill());
        // requestApplyInsets runs after setContentView so the listener fires for the attached
        // root; addHeader must come before the progress bar because the vertical layout stacks
        // children in insertion order.
        setContentView(root); root.requestApplyInsets(); addHeader();
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setMax(100);
        // A 3dp bar; at density 2.625, dp(3) rounds 7.875 to 8 pixels.
        progress.setProgressTintList(ColorStateList.valueOf(ACCENT)); normal.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(3)));
        FrameLayout loadArea = new FrameLayout(this);
        normal.addView(loadArea, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        webView = new WebView(this); PushAccountLink.attachLogoutBridge(webView, this); webView.setBackgroundColor(Color.WHITE);
        // The error and loading panels are added after the WebView so they draw above it, with the
        // loading panel topmost.
        loadArea.addView(webView, fill()); addErrorPanel(loadArea); addLoadingPanel(loadArea); configureWebView();
        String deepLinkSession = getIntent().getStringExtra("session_url");
        // Removing the extra means later reads of this activity's intent no longer see the session
        // URL.
        getIntent().removeExtra("session_url");
        // Only a fresh start uses the session URL; on recreation the saved WebView state wins.
        if (deepLinkSession != null && saved == null) {
            try {
                // Any exception from this check abandons the session step and loads the home page
                // with a message instead.
                GoogleLoginRules.requireSiteUrl(deepLinkSession, "/_api/iam/cookie/v1/createSessionCookie");
                bootstrappingSession = true;
                webView.loadUrl(deepLinkSession);
            } catch (Exception error) {
                loadInternal(WEBSITE);
                Toast.makeText(this, "No pudimos abrir la sesión. Volvé a ingresar con Google.", Toast.LENGTH_LONG).show();
            }
        } else if (saved != null && webView.restoreState(saved) != null) {
            if (isInternal(webView.getUrl())) lastInternalUrl = webView.getUrl();
        } else loadInternal(PushRules.safeDestination(getIntent().getStringExtra("open_url")));
    }

    /**
     * Header row: logo and title both go home, then Google login, the inbox widget that opens the
     * events page, and an overflow menu.
     */
    private void addHeader() {
        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(12), dp(4), dp(4), dp(4));
        normal.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));
        // Looks the logo up by resource name at run time; a zero identifier leaves the image
        // empty.
        ImageView logo = new ImageView(this); logo.setImageResource(getResources().getIdentifier("escudo", "drawable", getPackageName()));
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER); logo.setContentDescription("Portal, ir al inicio");
        logo.setOnClickListener(view -> loadInternal(WEBSITE));
        header.addView(logo, new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView title = new TextView(this); title.setText("Portal"); title.setTextSize(17); title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END); title.setTextColor(Color.WHITE); title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setPadding(dp(12), 0, 0, 0); title.setGravity(Gravity.CENTER_VERTICAL);
        title.setContentDescription("Portal, ir al inicio"); title.setOnClickListener(view -> loadInternal(WEBSITE));
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        Button google = new Button(this, null, android.R.attr.borderlessButtonStyle); google.setText("Google"); google.setTextSize(13);
        google.setAllCaps(false); google.setTextColor(ACCENT); google.setPadding(0,0,0,0); google.setMinWidth(0); google.setMinimumWidth(0);
        google.setContentDescription("Ingresar a tu cuenta de Portal con Google"); google.setOnClickListener(view -> startGoogleLogin());
        header.addView(google, new LinearLayout.LayoutParams(dp(60), dp(48)));
        header.addView(new PushInboxHeader(this, () -> loadInternal(WEBSITE + "events")), new LinearLayout.LayoutParams(dp(96), dp(48)));
        Button menu = new Button(this, null, android.R.attr.borderlessButtonStyle); menu.setText("⋮"); menu.setTextSize(26); menu.setTextColor(ACCENT);
        menu.setPadding(0,0,0,0); menu.setMinWidth(0); menu.setMinimumWidth(0); menu.setContentDescription("Opciones de Portal");
        menu.setOnClickListener(view -> {
            // The first item keeps the default id 0 and order 0, so it is listed first and handled
            // by the final else; Notificaciones (order 1) comes before the reload item (order 2).
            PopupMenu options = new PopupMenu(this, view); options.getMenu().add("Buscar actualizaciones");
            options.getMenu().add(0, 621, 2, "Volver a cargar la página");
            options.getMenu().add(0, 620, 1, "Notificaciones");
            options.setOnMenuItemClickListener(item -> {
                if (item.getItemId() == 621) reloadPage();
                else if (item.getItemId() == 620) startActivity(new Intent(this, PushSettingsActivity.class));
                else startActivity(new Intent(this, MainActivity.class).putExtra("check_only", true)); return true;
            }); options.show();
        });
        header.addView(menu, new LinearLayout.LayoutParams(dp(40), dp(48)));
    }

    /**
     * Full-area panel, hidden until showLoadError, whose button reloads the last site URL.
     */
    private void addErrorPanel(FrameLayout container) {
        errorPanel = new LinearLayout(this); errorPanel.setOrientation(LinearLayout.VERTICAL);
        errorPanel.setGravity(Gravity.CENTER); errorPanel.setPadding(dp(24), dp(24), dp(24), dp(24));
        errorPanel.setBackgroundColor(DARK); errorPanel.setVisibility(View.GONE);
        TextView message = new TextView(this); message.setText("No pudimos cargar Portal.\nRevisá tu conexión y volvé a intentar.");
        message.setTextColor(Color.WHITE); message.setTextSize(17); message.setGravity(Gravity.CENTER); errorPanel.addView(message);
        Button retry = new Button(this); retry.setText("Reintentar"); retry.setOnClickListener(view -> loadInternal(lastInternalUrl));
        errorPanel.addView(retry); container.addView(errorPanel, fill());
    }

    /**
     * Overlay with a centered animated loader, hidden until showLoading.
     */
    private void addLoadingPanel(FrameLayout container) {
        loadingPanel = new LinearLayout(this); loadingPanel.setOrientation(LinearLayout.VERTICAL);
        loadingPanel.setGravity(Gravity.CENTER); loadingPanel.setBackgroundColor(0xA6111A1D);
        // Clickable so taps are absorbed while the overlay covers the page.
        loadingPanel.setClickable(true); loadingPanel.setPadding(dp(24), dp(24), dp(24), dp(24));
        TacticalLoadingView loader = new TacticalLoadingView(this); loader.setContentDescription("Cargando");
        loader.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        loadingPanel.addView(loader, new LinearLayout.LayoutParams(dp(144), dp(144)));
        loadingPanel.setVisibility(View.GONE); container.addView(loadingPanel, fill());
    }

    /**
     * Each call starts a new epoch and restarts the 12-second timeout, so only the latest showing
     * can time out.
     */
    private void showLoading() {
        if (loadingPanel == null) return;
        loadingEpoch++;
        loadingPanel.setVisibility(View.VISIBLE);
        loadingHandler.removeCallbacks(loadingTimeout);
        loadingHandler.postDelayed(loadingTimeout, 12_000);
    }

    /**
     * Waits until the WebView has drawn content from the current state before hiding. Example:
     * epoch 4 is captured, a route change calls showLoading and makes it 5, and the callback for 4
     * then leaves the overlay up.
     */
    private void finishLoadingAfterPaint() {
        long targetEpoch = loadingEpoch;
        if (webView == null) {
            hideLoading();
            return;
        }
        webView.postVisualStateCallback(targetEpoch, new WebView.VisualStateCallback() {
            @Override public void onComplete(long requestId) {
                // Only hide if no newer loading cycle has started meanwhile.
                if (targetEpoch == loadingEpoch) hideLoading();
            }
        });
    }

    /**
     * Cancels the pending timeout as well, so a later timeout cannot act on a newer showing.
     */
    private void hideLoading() {
        loadingHandler.removeCallbacks(loadingTimeout);
        if (loadingPanel != null) loadingPanel.setVisibility(View.GONE);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        WebSettings settings = webView.getSettings(); settings.setJavaScriptEnabled(true);
        // Appends a marker to the default user agent instead of replacing it.
        settings.setUserAgentString(settings.getUserAgentString() + " GFTUNativeLoader/1");
        settings.setDomStorageEnabled(true); settings.setUseWideViewPort(true); settings.setLoadWithOverviewMode(true);
        // Pages get no file or content URL access, and http subresources on https pages are
        // blocked.
        settings.setAllowFileAccess(false); settings.setAllowContentAccess(false); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false); settings.setJavaScriptCanOpenWindowsAutomatically(false);
        // Accepts cookies, including third-party ones for this WebView.
        CookieManager.getInstance().setAcceptCookie(true); CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        webView.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Only top-level navigations are routed; subframe loads return false and stay in
                // the WebView.
                return request.isForMainFrame() && routeNavigation(request.getUrl().toString());
            }
            // Older-API path; it routes every URL it receives.
            @Override @SuppressWarnings("deprecation") public boolean shouldOverrideUrlLoading(WebView view, String url) { return routeNavigation(url); }
            // A new document gets a new token and resets the route; during the session step
            // lastInternalUrl is left alone so a retry does not reopen the session URL.
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                documentLoading = true;
                navigationToken = UUID.randomUUID().toString();
                observedRoute = url;
                showLoading(); errorPanel.setVisibility(View.GONE); if (!bootstrappingSession && isInternal(url)) lastInternalUrl = url; progress.setVisibility(ProgressBar.VISIBLE);
            }
            @Override public void onPageCommitVisible(WebView view, String url) {
                // Only the first site page commit in this instance takes this path, installing the
                // page hooks and ending the overlay as soon as content is visible.
                if (!firstPageCommitted && isInternal(url)) {
                    firstPageCommitted = true;
                    installGoogleClickHandler();
                    PushAccountLink.installLogoutDetector(webView);
                    documentLoading = false;
                    observedRoute = url;
                    NavigationFeedback.install(webView, navigationToken);
                    finishLoadingAfterPaint();
                }
            }
            @Override public void onPageFinished(WebView view, String url) {
                // Read before documentLoading is cleared below; false when onPageCommitVisible
                // already ended this load or when the finished URL differs from the one that
                // started.
                boolean pendingVisualNavigation = documentLoading && url.equals(observedRoute);
                progress.setVisibility(ProgressBar.INVISIBLE); CookieManager.getInstance().flush();
                // After the session cookie page, continue to the home page and drop that page from history.
                if (bootstrappingSession && isInternal(url)) {
                    // Returning here skips the hooks for the session page; the home load goes
                    // through onPageStarted again.
                    bootstrappingSession = false; clearBootstrapHistory = true; loadInternal(WEBSITE); return;
                }
                // Runs once the home page has finished and is the current entry, so the
                // session-cookie page is dropped from back history. A failed page keeps the flag
                // until a later load succeeds.
                if (clearBootstrapHistory && isInternal(url) && errorPanel.getVisibility() != View.VISIBLE) { clearBootstrapHistory = false; webView.clearHistory(); }
                // Hooks are reinstalled on every finished site page because each new document
                // starts without them.
                if (isInternal(url)) {
                    installGoogleClickHandler();
                    PushAccountLink.installLogoutDetector(webView);
                    NavigationFeedback.install(webView, navigationToken);
                }
                observedRoute = url;
                documentLoading = false;
                if (pendingVisualNavigation) finishLoadingAfterPaint();
            }
            @Override public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                // In-page (history API) route change: show the loader until the page reports it is ready.
                if (!documentLoading && isInternal(url)
                        && !url.split("#", 2)[0].equals(observedRoute.split("#", 2)[0])) {
                    // A history-API change to a different path or query (not just a new fragment)
                    // counts as a route change; for example /a#top after /a is ignored. The page
                    // script is asked to begin only if its object exists.
                    observedRoute = url;
                    if (loadingPanel.getVisibility() != View.VISIBLE) {
                        showLoading();
                        webView.evaluateJavascript(
                            "if(window.__gftuNativeNavigationV2)window.__gftuNativeNavigationV2.begin(true);",
                            null);
                    }
                }
            }
            // Subresource failures are ignored; only the main document shows the error panel.
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) showLoadError();
            }
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                // Main-frame responses with status 400 or higher count as a failed load.
                if (request.isForMainFrame() && response.getStatusCode() >= 400) showLoadError();
            }
            // The certificate error is cancelled, which stops the load, and the error panel is
            // shown.
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) { handler.cancel(); showLoadError(); }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onConsoleMessage(ConsoleMessage message) {
                // Messages must carry the current token exactly; matched messages return true so
                // they are not passed on as ordinary console output.
                String prefix = "GFTU_NAV:" + navigationToken + ":";
                if (message.message().equals(prefix + "START")) {
                    if (loadingPanel.getVisibility() != View.VISIBLE) showLoading();
                    return true;
                }
                if (message.message().equals(prefix + "READY")) {
                    // READY is ignored while a document is still loading, since the page-load
                    // callbacks end that overlay.
                    if (!documentLoading) finishLoadingAfterPaint();
                    return true;
                }
                return super.onConsoleMessage(message);
            }
            // The bar stays visible below 100 percent and hides at 100.
            @Override public void onProgressChanged(WebView view, int value) { progress.setProgress(value); progress.setVisibility(value < 100 ? ProgressBar.VISIBLE : ProgressBar.INVISIBLE); }
            @Override public void onShowCustomView(View view, CustomViewCallback callback) {
                // A second full-screen request while one is shown is declined at once.
                if (fullScreenView != null) { callback.onCustomViewHidden(); return; }
                fullScreenView = view; fullScreenCallback = callback; normal.setVisibility(LinearLayout.GONE); root.addView(view, fill());
            }
            @Override public void onHideCustomView() { closeFullScreen(); }
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Any unanswered earlier chooser callback is answered with null before being
                // replaced.
                if (fileCallback != null) fileCallback.onReceiveValue(null); fileCallback = callback;
                try { startActivityForResult(params.createIntent(), FILE_PICKER); }
                catch (ActivityNotFoundException missing) { fileCallback.onReceiveValue(null); fileCallback = null; Toast.makeText(ClassicActivity.this, "No se encontró un selector de archivos.", Toast.LENGTH_SHORT).show(); }
                // Returning true tells the WebView the chooser is handled here, including the
                // failure branch that already answered null.
                return true;
            }
        });
        // Downloads are opened outside the app through the same scheme filter as links.
        webView.setDownloadListener((url, user, disposition, mime, length) -> openExternal(url));
    }

    /**
     * True only for https URLs on the bare or www host, with no explicit port other than 443 and
     * no user info; for example port 8443 or a user@ prefix fails.
     */
    private boolean isInternal(String url) {
        if (url == null) return false; Uri uri = Uri.parse(url); String host = uri.getHost();
        return "https".equalsIgnoreCase(uri.getScheme()) && host != null
                && ("sitio-club.example".equalsIgnoreCase(host) || "www.sitio-club.example".equalsIgnoreCase(host))
                && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getUserInfo() == null;
    }

    /**
     * Returns true when the WebView should not load the URL itself. The login scheme is always
     * consumed, but only starts login from a site page.
     */
    private boolean routeNavigation(String url) {
        if ("gftuacceso://login".equals(url)) {
            if (isInternal(webView.getUrl())) startGoogleLogin();
            return true;
        }
        if (isInternal(url)) return false;
        Uri parsed = Uri.parse(url);
        if ("http".equalsIgnoreCase(parsed.getScheme())) {
            String secure = parsed.buildUpon().scheme("https").build().toString();
            if (isInternal(secure)) { loadInternal(secure); return true; }
        }
        openExternal(url); return true;
    }

    private void openExternal(String url) {
        if (url == null) return;
        Uri uri = Uri.parse(url); String scheme = uri.getScheme();
        // Only these schemes leave the app; any other scheme gets a message and nothing opens.
        boolean allowed = "https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme) || "tel".equalsIgnoreCase(scheme) || "mailto".equalsIgnoreCase(scheme) || "whatsapp".equalsIgnoreCase(scheme) || "sms".equalsIgnoreCase(scheme);
        if (!allowed) { Toast.makeText(this, "Este enlace no es compatible con la app.", Toast.LENGTH_SHORT).show(); return; }
        // The browsable category limits handlers to those that accept links from a browser.
        try { Intent view = new Intent(Intent.ACTION_VIEW, uri); view.addCategory(Intent.CATEGORY_BROWSABLE); startActivity(view); }
        catch (ActivityNotFoundException missing) { Toast.makeText(this, "No hay una aplicación para abrir este enlace.", Toast.LENGTH_SHORT).show(); }
    }

    /**
     * Non-site URLs are dropped silently; otherwise the error panel is cleared and the overlay
     * shown before the load starts.
     */
    private void loadInternal(String url) {
        if (!isInternal(url)) return;
        lastInternalUrl = url; errorPanel.setVisibility(View.GONE); showLoading(); webView.loadUrl(url);
    }

    /**
     * Writes cookies to storage before handing off to MainActivity with google_login set.
     */
    private void startGoogleLogin() {
        CookieManager.getInstance().flush();
        startActivity(new Intent(this, MainActivity.class).putExtra("google_login", true));
    }

    // Redirects trusted clicks on the site's Google sign-in buttons to the native login flow.
    private void installGoogleClickHandler() {
        // The window flag keeps repeated installs on one document to a single capture-phase
        // listener. Only trusted clicks are checked; the script walks composedPath, or the parent
        // chain when it is empty, for a button, link or role=button whose data-testid starts with
        // googlenew or whose label mentions Google with a sign-in word, then blocks the click and
        // navigates to the login scheme that routeNavigation intercepts.
        webView.evaluateJavascript("(function(){if(window.__gftuGoogleClick)return;window.__gftuGoogleClick=true;document.addEventListener('click',function(e){if(!e.isTrusted)return;var path=e.composedPath?e.composedPath():[],n=e.target;if(!path.length){while(n){path.push(n);n=n.parentElement;}}for(var i=0;i<path.length;i++){var b=path[i];if(!b||!b.getAttribute)continue;var role=b.getAttribute('role'),tag=(b.tagName||'').toLowerCase();if(tag!=='button'&&tag!=='a'&&role!=='button')continue;var label=(b.getAttribute('aria-label')||b.innerText||'').toLowerCase();var test=b.getAttribute('data-testid')||'';if(test.indexOf('googlenew')===0||(/google/.test(label)&&/log.?in|sign.?in|iniciar|ingresar|continuar|registr/.test(label))){e.preventDefault();e.stopImmediatePropagation();window.location.href='gftuacceso://login';return;}}},true);})();", null);
    }

    /**
     * From the error panel it loads lastInternalUrl anew; otherwise it reloads the current page
     * behind the overlay.
     */
    private void reloadPage() { if (errorPanel.getVisibility() == View.VISIBLE) loadInternal(lastInternalUrl); else { showLoading(); webView.reload(); } }
    private void showLoadError() {
        hideLoading();
        // A failed session step ends the bootstrap, points Reintentar at the home page, and leaves
        // history clearing pending until a later site page finishes with no error.
        if (bootstrappingSession) {
            bootstrappingSession = false;
            clearBootstrapHistory = true;
            lastInternalUrl = WEBSITE;
            Toast.makeText(this, "No pudimos terminar el ingreso. Tocá Google para reintentar.", Toast.LENGTH_LONG).show();
        }
        progress.setVisibility(ProgressBar.INVISIBLE); errorPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Detaches the full-screen view and restores the normal layout before telling the WebView it
     * was hidden.
     */
    private void closeFullScreen() { if (fullScreenView == null) return; root.removeView(fullScreenView); fullScreenView = null; normal.setVisibility(LinearLayout.VISIBLE); if (fullScreenCallback != null) fullScreenCallback.onCustomViewHidden(); fullScreenCallback = null; }
    /**
     * Back first leaves full screen, then walks WebView history, and only then finishes the
     * activity.
     */
    @Override public void onBackPressed() { if (fullScreenView != null) closeFullScreen(); else if (webView.canGoBack()) webView.goBack(); else super.onBackPressed(); }
    /**
     * Delivers the picker result to the waiting page callback once, then drops it.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) { super.onActivityResult(request, result, data); if (request == FILE_PICKER && fileCallback != null) { fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data)); fileCallback = null; } }
    /**
     * State is not saved during the session step or before its history is cleared, so recreation
     * falls back to a fresh destination load.
     */
    @Override protected void onSaveInstanceState(Bundle outState) { if (!bootstrappingSession && !clearBootstrapHistory) webView.saveState(outState); super.onSaveInstanceState(outState); }
    /**
     * Hiding the overlay also cancels its timeout while paused; cookies are written out each time
     * the activity pauses.
     */
    @Override protected void onPause() { hideLoading(); webView.onPause(); CookieManager.getInstance().flush(); super.onPause(); }
    /**
     * Resumes the WebView and asks PushAccountLink to sync account state on every return.
     */
    @Override protected void onResume() { super.onResume(); if (webView != null) webView.onResume(); PushAccountLink.ensureSynced(this); }
    /**
     * Leaves full screen and answers any pending chooser first, then detaches the WebView from its
     * parent before destroying it.
     */
    @Override protected void onDestroy() { hideLoading(); closeFullScreen(); if (fileCallback != null) fileCallback.onReceiveValue(null); if (webView != null) { ((ViewGroup)webView.getParent()).removeView(webView); webView.destroy(); webView = null; } super.onDestroy(); }
    private FrameLayout.LayoutParams fill() { return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); }
    /**
     * Converts dp to pixels, rounding to the nearest pixel.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
