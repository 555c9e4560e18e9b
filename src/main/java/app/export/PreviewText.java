package app.export;

/**
 * Preview of an export text file: its text, and whether only the head and tail were kept.
 */
public final class PreviewText {
    public final String text;
    public final boolean truncated;

    public PreviewText(String text, boolean truncated) {
        this.text = text;
        this.truncated = truncated;
    }
}
