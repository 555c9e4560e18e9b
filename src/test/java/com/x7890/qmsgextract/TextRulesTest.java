/*
 * Builds protobuf message bodies byte by byte with small varint and field encoders, so
 * ProtoReader.extractText is checked against exact bytes, including cut-off and malformed ones.
 * MessageBuffer is fed messages newest first, and its output is compared as one CRLF-joined string
 * together with its count and length. The provider test writes files into the app's cache, then
 * reads them back through the app's ContentResolver under the ".exports" authority.
 */
package com.x7890.qmsgextract;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import app.export.ChatMessage;
import app.export.ExportException;
import app.export.MessageBuffer;
import app.export.PreviewStats;
import app.export.ProtoReader;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the text export rests on: message body decoding, grouping and length limit, the provider's refusals. */
@RunWith(RobolectricTestRunner.class)
public class TextRulesTest {
    /**
     * Base-128 varint, low 7 bits first, 0x80 marking that more bytes follow. For example, 300
     * gives 0xAC 0x02. The unsigned shift makes a negative value end after ten bytes instead of
     * looping.
     */
    static void varint(ByteArrayOutputStream out, long v) {
        while ((v & ~0x7fL) != 0) { out.write((int) (v & 0x7f) | 0x80); v >>>= 7; }
        out.write((int) v);
    }

