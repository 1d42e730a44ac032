package com.veldano.nexus.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class CaseInsensitiveAssetPathTest {
    static String refusal(File root, String path) {
        return assertThrows(IOException.class, () -> CaseInsensitiveAssetPath.resolve(root, path)).getMessage();
    }

    @Test public void resolvesNamesInAnyAsciiCaseBeneathTheRoot() throws Exception {
        File root = Files.createTempDirectory("assets").toFile();
        File sprites = new File(root, "Sprites");
        assertTrue(sprites.mkdir());
        File pak = new File(sprites, "Map01.PAK");
        assertTrue(pak.createNewFile());
        assertEquals(pak.getCanonicalFile(), CaseInsensitiveAssetPath.resolve(root, "sprites\\./map01.pak"));
        assertEquals(pak.getCanonicalFile(), CaseInsensitiveAssetPath.resolve(root, "Sprites//Map01.PAK/"));
    }

    @Test public void refusesTraversalAbsolutePathsLinksAndAmbiguity() throws Exception {
        File root = Files.createTempDirectory("assets").toFile();
        File outside = Files.createTempFile("outside", ".pak").toFile();
        assertTrue(new File(root, "a.pak").createNewFile());
        assertTrue(new File(root, "A.PAK").createNewFile());
        assertTrue(new File(root, "dir").mkdir());
        Files.createSymbolicLink(new File(root, "link.pak").toPath(), outside.toPath());

        assertEquals("Asset path traversal rejected", refusal(root, "dir/../a.pak"));
        assertEquals("Absolute asset path is forbidden", refusal(root, outside.getPath()));
        assertEquals("Absolute asset path is forbidden", refusal(root, "C:a.pak"));
        assertEquals("Asset symlink rejected: link.pak", refusal(root, "link.pak"));
        assertEquals("Ambiguous case-insensitive asset: A.pak", refusal(root, "A.pak"));
        assertEquals("Asset not found (case-insensitive): dir", refusal(root, "dir"));
        assertEquals("Invalid asset path character", refusal(root, "a\u0001.pak"));
        assertEquals("Missing/unsafe asset path", refusal(root, "x".repeat(1025)));
        assertEquals("Asset does not resolve to regular file beneath root", refusal(root, "./."));
    }
}
