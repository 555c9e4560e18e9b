/*
 * A run of consecutive messages from one sender, with the lines held oldest first. measure takes
 * the line count, text length and multiline flag as arguments, so a caller can price a group
 * before a message is added.
 */
package app.export;

import java.util.ArrayDeque;

public final class MessageGroup {
    public final ArrayDeque<String> lines;
    public final String senderId;
    public final String senderName;
    public long textLength;
    public boolean multiline;

    public MessageGroup(ChatMessage message) {
        lines = new ArrayDeque<>();
        senderId = message.senderId;
        senderName = message.senderName;
        this.add(message);
    }

    public final void add(ChatMessage message) {
        String text = message.text;
        // Messages arrive newest first, so addFirst keeps the lines in chronological order.
        lines.addFirst(text);
        textLength += text.codePointCount(0, text.length());
        multiline = text.contains("\n") | multiline;
    }

    // Characters this group takes when written: sender prefixes, line breaks and text
    public final long measure(int count, long textLength, boolean multiline) {
        // The sender name in code points plus one for the full-width colon that follows it.
        long nameLength = senderName.codePointCount(0, senderName.length()) + 1L;
        long separators = count;
        if (!multiline) {
            // Single-line groups repeat the name before every line and have count-1 line breaks.
            // Multiline groups print the name once on a header line and have count breaks.
            nameLength *= separators;
            separators = count - 1;
        }
        return textLength + (separators * 2L + nameLength);
    }
}
