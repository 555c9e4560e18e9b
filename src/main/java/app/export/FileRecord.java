package app.export;

/**
 * Immutable record of one file: its name, path, a count, and start and end values of type long.
 */
public final class FileRecord {
    public final String name;
    public final String path;
    public final int count;
    public final long start;
    public final long end;

    public FileRecord(String name, String path, int count, long start, long end) {
        this.name = name;
        this.path = path;
        this.count = count;
        this.start = start;
        this.end = end;
    }
}
