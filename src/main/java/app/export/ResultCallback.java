package app.export;

/**
 * Receives each picture reference that ProtoReader.parseAll finds in a message body.
 */
public interface ResultCallback {
    void onResult(ExtractedItem item);
}
