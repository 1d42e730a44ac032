package com.veldano.nexus.input;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Verifies and decrypts the pixel data of BMP pages stored in encrypted PAK files.
 *
 * An ENC2 pak is authenticated with a stream HMAC-SHA256 over its whole content before
 * any key is used; the pixel span of the page is then decrypted with AES-CTR using a
 * per-pak derived key and a per-page nonce.
 */
public final class AndroidPakCrypto {

    /**
     * Read buffer size for streaming the pak through the HMAC.
     */
    private static final int CHUNK = 65536;
    /**
     * The v2 footer is the v1 layout plus a 32-byte tag: 44 + 32 = 76.
     */
    private static final int FOOTER_V1 = 44;
    private static final int FOOTER_V2 = 76;

    /** Directory that PAK paths are resolved against. */
    private static File root;

    /**
     * A pak that passed authentication. Size and modification time detect a changed file.
     */
    private static class VerifiedPak {
        final long size, modified;
        final byte[] key, nonce;
        VerifiedPak(long size, long modified, byte[] key, byte[] nonce) {
            this.size = size; this.modified = modified; this.key = key; this.nonce = nonce;
        }
    }

    /**
     * Keyed by canonical path. It is reached only through the synchronized public methods.
     */
    private static final Map<String, VerifiedPak> verified = new HashMap<String, VerifiedPak>();

    private AndroidPakCrypto() {}

    /** Sets the PAK root and clears the verification cache; false when it is not a directory. */
    public static synchronized boolean configureRoot(File top) {
        if (top == null || !top.isDirectory()) return false;
        try {
            root = top.getCanonicalFile();
            // A new root invalidates every cached key.
            verified.clear();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // ── little-endian field readers ───────────────────────────────────────────

    private static int le32(byte[] b, int off) {
        // Masking with 0xff stops sign extension. Bytes 01 00 00 80 read as 0x80000001, a negative
        // int.
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8)
            | ((b[off + 2] & 0xff) << 16) | ((b[off + 3] & 0xff) << 24);
    }
    private static int le16(byte[] b, int off) {
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8);
    }

    /**
     * Throws IOException until configureRoot has succeeded.
     */
    private static File checkedFile(String chain) throws IOException {
        File top = root;
        if (top == null) throw new IOException("PAK root not configured");
        return CaseInsensitiveAssetPath.resolve(top, chain);
    }

    // ── HMAC-SHA256 ───────────────────────────────────────────────────────────

    private static Mac mac(byte[] key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac;
    }

    /** Stream HMAC over the first workLen bytes; abort on tag mismatch. */
    private static VerifiedPak verify(File pak, RandomAccessFile in, long workLen, byte[] footer, byte[] masterKey)
            throws Exception {
        // A cache hit needs unchanged length and modification time; otherwise the whole pak is
        // authenticated again.
        String key = pak.getCanonicalPath();
        VerifiedPak known = verified.get(key);
        if (known != null && known.size == in.length() && known.modified == pak.lastModified()) return known;

        // Per-pak key: dk = HMAC-SHA256(master, "HBPAK" || salt).
        byte[] salt = Arrays.copyOfRange(footer, 8, 24);
        // Salt is footer bytes 8..23 and the base nonce bytes 24..39, each 16 bytes, so the nonce
        // fills one AES block.
        byte[] nonce = Arrays.copyOfRange(footer, 24, 40);
        Mac deriver = mac(masterKey);
        deriver.update(new byte[]{'H', 'B', 'P', 'A', 'K'});
        byte[] derived = deriver.doFinal(salt);

        // The stream HMAC over every byte before the footer must match the footer's
        // 32-byte tag before any page is decrypted.
        Mac authMac = mac(derived);
        // Hashing in 64 KiB chunks means a large pak is never held in memory.
        byte[] buf = new byte[CHUNK];
        in.seek(0);
        for (long done = 0; done < workLen; ) {
            // The last chunk is shorter, e.g. 150000 bytes reads 65536, 65536, then 18928.
            int want = (int) Math.min(CHUNK, workLen - done);
            in.readFully(buf, 0, want);
            authMac.update(buf, 0, want);
            done += want;
        }
        byte[] tag = Arrays.copyOfRange(footer, 44, FOOTER_V2);
        // The comparison does not stop at the first differing byte.
        if (!MessageDigest.isEqual(authMac.doFinal(), tag)) {
            // The derived key is wiped before the failure propagates, and nothing is cached.
            Arrays.fill(derived, (byte) 0);
            throw new SecurityException("ENC2 ciphertext authentication FAILED");
        }

        // The derived key is cached and reused for later pages of the same pak.
        VerifiedPak vp = new VerifiedPak(in.length(), pak.lastModified(), derived, nonce);
        verified.put(key, vp);
        return vp;
    }