    /**
     * A Long becomes wire type 0 (key number<<3, then the varint). A String (as UTF-8) or a byte[]
     * becomes wire type 2 with a length prefix. Any other type fails the cast.
     */
    static byte[] field(int number, Object value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (value instanceof Long) { varint(out, (long) number << 3); varint(out, (Long) value); }
        else {
            byte[] b = value instanceof String ? ((String) value).getBytes(StandardCharsets.UTF_8) : (byte[]) value;
            varint(out, (long) number << 3 | 2); varint(out, b.length); out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    /**
     * Wraps a type field (45002) in a field-40800 element. With textField 0, the element carries
     * only its type and text is not read, so it may be null.
     */
    static byte[] element(long type, int textField, String text) {
        return field(40800, textField == 0 ? field(45002, type) : cat(field(45002, type), field(textField, text)));
    }

    @Test
    public void extractTextKeepsTextAndFacesAndCountsTheRest() throws IOException {
        byte[] body = cat(element(1, 45101, "你好"), element(6, 47602, "[微笑]"), element(14, 45101, "@all"),
                element(2, 0, null), element(5, 0, null), element(99, 0, null),
                field(40800, field(45101, "no type")), field(1, 7L), field(40800, 3L));
        PreviewStats s = ProtoReader.extractText(body);
        assertEquals("你好[微笑]@all", s.text);
        assertEquals(2, s.excluded);          // picture and file: known non-text
        assertEquals(4, s.unsupported);     // unknown type, no type, other field, 40800 as varint
        // A null body gives empty text rather than an exception.
        assertEquals("", ProtoReader.extractText(null).text);

        // The first element takes 18 bytes: a 3-byte key, a 1-byte length of 14, then 14 bytes of
        // content. Cutting at 10 leaves the 45101 field claiming 6 bytes when only 2 remain.
        byte[] truncated = java.util.Arrays.copyOf(body, 10);
        try { ProtoReader.extractText(truncated); fail(); } catch (IOException e) { assertEquals("消息字段被截断", e.getMessage()); }
        // 0xe4 opens a three-byte UTF-8 sequence that 'a' cannot continue.
        byte[] badUtf8 = field(40800, cat(field(45002, 1L), field(45101, new byte[]{(byte) 0xe4, 'a'})));
        try { ProtoReader.extractText(badUtf8); fail(); } catch (IOException expected) { }
    }

    static String written(MessageBuffer buffer) throws IOException {
        StringWriter w = new StringWriter();
        // Closing the BufferedWriter flushes it; without that the StringWriter could be missing
        // the tail.
        try (BufferedWriter b = new BufferedWriter(w)) { buffer.writeTo(b); }
        return w.toString();
    }

    @Test
    public void bufferGroupsRunsOldestFirstAndCountsWhatItWrites() throws Exception {
        // With no practical limit, every add succeeds and nothing is dropped.
        MessageBuffer buffer = new MessageBuffer(Long.MAX_VALUE);
        // newest first
        for (String[] m : new String[][]{{"1", "甲", "c"}, {"1", "甲", "b"}, {"2", "乙", "第一行\n第二行"}, {"2", "乙", "x"},
                {"3", "丙", ""}, {"2", "乙", "y"}, {"1", "甲", "a"}}) {
            assertTrue(buffer.add(new ChatMessage(m[0], m[1], m[2])));
        }
        String text = written(buffer);
        // Output runs oldest first. 丙's empty message is left out, so 7 adds give a count of 6.
        // 乙's x and two-line message share one "乙：" header line, while 甲's b and c each keep their
        // own prefix.
        assertEquals("甲：a\r\n乙：y\r\n乙：\r\nx\r\n第一行\n第二行\r\n甲：b\r\n甲：c", text);
        assertEquals(6, buffer.count);
        // Length counts code points of the written text, each CRLF included as 2.
        assertEquals(text.codePointCount(0, text.length()), buffer.length);
    }

    @Test
    public void bufferKeepsTheNewestWithinTheLimit() throws Exception {
        MessageBuffer buffer = new MessageBuffer(12);
        assertTrue(buffer.add(new ChatMessage("1", "甲", "新消息")));      // 5
        assertTrue(buffer.add(new ChatMessage("2", "乙", "旧")));          // 2 + 3
        assertFalse(buffer.add(new ChatMessage("1", "甲", "更旧")));       // 2 + 4 > 12
        assertEquals("乙：旧\r\n甲：新消息", written(buffer));
        // 5 for 甲's message, then 2 for the CRLF and 3 for 乙's. The refused message would have
        // made it 16.
        assertEquals(10, buffer.length);
        try {
            // When even the newest message alone (5) exceeds the limit, add throws ExportException
            // instead of returning false, and the message names the needed count.
            new MessageBuffer(3).add(new ChatMessage("1", "甲", "新消息"));
            fail();
        } catch (ExportException e) {
            assertEquals("最新一条完整消息需要5个字符，请提高长度上限", e.getMessage());
        }
    }

    // The descriptor is left open: this JVM host cannot close a ParcelFileDescriptor.
    static String read(ContentResolver resolver, Uri uri) throws IOException {
        ParcelFileDescriptor fd = resolver.openFileDescriptor(uri, "r");
        return new String(new FileInputStream(fd.getFileDescriptor()).readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void providerServesExportFilesReadOnlyAndNothingElse() throws Exception {
        AppState app = (AppState) RuntimeEnvironment.getApplication();
        File dir = new File(app.getCacheDir(), "exports");
        dir.mkdirs();
        Files.write(new File(dir, "group_5_17_part2.txt").toPath(), "甲：a".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "notes.txt").toPath(), "x".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(app.getCacheDir(), "group_5_18.txt").toPath(), "x".getBytes(StandardCharsets.UTF_8));
        ContentResolver resolver = app.getContentResolver();
        String base = "content://" + app.getPackageName() + ".exports/";
        Uri uri = Uri.parse(base + "group_5_17_part2.txt");
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("group_5_17_part2.txt", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // Size is in UTF-8 bytes: 3 for 甲, 3 for the full-width colon, 1 for a.
            assertEquals(7, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("甲：a", read(resolver, uri));
        // Every mode other than "r" must fail as if the file did not exist.
        for (String mode : new String[]{"w", "rw", "wa"}) {
            try { resolver.openFileDescriptor(uri, mode); fail(mode); } catch (FileNotFoundException expected) { }
        }
        // In order: a name outside the export pattern, a matching name with no file, an encoded
        // "../" escape to the cache file, and a nested path. Opening throws, while a query gives
        // an empty cursor rather than null.
        for (String name : new String[]{"notes.txt", "group_5_19.txt", "..%2Fgroup_5_18.txt", "a/group_5_17_part2.txt"}) {
            Uri other = Uri.parse(base + name);
            try { resolver.openFileDescriptor(other, "r"); fail(name); } catch (FileNotFoundException expected) { }
            try (Cursor c = resolver.query(other, null, null, null, null)) { assertEquals(name, 0, c.getCount()); }
        }
        // The provider serves reads only, so insert and delete are unsupported operations.
        try { resolver.insert(uri, new ContentValues()); fail(); } catch (UnsupportedOperationException expected) { }
        try { resolver.delete(uri, null, null); fail(); } catch (UnsupportedOperationException expected) { }
    }
}
