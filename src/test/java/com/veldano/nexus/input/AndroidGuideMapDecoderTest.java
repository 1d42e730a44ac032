/*
 * Checks that decodeArgb turns an image file into an int array holding width, height and then one
 * ARGB value per pixel. It scales the image down to a size limit and, unless the last argument is
 * true, to power-of-two sides. A missing file or a null path gives null.
 */
package com.veldano.nexus.input;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AndroidGuideMapDecoderTest {
    /**
     * Writes a solid red PNG of the given size to a temp file and returns its path.
     */
    static String png(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = Files.createTempFile("map", ".png").toFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test public void decodesTheMapToArgbWithinTheLimits() throws Exception {
        int[] map = AndroidGuideMapDecoder.decodeArgb(png(64, 32), 1024, false);
        // 64x32 is within the 1024 limit, so the size stays and the array holds 2 + 2048 entries.
        assertEquals(2 + 64 * 32, map.length);
        assertArrayEquals(new int[] {64, 32, Color.RED, Color.RED}, new int[] {map[0], map[1], map[2], map[map.length - 1]});
    }

    @Test public void downSamplesToTheLimitThenToPowersOfTwoUnlessAllowed() throws Exception {
        String path = png(300, 200);
        // 300x200 halves twice to fit 128 (the smallest limit), giving 75x50.
        int[] fitted = AndroidGuideMapDecoder.decodeArgb(path, 0, true);
        assertArrayEquals(new int[] {75, 50}, new int[] {fitted[0], fitted[1]});
        // With the flag false, the result is 64x32, the largest powers of two not above 75 and 50,
        // and the colour survives the scaling.
        int[] powers = AndroidGuideMapDecoder.decodeArgb(path, 0, false);
        assertArrayEquals(new int[] {64, 32}, new int[] {powers[0], powers[1]});
        assertEquals(Color.RED, powers[2]);
        assertNull(AndroidGuideMapDecoder.decodeArgb(path + ".absent", 1024, true));
        assertNull(AndroidGuideMapDecoder.decodeArgb(null, 1024, true));
    }
}
