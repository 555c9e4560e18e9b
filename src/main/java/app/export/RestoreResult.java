package app.export;

/**
 * Outcome of a trash restore or delete: how many files and how many bytes.
 */
public final class RestoreResult {
    public final int fileCount;
    public final long freedBytes;

    public RestoreResult(int fileCount, long freedBytes) {
        this.fileCount = fileCount;
        this.freedBytes = freedBytes;
    }
}
