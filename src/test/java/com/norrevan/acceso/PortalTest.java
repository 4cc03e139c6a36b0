/*
 * Robolectric tests drive the launcher entry and the portal screen through the App helper, the way
 * a device would. Each test starts an activity, feeds the WebView's client and chrome callbacks by
 * hand, and checks the URLs loaded, the activities started, the toasts shown and the views found
 * by content description. The first test follows the path from the consent prompt to the portal,
 * and the rest start ClassicActivity directly.
 */
package com.norrevan.acceso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norrevan.acceso.push.PushNotifications;
import com.norrevan.acceso.push.PushSettingsActivity;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PortalTest {
    /**
     * The start page the portal is expected to load; tests build other page URLs by appending
     * paths to it.
     */
    private static final String HOME = "https://www.sitio-club.example/";

    @Test public void launchAsksConsentThenShowsHomeWithHeader() throws Exception {
        // The launcher intent names the entry activity, so App.start runs MainActivity as a
        // home-screen tap would.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.norrevan.acceso");
        Activity main = App.start(launcher);
        // Launch stops at the notification permission prompt before any job runs.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        // Granting in the shadow and then delivering the result lets the consent step continue,
        // and after the looper idles a push token has been saved.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        App.idle();
        assertTrue(PushNotifications.preferences(main).getString("token", "").startsWith("stand-in-"));
        // follow starts the activity that MainActivity launched, which must be the portal, while
        // MainActivity itself is finishing.
        Activity portal = App.follow(main);
        assertTrue(portal instanceof ClassicActivity);
        assertTrue(main.isFinishing());
        assertEquals(HOME, shadowOf(App.webView(portal)).getLastLoadedUrl());
        // Header controls are found by content description; a fresh install shows zero unread
        // notices.
        for (String control : new String[] {"Portal, ir al inicio", "Ingresar a tu cuenta de Portal con Google",
                "Mis entradas, mostrar el QR para ingresar al curso", "Mis avisos, 0 sin leer", "Opciones de Portal"})
            assertNotNull(control, App.view(portal, control));
    }

    @Test public void linksStayOnSiteOrGoToAnotherApp() throws Exception {
        Activity portal = App.start(new Intent(RuntimeEnvironment.getApplication(), ClassicActivity.class));
        WebView web = App.webView(portal);
        WebViewClient engine = shadowOf(web).getWebViewClient();
        // A secure link to the same site, even without the www prefix, stays in the WebView, so
        // the client returns false.
        assertFalse(engine.shouldOverrideUrlLoading(web, "https://sitio-club.example/cursos"));
        // Plain http to the same host is taken over and reloaded as https.
        assertTrue(engine.shouldOverrideUrlLoading(web, "http://sitio-club.example/cursos"));
        assertEquals("https://sitio-club.example/cursos", shadowOf(web).getLastLoadedUrl());
        // A different port counts as another site and goes out as a browsable VIEW intent.
        assertTrue(engine.shouldOverrideUrlLoading(web, "https://sitio-club.example:8443/cursos"));
        Intent other = shadowOf(portal).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertTrue(other.hasCategory(Intent.CATEGORY_BROWSABLE));
        // A download is handed to another app as a VIEW intent carrying the file URL.
        shadowOf(web).getDownloadListener().onDownloadStart("https://static.wixstatic.com/ugd/a.pdf", "", "", "application/pdf", 9);
        assertEquals("https://static.wixstatic.com/ugd/a.pdf", shadowOf(portal).getNextStartedActivity().getDataString());
        // A file URL is refused with a toast and starts nothing.
        assertTrue(engine.shouldOverrideUrlLoading(web, "file:///sdcard/a.pdf"));
        assertEquals("Este enlace no es compatible con la app.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(portal).getNextStartedActivity());
        // The app's own sign-in link becomes an intent flagged google_login.
        assertTrue(engine.shouldOverrideUrlLoading(web, "gftuacceso://login"));
        assertTrue(shadowOf(portal).getNextStartedActivity().getBooleanExtra("google_login", false));
    }

    @Test public void pageStatesErrorLoadingFullScreenFilesAndBack() throws Exception {
        Activity portal = App.start(new Intent(RuntimeEnvironment.getApplication(), ClassicActivity.class));
        WebView web = App.webView(portal);
        WebViewClient engine = shadowOf(web).getWebViewClient();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        View loading = App.view(portal, "Cargando");
        engine.onPageStarted(web, HOME + "cursos", null);
        engine.onPageCommitVisible(web, HOME + "cursos");
        engine.onPageFinished(web, HOME + "cursos");
        // After a page finishes, the injected script carries a navigation token; the capture group
        // takes the text between GFTU_NAV: and the next colon.
        Matcher token = Pattern.compile("GFTU_NAV:([^:']+):").matcher(shadowOf(web).getLastEvaluatedJavascript());
        assertTrue(token.find());
        // After twelve seconds of looper time, the loading view must be hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertFalse(loading.isShown());
        // A START message with a token other than the current one is not consumed and leaves the
        // loader hidden; the same message with the captured token is consumed and shows it.
        assertFalse(chrome.onConsoleMessage(new ConsoleMessage("GFTU_NAV:old:START", "", 1, ConsoleMessage.MessageLevel.DEBUG)));
        assertFalse(loading.isShown());
        assertTrue(chrome.onConsoleMessage(new ConsoleMessage("GFTU_NAV:" + token.group(1) + ":START", "", 1, ConsoleMessage.MessageLevel.DEBUG)));
        assertTrue(loading.isShown());

        // A main-frame error shows Retry, and pressing it hides it and loads the failed page
        // again, here HOME plus cursos.
        engine.onReceivedError(web, mainFrame(), null);
        View retry = App.view(portal, "Reintentar");
        assertTrue(retry.isShown());
        retry.performClick();
        assertFalse(retry.isShown());
        assertEquals(HOME + "cursos", shadowOf(web).getLastLoadedUrl());

        boolean[] closed = {false};
        View video = new View(portal);
        // A full-screen view hides the WebView, and the first back press closes it through its
        // callback instead of navigating.
        chrome.onShowCustomView(video, () -> closed[0] = true);
        assertTrue(video.isShown() && !web.isShown());
        portal.onBackPressed();
        assertTrue(closed[0] && web.isShown());
        // With history available, back goes one page back in the WebView.
        shadowOf(web).setCanGoBack(true);
        portal.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        List<Uri[]> answers = new ArrayList<>();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[0]; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
        };
        // The first chooser request starts a GET_CONTENT activity for a result.
        chrome.onShowFileChooser(web, answers::add, params);
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(portal).getNextStartedActivityForResult().intent.getAction());
        // A second request before the first answers leaves exactly one answer between the two
        // callbacks, and that answer is null.
        chrome.onShowFileChooser(web, answers::add, params);
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
    }

    @Test public void menuReloadsAndOpensNotificationSettings() throws Exception {
        Activity portal = App.start(new Intent(RuntimeEnvironment.getApplication(), ClassicActivity.class));
        // App.menu picks entries by title, and the reload entry reloads exactly once.
        App.menu(portal, "Volver a cargar la página");
        assertEquals(1, shadowOf(App.webView(portal)).getReloadInvocations());
        App.menu(portal, "Notificaciones");
        assertTrue(App.follow(portal) instanceof PushSettingsActivity);
    }

    @Test public void entriesButtonOpensEventsPage() throws Exception {
        Activity portal = App.start(new Intent(RuntimeEnvironment.getApplication(), ClassicActivity.class));
        App.view(portal, "Mis entradas, mostrar el QR para ingresar al curso").performClick();
        assertEquals(HOME + "events", shadowOf(App.webView(portal)).getLastLoadedUrl());
    }

    @Test public void sessionPageLeadsToHome() throws Exception {
        String session = HOME + "_api/iam/cookie/v1/createSessionCookie?session=1";
        Activity portal = App.start(new Intent(RuntimeEnvironment.getApplication(), ClassicActivity.class)
                .putExtra("session_url", session));
        WebView web = App.webView(portal);
        // With a session_url extra the session page loads first, and once it finishes the portal
        // loads HOME.
        assertEquals(session, shadowOf(web).getLastLoadedUrl());
        WebViewClient engine = shadowOf(web).getWebViewClient();
        engine.onPageStarted(web, session, null);
        engine.onPageFinished(web, session);
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());

        // A session page that fails stays current until Retry loads home; only then is history cleared.
        Activity failed = App.start(new Intent(RuntimeEnvironment.getApplication(), ClassicActivity.class)
                .putExtra("session_url", session));
        WebView again = App.webView(failed);
        WebViewClient client = shadowOf(again).getWebViewClient();
        client.onPageStarted(again, session, null);
        client.onReceivedError(again, mainFrame(), null);
        client.onPageFinished(again, session);
        assertFalse(shadowOf(again).wasClearHistoryCalled());
        App.view(failed, "Reintentar").performClick();
        // The test reports the home load by hand, with start then finish, as the WebView would
        // after Retry.
        client.onPageStarted(again, HOME, null);
        client.onPageFinished(again, HOME);
        assertTrue(shadowOf(again).wasClearHistoryCalled());
    }

    private WebResourceRequest mainFrame() {
        // A request whose isForMainFrame() answers true; the proxy answers each call with whether
        // its method name is isForMainFrame, so other boolean queries answer false.
        return (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("isForMainFrame"));
    }
}
