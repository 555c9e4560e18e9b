package app.export;

/**
 * Immutable result that ProtoReader.parseEntry emits: an id string, a type of 1 or 2, and a label
 * that may be empty.
 */
public final class ExtractedItem {
    public final String text;
    public final int type;
    public final String label;

    public ExtractedItem(String text, int type, String label) {
        this.text = text;
        this.type = type;
        this.label = label;
    }
}
