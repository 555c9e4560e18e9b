package app.export;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a process's standard output to its end and drops it, so the process cannot stall on a
 * full pipe. kind is kept for the caller's switch and does not change the behaviour.
 */
public final class ProcessPump implements Runnable {
    public final int kind;
    public final Process process;

    public ProcessPump(int kind, Process process) {
        this.kind = kind;
        this.process = process;
    }

    @Override
    public final void run() {
        try (InputStream in = process.getInputStream()) {
            byte[] buffer = new byte[8192];
            while (in.read(buffer) >= 0) {
                // discarded
            }
        } catch (IOException ignored) {
            // The process was destroyed or its pipe closed; nothing is left to drain.
        }
    }
}
