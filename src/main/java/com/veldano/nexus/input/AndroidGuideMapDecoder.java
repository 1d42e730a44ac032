package com.veldano.nexus.input;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** Decodes a Guide map image into ARGB pixels within fixed size limits. */
public final class AndroidGuideMapDecoder {
    private AndroidGuideMapDecoder() {}

    /**
     * Largest power of two not above value, e.g. 1000 gives 512. Values below 2 give 1.
     */
    private static int floorPowerOfTwo(int value) {
        int result = 1;
        while (result <= value / 2) result <<= 1;
        return result;
    }

    /**
     * Returns {width, height, pixels...} as ARGB, or null when the image cannot be
     * decoded within the size limits. The image is down-sampled by powers of two until
     * it fits; unless non-power-of-two sizes are allowed, it is then scaled down to the
     * nearest power-of-two dimensions.
     */
    public static synchronized int[] decodeArgb(String path, int maximumRasterDimension, boolean allowNonPowerOfTwo) {
        // Synchronized, so only one decode runs at a time.
        if (path == null) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This pass reads only the header, so dimensions are checked before any pixel memory is
        // allocated.
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth < 1 || options.outHeight < 1) return null;
        // Long arithmetic avoids int overflow. Sources above 100 million pixels are refused
        // outright.
        if ((long)options.outWidth * options.outHeight > 100_000_000L) return null;
        // The requested limit is clamped to 128..8192, e.g. 0 becomes 128.
        int safeOutput = Math.max(128, Math.min(8_192, maximumRasterDimension));
        int sample = 1;
        // The sample doubles until both sides and the area fit, e.g. 10000x6000 with limit 4096
        // needs sample 4.
        while ((options.outWidth / sample) > safeOutput || (options.outHeight / sample) > safeOutput ||
                (long)(options.outWidth / sample) * (options.outHeight / sample) > 20_000_000L) {
            sample <<= 1;
        }
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inScaled = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) return null;
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // The decoded bitmap must meet the same hard limits before its pixels are copied.
            if (width < 1 || height < 1 || width > 8_192 || height > 8_192 ||
                    (long)width * height > 20_000_000L) return null;
            int rasterWidth = allowNonPowerOfTwo ? width : floorPowerOfTwo(width);
            int rasterHeight = allowNonPowerOfTwo ? height : floorPowerOfTwo(height);
            if (rasterWidth != width || rasterHeight != height) {
                Bitmap exact = Bitmap.createScaledBitmap(bitmap, rasterWidth, rasterHeight, true);
                if (exact == null) return null;
                bitmap.recycle();
                bitmap = exact;
                width = rasterWidth;
                height = rasterHeight;
            }
            // Two header ints precede the pixels. Since width*height is at most 20 million, this
            // size cannot overflow.
            int[] pixels = new int[width * height + 2];
            pixels[0] = width;
            pixels[1] = height;
            bitmap.getPixels(pixels, 2, width, 0, 0, width, height);
            return pixels;
        } catch (OutOfMemoryError ignored) {
            return null;
        } finally {
            bitmap.recycle();
        }
    }
}
