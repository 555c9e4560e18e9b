package app.export;

/**
 * One chat message as the text export groups it: the sender's id, the name shown for it and the
 * message text.
 */
public final class ChatMessage {
    public final String senderId;
    public final String senderName;
    public final String text;

    public ChatMessage(String senderId, String senderName, String text) {
        this.senderId = senderId;
        this.senderName = senderName;
        this.text = text;
    }
}
