package com.norrevan.acceso;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupMenu;

import java.net.URL;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

/** Test helper: drives the host the way the device would. */
public final class App {
    private App() {}

    /** Starts the activity that the intent names and lets the main looper run. */
    public static Activity start(Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        idle();
        return activity;
    }

    /** The activity that the given one started last, after it has started in turn. */
    public static Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) throw new AssertionError(from.getClass().getSimpleName() + " started nothing");
        return start(next);
    }

    /** The browser's part: opens the page and returns where it sends the user next. */
    public static String browse(String url) throws Exception {
        HttpsURLConnection page = (HttpsURLConnection) new URL(url).openConnection();
        page.setInstanceFollowRedirects(false);
        if (page.getResponseCode() / 100 != 3) throw new AssertionError(url + " answered " + page.getResponseCode());
        return page.getHeaderField("Location");
    }

    /** The system's part: a link opened from another app goes to the activity that handles it. */
    public static Intent link(String url) {
        Context app = RuntimeEnvironment.getApplication();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app.getPackageName());
        ResolveInfo handler = app.getPackageManager().resolveActivity(view, 0);
        if (handler == null) throw new AssertionError("no activity takes " + url);
        return view.setClassName(app, handler.activityInfo.name);
    }

    /** Opens the header's ⋮ menu and picks an entry. */
    public static void menu(Activity portal, String title) {
        view(portal, "Opciones de Portal").performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++)
            if (title.contentEquals(popup.getMenu().getItem(i).getTitle()))
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
    }

    public static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until the condition holds (worker threads report through it). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
        }
    }

    public static WebView webView(Activity activity) { return find(activity.getWindow().getDecorView(), WebView.class, null); }

    /** The view with that content description (or text, for a button without one). */
    public static View view(Activity activity, String label) { return find(activity.getWindow().getDecorView(), View.class, label); }

    private static <T extends View> T find(View view, Class<T> type, String label) {
        CharSequence text = view instanceof android.widget.TextView ? ((android.widget.TextView) view).getText() : null;
        if (type.isInstance(view) && (label == null || label.contentEquals(String.valueOf(view.getContentDescription()))
                || (text != null && label.contentEquals(text)))) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, label);
            if (found != null) return found;
        }
        return null;
    }
}
