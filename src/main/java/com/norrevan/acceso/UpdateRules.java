/*
 * Static checks used around an update download: validating its URL, hex-encoding digests,
 * extracting and verifying the APK from a zip stream, and comparing version codes. extractVerified
 * writes to a ".part" sibling and renames it onto the destination only after the size, SHA-256 and
 * single-entry checks pass, so the destination is replaced only by a file that passed all of them.
 * MAX_APK_BYTES bounds both the declared size and the bytes actually extracted.
 */
package com.norrevan.acceso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class UpdateRules {
    /**
     * 32 << 20 is 32 × 1,048,576 = 33,554,432 bytes.
     */
    public static final long MAX_APK_BYTES = 32L << 20;

    private UpdateRules() {
    }

    public static void requireTrustedDownload(String value) throws IOException {
        try {
            URI uri = new URI(value);
            String host = uri.getHost();
            // Lowercasing lets mixed-case hosts match; a URI without an authority has a null host
            // and fails as untrusted.
            if (host != null) host = host.toLowerCase(Locale.US);
            boolean trusted = host != null && (host.equals("static.wixstatic.com")
                    || host.endsWith(".wixstatic.com")
                    || host.equals("update-files.example"));
            // getPort is -1 when no port is written; the leading dot in the suffix check keeps a
            // host such as xwixstatic.com from matching.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || !trusted || uri.getRawUserInfo() != null
                    || uri.getRawFragment() != null || (uri.getPort() != -1 && uri.getPort() != 443))
                throw new IOException("Untrusted update download");
        } catch (URISyntaxException e) {
            // Malformed input is also reported as IOException, so callers handle one exception
            // type.
            throw new IOException("Invalid update URL", e);
        }
    }

    public static String hex(byte[] value) {
        StringBuilder out = new StringBuilder(value.length * 2);
        // b & 255 maps the signed byte to 0–255, so -1 prints as "ff" rather than a sign-extended
        // value.
        for (byte b : value) out.append(String.format(Locale.US, "%02x", b & 255));
        return out.toString();
    }

    /**
     * Streams the first zip entry into destination + ".part" while hashing it, then checks length,
     * digest and that no second entry follows before renaming onto destination.
     */
    public static File extractVerified(InputStream source, File destination, long size, String sha256)
            throws Exception {
        // Metadata is rejected before any file is created: size must be 1 to MAX_APK_BYTES and the
        // hash exactly 64 hex digits in either case.
        if (size <= 0 || size > MAX_APK_BYTES || sha256 == null || !sha256.matches("[a-fA-F0-9]{64}"))
            throw new IOException("Invalid update metadata");
        File partial = new File(destination.getParentFile(), destination.getName() + ".part");
        boolean success = false;
        try (ZipInputStream archive = new ZipInputStream(source)) {
            ZipEntry first = archive.getNextEntry();
            if (first == null || first.isDirectory()
                    || !"GFTU-Acceso-Android.apk".equals(first.getName())) {
                throw new IOException("Unexpected archive contents");
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long written = 0;
            long started = System.nanoTime();
            byte[] buffer = new byte[16384];
            try (FileOutputStream output = new FileOutputStream(partial)) {
                for (int read; (read = archive.read(buffer)) != -1;) {
                    // Caps both the extracted size and the total extraction time (60 s)
                    written += read;
                    // The count is updated before writing, so with size 100 and reads of 64 and
                    // 64, written reaches 128 and the second chunk is never written; the time
                    // limit counts wall time from the first read.
                    if (written > size || System.nanoTime() - started > 60_000_000_000L)
                        throw new IOException("Update download limit exceeded");
                    digest.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                }
                // Flushes the bytes to storage before the file is checked and renamed.
                output.getFD().sync();
            }
            // Conditions short-circuit, so the second getNextEntry only runs after size and hash
            // match.
            if (written != size || !hex(digest.digest()).equalsIgnoreCase(sha256)
                    || archive.getNextEntry() != null) {
                throw new IOException("Update integrity check failed");
            }
            // The old APK is removed first because File.renameTo is not guaranteed to overwrite an
            // existing file.
            if (destination.exists() && !destination.delete())
                throw new IOException("Cannot replace cached APK");
            if (!partial.renameTo(destination)) throw new IOException("Cannot save verified APK");
            success = true;
            return destination;
        } finally {
            // Reached on every failure path, including integrity and rename failures, so no
            // ".part" file is left behind.
            if (!success) partial.delete();
        }
    }

    public static boolean isNewer(long installed, long candidate) {
        // Installed 41 and candidate 42 gives true; candidate 2,147,483,648 exceeds
        // Integer.MAX_VALUE and gives false.
        return candidate > installed && candidate <= Integer.MAX_VALUE;
    }
}
