package app.export;

/**
 * Immutable pairing of an IdFilter with the FileRecord it belongs with.
 */
public final class FilterRecordPair {
    public final IdFilter filter;
    public final FileRecord entry;

    public FilterRecordPair(IdFilter filter, FileRecord entry) {
        this.filter = filter;
        this.entry = entry;
    }
}
