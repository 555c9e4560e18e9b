/*
 * Mutable count and byte totals for originals and for thumbnails.
 */
package app.export;

public final class ImageStats {
    public int count;
    public long bytes;
    public int thumbCount;
    public long thumbBytes;
}
