/*
 * Drains a process's error stream until end of stream, keeping at most the first 8192 bytes in
 * errorBuf. Any IOException is stored in ioError so the caller can inspect it.
 */
package app.export;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicReference;

public final class StreamDrainer implements Runnable {
    public final int kind;
    public final Process process;
    public final AtomicReference ioError;
    public final ByteArrayOutputStream errorBuf;

    public StreamDrainer(Process process, ByteArrayOutputStream out, AtomicReference error, int kind) {
        this.kind = kind;
        this.process = process;
        this.errorBuf = out;
        this.ioError = error;
    }

    @Override
    public final void run() {
        // All four kinds run identical code.
        switch(this.kind) {
        case 0:
            {
                Process p = this.process;
                ByteArrayOutputStream out = this.errorBuf;
                // try-with-resources closes the error stream on both normal end and failure.
                try(InputStream err = p.getErrorStream()) {
                    byte[] buf = new byte[1024];
                    int n;
                    // Reading continues after the buffer is full and the extra bytes are
                    // discarded, so the child process is not left blocked on a full pipe.
                    while((n = err.read(buf)) >= 0) {
                        if(out.size() < 8192) {
                            // Example: with 8000 bytes kept and 1024 read, only 192 are written,
                            // reaching exactly 8192.
                            out.write(buf, 0, Math.min(n, 8192 - out.size()));
                        }
                    }
                }
                catch(IOException e) {
                    // Bytes kept before the failure stay in errorBuf.
                    this.ioError.set(e);
                }
                return;
            }
        case 1:
            {
                Process p = this.process;
                ByteArrayOutputStream out = this.errorBuf;
                try(InputStream err = p.getErrorStream()) {
                    byte[] buf = new byte[1024];
                    int n;
                    while((n = err.read(buf)) >= 0) {
                        if(out.size() < 8192) {
                            out.write(buf, 0, Math.min(n, 8192 - out.size()));
                        }
                    }
                }
                catch(IOException e) {
                    this.ioError.set(e);
                }
                return;
            }
        case 2:
            {
                Process p = this.process;
                ByteArrayOutputStream out = this.errorBuf;
                try(InputStream err = p.getErrorStream()) {
                    byte[] buf = new byte[1024];
                    int n;
                    while((n = err.read(buf)) >= 0) {
                        if(out.size() < 8192) {
                            out.write(buf, 0, Math.min(n, 8192 - out.size()));
                        }
                    }
                }
                catch(IOException e) {
                    this.ioError.set(e);
                }
                return;
            }
        default:
            {
                Process p = this.process;
                ByteArrayOutputStream out = this.errorBuf;
                try(InputStream err = p.getErrorStream()) {
                    byte[] buf = new byte[1024];
                    int n;
                    while((n = err.read(buf)) >= 0) {
                        if(out.size() < 8192) {
                            out.write(buf, 0, Math.min(n, 8192 - out.size()));
                        }
                    }
                }
                catch(IOException e) {
                    this.ioError.set(e);
                }
                return;
            }
        }
    }
}