    /**
     * Decrypts the pixel data of a BMP page from the given pak. The master key is
     * zeroed once the pak has been looked at.
     *
     * @return the decrypted BMP for an ENC2 pak; the BMP unchanged when the pak is too
     *         short, has no recognised footer or an ENC1 footer of another version; null
     *         for an ENC1 version-1 footer, an unknown ENC2 algorithm, invalid arguments
     *         or any failure, including failed authentication.
     */
    public static synchronized byte[] decryptPage(String pakRelative, int page, byte[] bmp, byte[] masterKey) {
        // Invalid arguments return null. The master key must be exactly 32 bytes.
        if (bmp == null || masterKey == null || masterKey.length != 32 || page < 0) return null;
        try {
            File pak = checkedFile(pakRelative);
            try (RandomAccessFile in = new RandomAccessFile(pak, "r")) {
                long size = in.length();
                // A file shorter than the v1 footer cannot carry one and is treated as
                // unencrypted.
                if (size < FOOTER_V1) return bmp;

                // The v2 footer is looked for first, then the v1 footer.
                byte[] footer = null;
                boolean hasTag = false;
                long workLen = 0;
                // ENC2 is tried first. A pak of 44..75 bytes can only carry ENC1.
                if (size >= FOOTER_V2) {
                    byte[] f = new byte[FOOTER_V2];
                    in.seek(size - f.length);
                    in.readFully(f);
                    // Everything before the 76-byte footer is authenticated.
                    if (f[0] == 'E' && f[1] == 'N' && f[2] == 'C' && f[3] == '2') { footer = f; hasTag = true; workLen = size - FOOTER_V2; }
                }
                if (footer == null) {
                    byte[] f = new byte[FOOTER_V1];
                    in.seek(size - f.length);
                    in.readFully(f);
                    if (f[0] == 'E' && f[1] == 'N' && f[2] == 'C' && f[3] == '1') { footer = f; }
                }
                if (footer == null) return bmp; // not encrypted → pass through unchanged

                if (hasTag) {
                    // The algorithm field at footer byte 40 must be 2.
                    if (le32(footer, 40) != 2) return null; // unknown algorithm → fail closed
                    VerifiedPak vp = verify(pak, in, workLen, footer, masterKey);

                    // Per-page nonce: bytes 12..15 of the base nonce XOR the little-endian
                    // page number, then AES-CTR.
                    byte[] pageNonce = vp.nonce.clone();
                    // E.g. page 258 (0x102) XORs 0x02 into byte 12 and 0x01 into byte 13.
                    pageNonce[12] = (byte) (pageNonce[12] ^ page);
                    pageNonce[13] = (byte) (pageNonce[13] ^ (page >>> 8));
                    pageNonce[14] = (byte) (pageNonce[14] ^ (page >>> 16));
                    pageNonce[15] = (byte) (pageNonce[15] ^ (page >>> 24));

                    // Only the pixel span, clamped to the real BMP size, is decrypted.
                    int[] span = bmpPixelSpan(bmp);
                    // CTR keeps the length, so the plaintext fits back into the same span.
                    Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
                    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(vp.key, "AES"), new IvParameterSpec(pageNonce));
                    byte[] dec = cipher.doFinal(bmp, span[0], span[1]);
                    // The caller's array stays unchanged; only the copy receives plaintext.
                    byte[] decryptedBmp = bmp.clone();
                    System.arraycopy(dec, 0, decryptedBmp, span[0], span[1]);
                    // The temporary plaintext is wiped once it has been copied.
                    Arrays.fill(dec, (byte) 0);
                    return decryptedBmp;
                }

                // ENC1 carries no authentication tag: version 1 fails closed, any other
                // value passes through unchanged.
                return le32(footer, 40) == 1 ? null : bmp;
            }
        } catch (Exception e) {
            return null; // fail closed
        } finally {
            // Runs on every path inside the try, pass-through included, so callers must supply a
            // fresh key copy for each call.
            Arrays.fill(masterKey, (byte) 0);
        }
    }

    /** Validates the BMP and returns {pix_off, len} clamped to the real file size. */
    private static int[] bmpPixelSpan(byte[] bmp) throws IOException {
        // The 14-byte file header plus a 40-byte info header needs at least 54 bytes.
        if (bmp == null || bmp.length < 54 || bmp[0] != 'B' || bmp[1] != 'M')
            throw new IOException("invalid BMP");
        long fileSize = Integer.toUnsignedLong(le32(bmp, 2));
        long pixOff = Integer.toUnsignedLong(le32(bmp, 10));
        long dibSize = Integer.toUnsignedLong(le32(bmp, 14));
        if (dibSize < 40 || pixOff >= bmp.length || pixOff < 54)
            throw new IOException("invalid BMP header");
        // A zero or oversized declared file size falls back to the array length.
        if (fileSize == 0 || fileSize > bmp.length) fileSize = bmp.length;
        if (pixOff >= fileSize) throw new IOException("invalid BMP pixels");
        int w = le32(bmp, 18);
        int h = le32(bmp, 22);
        int bpp = le16(bmp, 28);
        // Negative (top-down) heights are allowed, but MIN_VALUE is rejected. Exactly one plane
        // and compression 0 are required.
        if (w <= 0 || h == 0 || h == Integer.MIN_VALUE || le16(bmp, 26) != 1
                || le32(bmp, 30) != 0 || bpp == 0)
            throw new IOException("unsafe BMP dimensions");
        // Rows pad to 4 bytes, e.g. width 3 at 24 bpp gives (72 + 31) / 32 * 4 = 12 bytes.
        long row = (((long) w * bpp + 31L) / 32L) * 4L;
        long rawSize = row * Math.abs((long) h);
        if (rawSize < 0) throw new IOException("unsafe BMP size");
        // Clamping stops decryption past the file size, e.g. 1200 expected bytes with 1000
        // available gives 1000.
        int pixLen = (int) Math.min(rawSize, fileSize - pixOff);
        if (pixLen <= 0 || pixOff > Integer.MAX_VALUE)
            throw new IOException("empty BMP pixels");
        return new int[]{(int) pixOff, pixLen};
    }
}
