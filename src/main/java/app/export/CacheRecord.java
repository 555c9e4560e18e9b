package app.export;

/**
 * Counters of the image trash. As a move result: count files moved, bytes moved, index files
 * skipped because they were gone. As trash stats: count batches, index backed-up files, bytes
 * their sizes.
 */
public final class CacheRecord {
    public long bytes;
    public int count;
    public int index;

    public CacheRecord() {
    }

    public CacheRecord(long bytes, int count, int index) {
        this.bytes = bytes;
        this.count = count;
        this.index = index;
    }
}
