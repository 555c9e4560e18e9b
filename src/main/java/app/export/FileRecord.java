package app.export;

/**
 * Immutable record of one cache file: the picture id as name, its relative path, its quality (4
 * original, 3 preview, 2 thumbnail), its size and its mtime.
 */
public final class FileRecord {
    public final String name;
    public final String path;
    public final int quality;
    public final long size;
    public final long mtime;

    public FileRecord(String name, String path, int quality, long size, long mtime) {
        this.name = name;
        this.path = path;
        this.quality = quality;
        this.size = size;
        this.mtime = mtime;
    }
}
