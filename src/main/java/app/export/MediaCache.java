package app.export;

import java.io.IOException;
import java.util.Locale;

/**
 * Path rules for QQ's picture cache. The root is an absolute directory; every cached file lies at
 * a relative path "chatraw|chatimg|chatthumb/<sub>/<file>" below it, and only files named by a
 * 32-digit hex picture id become records.
 */
public final class MediaCache {
    /**
     * Scan order of the cache folders; a record's quality is 4 minus the index (4 original, 3
     * preview, 2 thumbnail).
     */
    public static final String[] CHAT_TYPES = {"chatraw", "chatimg", "chatthumb"};

    private MediaCache() {
    }

    // A segment must be non-empty, not . or .., and free of NUL, CR, LF and backslash.
    private static boolean isValidSegment(String segment) {
        if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) return false;
        for (int i = 0; i < segment.length(); i++) {
            char c = segment.charAt(i);
            if (c == '\0' || c == '\r' || c == '\n' || c == '\\') return false;
        }
        return true;
    }

    // Absolute, without a trailing slash, and every segment valid: "/sdcard/x" passes, "/", "x",
    // "/a//b" and "/a/../b" fail.
    public static boolean isValidRootDir(String root) {
        if (root == null || root.length() < 2 || root.charAt(0) != '/' || root.endsWith("/")) return false;
        for (String segment : root.substring(1).split("/", -1)) {
            if (!isValidSegment(segment)) return false;
        }
        return true;
    }

    public static boolean isValidRelativePath(String rel) {
        if (rel == null) return false;
        String[] parts = rel.split("/", -1);
        if (parts.length != 3 || typeIndex(parts[0]) < 0) return false;
        return isValidSegment(parts[1]) && isValidSegment(parts[2]);
    }

    private static int typeIndex(String type) {
        for (int i = 0; i < CHAT_TYPES.length; i++) {
            if (CHAT_TYPES[i].equals(type)) return i;
        }
        return -1;
    }

    /**
     * Checks both parts and joins them. The message must not say the file is missing, since
     * callers treat that text as "already gone".
     */
    public static String resolvePath(String root, String rel) throws IOException {
        if (!isValidRootDir(root) || !isValidRelativePath(rel)) {
            throw new IOException("QQ图片缓存路径无效");
        }
        return root + "/" + rel;
    }

    /**
     * Null for an invalid path or a file name that is not a picture id. "chatimg/ab/ABC….jpg"
     * gives name "abc…" (lowercased, cut at the first dot) and quality 3.
     */
    public static FileRecord createRecord(String rel, long size, long mtime) {
        if (!isValidRelativePath(rel)) return null;
        String file = rel.substring(rel.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
        int dot = file.indexOf('.');
        String name = dot >= 0 ? file.substring(0, dot) : file;
        if (!name.matches("[0-9a-f]{32}")) return null;
        return new FileRecord(name, rel, 4 - typeIndex(rel.substring(0, rel.indexOf('/'))), size, mtime);
    }
}
