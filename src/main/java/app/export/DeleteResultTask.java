/*
 * Runnable that builds a completion message into state.displayName from info's freed bytes and
 * file count, using a different fixed template for mode 0 than for any other mode. It then
 * increases totalBytes, copies the message into statusText and notifies the activity, in that
 * order.
 */
package app.export;

import com.x7890.qmsgextract.AppState;

public final class DeleteResultTask implements Runnable {
    public final int mode;
    public final AppState state;
    public final RestoreResult info;

    public DeleteResultTask(AppState state, RestoreResult info, int mode) {
        this.mode = mode;
        this.state = state;
        this.info = info;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                state.trashMessage = "\u5df2\u6c38\u4e45\u6e05\u7a7a\u56fe\u7247\u56de\u6536\u7ad9\uff0c\u91ca\u653e"
                        + AppState.formatSize(info.freedBytes) + "\u5b58\u50a8\u7a7a\u95f4\uff08" + info.fileCount + "\u4e2a\u6587\u4ef6\uff09";
                break;
            default:
                state.trashMessage = "\u5df2\u6c38\u4e45\u5220\u9664\u6240\u9009" + info.fileCount
                        + "\u4e2a\u5907\u4efd\u6587\u4ef6\uff0c\u91ca\u653e" + AppState.formatSize(info.freedBytes)
                        + "\u5b58\u50a8\u7a7a\u95f4";
                break;
        }
        state.trashMsgVersion++;
        state.statusText = state.trashMessage;
        state.notifyActivity();
    }
}
