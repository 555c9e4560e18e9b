package app.export;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * One protobuf field as ProtoReader.parseFields reads it: value is the value of a varint field,
 * data the payload of any other wire type, number the field number and wireType the wire type.
 */
public final class MessageField {
    public final long value;
    public final byte[] data;
    public final int number;
    public final int wireType;

    public MessageField(long value, byte[] data, int number, int wireType) {
        this.value = value;
        this.data = data;
        this.number = number;
        this.wireType = wireType;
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
