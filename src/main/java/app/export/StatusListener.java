package app.export;

/**
 * The screen that AppState calls back when its state changes.
 */
public interface StatusListener {
    void onStatusChanged();
}
