/*
 * Walks a relative path one segment at a time from the canonical root. An exact name is tried
 * first, then a single ASCII case-insensitive match of the right kind: a directory for inner
 * segments, a regular file for the last. Each step is checked for symlinks, and the final file
 * must lie beneath the canonical root; every failure throws IOException.
 */
package com.veldano.nexus.input;

import java.io.File;
import java.io.IOException;

/** Resolves a relative asset path beneath a root directory, matching names ASCII
 * case-insensitively and rejecting traversal, absolute paths and symlinks. */
public final class CaseInsensitiveAssetPath {
    private CaseInsensitiveAssetPath() {}

    /**
     * Only A to Z are folded, so non-ASCII letters must match exactly; "Fonts" equals "fonts".
     */
    private static boolean asciiEqual(String a, String b) {
        if (a.length() != b.length()) return false;
        for (int i = 0; i < a.length(); ++i) {
            char l = a.charAt(i), r = b.charAt(i);
            if (l >= 'A' && l <= 'Z') l = (char) (l + ('a' - 'A'));
            if (r >= 'A' && r <= 'Z') r = (char) (r + ('a' - 'A'));
            if (l != r) return false;
        }
        return true;
    }

    public static File resolve(File root, String relative) throws IOException {
        if (root == null || relative == null || relative.isEmpty() || relative.length() > 1024)
            throw new IOException("Missing/unsafe asset path");
        // Backslashes become separators first, so "fonts\tahoma.ttf" resolves like
        // "fonts/tahoma.ttf".
        String normalized = relative.replace('\\', '/');
        // Reject absolute paths and drive/device qualifiers.
        if (normalized.startsWith("/") || normalized.indexOf(':') >= 0)
            throw new IOException("Absolute asset path is forbidden");
        File current = root.getCanonicalFile();
        if (!current.isDirectory()) throw new IOException("Missing extracted asset directory");
        // Empty and "." segments are skipped; trailing empty segments are kept.
        String[] segments = normalized.split("/", -1);
        for (int i = 0; i < segments.length; ++i) {
            String component = segments[i];
            if (component.isEmpty() || component.equals(".")) continue;
            if (component.equals("..")) throw new IOException("Asset path traversal rejected");
            for (int j = 0; j < component.length(); ++j)
                if (component.charAt(j) < 0x20 || component.charAt(j) == 0x7f)
                    throw new IOException("Invalid asset path character");
            // A segment is last when only empty or "." segments follow, so "fonts/tahoma.ttf/"
            // still expects a file.
            boolean last = true;
            for (int j = i + 1; j < segments.length; ++j)
                if (!(segments[j].isEmpty() || segments[j].equals("."))) { last = false; break; }
            // Try the exact spelling first, then an ASCII case-insensitive match.
            File exact = new File(current, component);
            if (last ? exact.isFile() : exact.isDirectory()) {
                current = exact;
            } else {
                File[] children = current.listFiles();
                if (children == null) throw new IOException("Cannot list asset directory");
                // Exactly one entry of the expected type may match.
                File match = null;
                for (File child : children) {
                    if (!asciiEqual(child.getName(), component)) continue;
                    if (last ? !child.isFile() : !child.isDirectory()) continue;
                    if (match != null) throw new IOException("Ambiguous case-insensitive asset: " + relative);
                    match = child;
                }
                if (match == null)
                    throw new IOException("Asset not found (case-insensitive): " + relative);
                current = match;
            }
            // Reject symlinked components for exact and case-insensitive matches alike.
            if (!current.getCanonicalPath().equals(current.getAbsolutePath()))
                throw new IOException("Asset symlink rejected: " + relative);
        }
        // Requiring the root path plus a separator as prefix rejects the root itself and sibling
        // directories whose names merely start with the root's name.
        if (!current.isFile() || !current.getCanonicalPath().startsWith(
                root.getCanonicalPath() + File.separator))
            throw new IOException("Asset does not resolve to regular file beneath root");
        return current;
    }
}
