/*
 * Robolectric tests of the in-app update. The path runs from a release row on a WixServer, through
 * download, hash and signature checks, to the installer intent and the content provider that
 * serves the downloaded package. setUp writes a zip holding one APK under the server's file root
 * and redirects latest.zip to it. publish inserts the release row that the app looks up.
 * signedArchive sets up, on the package manager, what a device would report about the installed
 * app and the downloaded APK, so the signature and version checks can pass.
 */
package com.norrevan.acceso;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.norrevan.acceso.push.PushNotifications;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import wixstandin.WixServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final String PACKAGE = "com.norrevan.acceso";
    /**
     * Releases publish the SHA-256 and length of these bytes, and the provider must serve them
     * back unchanged.
     */
    private final byte[] apk = "version 2 of the app".getBytes();
    private Application app;
    private File files;
    private WixServer wix;

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Push is off, so no consent prompt gets in the way of the update screens.
        PushNotifications.preferences(app).edit().putBoolean("enabled", false).commit();
        files = new File(app.getFilesDir(), "wixstatic");
        // The ugd folder must exist before the zip can be written into it.
        new File(files, "ugd").mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(files, "ugd/portal-2.zip")))) {
            zip.putNextEntry(new ZipEntry("GFTU-Acceso-Android.apk"));
            zip.write(apk);
        }
        wix = WixServer.start("YOUR_WIX_CLIENT_ID", "socia@club.example", files);
        // Releases point at latest.zip, so the download has to follow this redirect to reach the
        // archive.
        wix.redirect("/ugd/latest.zip", "https://static.wixstatic.com/ugd/portal-2.zip");
    }

    @After public void tearDown() { wix.close(); }

    private void publish(int code, String sha256) throws Exception {
        // The hash is a parameter so that a test can publish a hash that does not match the
        // archive.
        wix.insert("GFTU_App_Releases", new JSONObject().put("channel", "android-stable").put("active", true)
                .put("versionCode", code).put("versionName", code + ".0").put("notes", "Novedades " + code)
                .put("downloadUrl", "https://static.wixstatic.com/ugd/latest.zip").put("sha256", sha256).put("sizeBytes", apk.length));
    }

    /** The device's part: the installed app and the downloaded archive are signed by the same key. */
    private void signedArchive() {
        // Both the installed package and the archive get the same Signature, the shared key the
        // app compares.
        SigningInfo signing = new SigningInfo();
        shadowOf(signing).setSignatures(new Signature[] {new Signature("0a0b0c")});
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PACKAGE).signingInfo = signing;
        PackageInfo archive = new PackageInfo();
        archive.packageName = PACKAGE;
        // The archive's version 2 matches the versionCode published in the newer-release tests.
        archive.setLongVersionCode(2);
        archive.signingInfo = signing;
        // Archive info is registered for gftu-update.apk in the cache directory, the path the
        // downloaded APK is saved to.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(new File(app.getCacheDir(), "gftu-update.apk").getPath(), archive);
        // Allowing package installs lets the app go on to the installer.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    private Activity checkFromMenu() throws Exception {
        Activity portal = App.start(new Intent(app, ClassicActivity.class));
        App.menu(portal, "Buscar actualizaciones");
        return App.follow(portal);
    }

    private AlertDialog offer() throws Exception {
        // The offer appears only after the release lookup, so the test waits for the dialog.
        App.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test public void newerReleaseDownloadsVerifiesAndOpensInstaller() throws Exception {
        signedArchive();
        publish(2, UpdateRules.hex(MessageDigest.getInstance("SHA-256").digest(apk)));
        Activity main = checkFromMenu();
        AlertDialog dialog = offer();
        assertEquals("Novedades 2", shadowOf(dialog).getMessage().toString());
        // The title is built as "Portal " + versionName and the message from notes.
        assertEquals("Portal 2.0", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.await(main::isFinishing);
        Intent installer = shadowOf(main).getNextStartedActivity();
        // The installer gets a content URI from the app's provider rather than a file path.
        Uri update = Uri.parse("content://com.norrevan.acceso.updates/package");
        assertEquals(update, installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        try (Cursor row = app.getContentResolver().query(update, null, null, null, null)) {
            row.moveToFirst();
            // The provider reports the APK entry's name and its byte count.
            assertEquals("GFTU-Acceso-Android.apk", row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(apk.length, row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (InputStream served = new ParcelFileDescriptor.AutoCloseInputStream(app.getContentResolver().openFileDescriptor(update, "r"))) {
            assertArrayEquals(apk, served.readAllBytes());
        }

        // With the server closed, a second check still offers Instalar and opens the same URI, so
        // the APK already in the cache is used without a download.
        wix.close();
        ShadowAlertDialog.reset();
        Activity again = App.start(new Intent(app, MainActivity.class).putExtra("check_only", true));
        AlertDialog install = offer();
        assertEquals("Instalar", install.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        install.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();
        assertEquals(update, shadowOf(again).getNextStartedActivity().getData());
    }

    @Test public void providerServesOnlyTheReadyPackageReadOnly() throws Exception {
        Uri update = Uri.parse("content://com.norrevan.acceso.updates/package");
        // Before any package is ready, query returns null.
        assertNull(app.getContentResolver().query(update, null, null, null, null));
        Files.write(new File(app.getCacheDir(), "gftu-update.apk").toPath(), apk);
        // Any other path, or the right path with a query parameter, also gets null.
        assertNull(app.getContentResolver().query(Uri.parse("content://com.norrevan.acceso.updates/other"), null, null, null, null));
        assertNull(app.getContentResolver().query(update.buildUpon().appendQueryParameter("a", "b").build(), null, null, null, null));
        // Opening the package for writing is refused.
        try { app.getContentResolver().openFileDescriptor(update, "rw"); fail("writable"); } catch (FileNotFoundException expected) { }
        try (ParcelFileDescriptor served = app.getContentResolver().openFileDescriptor(update, "r")) {
            assertEquals(apk.length, served.getStatSize());
        }
    }

    @Test public void noNewerReleaseAndBadDownloadEndWithTheirMessages() throws Exception {
        // A release with versionCode 1 brings no offer here and ends with the up-to-date toast.
        publish(1, UpdateRules.hex(MessageDigest.getInstance("SHA-256").digest(apk)));
        Activity main = App.start(new Intent(app, MainActivity.class).putExtra("check_only", true));
        App.await(main::isFinishing);
        assertEquals("Ya tenés la versión más reciente de Portal.", ShadowToast.getTextOfLatestToast());

        signedArchive();
        // The published hash is taken from other bytes, so the downloaded archive fails
        // verification.
        publish(2, UpdateRules.hex(MessageDigest.getInstance("SHA-256").digest("another build".getBytes())));
        main = App.start(new Intent(app, MainActivity.class).putExtra("check_only", true));
        offer().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.await(main::isFinishing);
        assertEquals("No pudimos descargar la actualización. Probá más tarde.", ShadowToast.getTextOfLatestToast());
        // The failed download leaves no APK behind in the cache.
        assertFalse(new File(app.getCacheDir(), "gftu-update.apk").exists());
    }
}
