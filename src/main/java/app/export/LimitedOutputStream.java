/*
 * Wraps a ByteArrayOutputStream and throws an IOException rather than let it grow past 2 MiB.
 */
package app.export;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class LimitedOutputStream extends OutputStream {
	public final ByteArrayOutputStream buffer;

	public LimitedOutputStream(final ByteArrayOutputStream output) {
		buffer = output;
	}

	// Output is capped at 2 MiB
	@Override
	public final void write(int b) throws IOException {
		final ByteArrayOutputStream out = buffer;
		// Single-byte writes go through until the buffer already holds 2,097,152 bytes.
		if (out.size() >= 2 * 1024 * 1024) {
			throw new IOException("QQ目录结构超过预期，停止扫描");
		}
		out.write(b);
	}

	@Override
	public final void write(final byte[] b, final int o,
			final int l) throws IOException {
		final ByteArrayOutputStream out = buffer;
		// The check counts the pending length. With 2,097,000 bytes held, a 200-byte write fails
		// whole and writes nothing.
		if (out.size() + l > 2 * 1024 * 1024) {
			throw new IOException("QQ目录结构超过预期，停止扫描");
		}
		out.write(b, o, l);
	}
}
