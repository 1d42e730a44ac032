/*
 * Builds pak files and encrypted BMP pages with a test master key, then checks
 * AndroidPakCrypto.decryptPage against them. A pak's footer carries a magic, salt, nonce and
 * algorithm id, plus an HMAC of the content when tagged. Pages are AES-CTR ciphertext behind a
 * plain BMP header, with the page number mixed into the nonce. configure points the decoder at a
 * fresh temp directory before each test.
 */
package com.veldano.nexus.input;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Builds its own paks and pages with its own key, then reads them as the native client does. */
public class AndroidPakCryptoTest {
    /**
     * Filled in the static block; calls pass a clone because decryptPage clears the key array it
     * is given.
     */
    private static final byte[] MASTER = new byte[32];
    private static final byte[] SALT = "salt-0123456789a".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] NONCE = "nonce-0123456789".getBytes(StandardCharsets.US_ASCII);
    private File root;

    static {
        for (int i = 0; i < 32; i++) MASTER[i] = (byte) (i * 7 + 1);
    }

    /**
     * HMAC-SHA256 over the parts in order, the same as over their concatenation.
     */
    static byte[] hmac(byte[] key, byte[]... parts) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        for (byte[] part : parts) mac.update(part);
        return mac.doFinal();
    }

    /** A 2x2 24-bit BMP: 54 header bytes and two 8-byte rows. */
    static byte[] bmp(byte[] pixels) {
        // Header fields in order: BM, total size, reserved, pixel offset 54, info size 40, width
        // 2, height 2, one plane, 24 bits and no compression; each 6-byte row pads to 8, so the
        // pixel data is 16 bytes.
        ByteBuffer bmp = ByteBuffer.allocate(54 + pixels.length).order(ByteOrder.LITTLE_ENDIAN);
        bmp.put((byte) 'B').put((byte) 'M').putInt(bmp.capacity()).putInt(0).putInt(54).putInt(40)
                .putInt(2).putInt(2).putShort((short) 1).putShort((short) 24).putInt(0);
        bmp.position(54);
        return bmp.put(pixels).array();
    }

    byte[] enc2Page(int page, byte[] plain) throws Exception {
        byte[] nonce = NONCE.clone();
        // The page number is XORed little-endian into the nonce's last four bytes; page 258 is
        // 0x0102, so byte 12 is XORed with 0x02 and byte 13 with 0x01.
        for (int i = 0; i < 4; i++) nonce[12 + i] ^= (byte) (page >>> (8 * i));
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        // Only the pixel bytes are encrypted; bmp then puts the plain 54-byte header in front of
        // them.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(derivedKey(), "AES"), new IvParameterSpec(nonce));
        return bmp(cipher.doFinal(plain));
    }

    byte[] derivedKey() throws Exception {
        // The page key is HMAC-SHA256 of the label and salt, keyed with MASTER.
        return hmac(MASTER, "HBPAK".getBytes(StandardCharsets.US_ASCII), SALT);
    }

    String pak(String name, byte[] content, String magic, int algorithm, boolean tagged) throws Exception {
        // The footer holds magic 4, zero int 4, salt 16, nonce 16 and algorithm 4 bytes, which
        // makes 44; the tag adds 32 bytes, for 76.
        ByteBuffer footer = ByteBuffer.allocate(tagged ? 76 : 44).order(ByteOrder.LITTLE_ENDIAN);
        footer.put(magic.getBytes(StandardCharsets.US_ASCII)).putInt(0).put(SALT).put(NONCE).putInt(algorithm);
        if (tagged) footer.put(hmac(derivedKey(), content));
        byte[] bytes = Arrays.copyOf(content, content.length + footer.capacity());
        System.arraycopy(footer.array(), 0, bytes, content.length, footer.capacity());
        Files.write(new File(root, name).toPath(), bytes);
        return name;
    }

    static byte[] pixels() {
        byte[] pixels = new byte[16];
        for (int i = 0; i < pixels.length; i++) pixels[i] = (byte) (0x40 + i);
        return pixels;
    }

    @Before public void configure() throws Exception {
        root = Files.createTempDirectory("paks").toFile();
        assertTrue(AndroidPakCrypto.configureRoot(root));
    }

    @Test public void enc2PagesAreAuthenticatedThenDecrypted() throws Exception {
        String pak = pak("sprites.pak", "pak entries".getBytes(StandardCharsets.US_ASCII), "ENC2", 2, true);
        byte[] page = enc2Page(258, pixels());
        byte[] key = MASTER.clone();
        // The upper-case name still finds sprites.pak; afterwards the key array is zeroed and the
        // input page is left as it was.
        assertArrayEquals(bmp(pixels()), AndroidPakCrypto.decryptPage("SPRITES.PAK", 258, page, key));
        assertArrayEquals(new byte[32], key);
        assertArrayEquals(enc2Page(258, pixels()), page);
        assertArrayEquals(bmp(pixels()), AndroidPakCrypto.decryptPage(pak, 258, page, MASTER.clone()));
    }

    @Test public void tamperedUnknownAndEnc1PaksFailClosedWhilePlainOnesPassThrough() throws Exception {
        byte[] content = "pak entries".getBytes(StandardCharsets.US_ASCII);
        byte[] page = enc2Page(1, pixels());
        String tampered = pak("tampered.pak", content, "ENC2", 2, true);
        byte[] bytes = Files.readAllBytes(new File(root, tampered).toPath());
        // Flipping one content bit breaks the footer tag, so the page is refused.
        bytes[0] ^= 1;
        Files.write(new File(root, tampered).toPath(), bytes);
        assertNull(AndroidPakCrypto.decryptPage(tampered, 1, page, MASTER.clone()));
        // An unknown algorithm id and ENC1 with algorithm 1 are refused, while ENC1 with algorithm
        // 2 returns the very same page object.
        assertNull(AndroidPakCrypto.decryptPage(pak("unknown.pak", content, "ENC2", 3, true), 1, page, MASTER.clone()));
        assertNull(AndroidPakCrypto.decryptPage(pak("v1.pak", content, "ENC1", 1, false), 1, page, MASTER.clone()));
        assertSame(page, AndroidPakCrypto.decryptPage(pak("v2.pak", content, "ENC1", 2, false), 1, page, MASTER.clone()));
        // A file without a footer magic, or one shorter than the 44-byte footer, also passes the
        // page through unchanged.
        Files.write(new File(root, "plain.pak").toPath(), new byte[100]);
        assertSame(page, AndroidPakCrypto.decryptPage("plain.pak", 1, page, MASTER.clone()));
        Files.write(new File(root, "short.pak").toPath(), new byte[43]);
        assertSame(page, AndroidPakCrypto.decryptPage("short.pak", 1, page, MASTER.clone()));

        String good = pak("good.pak", content, "ENC2", 2, true);
        // Even for a good pak, a 16-byte key, a negative page, a page shorter than the BMP header
        // or a name leading out of the root gives null.
        assertNull(AndroidPakCrypto.decryptPage(good, 1, page, new byte[16]));
        assertNull(AndroidPakCrypto.decryptPage(good, -1, page, MASTER.clone()));
        assertNull(AndroidPakCrypto.decryptPage(good, 1, Arrays.copyOf(page, 53), MASTER.clone()));
        assertNull(AndroidPakCrypto.decryptPage("../good.pak", 1, page, MASTER.clone()));
        // A regular file is not accepted as the root.
        assertFalse(AndroidPakCrypto.configureRoot(new File(root, "good.pak")));
    }
}
