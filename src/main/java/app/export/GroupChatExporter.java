/*
 * The worker reads the group's rows from the cached snapshot database, feeds them to a
 * MessageBuffer until it refuses one, and keeps the newest accepted row in ExportResult as the
 * next resume point. It then writes the buffer to one text file and may split that file into
 * parts. The result is posted only if every step succeeds; any failure after the file is created
 * deletes the main file and its parts before the exception is rethrown.
 */
package app.export;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.cache.trash.CacheTrashUtil;

import com.x7890.qmsgextract.AppState;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * Exports one group's text from the account's snapshot: messages with start <= time < end (in
 * seconds) and after sinceRecord {time, sequence, id} are read newest first into a MessageBuffer,
 * written to cache/exports/group_<chatId>_<millis>.txt and, above maxPartBytes, also split into
 * _part<i> files at line ends. The result is posted as ActionRunnable2 kind 1.
 */
public final class GroupChatExporter implements Step {
    public final AppState appState;
    public final BackupFolder folder;
    public final ChatTarget target;
    public final long startInclusive;
    public final long endExclusive;
    /**
     * Null means no character limit; process then gives the buffer Long.MAX_VALUE.
     */
    public final Long maxChars;
    /**
     * Either null, which exports the whole range, or three values read as {time, sequence, id}.
     */
    public final long[] sinceRecord;
    /**
     * Null turns splitting off.
     */
    public final Long maxPartBytes;

    public GroupChatExporter(AppState appState, BackupFolder folder, ChatTarget target, long startInclusive,
                             long endExclusive, Long maxChars, long[] sinceRecord, Long maxPartBytes) {
        this.appState = appState;
        this.folder = folder;
        this.target = target;
        this.startInclusive = startInclusive;
        this.endExclusive = endExclusive;
        this.maxChars = maxChars;
        this.sinceRecord = sinceRecord;
        this.maxPartBytes = maxPartBytes;
    }

