/*
 * Holds per-task cancellation state: a platform cancellation signal, the child process the task is
 * running, and a flag that throwIfCancelled polls along with the thread's interrupt status.
 */
package app.export;

import android.os.CancellationSignal;
import android.os.OperationCanceledException;

public final class CancelToken {
    public final CancellationSignal signal = new CancellationSignal();

    public volatile Process activeProcess;

    public volatile boolean cancelled;

    public final void throwIfCancelled() {
        if (cancelled || Thread.currentThread().isInterrupted()) throw new OperationCanceledException();
    }
}
