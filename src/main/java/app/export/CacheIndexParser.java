/*
 * Collects results into one untyped sink whose type depends on the method that uses it. onResult
 * casts the sink to a HashMap of IdFilter entries keyed by result text, and parseLine casts it to
 * an ArrayList of FileRecord. An instance therefore serves only the method that matches the object
 * given to the constructor; the other method throws ClassCastException at its cast.
 */
package app.export;

import java.util.ArrayList;
import java.util.HashMap;

public final class CacheIndexParser implements ResultCallback {
    public final Object sink;
    public CacheIndexParser(Object tableOfContents) {
        sink = tableOfContents;
    }

    @Override
    public void onResult(ExtractedItem x) {
        // The first result for a given text creates its entry, and later results with the same
        // text update that same entry.
        IdFilter entry = ((HashMap<String, IdFilter>) sink).computeIfAbsent(x.text, k -> new IdFilter(k));
        // Type 1 marks a private photo and any other type a private sticker. Repeated results can
        // leave both set.
        if (x.type == 1) entry.privatePhoto = true; else entry.privateSticker = true;
        long candidateTime = 0;
        String label = x.label;
        if (candidateTime > entry.latestTime) entry.latestTime = candidateTime;
        // A label is taken only while the entry's label is still empty, so the first non-empty
        // label wins.
        if (entry.label.isEmpty() && !label.isEmpty()) entry.label = label;
    }

    // Parses a "size:mtime:path" line and adds the resulting record
    public void parseLine(String line) {
        ArrayList<FileRecord> items = (ArrayList<FileRecord>) sink;
        String[] type = MediaCache.CHAT_TYPES;
        FileRecord item = null;
        if (!line.isEmpty()) {
            int first = line.indexOf(':');
            // For "12:34:./img/a.png" every check passes, giving size 12, mtime 34 and path
            // "img/a.png". A leading colon, an empty mtime or an empty path adds nothing.
            if (first > 0 && first + 1 < line.length()) {
                int second = line.indexOf(':', first + 1);
                if (second > first + 1 && second + 1 < line.length()) {
                    long size;
                    long mtime;
                    try {
                        size = Long.parseLong(line.substring(0, first));
                        mtime = Long.parseLong(line.substring(first + 1, second));
                    } catch (NumberFormatException ignored) {
                        return;
                    }
                    String path = line.substring(second + 1);
                    if (path.startsWith("./")) path = path.substring(2);
                    item = MediaCache.createRecord(path, size, mtime);
                }
            }
        }
        // A null item from createRecord is skipped.
        if (item != null) {
            items.add(item);
        }
    }
}
