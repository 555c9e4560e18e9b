package app.export;

import java.io.File;

/**
 * One backed-up cache file in the image trash: its batch, the chat it was cleaned from, where it
 * belongs under the chatpic root, its size and SHA-256, the payload file and its cache record.
 */
public final class TrashItem {
    public final String batchId;
    public final long batchTime;
    public final String groupName;
    public final long groupId;
    public final String chatPicRoot;
    public final String relativePath;
    public final long size;
    public final String sha256;
    public final File file;
    public final FileRecord record;

    public TrashItem(String batchId, long batchTime, String groupName, long groupId, String chatPicRoot,
                     String relativePath, long size, String sha256, File file, FileRecord record) {
        this.batchId = batchId;
        this.batchTime = batchTime;
        this.groupName = groupName;
        this.groupId = groupId;
        this.chatPicRoot = chatPicRoot;
        this.relativePath = relativePath;
        this.size = size;
        this.sha256 = sha256;
        this.file = file;
        this.record = record;
    }
}
