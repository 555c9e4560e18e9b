/*
 * Moves a list of cached image files into the trash as a cancellable step and reports the outcome.
 * CacheTrashUtil does the move while a ListCollector records each moved path. On success,
 * ActionRunnable2 type 0 applies the result through postIfCurrent. On failure or cancellation, the
 * paths already moved are still removed from the index via the main handler.
 */
package app.export;

import android.content.ContextWrapper;
import android.widget.Button;
import android.widget.LinearLayout;

import com.x7890.qmsgextract.AppState;
import com.x7890.qmsgextract.MainActivity;

import java.io.IOException;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.json.JSONException;

import app.cache.trash.CacheTrashUtil;

public final class ExportTask4 implements Step {
    public final int kind;
    public final ContextWrapper state;
    public final Object index;
    public final Serializable entries;
    public final Object target;

    public ExportTask4(ContextWrapper state, Object index, Serializable entries, Object target, int kind) {
        this.kind = kind;
        this.state = state;
        this.index = index;
        this.entries = entries;
        this.target = target;
    }

    public ExportTask4(Button button, LinearLayout panel, MainActivity activity, String text) {
        this.kind = 1;
        this.state = activity;
        this.index = panel;
        this.target = button;
        this.entries = text;
    }

    @Override
    public void process(CancelToken token, ProgressReporter progress) throws IOException, NoSuchAlgorithmException, JSONException {
        AppState state = (AppState) this.state;
        ImageIndex index = (ImageIndex) this.index;
        ArrayList entries = (ArrayList) this.entries;
        ChatTarget target = (ChatTarget) this.target;
        // Both checks fail before any file is touched, and their messages become the task's error.
        String rootPath = index.rootPath;
        if (rootPath == null) {
            throw new IOException("未找到QQ图片缓存目录");
        }
        if (entries.isEmpty()) {
            throw new IOException("当前筛选条件下没有可清理的缓存文件");
        }
        // Filled by the ListCollector as files are moved, so it lists exactly what left the cache
        // even if the move throws partway.
        ArrayList moved = new ArrayList<>();
        boolean completed = false;
        try {
            CacheRecord record = CacheTrashUtil.moveToTrash(state, rootPath, target, entries, token, progress, new ListCollector(moved, 1));
            // A cancel that arrives after the move still throws here, leaving completed false so
            // the finally block cleans up.
            token.throwIfCancelled();
            completed = true;
            // postIfCurrent receives the token, so the result is applied only for the task it
            // belongs to.
            state.postIfCurrent(token, new ActionRunnable2(state, moved, index, record, 0));
        } finally {
            // files already moved must still be dropped from the index when the task fails or is cancelled
            if (!completed && !moved.isEmpty()) {
                state.mainHandler.post(new AppActionTask(state, index, moved, 2));
            }
        }
    }
}
