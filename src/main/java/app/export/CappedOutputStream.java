/*
 * Wraps a ByteArrayOutputStream and stops it growing past 2,097,152 bytes (2 MiB) by throwing an
 * IOException with a scan-abort message.
 */
package app.export;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class CappedOutputStream extends OutputStream {
    public final ByteArrayOutputStream out;

    public CappedOutputStream(ByteArrayOutputStream out) {
        this.out = out;
    }

    @Override
    public final void write(int b) throws IOException {
        if (this.out.size() >= 2097152) {
            throw new IOException("QQ目录结构超过预期，停止扫描");
        }
        this.out.write(b);
    }

    @Override
    public final void write(byte[] buffer, int offset, int length) throws IOException {
        // A chunk that would cross the cap is rejected whole, so nothing from it is written. The
        // buffer never ends above 2,097,152 bytes.
        if (this.out.size() + length > 2097152) {
            throw new IOException("QQ目录结构超过预期，停止扫描");
        }
        this.out.write(buffer, offset, length);
    }
}
