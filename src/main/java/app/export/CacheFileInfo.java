package app.export;

/**
 * Result of an image export: flags is the number of images exported, size their bytes, path the
 * export folder, status the images skipped as already present, and version the images whose local
 * cache file was gone.
 */
public final class CacheFileInfo {
    public final int flags;
    public final long size;
    public final String path;
    public final int status;
    public final int version;

    public CacheFileInfo(int flags, long size, String path, int status, int version) {
        this.flags = flags;
        this.size = size;
        this.path = path;
        this.status = status;
        this.version = version;
    }
}
