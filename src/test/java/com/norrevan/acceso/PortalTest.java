package com.norrevan.acceso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norrevan.acceso.push.PushNotifications;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PortalTest {
    private static final String HOME = "https://www.sitio-club.example/";

    @Test public void launchAsksConsentThenShowsHomeWithHeader() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.norrevan.acceso");
        Activity main = App.start(launcher);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        App.idle();
        assertTrue(PushNotifications.preferences(main).getString("token", "").startsWith("stand-in-"));
        Activity portal = App.follow(main);
        assertTrue(portal instanceof ClassicActivity);
        assertTrue(main.isFinishing());
        assertEquals(HOME, shadowOf(App.webView(portal)).getLastLoadedUrl());
        for (String control : new String[] {"Portal, ir al inicio", "Ingresar a tu cuenta de Portal con Google",
                "Mis entradas, mostrar el QR para ingresar al curso", "Mis avisos, 0 sin leer", "Opciones de Portal"})
            assertNotNull(control, App.view(portal, control));
    }

    @Test public void sessionPageLeadsToHome() throws Exception {
        String session = HOME + "_api/iam/cookie/v1/createSessionCookie?session=1";
        Activity portal = App.start(new Intent(RuntimeEnvironment.getApplication(), ClassicActivity.class)
                .putExtra("session_url", session));
        WebView web = App.webView(portal);
        assertEquals(session, shadowOf(web).getLastLoadedUrl());
        WebViewClient engine = shadowOf(web).getWebViewClient();
        engine.onPageStarted(web, session, null);
        engine.onPageFinished(web, session);
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
    }
}
