/*
 * Collects chat messages into sender groups while keeping the written text under a character
 * limit. Callers feed messages newest first to add, which prices each one with
 * MessageGroup.measure before accepting it. add returns false at the first message that does not
 * fit, so the buffer keeps the newest run that fits. writeTo then prints the groups oldest first,
 * separated by CRLF.
 */
package app.export;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayDeque;

public final class MessageBuffer {
    public final long limit;
    public final ArrayDeque<MessageGroup> groups;
    /**
     * Running total of code points that writeTo will produce for the accepted groups.
     */
    public long length;
    /**
     * Set by an empty message from a different sender, so the next non-empty message opens a new
     * group even if its sender matches the newest group.
     */
    public boolean senderBreak;
    /**
     * Number of non-empty messages accepted; empty ones are never counted.
     */
    public int count;

    public MessageBuffer(long limit) {
        groups = new ArrayDeque<>();
        if (limit <= 0) {
            throw new java.lang.IllegalArgumentException("长度上限应为正数");
        }
        this.limit = limit;
    }

    // Messages are added newest first; returns false once the length limit would be exceeded
    public final boolean add(ChatMessage message) throws ExportException {
        MessageGroup last = groups.peekFirst();
        String text = message.text;
        String senderId = message.senderId;
        if (text.isEmpty()) {
            if (last != null && !(last.senderId.equals(senderId))) {
                senderBreak = true;
            }
            return true;
        }
        boolean sameSender = last != null && !senderBreak && last.senderId.equals(senderId);
        long addedLength;
        if (sameSender) {
            int size = last.lines.size();
            int codePointCount = text.codePointCount(0, text.length());
            long newTextLength = last.textLength + codePointCount;
            boolean multiline = last.multiline || text.contains("\n");
            // The cost is the difference between the group measured with and without the new line.
            // For example, a single-line group from "Al" holding "hello" measures 5+3=8; adding
            // "abcd" gives 9+2+6=17, which adds 9.
            addedLength = last.measure(size + 1, newTextLength, multiline) - last.measure(last.lines.size(), last.textLength, last.multiline);
        } else {
            MessageGroup group = new MessageGroup(message);
            // Two code points for the CRLF that writeTo puts between groups; the first group needs
            // none.
            long separator = last == null ? 0 : 2;
            long groupLength = group.measure(group.lines.size(), group.textLength, group.multiline);
            addedLength = groupLength + separator;
        }
        if (length + addedLength > limit) {
            // If not even the newest message fits, the limit is too small for any output, so this
            // throws instead of returning an empty buffer.
            if (count == 0) {
                throw new ExportException("最新一条完整消息需要" + (length + addedLength) + "个字符，请提高长度上限");
            }
            return false;
        }
        if (sameSender) {
            last.add(message);
        } else {
            groups.addFirst(new MessageGroup(message));
        }
        length += addedLength;
        ++count;
        senderBreak = false;
        return true;
    }

    public final void writeTo(java.io.BufferedWriter bufferedWrite) throws java.io.IOException {
        boolean first = true;
        for (MessageGroup group : groups) {
            if (!first) {
                bufferedWrite.write("\r\n");
            }
            if (group.multiline) {
                bufferedWrite.write(group.senderName + "：");
                bufferedWrite.write("\r\n");
            }
            boolean firstLine = true;
            for (String line : group.lines) {
                if (!firstLine) {
                    bufferedWrite.write("\r\n");
                }
                if (!group.multiline) {
                    bufferedWrite.write(group.senderName + "：");
                }
                bufferedWrite.write(line);
                firstLine = false;
            }
            first = false;
        }
    }
}
