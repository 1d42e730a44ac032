/*
 * Checks that AndroidTtfRasterizer measures, clips and rasters game text with the app's bundled
 * font, and that the small Tahoma policy helpers round, threshold and lay out as expected. The
 * rasterizer is configured through static calls, so configure() rebuilds a temporary asset tree
 * before each test, and the broken-font test can reconfigure it and leave it disabled. Measurement
 * and raster results are checked against each other: advance widths must match bounds, and raster
 * arrays are read as a six-int header followed by width times height pixels.
 */
package com.veldano.nexus.input;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AndroidTtfRasterizerTest {
    /**
     * Temporary asset root created fresh by configure(); the broken-font test writes over the font
     * inside it.
     */
    private File root;

    /** An extracted asset tree holding the app's bundled font, in another letter case. */
    @Before public void configure() throws Exception {
        // The folder and file names differ in letter case from "fonts/tahoma.ttf", so loading only
        // succeeds through a case-insensitive lookup.
        root = Files.createTempDirectory("assets").toFile();
        File fonts = new File(root, "Fonts");
        assertTrue(fonts.mkdir());
        try (InputStream font = RuntimeEnvironment.getApplication().getAssets().open("fonts/tahoma.ttf")) {
            Files.copy(font, new File(fonts, "TAHOMA.TTF").toPath());
        }
        // Every test relies on this succeeding first, because the other rasterizer calls read the
        // font that configure loads.
        assertTrue(AndroidTtfRasterizer.configure(root));
    }

    @Test public void measuresAndRastersGameText() {
        assertEquals("Game fonts/tahoma.ttf loaded", AndroidTtfRasterizer.status());
        int width = AndroidTtfRasterizer.advance("Hi", 12);
        assertTrue(width > 0);
        // A caret followed by six hex digits is a colour code and adds no width, so coloured and
        // plain text measure the same.
        assertEquals(width, AndroidTtfRasterizer.advance("^FF0000Hi", 12));
        int[] bounds = AndroidTtfRasterizer.bounds("^00FF00Hi", 12);
        assertEquals(width, bounds[0]);
        assertTrue(bounds[1] > 0);

        int[] raster = AndroidTtfRasterizer.raster("^FFFFFFHi", 12);
        // The first two header values multiply to the pixel count, and six header ints come before
        // the pixels.
        assertEquals(raster[0] * raster[1] + 6, raster.length);
        // -1 is the same bit pattern as 0xFFFFFFFF, the only ink value the pixel loop below
        // accepts.
        assertEquals(-1, raster[2]);
        assertEquals(0, raster[4]);
        assertEquals(1, raster[5]);
        boolean ink = false;
        for (int i = 6; i < raster.length; i++) {
            // Plain text is monochrome: each pixel is either fully clear or opaque white, with no
            // antialiased greys.
            assertTrue(raster[i] == 0 || raster[i] == 0xFFFFFFFF);
            ink |= raster[i] != 0;
        }
        assertTrue(ink);
    }

    @Test public void controlCodesWidthsAndRasterRules() {
        // A malformed code is drawn as text; a well-formed one takes no width but counts its bytes.
        assertTrue(AndroidTtfRasterizer.advance("^FFXYZ0a", 12) > AndroidTtfRasterizer.advance("a", 12));
        int a = AndroidTtfRasterizer.advance("a", 12);
        // The string is 10 characters long, and its 7-character colour code fits at zero width; at
        // a limit of 2a+1 two 'a' glyphs fit, giving 9, but at exactly 2a only one is counted,
        // giving 8, so a glyph ending on the limit is excluded.
        assertEquals(9, AndroidTtfRasterizer.lengthForWidth("^123456aaa", 2 * a + 1, 12));
        assertEquals(8, AndroidTtfRasterizer.lengthForWidth("^123456aaa", 2 * a, 12));
        assertEquals(10, AndroidTtfRasterizer.lengthForWidth("^123456aaa", 100 * a, 12));
        assertEquals(0, AndroidTtfRasterizer.lengthForWidth("aaa", 0, 12));
        // Size 200 measures the same as size 96, so requests that large are capped.
        assertEquals(AndroidTtfRasterizer.advance("x", 96), AndroidTtfRasterizer.advance("x", 200));

        // A size of 5, empty text and 2049 characters all produce no raster at all, rather than an
        // empty one.
        assertNull(AndroidTtfRasterizer.raster("a", 5));
        assertNull(AndroidTtfRasterizer.raster("", 12));
        assertNull(AndroidTtfRasterizer.raster("a".repeat(2049), 12));
        // Emoji are oversampled and keep their colour.
        int[] emoji = AndroidTtfRasterizer.raster("\u2694\uFE0F", 12);
        // The emoji raster reports an oversampling factor of 3 at size 12 but only 2 at size 40,
        // and it sets the header flag that plain text leaves at 0.
        assertEquals(3, emoji[5]);
        assertEquals(1, emoji[4]);
        assertEquals(2, AndroidTtfRasterizer.raster("\u2694\uFE0F", 40)[5]);
    }

    @Test public void missingOrBrokenFontsDisableText() throws Exception {
        // With no font present, configure fails and the status carries the asset lookup's
        // not-found message; afterwards measuring returns 0 and bounds and raster return null.
        assertFalse(AndroidTtfRasterizer.configure(Files.createTempDirectory("empty").toFile()));
        assertTrue(AndroidTtfRasterizer.status().startsWith("Game fonts/tahoma.ttf unavailable: Asset not found"));
        assertEquals(0, AndroidTtfRasterizer.advance("Hi", 12));
        assertNull(AndroidTtfRasterizer.bounds("Hi", 12));
        assertNull(AndroidTtfRasterizer.raster("Hi", 12));

        // A 64-byte file is rejected by the size check and does not get as far as parsing.
        Files.write(new File(root, "Fonts/TAHOMA.TTF").toPath(), new byte[64]);
        assertFalse(AndroidTtfRasterizer.configure(root));
        assertEquals("Game fonts/tahoma.ttf unavailable: Invalid game TTF file size: 64", AndroidTtfRasterizer.status());
    }

    @Test public void tahomaPolicies() {
        // With the flag set, 6.99995 rounds up to 7 but 6.9 drops to 6; without it, 6.5 rounds to
        // 7. NaN resolves to 0.
        assertEquals(7, AndroidTahomaGlyphAdvancePolicy.resolve(6.99995f, true));
        assertEquals(6, AndroidTahomaGlyphAdvancePolicy.resolve(6.9f, true));
        assertEquals(7, AndroidTahomaGlyphAdvancePolicy.resolve(6.5f, false));
        assertEquals(0, AndroidTahomaGlyphAdvancePolicy.resolve(Float.NaN, false));
        // Pixels with alpha 0x80 or more become opaque white, and 0x7F or less becomes fully
        // clear.
        assertEquals(0xFFFFFFFF, AndroidTahomaMonoMaskPolicy.toBinaryWhiteArgb(0x80123456));
        assertEquals(0, AndroidTahomaMonoMaskPolicy.toBinaryWhiteArgb(0x7FFFFFFF));
        // After the ink span -14..5 is included in a layout starting at (-12, 3), the expected
        // top, height and baseline are -3, 22 and 15.
        AndroidTahomaInkBoundsPolicy.VerticalLayout layout = new AndroidTahomaInkBoundsPolicy.VerticalLayout(-12, 3);
        layout.includeInk(-14, 5);
        assertArrayEquals(new int[] {-3, 22, 15},
                new int[] {layout.bitmapTop(), layout.bitmapHeight(), layout.bitmapBaseline()});
        // Size 80 with the flag set and size 12 without it both get a scale of 1, meaning no
        // oversampling.
        assertEquals(1, AndroidTtfRasterScalePolicy.scale(80, true));
        assertEquals(1, AndroidTtfRasterScalePolicy.scale(12, false));
    }
}
