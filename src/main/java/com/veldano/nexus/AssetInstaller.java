/*
 * Copies the APK's asset tree into a game-assets folder under the app's private files directory,
 * skipping the copy when a SharedPreferences marker matches the given version code and update time
 * and a walk of the asset tree finds each file on disk with the recorded file count and byte
 * total. install tries verifyCached first; otherwise it recurses through copyEntry, which writes
 * each file through a temporary file and reports progress. A shared Counter accumulates files and
 * bytes across the recursion. The marker is committed only after a full, uncancelled copy, so an
 * interrupted run copies again on the next call.
 */
package com.veldano.nexus;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AssetInstaller {
    private static final String PREFS = "asset-install";
    private static final String ROOT = "game-assets";

    /**
     * Called once per finished file with running totals, after the file has been renamed into
     * place.
     */
    public interface Progress {
        void onProgress(int files, long bytes, String asset);
    }

    /**
     * On the cached path bytes is 0, because nothing was written, while files holds the verified
     * count.
     */
    public static final class Result {
        public final File directory;
        public final int files;
        public final long bytes;

        Result(File directory, int files, long bytes) {
            this.directory = directory;
            this.files = files;
            this.bytes = bytes;
        }
    }

    private AssetInstaller() {
    }

    public static Result install(Context context, int versionCode, long lastUpdateTime,
                                 Progress progress, AtomicBoolean cancelled) throws IOException {
        final File root = new File(context.getFilesDir(), ROOT);
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Unable to create asset directory: " + root);

        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The -1 defaults never equal a real marker, so a first run always falls through to
        // copying.
        final int installedVersion = prefs.getInt("version", -1);
        final long installedUpdateTime = prefs.getLong("apkUpdatedAt", -1L);
        if (installedVersion == versionCode && installedUpdateTime == lastUpdateTime) {
            final long cachedBytes = prefs.getLong("bytes", -1L);
            final int cachedFiles = prefs.getInt("files", -1);
            // A marker recording zero files is never accepted, so an empty asset tree is copied
            // again on every call.
            if (cachedBytes >= 0 && cachedFiles > 0) {
                final Counter verified = new Counter();
                if (verifyCached(context.getAssets(), "", root, verified)
                        && verified.files == cachedFiles && verified.bytes == cachedBytes) {
                    return new Result(root, verified.files, 0);
                }
            }
        }

        final Counter counter = new Counter();
        final AssetManager assets = context.getAssets();
        // The empty path lists the top level of the assets; copyEntry handles everything beneath
        // each entry.
        for (String entry : assets.list("")) {
            if (cancelled.get()) throw new IOException("Extraction cancelled");
            copyEntry(assets, entry, root, progress, cancelled, counter);
        }
        // Catches a cancellation raised after the last entry, before the marker could claim a
        // finished copy.
        if (cancelled.get()) throw new IOException("Extraction cancelled");
        // commit writes synchronously and reports failure, so the caller never gets a Result whose
        // marker was not saved.
        if (!prefs.edit()
                .putInt("version", versionCode).putLong("apkUpdatedAt", lastUpdateTime)
                .putInt("files", counter.files).putLong("bytes", counter.bytes).commit()) {
            throw new IOException("Cannot persist asset extraction marker");
        }
        return new Result(root, counter.files, counter.bytes);
    }

    private static boolean verifyCached(AssetManager assets, String assetPath,
                                        File root, Counter counter) throws IOException {
        // Mirrors copyEntry's walk but only counts what is already on disk, returning false at the
        // first missing or misplaced file.
        for (String child : assets.list(assetPath)) {
            // Any name that could add path levels or step outside the folder aborts with an
            // exception rather than a plain false.
            if (child.length() == 0 || child.equals(".") || child.equals("..")
                    || child.contains("/") || child.contains("\\")) {
                throw new IOException("Unsafe APK asset entry: " + child);
            }
            final String childPath = assetPath.length() == 0 ? child : assetPath + "/" + child;
            // An entry with listed children is treated as a directory; an empty listing means a
            // file.
            if (assets.list(childPath).length > 0) {
                if (!verifyCached(assets, childPath, root, counter)) return false;
                continue;
            }
            final File target = new File(root, childPath);
            final String rootPath = root.getCanonicalPath() + File.separator;
            // The trailing separator matters: with root ending in game-assets, a sibling like
            // game-assets2/x does not pass the prefix test.
            if (!target.getCanonicalPath().startsWith(rootPath) || !target.isFile()) return false;
            counter.files++;
            counter.bytes += target.length();
        }
        return true;
    }

    private static void copyEntry(AssetManager assets, String assetPath, File root,
                                  Progress progress, AtomicBoolean cancelled, Counter counter)
            throws IOException {
        // Checked on the whole joined path, so a bad child name is caught one level down in the
        // recursion.
        if (assetPath.startsWith("/") || assetPath.contains("\\") || assetPath.contains("..")) {
            throw new IOException("Unsafe asset path: " + assetPath);
        }
        final String[] children = assets.list(assetPath);
        if (children.length > 0) {
            for (String child : children) {
                if (cancelled.get()) throw new IOException("Extraction cancelled");
                copyEntry(assets, assetPath + "/" + child, root, progress, cancelled, counter);
            }
            return;
        }

        final File target = new File(root, assetPath);
        final String rootPath = root.getCanonicalPath() + File.separator;
        if (!target.getCanonicalPath().startsWith(rootPath)) {
            throw new IOException("Asset escaped sandbox: " + assetPath);
        }
        final File parent = target.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Cannot create directory: " + parent);

        // Write to a temporary file first so a partial copy never replaces the asset.
        final File temporary = new File(parent, target.getName() + ".hb-tmp");
        // The finally block removes the temporary file whenever the copy, sync, delete or rename
        // fails or is cancelled.
        try {
            try (InputStream input = assets.open(assetPath, AssetManager.ACCESS_STREAMING);
                 FileOutputStream output = new FileOutputStream(temporary)) {
                final byte[] buffer = new byte[65536];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    if (cancelled.get()) throw new IOException("Extraction cancelled");
                    output.write(buffer, 0, count);
                    counter.bytes += count;
                }
                // Forces the bytes to storage before the rename, so the renamed file is not left
                // with data still unwritten.
                output.getFD().sync();
            }
            // Removing an existing target first keeps the result from depending on whether
            // renameTo overwrites on this platform.
            if (target.exists() && !target.delete()) throw new IOException("Cannot replace old asset: " + assetPath);
            if (!temporary.renameTo(target)) throw new IOException("Cannot finalize asset: " + assetPath);
            counter.files++;
            progress.onProgress(counter.files, counter.bytes, assetPath);
        } finally {
            if (temporary.exists()) temporary.delete();
        }
    }

    /**
     * One mutable instance is threaded through the recursion so every level adds to the same
     * totals.
     */
    private static final class Counter {
        int files;
        long bytes;
    }
}
