/*
 * Serves the one cached update APK, gftu-update.apk in the app cache, to other apps through a
 * single content URI. openFile and query both resolve the URI through file(), which throws
 * FileNotFoundException for any other URI and when no cached APK exists. openFile hands out a
 * read-only descriptor, query returns a one-row name and size cursor, and insert, update and
 * delete are refused.
 */
package com.norrevan.acceso;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateProvider extends ContentProvider {
    private File file(Uri uri) throws FileNotFoundException {
        if (!"com.norrevan.acceso.updates".equals(uri.getAuthority()) || !"/package".equals(uri.getPath()) || uri.getQuery() != null)
            throw new FileNotFoundException("Unknown update resource");
        File file = new File(getContext().getCacheDir(), "gftu-update.apk");
        if (!file.isFile()) throw new FileNotFoundException("No update ready");
        return file;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" passes; "w", "rw" and "rt" fail here before the file is looked
        // up.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] columns, String selection, String[] args, String sort) {
        // An unknown URI or an absent APK makes file() throw, and the catch below turns that into
        // a null cursor.
        try {
            File file = file(uri);
            // With no projection from the caller, the cursor carries just the display name and the
            // size.
            if (columns == null) columns = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            MatrixCursor cursor = new MatrixCursor(columns, 1);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                // Requested columns other than these two stay null in the row, and the display
                // name is fixed rather than taken from the cache file.
                if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i] = "GFTU-Acceso-Android.apk";
                else if (OpenableColumns.SIZE.equals(columns[i])) row[i] = file.length();
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException ignored) { return null; }
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
