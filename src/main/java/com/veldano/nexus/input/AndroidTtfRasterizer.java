/*
 * Turns game strings into pixel widths, ink boxes and ARGB rasters using the Tahoma typeface
 * loaded by configure; a color code (a caret plus six hex digits) takes up no width. Each glyph is
 * set in that face, in a sans-serif fallback when the face lacks the glyph, or in the default face
 * for emoji. All public entry points are synchronized because they share one static Paint and one
 * access-ordered metrics cache. prepare sets size and flags before any measuring, and helpers put
 * the main face back after each per-glyph switch. Until configure succeeds, face is null and the
 * measuring methods return 0 or null.
 */
package com.veldano.nexus.input;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Measures and rasterizes game text with the game's Tahoma TTF, falling back to system
 * typefaces for missing glyphs and emoji.
 */
public final class AndroidTtfRasterizer {
    private static final String LOG_TAG = "VeldanoText";
    /**
     * Loaded game face; null until configure succeeds and reset to null at the start of every
     * configure, and each public measuring method checks it first.
     */
    private static Typeface face;
    private static final Typeface fallbackFace = Typeface.create("sans-serif", Typeface.NORMAL);
    private static final Typeface emojiFace = Typeface.DEFAULT;
    /**
     * Human-readable load result returned by status(); only configure changes it.
     */
    private static String status = "Game TTF has not been loaded";
    /**
     * Single shared Paint changed by prepare and by per-glyph typeface switches, so it is only
     * touched while the class lock is held.
     */
    private static final Paint paint = new Paint();
    private static final int MAX_GLYPH_METRICS = 4096;
    /**
     * LRU cache: access order plus removeEldestEntry drops the least recently used entry once a
     * put takes the map past 4096 entries; keys come from glyphMetricKey, so the same code point
     * at another size or scale flag gets its own entry.
     */
    private static final LinkedHashMap<Long, GlyphMetrics> glyphMetricsCache =
            new LinkedHashMap<Long, GlyphMetrics>(512, 0.75f, true) {
                protected boolean removeEldestEntry(Map.Entry<Long, GlyphMetrics> entry) {
                    return size() > MAX_GLYPH_METRICS;
                }
            };

    /**
     * Cached result for one glyph: the typeface chosen for it, its ink rectangle from
     * getTextBounds relative to pen origin and baseline, and the advance after the policy has
     * resolved it.
     */
    private static final class GlyphMetrics {
        final Typeface typeface;
        final int left;
        final int right;
        final int top;
        final int bottom;
        final int advance;

        GlyphMetrics(Typeface typeface, int left, int right, int top, int bottom,
                     int advance) {
            this.typeface = typeface;
            this.left = left;
            this.right = right;
            this.top = top;
            this.bottom = bottom;
            this.advance = advance;
        }
    }

