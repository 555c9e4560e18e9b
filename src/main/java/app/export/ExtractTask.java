/*
 * Runnable with two roles chosen by mode. Mode 1 runs a Step, posting de-duplicated progress to
 * the main handler as StateUpdateTask objects and posting TaskFinishRunnable on success. On
 * failure it maps the exception to a user message and posts a mode 0 ExtractTask carrying it. Mode
 * 0 clears the running state and shows the message, but only while the task id still matches, so a
 * failure from a task that is no longer current changes nothing.
 */
package app.export;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.os.OperationCanceledException;

import com.x7890.qmsgextract.AppState;

import java.io.IOException;

public final class ExtractTask implements Runnable {
	public final int mode;
	public final AppState state;
	public final long taskId;
	public final Object arg1;
	public final Object arg2;

	public ExtractTask(final AppState s, final long i,
		     final Exception e, final String m) {
		mode = 0;
		state = s;
		taskId = i;
		arg1 = e;
		arg2 = m;
	}

	@Override
	public final void run() {
		switch (mode) {
		case 0:
			final Exception failure = (Exception)arg1;
			final String message = (String)arg2;
			if (state.taskId == taskId) {
				// rootDenied is set only for a root failure and cleared by any other failure.
				state.rootDenied = failure instanceof RootUnavailableException;
				state.running = false;
				state.currentTask = null;
				state.statusDetail = message;
				state.statusText = message;
				state.progress = -1;
				state.notifyActivity();
				// The persisted taskRunning flag is reset the same way TaskFinishRunnable resets
				// it on success.
				state.getSharedPreferences("settings", Context.MODE_PRIVATE)
						.edit().putBoolean("taskRunning", false).apply();
			}
			break;
		default:
			final CancelToken token = (CancelToken)arg1;
			final long id = taskId;
			final Step task = (Step)arg2;
			// One-element arrays let the lambda update the last reported values, since captured
			// locals must be effectively final.
			final String[] previousPhase = new String[] { "" };
			final int[] previousPercent = new int[] { -2 };
			final ProgressReporter callback = (percent, text) -> {
				// Only a change of percent or text is posted; -2 makes the first report always post.
				if (percent != previousPercent[0] || !text.equals(previousPhase[0])) {
					previousPercent[0] = percent;
					previousPhase[0] = text;
					state.mainHandler.post(new StateUpdateTask(state, id, text, percent));
				}
			};
			try {
				task.process(token, callback);
				// Reached only if process returns normally; any exception skips it and takes the
				// failure path.
				state.mainHandler.post(new TaskFinishRunnable(state, id));
			} catch (final Exception e) {
				// Map the failure to a message shown to the user
				String errorText;
				// A cancelled token wins over the exception type, so a cancel that surfaces as an
				// IOException still reads as cancelled.
				if ((e instanceof OperationCanceledException)
						|| token.cancelled) {
					errorText = "已取消";
				} else if (e instanceof RootUnavailableException) {
					// Whether authorizedBefore was stored selects the message, telling a lapsed
					// grant apart from one never given.
					errorText = state.getSharedPreferences("settings",
							Context.MODE_PRIVATE)
							.getBoolean("authorizedBefore", false)
							? "ROOT授权已失效，请重新授权后扫描"
							: "未获得ROOT权限，请在ROOT管理器中授权";
				} else if (e instanceof PackageManager.NameNotFoundException) {
					errorText = "未检测到已安装的QQ";
				} else if (e instanceof SQLiteException) {
					errorText = "读取聊天记录失败，可能是不支持当前QQ版本的数据格式";
				} else if ((e instanceof IOException)
						|| (e instanceof ExportException)
						|| (e instanceof IllegalArgumentException)) {
					errorText = e.getMessage();
					if (errorText == null) {
						errorText = "任务未完成，请重试";
					} else if (errorText.contains("/") || errorText.contains("\\")) {
						errorText = "文件读写失败，请检查存储空间与访问权限";
					}
				} else {
					errorText = "任务未完成（" + e.getClass().getSimpleName() + "）";
				}
				// The exception travels along so the mode 0 run can test for
				// RootUnavailableException.
				state.mainHandler.post(new ExtractTask(state, id, e, errorText));
			}
		}
	}

	public ExtractTask(final AppState s, final CancelToken t,
		     final long i, final Step x) {
		mode = 1;
		state = s;
		arg1 = t;
		taskId = i;
		arg2 = x;
	}
}
