package app.export;

/**
 * Mutable tally of counts and long byte sizes of one chat's cached pictures: stickers and photos
 * that only this chat uses (own) or that other chats use too (shared), and photos whose newest file
 * is an original or preview, or only a thumbnail. ImageIndex.statsFor fills it.
 */
public final class MediaStats {
    public int ownStickerCount;
    public long ownStickerSize;
    public int sharedStickerCount;
    public long sharedStickerSize;
    public int originalPhotoCount;
    public long originalPhotoSize;
    public int sharedPhotoCount;
    public long sharedPhotoSize;
    public int ownPhotoCount;
    public long ownPhotoSize;
    public int thumbOnlyPhotoCount;
    public long thumbOnlyPhotoSize;
}
