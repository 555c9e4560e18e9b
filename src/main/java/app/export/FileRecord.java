package app.export;

/**
 * Immutable record of one file: its name, path, a count, and size and end values of type long.
 */
public final class FileRecord {
    public final String name;
    public final String path;
    public final int count;
    public final long size;
    public final long end;

    public FileRecord(String name, String path, int count, long size, long end) {
        this.name = name;
        this.path = path;
        this.count = count;
        this.size = size;
        this.end = end;
    }
}
