/*
 * Prints, rather than asserts, what a launch shows. It starts the launcher activity, grants the
 * notification permission if one was requested, and runs pending work. It then walks the view tree
 * of the activity that was started next. print lists each WebView with its last loaded URL and
 * each visible view that has a content description, and it descends only into visible groups.
 */
package com.norrevan.acceso;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.norrevan.acceso.push.PushNotifications;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The app's start in its host, Robolectric: the launcher's intent goes to the app, the user taps
 * Allow on the notification request, and what is then on screen is printed. Run it with the
 * README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity entry = App.start(launcher);
        ShadowActivity.PermissionsRequest asked = shadowOf(entry).getLastRequestedPermission();
        // null means the entry activity made no permission request, so there is nothing to answer.
        if (asked != null) {
            System.out.println("Android asks: " + String.join(", ", asked.requestedPermissions) + " -> Allow");
            // Robolectric does not answer the request itself: the permission is granted on the app
            // shadow, and the result is handed to the activity by hand.
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            entry.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED});
        }
        // Runs queued work so the token fetch has finished before the preference is read.
        App.idle();
        System.out.println("Push token saved: " + PushNotifications.preferences(app).getString("token", "(none)"));
        Activity shown = App.follow(entry);
        System.out.println("Screen: " + shown.getClass().getSimpleName());
        print(shown.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // Any WebView is printed even when hidden; other views need to be visible and have a
        // content description.
        if (view instanceof WebView) {
            System.out.println(indent + "WebView loading " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view.getVisibility() == View.VISIBLE && view.getContentDescription() != null) {
            String text = view instanceof TextView ? " [" + ((TextView) view).getText() + "]" : "";
            System.out.println(indent + view.getClass().getSimpleName() + ": " + view.getContentDescription() + text);
        }
        // Hidden groups are skipped with their whole subtree. The indent is passed on unchanged,
        // so the output stays flat.
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
    }
}
