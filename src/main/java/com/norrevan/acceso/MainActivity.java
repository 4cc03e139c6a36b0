/*
 * Builds its three helpers once in onCreate and sends each incoming intent, whether from creation
 * or from onNewIntent, through route, where the consent step decides when enter runs. enter picks
 * the job from the intent's data and extras. Each job ends in finish, either after starting
 * another activity or after a toast through done. The update path first tries a package already on
 * disk, then asks the network, and shows the release in a dialog whose button downloads it,
 * installs it, or opens the unknown-sources setting.
 */
package com.norrevan.acceso;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import com.norrevan.acceso.push.PushInboxStore;
import com.norrevan.acceso.push.PushOnboarding;
import com.norrevan.acceso.push.PushRules;

/**
 * Entry point without a screen of its own. Every intent passes the notification consent step,
 * then goes to one job: the Google sign-in callback, the start of a Google sign-in, the update
 * check, or the portal itself (optionally on a notice's page). Each job finishes this activity.
 */
public final class MainActivity extends Activity {
    /**
     * The installer reads the package through this content URI, and install() adds the read grant
     * so the installer app may open it.
     */
    private static final String UPDATE_PACKAGE = "content://com.norrevan.acceso.updates/package";
    private PushOnboarding onboarding;
    private GoogleLogin login;
    private Updater updater;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The helpers must exist before route runs, since both the consent step and the job
        // callbacks use them.
        onboarding = new PushOnboarding(this);
        login = new GoogleLogin(this);
        updater = new Updater(this);
        route(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent() calls return the newest intent instead of the one the
        // activity was created with.
        setIntent(intent);
        route(intent);
    }

    @Override public void onRequestPermissionsResult(int request, String[] names, int[] results) {
        super.onRequestPermissionsResult(request, names, results);
        // Forwards the request code and results to the consent step, which raised the prompt in
        // beforeEntry.
        onboarding.permissionResult(request, results);
    }

    private void route(final Intent intent) {
        // enter runs only through this continuation, so no job starts until the consent step calls
        // it.
        onboarding.beforeEntry(intent, () -> enter(intent));
    }

    private void enter(Intent intent) {
        String data = intent.getDataString();
        // The callback test comes first, so a returning sign-in URL is completed even if the
        // intent also carries extras.
        if (GoogleLoginRules.isCallback(data)) {
            login.complete(data, (sessionUrl, cancelled) -> {
                if (sessionUrl != null) openPortal(new Intent().putExtra("session_url", sessionUrl));
                else done(cancelled ? "Cancelaste el ingreso con Google."
                        : "No pudimos completar el ingreso con Google (" + login.diagnostic() + ").");
            });
        } else if (intent.getBooleanExtra("google_login", false)) {
            login.prepare((authorizeUrl, cancelled) -> {
                if (authorizeUrl == null) { done("No pudimos iniciar el ingreso con Google (" + login.diagnostic() + ")."); return; }
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(authorizeUrl)).addCategory(Intent.CATEGORY_BROWSABLE)); }
                catch (ActivityNotFoundException missing) { toast("No hay un navegador para ingresar con Google."); }
                // The activity finishes whether or not a browser opened.
                finish();
            });
        } else if (intent.getBooleanExtra("check_only", false)) {
            checkUpdate();
        } else {
            Intent portal = new Intent();
            String url = intent.getStringExtra(PushRules.OPEN_URL);
            // The notice page is forwarded only when the inbox store allows it; otherwise the
            // portal opens at its default page.
            if (url != null && PushInboxStore.mayOpen(this, intent)) {
                String id = intent.getStringExtra(PushInboxStore.OPEN_ID);
                if (id != null) PushInboxStore.markRead(this, id);
                portal.putExtra("open_url", url);
            }
            openPortal(portal);
        }
    }

    private void openPortal(Intent extras) {
        // CLEAR_TOP removes any activities above an existing portal instance rather than stacking
        // a new portal on top.
        startActivity(extras.setClass(this, ClassicActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    private void checkUpdate() {
        // A release downloaded and verified earlier is offered again without a new download.
        Updater.Release ready = updater.pendingRelease();
        // Any exception from verifyPackage, whatever its cause, falls through to a fresh network
        // check.
        try {
            updater.verifyPackage(updater.apkFile(), ready);
            offer(ready, true);
            return;
        } catch (Exception notReady) { /* look for a release */ }
        updater.check((release, error) -> {
            if (error) done("No pudimos buscar actualizaciones. Revisá tu conexión.");
            else if (release == null) done("Ya tenés la versión más reciente de Portal.");
            else offer(release, false);
        });
    }

    /**
     * downloaded is true only for the package already verified on disk; it sets the button label
     * and skips the download.
     */
    private void offer(Updater.Release release, boolean downloaded) {
        new AlertDialog.Builder(this)
                .setTitle("Portal " + release.name)
                .setMessage(release.notes)
                .setPositiveButton(downloaded ? "Instalar" : "Actualizar", (dialog, which) -> {
                    // Android 8+ installs only for apps the user allowed; that page comes first.
                    if (Build.VERSION.SDK_INT >= 26 && !getPackageManager().canRequestPackageInstalls()) {
                        // The activity finishes after opening the settings page, so the user must
                        // start the update check again after allowing installs.
                        startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + getPackageName())));
                        done("Permití instalar actualizaciones de Portal y volvé a buscarla.");
                    } else if (downloaded) install();
                    else {
                        toast("Descargando Portal " + release.name + "…");
                        updater.download(release, (apk, failed) -> {
                            if (failed) done("No pudimos descargar la actualización. Probá más tarde.");
                            else install();
                        });
                    }
                })
                .setNegativeButton("Ahora no", (dialog, which) -> finish())
                .setOnCancelListener(dialog -> finish())
                .show();
    }

    private void install() {
        Intent install = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse(UPDATE_PACKAGE), "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try { startActivity(install); }
        catch (ActivityNotFoundException missing) { toast("No encontramos el instalador de Android."); }
        finish();
    }

    private void done(String message) {
        // Every failure or final message goes through here, so showing it always ends the
        // activity.
        toast(message);
        finish();
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
