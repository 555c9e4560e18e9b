package app.export;

/**
 * One unit of background work run by ExtractTask on the worker thread. The runner maps any
 * exception to a status message, so implementors may narrow the throws clause.
 */
public interface Step {
    void process(CancelToken token, ProgressReporter reporter) throws Exception;
}