    @Override
    public final void process(CancelToken token, ProgressReporter reporter) throws Exception {
        ExportResult result = new ExportResult();
        MessageBuffer buffer = new MessageBuffer(maxChars != null ? maxChars : Long.MAX_VALUE);
        // If the export is resuming, the result starts with the old record, so a run that takes
        // nothing new leaves the resume point unchanged.
        if (sinceRecord != null) {
            result.time = sinceRecord[0];
            result.sequence = sinceRecord[1];
            result.id = sinceRecord[2];
        }
        String sql = "SELECT " + SnapshotCache.COL_TIME + ", " + SnapshotCache.COL_SEQ + ", " + SnapshotCache.COL_MSG_ID
                + ", " + SnapshotCache.COL_SENDER_ID + ", " + SnapshotCache.COL_SENDER_NAME + ", " + SnapshotCache.COL_BODY
                + " FROM " + SnapshotCache.GROUP_MSG_TABLE + " WHERE " + SnapshotCache.COL_CHAT_ID + " = CAST(? AS INTEGER) AND "
                + SnapshotCache.COL_TIME + " >= CAST(? AS INTEGER) AND " + SnapshotCache.COL_TIME + " < CAST(? AS INTEGER) ORDER BY "
                + SnapshotCache.COL_TIME + " DESC, " + SnapshotCache.COL_SEQ + " DESC, " + SnapshotCache.COL_MSG_ID + " DESC";
        // rawQuery binds every argument as a string, so the SQL casts each one back to INTEGER.
        String[] args = {String.valueOf(target.chatId), String.valueOf(startInclusive), String.valueOf(endExclusive)};
        // Set by the first accepted row. Because rows come newest first, that row becomes the next
        // resume point.
        boolean taken = false;
        try (SQLiteDatabase db = appState.cacheStore.openDatabase(folder);
             Cursor rows = db.rawQuery(sql, args, token.signal)) {
            // The floor of 1 avoids a division by zero on an empty result. For 50 rows at position
            // 24, the progress is (25 * 100) / 50 = 50.
            int total = Math.max(1, rows.getCount());
            while (rows.moveToNext()) {
                token.throwIfCancelled();
                long time = rows.getLong(0);
                long sequence = rows.getLong(1);
                long id = rows.getLong(2);
                // Rows come newest first, so the first one at or before the last exported message
                // ends the export ("自上次").
                if (sinceRecord != null && compare(time, sequence, id) <= 0) {
                    break;
                }
                String text;
                try {
                    // An unreadable body counts as a parse error, and the message is still added
                    // with empty text.
                    PreviewStats stats = ProtoReader.extractText(rows.getBlob(5));
                    text = stats.text;
                    result.excluded += stats.excluded;
                    result.unsupported += stats.unsupported;
                } catch (IOException unreadable) {
                    result.parseErrors++;
                    text = "";
                }
                String senderId = rows.getString(3);
                String senderName = rows.getString(4);
                // The count before the add shows whether add really appended a message. A false
                // return means the limit was hit, and that row is not taken as the resume point.
                int before = buffer.count;
                if (!buffer.add(new ChatMessage(senderId, senderName == null || senderName.isEmpty() ? senderId : senderName, text))) {
                    result.lengthStopped = true;
                    break;
                }
                // Only the first accepted row is recorded here.
                if (!taken) {
                    taken = true;
                    result.time = time;
                    result.sequence = sequence;
                    result.id = id;
                }
                // Only rows that raise buffer.count move earliest. Because times descend, the last
                // such row is the oldest. latest is set once, by the first counted message.
                if (buffer.count > before) {
                    result.earliest = time;
                    if (before == 0) {
                        result.latest = time;
                    }
                }
                reporter.report((rows.getPosition() + 1) * 100 / total, "正在导出群聊文本…");
            }
        }
        File dir = new File(appState.getCacheDir(), "exports");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("无法创建导出目录");
        }
        // The millisecond suffix keeps repeated exports of the same group in separate files.
        result.path = new File(dir, "group_" + target.chatId + "_" + System.currentTimeMillis() + ".txt");
        try {
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(result.path), StandardCharsets.UTF_8))) {
                buffer.writeTo(writer);
            }
            // The length is the file's byte size after the writer has closed.
            if (maxPartBytes != null && result.path.length() > maxPartBytes) {
                split(result, token);
            }
            // This also runs when no split happened. For a file below maxPartBytes, parts is empty
            // and ends up holding just the main file.
            if (result.parts.size() <= 1) {
                // With one part the part is the main file itself.
                deleteParts(result);
                result.parts.add(result.path);
            }
            result.characters = buffer.length;
            result.messages = buffer.count;
            // A cancel that arrives after the file is written still goes through the catch, so the
            // files are removed.
            token.throwIfCancelled();
        } catch (Exception e) {
            // deleteParts skips the main path, so the main file is deleted on its own here.
            deleteParts(result);
            result.path.delete();
            throw e;
        }
        appState.postIfCurrent(token, new ActionRunnable2(appState, result, target, folder, 1));
    }

    // Lexicographic (time, sequence, id) order against sinceRecord
    private int compare(long time, long sequence, long id) {
        // Example: the row (100, 5, 9) against a record of (100, 5, 7) ties on time and sequence,
        // then 9 > 7 gives a positive result, so the row is kept.
        int c = Long.compare(time, sinceRecord[0]);
        if (c == 0) {
            c = Long.compare(sequence, sinceRecord[1]);
        }
        return c != 0 ? c : Long.compare(id, sinceRecord[2]);
    }

    /**
     * Cuts only after a CRLF, so every part holds whole lines and the parts joined give the main
     * file; a part grows to at most maxPartBytes unless one line alone is longer.
     */
    private void split(ExportResult result, CancelToken token) throws IOException {
        // Unboxing is safe here because split is only called when maxPartBytes is non-null.
        long max = maxPartBytes;
        OutputStream part = null;
        long partSize = 0;
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        try (InputStream input = new BufferedInputStream(new FileInputStream(result.path))) {
            // previous carries the last byte, because a line ends only on "\r\n". A lone '\n'
            // stays inside the line.
            int previous = -1;
            int b;
            while (true) {
                b = input.read();
                if (b >= 0) {
                    line.write(b);
                }
                // At end of input, a non-empty leftover line is flushed as the last line. "a\r\nb"
                // gives "a\r\n" and then "b".
                boolean lineEnd = b < 0 ? line.size() > 0 : b == '\n' && previous == '\r';
                previous = b;
                if (lineEnd) {
                    // Example: with max 10 and a part holding 8 bytes, a 5-byte line gives 13 >
                    // 10, so a new part starts. A line longer than max still goes whole into a
                    // fresh part.
                    if (part != null && partSize + line.size() > max) {
                        part.close();
                        part = null;
                    }
                    if (part == null) {
                        token.throwIfCancelled();
                        // Parts are numbered from 1. The file is added to result.parts before it
                        // is opened, so a later failure lets deleteParts find and remove it.
                        File file = CacheTrashUtil.buildPartFile(result.path, result.parts.size() + 1);
                        result.parts.add(file);
                        part = new FileOutputStream(file);
                        partSize = 0;
                    }
                    line.writeTo(part);
                    partSize += line.size();
                    line.reset();
                }
                if (b < 0) {
                    break;
                }
            }
        } finally {
            // The open part is closed on cancel or I/O error as well.
            if (part != null) {
                part.close();
            }
        }
    }

    private static void deleteParts(ExportResult result) {
        for (File part : result.parts) {
            // When parts holds only the main file, that file survives. The list is then cleared so
            // it can be rebuilt.
            if (!part.equals(result.path)) {
                part.delete();
            }
        }
        result.parts.clear();
    }
}
