package app.export;

/**
 * Mutable tally of counts and long byte sizes for text, image, file, video, audio and other
 * content. ImageIndex.statsFor fills it with one chat's cached pictures.
 */
public final class MediaStats {
    public int textCount;
    public long textSize;
    public int imageCount;
    public long imageSize;
    public int fileCount;
    public long fileSize;
    public int videoCount;
    public long videoSize;
    public int audioCount;
    public long audioSize;
    public int otherCount;
    public long otherSize;
}
