/*
 * Checks that installing the game's asset tree copies every file into one directory under the
 * app's files dir. It also checks that the copy is skipped when the same version and timestamp
 * were installed before, and that it runs again when either changes or a file is gone. The
 * DeviceAssets shadow makes the asset listing top-level only, as on a device, so the installer has
 * to walk folders itself. Each call goes through install, which empties the progress list and lets
 * the per-file callback refill it.
 */
package com.veldano.nexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameHarness.DeviceAssets.class)
public class AssetInstallerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> progress = new ArrayList<>();

    /**
     * The cancel flag is false here, and each progress call adds the asset's name, so the list
     * size counts the files copied by this one call.
     */
    private AssetInstaller.Result install(int version, long updated) throws IOException {
        progress.clear();
        return AssetInstaller.install(context, version, updated,
                (files, bytes, asset) -> progress.add(asset), new AtomicBoolean(false));
    }

    @Test public void copiesTheAssetTreeThenReusesIt() throws Exception {
        AssetInstaller.Result first = install(1, 100L);
        File font = new File(first.directory, "fonts/tahoma.ttf");
        assertTrue(font.isFile());
        assertEquals(new File(context.getFilesDir(), "game-assets"), first.directory);
        assertEquals(first.files, progress.size());
        assertTrue(progress.contains("opening.mp4"));
        assertTrue(first.bytes > font.length());

        // Same version and timestamp as before: the result still reports the file count, but no
        // bytes were copied and no progress call was made.
        AssetInstaller.Result again = install(1, 100L);
        assertEquals(first.files, again.files);
        assertEquals(0, again.bytes);
        assertTrue(progress.isEmpty());
    }

    @Test public void copiesAgainWhenTheMarkerOrATreeFileDiffers() throws Exception {
        AssetInstaller.Result first = install(1, 100L);
        assertTrue(install(1, 200L).bytes > 0);
        assertTrue(install(2, 200L).bytes > 0);
        File font = new File(first.directory, "fonts/tahoma.ttf");
        assertTrue(font.delete());
        // One missing file brings back a full copy, so the byte count matches the first install
        // rather than the font's size alone.
        assertEquals(first.bytes, install(2, 200L).bytes);
        assertTrue(font.isFile());
    }

    @Test public void cancelAndEscapingPathsThrow() throws Exception {
        IOException cancelled = assertThrows(IOException.class, () -> AssetInstaller.install(context, 1, 1L,
                (files, bytes, asset) -> {}, new AtomicBoolean(true)));
        assertEquals("Extraction cancelled", cancelled.getMessage());

        File root = new File(context.getFilesDir(), "game-assets");
        File outside = Files.createTempDirectory("outside").toFile();
        root.mkdirs();
        // The fonts folder inside the install root now leads outside it, so the install must fail
        // before writing anything there, which the empty outside directory confirms.
        Files.createSymbolicLink(new File(root, "fonts").toPath(), outside.toPath());
        IOException escaped = assertThrows(IOException.class, () -> install(1, 1L));
        assertTrue(escaped.getMessage().startsWith("Asset escaped sandbox: fonts/"));
        assertEquals(0, outside.list().length);
    }
}
