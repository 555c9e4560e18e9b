package app.export;

/**
 * Progress sink of a running Step; percent -1 means indeterminate.
 */
public interface ProgressReporter {
    void report(int percent, String text);
}
