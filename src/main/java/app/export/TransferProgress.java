package app.export;

/**
 * Progress of one pulled file within a larger copy: completedBytes were pulled before it, out of
 * totalBytes for the whole copy.
 */
public final class TransferProgress {
    public final ProgressReporter listener;
    public final long completedBytes;
    public final long totalBytes;

    public TransferProgress(ProgressReporter listener, long completedBytes, long totalBytes) {
        this.listener = listener;
        this.completedBytes = completedBytes;
        this.totalBytes = totalBytes;
    }
}
