/*
 * Immutable snapshot of one chat's cached media: its id, group, private and secret flags, its
 * message records with the first and last, a time, a title, and the byte sizes of originals and
 * thumbnails. The constructor stores the messages list by reference, so later changes the caller
 * makes to that list show through.
 */
package app.export;

import java.util.List;

public final class ChatImageGroup {
    public final String chatId;
    public final boolean isGroup;
    public final boolean isPrivate;
    public final boolean isSecret;
    public final List<FileRecord> messages;
    public final long time;
    public final FileRecord firstMessage;
    public final FileRecord lastMessage;
    public final String title;
    public final long originalsSize;
    public final long thumbsSize;

    public ChatImageGroup(String chatId, boolean isGroup, boolean isPrivate, List<FileRecord> messages, long time, FileRecord firstMessage, FileRecord lastMessage, String title, long originalsSize) {
        // The shorter constructor sets isSecret to false and thumbsSize to 0.
        this(chatId, isGroup, isPrivate, false, messages, time, firstMessage, lastMessage, title, originalsSize, 0L);
    }

    public ChatImageGroup(String chatId, boolean isGroup, boolean isPrivate, boolean isSecret, List<FileRecord> messages, long time, FileRecord firstMessage, FileRecord lastMessage, String title, long originalsSize, long thumbsSize) {
        this.chatId = chatId;
        this.isGroup = isGroup;
        this.isPrivate = isPrivate;
        this.isSecret = isSecret;
        this.messages = messages;
        this.time = time;
        this.firstMessage = firstMessage;
        this.lastMessage = lastMessage;
        this.title = title;
        this.originalsSize = originalsSize;
        this.thumbsSize = thumbsSize;
    }
}
