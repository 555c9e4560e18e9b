package app.export;

/**
 * Result of an image export: exportedCount is the number of images exported, size their bytes,
 * path the export folder, skippedCount the images skipped as already present, and missingCount
 * the images whose local cache file was gone.
 */
public final class CacheFileInfo {
    public final int exportedCount;
    public final long size;
    public final String path;
    public final int skippedCount;
    public final int missingCount;

    public CacheFileInfo(int exportedCount, long size, String path, int skippedCount, int missingCount) {
        this.exportedCount = exportedCount;
        this.size = size;
        this.path = path;
        this.skippedCount = skippedCount;
        this.missingCount = missingCount;
    }
}
