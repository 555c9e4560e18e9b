/*
 * Parses protobuf wire-format bytes in two styles. parseFields and extractText are strict and
 * throw IOException on malformed input. parseAll and parseEntry are lenient and simply stop,
 * scanning nested message elements without copying and emitting picture ids through a
 * ResultCallback. The helper methods turn raw field bytes into lowercase hex ids, UTF-8 text,
 * normalized extensions and clamped ints.
 */
package app.export;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public final class ProtoReader {
    public final byte[] data;
    public int position;

    public ProtoReader(byte[] data) {
        this.data = data;
    }

    /**
     * Works like VarintReader.readVarint, except that it reads to the end of data and throws
     * instead of setting a flag. The three messages tell apart a truncated value, an overflowing
     * tenth byte, and running out of bytes after ten of them.
     */
    public final long readVarint() throws IOException {
        long result = 0;
        for (int shift = 0; shift < 70; shift += 7) {
            if (position >= data.length) {
                throw new IOException("\u6d88\u606f\u5b57\u6bb5\u88ab\u622a\u65ad");
            }
            int current = data[position++] & 0xff;
            if (shift == 63 && (current & 0xfe) != 0) {
                throw new IOException("\u6d88\u606f\u6574\u6570\u6ea2\u51fa");
            }
            result |= (long) (current & 0x7f) << shift;
            if (current < 128) {
                return result;
            }
        }
        throw new IOException("\u6d88\u606f\u6574\u6570\u8fc7\u957f");
    }

    /**
     * Only top-level fields numbered 40800 with wire type 2 are examined. Every other top-level
     * field, and every element whose field 45002 value is unknown or absent, adds 1 to unsupported.
     * Values 1 and 14 append the text of field 45101, value 6 appends field 47602, and the listed
     * values add 1 to excluded. A null input returns an empty text with zero counts.
     */
    public static PreviewStats extractText(byte[] bytes) throws IOException {
        PreviewStats stats = new PreviewStats();
        StringBuilder text = new StringBuilder();
        if (bytes == null) {
            stats.text = "";
            return stats;
        }

        ArrayList<MessageField> fields = parseFields(bytes);
        for (MessageField field : fields) {
            if (field.number != 40800 || field.wireType != 2) {
                stats.unsupported++;
                continue;
            }

            ArrayList<MessageField> message = parseFields(field.data);
            MessageField target = null;
            MessageField variant = findField(message, 45002);
            if (variant != null && (variant.value == 1 || variant.value == 14)) {
                target = findField(message, 45101);
            } else if (variant != null && variant.value == 6) {
                target = findField(message, 47602);
            } else if (variant != null
                    && (variant.value == 2 || variant.value == 3 || variant.value == 4
                    || variant.value == 5 || variant.value == 7 || variant.value == 8 || variant.value == 11)) {
                stats.excluded++;
            } else {
                stats.unsupported++;
            }

            // target stays null when its field is absent or when the element only counts, so
            // nothing is appended in those cases.
            if (target != null) {
                text.append(target.decodeText());
            }
        }

        stats.text = text.toString();
        return stats;
    }

    /**
     * Matches "gif" exactly or any name ending in ".gif", ignoring case, so both "GIF" and
     * "a/b.Gif" return true.
     */
    public static boolean isGif(String label) {
        if (label == null || label.isEmpty()) {
            return false;
        }
        String lower = label.toLowerCase(Locale.ROOT);
        return lower.equals("gif") || lower.endsWith(".gif");
    }

    /**
     * Reads the whole buffer as one flat list of fields. Length-delimited, fixed64 and fixed32
     * payloads are copied into new arrays, while varints keep only their value. Any bad key,
     * unsupported wire type or overrun throws, so a caller gets either the full list or an
     * exception.
     */
    public static ArrayList<MessageField> parseFields(byte[] bytes) throws IOException {
        ProtoReader reader = new ProtoReader(bytes);
        ArrayList<MessageField> fields = new ArrayList<>();
        while (reader.position < bytes.length) {
            long key = reader.readVarint();
            // The key holds number<<3 | wireType, so 0x0A decodes to field 1, wire type 2. Field
            // numbers must lie between 1 and 2^29-1, the protobuf limit.
            long number = key >>> 3;
            int type = (int) (key & 7);
            if (number == 0 || number > 536_870_911L) {
                throw new IOException("消息字段编号不兼容");
            }

            if (type == 0) {
                fields.add(new MessageField(reader.readVarint(), null, (int) number, type));
                continue;
            }

            long length;
            if (type == 2) {
                length = reader.readVarint();
            } else if (type == 1) {
                length = 8;
            } else if (type == 5) {
                length = 4;
            } else {
                // Wire types 3 and 4 (groups) and 6 and 7 are rejected.
                throw new IOException("消息字段编码不兼容");
            }
            // The length is compared with the remaining byte count instead of computing position +
            // length, which avoids int overflow for huge varint lengths. This check also covers
            // the fixed 8- and 4-byte widths.
            if (length < 0 || length > bytes.length - reader.position) {
                throw new IOException("消息字段被截断");
            }

            int offset = reader.position;
            byte[] fieldBytes = Arrays.copyOfRange(bytes, offset, offset + (int) length);
            reader.position += (int) length;
            fields.add(new MessageField(0, fieldBytes, (int) number, type));
        }
        return fields;
    }

    /**
     * Linear search that returns the first entry whose type equals the given number, or null.
     * extractText passes field numbers here, and duplicates after the first are ignored.
     */
    public static MessageField findField(ArrayList<MessageField> fields, int messageField) {
        for (MessageField field : fields) {
            if (field.number == messageField) {
                return field;
            }
        }
        return null;
    }

    /**
     * Trims, lowercases and drops one leading dot, then accepts only 1 to 8 ASCII letters or
     * digits. For example, ".JPG" gives "jpg", while "jpeg?x=1" or an empty value gives "".
     */
    public static String normalizeExtension(String value) {
        if (value == null) {
            return "";
        }
        String text = value.trim().toLowerCase(Locale.ROOT);
        if (text.startsWith(".")) {
            text = text.substring(1);
        }
        return text.matches("[a-z0-9]{1,8}") ? text : "";
    }

    /**
     * An off of -1 marks an absent field in parseEntry and gives null. A length of 16 is treated
     * as raw bytes and written as 32 lowercase hex digits, for example 0xAB becomes "ab". A length
     * of 32 is treated as hex text already, with A-F lowered by adding 32, so 'F' becomes 'f'. Any
     * non-hex byte, or any other length, gives null. Bounds are not checked here, so off+len must
     * lie within bytes.
     */
    public static String hexString(byte[] bytes, int off, int len) {
        if (off < 0 || bytes == null) {
            return null;
        }
        if (len == 16) {
            char[] hex = new char[32];
            for (int i = 0; i < 16; i++) {
                int item = bytes[off + i] & 0xff;
                hex[i * 2] = Character.forDigit(item >>> 4, 16);
                hex[i * 2 + 1] = Character.forDigit(item & 0xf, 16);
            }
            return new String(hex);
        }
        if (len == 32) {
            char[] hex = new char[32];
            for (int i = 0; i < 32; i++) {
                int item = bytes[off + i] & 0xff;
                if (item >= '0' && item <= '9') {
                    hex[i] = (char) item;
                } else if (item >= 'a' && item <= 'f') {
                    hex[i] = (char) item;
                } else if (item >= 'A' && item <= 'F') {
                    hex[i] = (char) (item + 32);
                } else {
                    return null;
                }
            }
            return new String(hex);
        }
        return null;
    }

    /**
     * Invalid byte sequences are replaced rather than rejected, and a negative offset or
     * non-positive length gives "".
     */
    public static String decodeUtf8(byte[] bytes, int off, int len) {
        if (off < 0 || len <= 0) {
            return "";
        }
        try {
            CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                    .onMalformedInput(CodingErrorAction.REPLACE)
                    .onUnmappableCharacter(CodingErrorAction.REPLACE);
            CharBuffer chars = decoder.decode(ByteBuffer.wrap(bytes, off, len));
            return chars.toString();
        } catch (CharacterCodingException ignored) {
            return "";
        }
    }

    /**
     * Uses a single VarintReader for the whole buffer. Only top-level length-delimited fields
     * numbered 40800 reach parseEntry, at depth 0, and all other fields are skipped by wire type.
     * Any malformed key, length or overrun ends the scan quietly, so items emitted before the
     * fault are kept.
     */
    public static void parseAll(byte[] bytes, ResultCallback output) {
        if (bytes == null || bytes.length == 0) {
            return;
        }

        VarintReader reader = new VarintReader(bytes);
        while (reader.position < bytes.length) {
            long key = reader.readVarint(bytes.length);
            if (reader.failed) {
                return;
            }
            long number = key >>> 3;
            int type = (int) (key & 7);
            if (number == 0 || number > 536_870_911L) {
                return;
            }

            if (type == 2) {
                long length = reader.readVarint(bytes.length);
                if (reader.failed || length < 0 || length > bytes.length - reader.position) {
                    return;
                }
                int start = reader.position;
                int end = start + (int) length;
                if (number == 40800L) {
                    parseEntry(reader, start, end, 0, output);
                    if (reader.failed) {
                        return;
                    }
                }
                // parseEntry moves the shared reader's position as it works, so the position is
                // reset to this field's end before the next key is read.
                reader.position = end;
            } else if (type == 0) {
                reader.readVarint(bytes.length);
                if (reader.failed) {
                    return;
                }
            } else if (type == 1) {
                if (reader.position + 8 > bytes.length) {
                    return;
                }
                reader.position += 8;
            } else if (type == 5) {
                if (reader.position + 4 > bytes.length) {
                    return;
                }
                reader.position += 4;
            } else {
                return;
            }
        }
    }

    // Reads one message element; picture elements (type 2) report their ids to the output.
    public static void parseEntry(VarintReader entry, int start, int end, int depth, ResultCallback output) {
        // Offsets and lengths point into the shared data array instead of copies. An offset of -1
        // means the field was not seen, and when a field repeats, the last occurrence wins.
        entry.position = start;
        byte[] data = entry.data;
        long flag = -1;
        int relationType = -1;
        int textOff = -1;
        int textLen = 0;
        int keyOff = -1;
        int keyLen = 0;
        int extOff = -1;
        int extLen = 0;
        int imageIdOff = -1;
        int imageIdLen = 0;
        int picSubType = 0;
        int width = 0;
        int height = 0;

        while (entry.position < end) {
            long key = entry.readVarint(end);
            if (entry.failed) {
                return;
            }
            long number = key >>> 3;
            int type = (int) (key & 7);
            if (number == 0 || number > 536_870_911L) {
                entry.failed = true;
                return;
            }

            if (type == 0) {
                long value = entry.readVarint(end);
                if (entry.failed) {
                    return;
                }
                if (number == 45002L) {
                    flag = value;
                } else if (number == 45003L) {
                    // toInt clamps the value, so an oversized varint saturates instead of wrapping
                    // into a negative int.
                    relationType = toInt(value);
                } else if (number == 45411L) {
                    width = toInt(value);
                } else if (number == 45412L) {
                    height = toInt(value);
                } else if (number == 45416L) {
                    picSubType = toInt(value);
                }
            } else if (type == 2) {
                long length = entry.readVarint(end);
                if (entry.failed || length < 0 || length > end - entry.position) {
                    entry.failed = true;
                    return;
                }
                int start64 = entry.position;
                int len = (int) length;
                int next = start64 + len;
                if (number == 45402L) {
                    textOff = start64;
                    textLen = len;
                } else if (number == 45406L) {
                    keyOff = start64;
                    keyLen = len;
                } else if (number == 45419L) {
                    extOff = start64;
                    extLen = len;
                } else if (number == 45424L) {
                    imageIdOff = start64;
                    imageIdLen = len;
                } else if (number == 47710L && depth < 4) {
                    parseEntry(entry, start64, next, depth + 1, output);
                    if (entry.failed) {
                        return;
                    }
                }
                entry.position = next;
            } else if (type == 1) {
                if (entry.position + 8 > end) {
                    entry.failed = true;
                    return;
                }
                entry.position += 8;
            } else if (type == 5) {
                if (entry.position + 4 > end) {
                    entry.failed = true;
                    return;
                }
                entry.position += 4;
            } else {
                entry.failed = true;
                return;
            }
        }

        // Nothing is emitted unless field 45002 equalled 2 and at least one of fields 45406 and
        // 45424 was present.
        if (flag != 2 || (keyOff < 0 && imageIdOff < 0)) {
            return;
        }
        String md5 = hexString(data, keyOff, keyLen);
        String imageId = hexString(data, imageIdOff, imageIdLen);
        if (md5 == null && imageId == null) {
            return;
        }

        String fullUrl = textOff >= 0 ? decodeUtf8(data, textOff, textLen) : "";
        String extValue = extOff >= 0 ? decodeUtf8(data, extOff, extLen) : "";
        String extension = normalizeExtension(extValue);
        // When field 45419 does not yield a valid extension, the text after the last dot of field
        // 45402 is tried. For example, ".../x.PNG" gives "png", while a trailing dot or a query
        // string gives "".
        if (extension.isEmpty() && fullUrl != null) {
            int index = fullUrl.lastIndexOf('.');
            if (index >= 0 && index + 1 < fullUrl.length()) {
                extension = normalizeExtension(fullUrl.substring(index + 1));
            }
        }

        // relationType 0 always gives type 1. When field 45003 is absent (-1) or negative, type 1
        // also needs picSubType other than 2000, no gif name, and dimensions not both within
        // 1..300. So 1080x720 gives type 1, while 200x150 gives type 2. A positive relationType
        // always gives type 2.
        boolean isPhoto = relationType == 0
                || (relationType <= 0 && picSubType != 2000 && !isGif(fullUrl) && !isGif(extValue)
                && (width <= 0 || height <= 0 || width > 300 || height > 300));
        int type = isPhoto ? 1 : 2;
        if (md5 != null) {
            output.onResult(new ExtractedItem(md5, type, extension));
        }
        // Up to two items are emitted per element; the second is skipped when both ids decode to
        // the same hex string.
        if (imageId != null && !imageId.equals(md5)) {
            output.onResult(new ExtractedItem(imageId, type, extension));
        }
    }

    /**
     * Saturates instead of truncating, so 2^40 becomes Integer.MAX_VALUE rather than wrapping to
     * 0.
     */
    public static int toInt(long value) {
        if (value < Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        if (value > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int) value;
    }
}
