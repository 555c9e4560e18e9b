/*
 * Identifies one chat by id and name, with mutable lastExport and recordCount values; id -1 marks
 * the orphan-images entry.
 */
package app.export;

public final class ChatTarget {
    public final long chatId;
    public final String chatName;
    public long lastExport;
    public long recordCount;

    public ChatTarget(long chatId, String chatName) {
        this.chatId = chatId;
        this.chatName = chatName;
    }

    //是否为“孤立图片”专用项（chatId == -1）
    public final boolean isOrphanImages() {
        return chatId == -1;
    }
}
