/*
 * Writes a status text and a progress value into AppState and notifies the activity. This happens
 * only while the token still equals state.taskId, so updates from an earlier task are dropped.
 */
package app.export;

import com.x7890.qmsgextract.AppState;

public final class StateUpdateTask implements Runnable {
    public final AppState state;
    public final long token;
    public final String text;
    public final int progress;

    public StateUpdateTask(AppState state, long token, String text, int progress) {
        this.state = state;
        this.token = token;
        this.text = text;
        this.progress = progress;
    }

    @Override
    public void run() {
        if (state.taskId == token) {
            state.statusText = text;
            state.progress = progress;
            state.notifyActivity();
        }
    }
}