    /** True if the text contains emoji code points, a variation selector-16 or a zero-width joiner. */
    private static boolean hasEmoji(String text) {
        // Steps by code point so a surrogate pair such as U+1F600 is tested as one value rather
        // than two chars.
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            if ((cp >= 0x1F000 && cp <= 0x1FAFF) ||
                (cp >= 0x2600  && cp <= 0x27BF)  ||
                cp == 0xFE0F || cp == 0x200D) {
                return true;
            }
            i += Character.charCount(cp);
        }
        return false;
    }

    private static void selectGlyphTypeface(String glyph) {
        // hasGlyph tests the paint's current typeface, which callers leave set to face, so
        // non-emoji glyphs missing from the game font switch to the sans-serif fallback.
        if (hasEmoji(glyph)) {
            paint.setTypeface(emojiFace);
            return;
        }
        paint.setTypeface(paint.hasGlyph(glyph) ? face : fallbackFace);
    }

    /**
     * Example: code point 0x41 at size 12 with scale 1 gives (12 << 34) | 0x41; any scale above 1
     * also sets bit 33, so scales 2 and 3 share keys.
     */
    private static long glyphMetricKey(int codePoint, int size, int rasterScale) {
        // 21 bits code point, bit 33 marks scaled rasters, size from bit 34 upwards.
        return (rasterScale > 1 ? 1L << 33 : 0L) |
               ((long) size << 34) | (codePoint & 0x1FFFFF);
    }

    private static GlyphMetrics getGlyphMetrics(int codePoint, String glyph,
                                                int size, int rasterScale,
                                                Rect bounds) {
        // A hit leaves the paint untouched; a miss switches the typeface to measure and then
        // restores face so later hasGlyph checks see the game font.
        long key = glyphMetricKey(codePoint, size, rasterScale);
        GlyphMetrics metrics = glyphMetricsCache.get(key);
        if (metrics != null) return metrics;

        selectGlyphTypeface(glyph);
        Typeface selected = paint.getTypeface();
        // bounds is a scratch Rect the caller reuses across glyphs; its values are copied into the
        // new GlyphMetrics before the next call overwrites them.
        paint.getTextBounds(glyph, 0, glyph.length(), bounds);
        // The policy is told whether the game face was used, so fallback and emoji advances can be
        // resolved differently.
        int advance = AndroidTahomaGlyphAdvancePolicy.resolve(
                paint.measureText(glyph), selected == face);
        paint.setTypeface(face);
        metrics = new GlyphMetrics(selected, bounds.left, bounds.right, bounds.top,
                bounds.bottom, advance);
        glyphMetricsCache.put(key, metrics);
        return metrics;
    }

    private AndroidTtfRasterizer() {}

    /**
     * Returns true only when fonts/tahoma.ttf resolves under assetRoot, is between 128 bytes and
     * 32 MiB, and yields a Typeface; any exception, including path rejection, becomes a status
     * message and false.
     */
    public static synchronized boolean configure(File assetRoot) {
        // Invalidate any previous root before touching new I/O; a failed validation cannot
        // keep rendering values from a stale extraction.
        face = null;
        // Cached entries hold typefaces and sizes measured with the old face, so they are dropped
        // along with it.
        glyphMetricsCache.clear();
        try {
            File tahoma = CaseInsensitiveAssetPath.resolve(assetRoot, "fonts/tahoma.ttf");
            if (tahoma.length() < 128 || tahoma.length() > 32L * 1024L * 1024L) {
                throw new IOException("Invalid game TTF file size: " + tahoma.length());
            }
            face = Typeface.createFromFile(tahoma);
            if (face == null) throw new IOException("Typeface.createFromFile returned null");
            status = "Game fonts/tahoma.ttf loaded";
            return true;
        } catch (Exception e) {
            status = "Game fonts/tahoma.ttf unavailable: " + e.getMessage();
            return false;
        }
    }

    public static synchronized boolean ready() { return face != null; }
    public static synchronized String status() { return status; }

    /**
     * Sizes below 6 are raised to 6 and sizes above MAX_PAINT_PX are capped, so extreme sizes are
     * measured at the clamped size; antialiasing and subpixel text start off, and raster enables
     * them only for scaled output.
     */
    private static void prepare(int size) {
        paint.setTypeface(face);
        paint.setTextSize(Math.max(6, Math.min(AndroidTtfRasterScalePolicy.MAX_PAINT_PX, size)));
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(false);
        paint.setFilterBitmap(false);
        paint.setDither(false);
        paint.setSubpixelText(false);
        paint.setHinting(Paint.HINTING_ON);
    }

    /** Drops color control codes: ^ plus six hexadecimal characters. */
    private static String visible(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); ) {
            if (text.charAt(i) == '^' && i + 7 <= text.length()) {
                boolean control = true;
                for (int j = i + 1; j < i + 7; j++) {
                    if (Character.digit(text.charAt(j), 16) < 0) { control = false; break; }
                }
                if (control) { i += 7; continue; }
                // Malformed codes keep the caret as a literal character.
            }
            out.append(text.charAt(i++));
        }
        return out.toString();
    }

    /**
     * Uncached path used for widths; it measures every time and relies on prepare having set the
     * text size.
     */
    private static int glyphAdvance(int codePoint) {
        String glyph = new String(Character.toChars(codePoint));
        selectGlyphTypeface(glyph);
        int advance = AndroidTahomaGlyphAdvancePolicy.resolve(
                paint.measureText(glyph), paint.getTypeface() == face);
        paint.setTypeface(face);
        return advance;
    }

    private static int advanceVisible(String visibleText) {
        int total = 0;
        for (int i = 0; i < visibleText.length(); ) {
            int cp = visibleText.codePointAt(i);
            total += glyphAdvance(cp); i += Character.charCount(cp);
        }
        return total;
    }

    /**
     * Returns 0 without a loaded face, for null text or a size below 1. Example: "^FF0000AB"
     * measures only "AB".
     */
    public static synchronized int advance(String encoded, int size) {
        if (face == null || encoded == null || size < 1) return 0;
        prepare(size);
        return advanceVisible(visible(encoded));
    }


    /** Returns the UTF-8 byte length of the prefix that fits before the width reaches maxPx. */
    public static synchronized int lengthForWidth(String encoded, int maxPx, int size) {
        // Color codes are skipped here directly rather than through visible, so the returned count
        // is in bytes of the original encoded string, codes included.
        if (face == null || encoded == null || size < 1 || maxPx <= 0) return 0;
        prepare(size);
        int total = 0;
        for (int i = 0; i < encoded.length(); ) {
            if (encoded.charAt(i) == '^' && i + 7 <= encoded.length()) {
                boolean control = true;
                for (int j = i + 1; j < i + 7; j++) {
                    if (Character.digit(encoded.charAt(j), 16) < 0) { control = false; break; }
                }
                if (control) { i += 7; continue; }
            }
            int cp = encoded.codePointAt(i);
            int next = i + Character.charCount(cp);
            total += glyphAdvance(cp);
            // The glyph that makes the total reach or pass maxPx is left out: with advances 5, 5,
            // 5 and maxPx 10, the second glyph reaches 10 and the byte length of the first glyph
            // alone is returned.
            if (total >= maxPx) {
                return encoded.substring(0, i).getBytes(StandardCharsets.UTF_8).length;
            }
            i = next;
        }
        // Every glyph fit, so the whole encoded string's UTF-8 length is returned.
        return encoded.getBytes(StandardCharsets.UTF_8).length;
    }

    /** Returns advance, ink height, ink top and ink left in pixels. */
    public static synchronized int[] bounds(String encoded, int size) {
        if (face == null || encoded == null || size < 1) return null;
        prepare(size);
        String visibleText = visible(encoded);
        int advance = 0, left = 0, right = 0, ascent = 0, descent = 0;
        boolean init = false;
        // Vertical ink is measured from the top of the line box, with the baseline at -fm.ascent;
        // with ascent -10, a glyph whose ink top is -8 gets glyphTop 2.
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        Rect rect = new Rect();
        int codePoint;
        for (int i = 0; i < visibleText.length(); i += Character.charCount(codePoint)) {
            codePoint = visibleText.codePointAt(i);
            String glyph = new String(Character.toChars(codePoint));
            // Scale 1 is passed, so these entries share keys with unscaled rasters of the same
            // size.
            GlyphMetrics metrics = getGlyphMetrics(codePoint, glyph, size, 1, rect);
            // Glyphs without ink, such as spaces, only move the pen and leave the ink box
            // unchanged.
            if (metrics.bottom > metrics.top && metrics.right > metrics.left) {
                int l = advance + metrics.left;
                int r = advance + metrics.right;
                int glyphTop = -fm.ascent + metrics.top;
                int glyphBottom = -fm.ascent + metrics.bottom;
                if (!init) {
                    left = l;
                    right = r;
                    ascent = glyphTop;
                    descent = glyphBottom;
                    init = true;
                } else {
                    left = Math.min(left, l);
                    right = Math.max(right, r);
                    ascent = Math.min(ascent, glyphTop);
                    descent = Math.max(descent, glyphBottom);
                }
            }
            advance += metrics.advance;
        }
        // Lines without ink fall back to the font's ascent/descent height.
        return new int[] { advance, init ? descent - ascent : fm.descent - fm.ascent,
                init ? ascent : 0, init ? left : 0 };
    }

    /**
     * Returns width, height, left origin, top, color flag and raster scale, followed by the
     * ARGB pixels, or null if the text cannot be rasterized.
     */
    public static synchronized int[] raster(String encoded, int size) {
        // Rejects sizes outside 6 to MAX_PAINT_PX and strings over 2048 chars before any work;
        // color codes count toward that length.
        if (face == null || encoded == null || encoded.isEmpty() ||
                size < 6 || size > AndroidTtfRasterScalePolicy.MAX_PAINT_PX || encoded.length() > 2048) return null;
        String visibleText = visible(encoded);
        boolean emoji = hasEmoji(visibleText);
        // The scale policy sees whether emoji are present; text is then prepared and drawn at size
        // times scale.
        int rasterScale = AndroidTtfRasterScalePolicy.scale(size, emoji);
        int scaledSize = size * rasterScale;
        prepare(scaledSize);
        if (rasterScale > 1) {
            paint.setAntiAlias(true);
            paint.setSubpixelText(true);
        }
        long started = System.nanoTime();
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();

        int glyphCount = visibleText.codePointCount(0, visibleText.length());
        String[] glyphs = new String[glyphCount];
        int[] advances = new int[glyphCount];
        Typeface[] glyphTypefaces = new Typeface[glyphCount];

        // Measure once; horizontal bounds use every glyph, vertical ink only non-emoji text.
        int bearingLeft = 0;
        int right = 0;
        Rect rect = new Rect();
        // Applies the same clamp as prepare, so cache keys match the size the paint really uses.
        int metricSize = Math.max(6, Math.min(AndroidTtfRasterScalePolicy.MAX_PAINT_PX, scaledSize));
        int metricHits = 0, metricMisses = 0;
        AndroidTahomaInkBoundsPolicy.VerticalLayout verticalLayout =
                new AndroidTahomaInkBoundsPolicy.VerticalLayout(
                        fm.ascent, fm.descent);
        int totalAdvance = 0;
        int index = 0;
        int codePoint;
        for (int i = 0; i < visibleText.length(); i += Character.charCount(codePoint)) {
            codePoint = visibleText.codePointAt(i);
            glyphs[index] = new String(Character.toChars(codePoint));
            long cacheKey = glyphMetricKey(codePoint, metricSize, rasterScale);
            // Checked before the lookup inserts a new entry, so the hit and miss counts in the
            // slow-raster log reflect the cache state beforehand.
            boolean wasCached = glyphMetricsCache.containsKey(cacheKey);
            GlyphMetrics metrics = getGlyphMetrics(
                    codePoint, glyphs[index], metricSize, rasterScale, rect);
            if (wasCached) metricHits++; else metricMisses++;

            glyphTypefaces[index] = metrics.typeface;
            // bearingLeft starts at 0 and falls only for glyphs whose ink begins left of their pen
            // position; right tracks the farthest ink edge.
            bearingLeft = Math.min(bearingLeft, totalAdvance + metrics.left);
            right = Math.max(right, totalAdvance + metrics.right);
            // Lines with emoji add no ink extents, leaving the layout with only the font ascent
            // and descent it was built from.
            if (!emoji && metrics.bottom > metrics.top && metrics.right > metrics.left) {
                verticalLayout.includeInk(metrics.top, metrics.bottom);
            }
            advances[index] = metrics.advance;
            totalAdvance += metrics.advance;
            index++;
        }

        // One pixel of margin on each side. Example: bearingLeft 0, totalAdvance 30, right 31
        // gives origin -1 and width 31 + 1 + 2 = 34.
        int origin = bearingLeft - 1;
        int width = Math.max(1, Math.max(totalAdvance, right) - origin + 2);
        int height = verticalLayout.bitmapHeight();
        // Refuses widths over 2048, heights over 256 or more than 262144 pixels; the product is
        // computed in long so it cannot overflow.
        if (width > 2048 || height > 256 || (long) width * height > 262144L) return null;
        long afterMetrics = System.nanoTime();

        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        long afterBitmap = System.nanoTime();
        try {
            Canvas canvas = new Canvas(bmp);
            // Draw each glyph with the typeface chosen while measuring.
            int posX = 0;
            // Pen positions reuse the measured advances; subtracting origin shifts the text right
            // so the leftmost ink lands after the one-pixel margin.
            for (int i = 0; i < glyphCount; i++) {
                String glyph = glyphs[i];
                // Reapplies the typeface picked while measuring, then restores face for the next
                // glyph.
                paint.setTypeface(glyphTypefaces[i]);
                canvas.drawText(glyph, posX - origin, verticalLayout.bitmapBaseline(), paint);
                paint.setTypeface(face);
                posX += advances[i];
            }
            long afterDraw = System.nanoTime();

            // Six header ints precede width * height pixels, stored row by row with stride width.
            int[] result = new int[6 + width * height];
            result[0] = width;
            result[1] = height;
            result[2] = origin;
            result[3] = verticalLayout.bitmapTop();
            boolean color = false;
            result[5] = rasterScale;
            bmp.getPixels(result, 6, width, 0, 0, width, height);
            long afterReadback = System.nanoTime();
            for (int i = 6; i < result.length; i++) {
                int pixel = result[i];
                int alpha = pixel >>> 24 & 255, red = pixel >>> 16 & 255, green = pixel >>> 8 & 255, blue = pixel & 255;
                // Any visible non-gray pixel marks the raster as colored.
                if (alpha != 0 && (red != green || green != blue)) { color = true; break; }
            }
            // Index 4 is set only after the scan, because the policy needs both the emoji flag and
            // whether a colored pixel was seen; when it is 0, every pixel goes through the mono
            // mask policy.
            result[4] = AndroidTahomaRasterColorPolicy.preserveColor(emoji, color) ? 1 : 0;
            if (result[4] == 0) for (int i = 6; i < result.length; i++)
                result[i] = AndroidTahomaMonoMaskPolicy.toBinaryWhiteArgb(result[i]);
            long finished = System.nanoTime();
            long totalNs = finished - started;
            // Only rasters taking 8 ms or more are logged.
            if (totalNs >= 8_000_000L) {
                // Log slow rasters with a timing breakdown.
                Log.w(LOG_TAG, String.format(Locale.US,
                        "JAVA_RASTER total=%.2f layout=%.2f bitmap=%.2f draw=%.2f pixels=%.2f colorScan=%.2f glyphs=%d size=%d scale=%d metricHits=%d metricMisses=%d metricEntries=%d",
                        totalNs / 1_000_000.0,
                        (afterMetrics - started) / 1_000_000.0,
                        (afterBitmap - afterMetrics) / 1_000_000.0,
                        (afterDraw - afterBitmap) / 1_000_000.0,
                        (afterReadback - afterDraw) / 1_000_000.0,
                        (finished - afterReadback) / 1_000_000.0,
                        glyphCount, size, rasterScale,
                        metricHits, metricMisses,
                        glyphMetricsCache.size()));
            }
            return result;
        } finally {
            // Recycled on every exit, including exceptions, after the pixels have been copied into
            // result.
            bmp.recycle();
        }
    }
}
