/*
 * Robolectric tests of Google sign-in, run end to end against a WixServer that setUp starts and
 * tearDown closes for each test. signInPage follows the app from a screen to the browser intent it
 * starts, lets App.browse play the authorization page, and returns the callback URL. returnTo
 * sends that URL back to the app as a deep link. The tests check the session-cookie page and the
 * home load, the linking of the push token to the signed-in account, the single use of a pending
 * login, and the messages for a refused or forged callback.
 */
package com.norrevan.acceso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.norrevan.acceso.push.PushIdentityRules;
import com.norrevan.acceso.push.PushNotifications;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import wixstandin.WixServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private static final String HOME = "https://www.sitio-club.example/";
    private Application app;
    private WixServer wix;

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The server's account address has mixed case; the recipient key checked below is built
        // from the lower-case form, so the app normalises it.
        wix = WixServer.start("YOUR_WIX_CLIENT_ID", "Socia@Club.example", app.getCacheDir());
    }

    @After public void tearDown() { wix.close(); }

    /** From MainActivity with google_login to the callback that the browser brings back. */
    private String signInPage(Activity from) throws Exception {
        // The tapped button starts MainActivity, which opens the browser and finishes.
        Activity main = App.follow(from);
        App.await(main::isFinishing);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        // The browser is sent to the site's authorize endpoint, not to a Google address directly.
        assertTrue(browser.getDataString().startsWith(HOME + "_api/oauth2/authorize?"));
        return App.browse(browser.getDataString());
    }

    private Activity returnTo(String callback) throws Exception {
        Activity main = App.start(App.link(callback));
        App.await(main::isFinishing);
        return main;
    }

    @Test public void googleButtonSignsInLinksPhoneAndOpensSession() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        SharedPreferences push = PushNotifications.preferences(app);
        // Consent and a token are stored ahead of time, so linking has a token to register and no
        // onboarding prompt appears.
        push.edit().putBoolean("onboarding_seen", true).putBoolean("enabled", true).putString("token", "tok-1").commit();
        Activity portal = App.start(new Intent(app, ClassicActivity.class));
        App.view(portal, "Ingresar a tu cuenta de Portal con Google").performClick();
        String callback = signInPage(portal);
        // The authorization page returns its code in the fragment.
        assertTrue(callback, callback.startsWith("gftuacceso://oauth/callback#code="));

        Activity session = App.follow(returnTo(callback));
        WebView web = App.webView(session);
        String cookiePage = shadowOf(web).getLastLoadedUrl();
        assertTrue(cookiePage, cookiePage.startsWith(HOME + "_api/iam/cookie/v1/createSessionCookie?"));
        // The WebView is not real here, so its page events are fired by hand; after the cookie
        // page finishes, the client loads HOME.
        shadowOf(web).getWebViewClient().onPageStarted(web, cookiePage, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, cookiePage);
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());

        String recipient = PushIdentityRules.recipientKey("socia@club.example");
        assertEquals(recipient, push.getString("recipient_key", ""));
        // The first link for this account sets the generation to 1, and the server row carries the
        // same generation.
        assertEquals(1L, push.getLong("account_generation", 0));
        // The device sync runs in the background, so the test waits for its marker before reading
        // the server.
        App.await(() -> push.contains("account_synced"));
        List<JSONObject> devices = wix.items("GFTU_Push_Devices");
        assertEquals(1, devices.size());
        assertEquals("tok-1", devices.get(0).getString("token"));
        assertEquals(recipient, devices.get(0).getString("recipientKey"));
        assertEquals(1L, devices.get(0).getLong("generation"));
    }

    @Test public void pendingLoginServesOneCallback() throws Exception {
        PendingGoogleLogin pending = new PendingGoogleLogin(App.start(new Intent(app, ClassicActivity.class)));
        pending.save(new JSONObject().put("state", "s"));
        // A URL that is not a callback is refused without using up the saved login, because the
        // next take still succeeds.
        try { pending.take("https://www.sitio-club.example/"); fail("not a callback"); } catch (Exception expected) { }
        assertEquals("s", pending.take("gftuacceso://oauth/callback#code=c&state=s").getString("state"));
        // A successful take removes the saved login, so the same callback is refused the second
        // time.
        try { pending.take("gftuacceso://oauth/callback#code=c&state=s"); fail("used twice"); } catch (Exception expected) { }
    }

    @Test public void refusalAndForgedCallbackEndWithTheirMessages() throws Exception {
        // Push is off, so no account linking runs during these sign-ins.
        PushNotifications.preferences(app).edit().putBoolean("enabled", false).commit();
        Activity portal = App.start(new Intent(app, ClassicActivity.class));
        App.view(portal, "Ingresar a tu cuenta de Portal con Google").performClick();
        // Replacing the code with an error plays a user who declines on the consent screen.
        returnTo(signInPage(portal).replaceFirst("code=[^&]*", "error=access_denied"));
        assertEquals("Cancelaste el ingreso con Google.", ShadowToast.getTextOfLatestToast());

        App.view(portal, "Ingresar a tu cuenta de Portal con Google").performClick();
        // A changed state ends with the G3 message, and nothing further is started.
        Activity main = returnTo(signInPage(portal).replaceFirst("state=[^&]*", "state=forged"));
        assertEquals("No pudimos completar el ingreso con Google (G3).", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }
}
