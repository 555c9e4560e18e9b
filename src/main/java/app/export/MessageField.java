package app.export;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * One protobuf field as ProtoReader.parseFields reads it: id is the value of a varint field,
 * data the payload of any other wire type, type the field number and flags the wire type.
 */
public final class MessageField {
    public final long id;
    public final byte[] data;
    public final int type;
    public final int flags;

    public MessageField(long id, byte[] data, int type, int flags) {
        this.id = id;
        this.data = data;
        this.type = type;
        this.flags = flags;
    }

    // Strict UTF-8, as extractText is documented strict: malformed bytes throw instead of being replaced
    public final String decodeText() throws IOException {
        if (data == null) {
            return "";
        }
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(data)).toString();
    }
}
