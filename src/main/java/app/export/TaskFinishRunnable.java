/*
 * Marks a task finished on success. If the id still matches the current task, it clears running,
 * the task reference and progress, resets the taskRunning preference and notifies the activity.
 */
package app.export;

import android.content.Context;

import com.x7890.qmsgextract.AppState;

public final class TaskFinishRunnable implements Runnable {
	public final AppState state;
	public final long taskId;

	public TaskFinishRunnable(final AppState s, final long i) {
		state = s;
		taskId = i;
	}

	@Override
	public final void run() {
		// Ignore completions of tasks that have since been replaced
		if (state.taskId == taskId) {
			state.running = false;
			state.currentTask = null;
			// -1 is the same idle progress value that the failure path sets.
			state.progress = -1;
			state.getSharedPreferences("settings", Context.MODE_PRIVATE)
					.edit().putBoolean("taskRunning", false).apply();
			state.notifyActivity();
		}
	}
}
