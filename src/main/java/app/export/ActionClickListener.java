/*
 * Handles every button of the media cleanup dialog, with the action code choosing the job. The
 * jobs are: confirm permanent deletion of selected backups, export or clear images of checked
 * groups, cancel the running task, change the selection, close the dialog, or restore selected
 * backups. Each case reads shared state from the owning MediaCleanupDialog, such as the selected
 * flags kept parallel to items, exportDialog and taskGate. It then either edits the selection and
 * refreshes grid and summary, or dismisses the dialog and hands a task to AppState.startTask.
 * Deletion takes a second step: its confirm button runs a DialogClickListener, which starts the
 * BackgroundWork.
 */
package app.export;

import android.app.AlertDialog;
import android.view.View;

import com.x7890.qmsgextract.AppState;
import com.x7890.qmsgextract.MainActivity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;

public final class ActionClickListener implements View.OnClickListener {
    /**
     * Action codes: 0 asks to delete backups, 1 exports or clears images, 2 cancels, 3 selects
     * sticker items, 4 selects all, 5 clears the selection, 6 closes, and any other value restores
     * backups.
     */
    public final int action;
    public final MediaCleanupDialog owner;

    public ActionClickListener(MediaCleanupDialog owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(View clickedView) {
        switch (action) {
            case 0: {
                MediaCleanupDialog owner = this.owner;
                ArrayList<TrashItem> selected = owner.selectedPaths();
                // With nothing selected no confirmation dialog appears at all.
                if (selected.isEmpty()) {
                    return;
                }
                // Sums byte sizes for the message; two backups of 1,000 and 2,500 bytes give
                // 3,500, which formatSize renders.
                long total = 0;
                for (TrashItem file : selected) {
                    total += file.size;
                }
                // Closes an earlier confirmation so only one is showing; DismissListener kind 0
                // sets exportDialog back to null when this one closes.
                if (owner.exportDialog != null && owner.exportDialog.isShowing()) {
                    owner.exportDialog.dismiss();
                }
                (owner.exportDialog = new AlertDialog.Builder(owner.activity)
                        .setTitle("彻底删除备份")
                        .setMessage("确认永久删除所选" + selected.size() + "个备份文件（共" + AppState.formatSize(total) + "）？删除后将无法恢复。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("永久删除", new DialogClickListener(owner, selected, 1))
                        .create())
                        .setOnDismissListener(new DismissListener(0, owner));
                owner.exportDialog.show();
                return;
            }
            case 1: {
                MediaCleanupDialog owner = this.owner;
                ArrayList<PreviewItem> items = owner.items;
                ArrayList<ChatImageGroup> selected = new ArrayList<>();
                // selected[i] belongs to items.get(i), so each checked item contributes its group.
                for (int i = 0; i < items.size(); i++) {
                    if (owner.selected[i]) {
                        selected.add(items.get(i).group);
                    }
                }
                // The cleanup dialog closes before either task starts, even if the later cache
                // lookup fails.
                owner.dialog.dismiss();
                ActivityItem l = owner.listener;
                // Listener index 0 clears the image cache of the chosen groups; any other index
                // exports their images.
                switch (l.index) {
                    case 0: {
                        MainActivity activity = l.activity;
                        ChatTarget target = l.entry;
                        // An open detail dialog is closed and its selected group cleared before
                        // the background work begins.
                        if (activity.detailDialog != null && activity.detailDialog.isShowing()) {
                            activity.detailDialog.dismiss();
                            activity.selectedGroup = null;
                        }
                        AppState appState = activity.appState;
                        String[] types = MediaCache.CHAT_TYPES;
                        // Keyed by file.path, so a file shared by several groups is processed once.
                        // Its first-seen position is kept, and a later group's entry replaces the
                        // value.
                        LinkedHashMap<String, FileRecord> keys = new LinkedHashMap<>();
                        for (ChatImageGroup group : selected) {
                            for (FileRecord file : group.messages) {
                                keys.put(file.path, file);
                            }
                        }
                        ArrayList<FileRecord> tasks = new ArrayList<>(keys.values());
                        ImageIndex cache = appState.findCurrentCache();
                        // Without a current image index the method returns quietly, with the
                        // cleanup dialog already gone.
                        if (cache == null) return;
                        appState.startTask("正在准备清理图片缓存…", new ExportTask4(appState, cache, tasks, target, 2));
                        return;
                    }
                    default: {
                        MainActivity activity = l.activity;
                        ChatTarget target = l.entry;
                        if (activity.detailDialog != null && activity.detailDialog.isShowing()) {
                            activity.detailDialog.dismiss();
                            activity.selectedGroup = null;
                        }
                        AppState appState = activity.appState;
                        String[] types = MediaCache.CHAT_TYPES;
                        ArrayList<FilterRecordPair> files = new ArrayList<>(selected.size());
                        for (ChatImageGroup group : selected) {
                            IdFilter file = new IdFilter(group.chatId);
                            // For secret groups latestTime takes thumbsSize, otherwise
                            // originalsSize.
                            file.latestTime = group.isSecret ? group.thumbsSize : group.originalsSize;
                            String name = group.title;
                            file.label = name == null ? "" : name;
                            files.add(new FilterRecordPair(file, group.lastMessage));
                        }
                        // Ascending by the long key from LongFieldExtractor(0), with ties ordered
                        // by FunctionMapper(3).
                        files.sort(Comparator.comparingLong(new LongFieldExtractor(0))
                                .thenComparing(new FunctionMapper(3)));
                        ImageIndex cache = appState.findCurrentCache();
                        if (cache == null) return;
                        // An orphan-images target (chatId -1) gets its own progress and
                        // empty-result messages.
                        String message = target.isOrphanImages() ? "正在准备导出孤立图片…" : "正在准备导出群聊图片…";
                        String emptyMessage = target.isOrphanImages() ? "当前没有可导出的孤立图片" : "该群当前没有可导出的本地缓存图片";
                        appState.startTask(message, new ImageExportTask(appState, cache, files, emptyMessage, target));
                        return;
                    }
                }
            }
            case 2: {
                MediaCleanupDialog owner = this.owner;
                CancelToken gate = owner.taskGate;
                // Cancels in three ways: the flag, the signal and any running external process;
                // the dialog stays open with its progress row hidden.
                gate.cancelled = true;
                gate.signal.cancel();
                Process process = gate.activeProcess;
                if (process != null) {
                    process.destroy();
                }
                owner.progressRow.setVisibility(View.GONE);
                return;
            }
            case 3: {
                MediaCleanupDialog owner = this.owner;
                ArrayList<PreviewItem> items = owner.items;
                for (int i = 0; i < items.size(); i++) {
                    // Checks exactly the sticker items and unchecks all others, rather than adding
                    // to the current selection.
                    owner.selected[i] = items.get(i).sticker;
                }
                owner.gridAdapter.notifyDataSetChanged();
                owner.updateSummary();
                return;
            }
            case 4: {
                MediaCleanupDialog owner = this.owner;
                // Uses the flag array's length, which matches items when the two are kept
                // parallel.
                for (int i = 0; i < owner.selected.length; i++) {
                    owner.selected[i] = true;
                }
                owner.gridAdapter.notifyDataSetChanged();
                owner.updateSummary();
                return;
            }
            case 5: {
                MediaCleanupDialog owner = this.owner;
                for (int i = 0; i < owner.selected.length; i++) {
                    owner.selected[i] = false;
                }
                owner.gridAdapter.notifyDataSetChanged();
                owner.updateSummary();
                return;
            }
            case 6: {
                owner.dialog.dismiss();
                return;
            }
            default: {
                MediaCleanupDialog owner = this.owner;
                ArrayList<TrashItem> selected = owner.selectedPaths();
                if (selected.isEmpty()) {
                    return;
                }
                // Unlike deletion, restoring starts at once with no confirmation dialog.
                owner.dialog.dismiss();
                AppState appState = owner.callback.activity.appState;
                ImageIndex cache = appState.findCurrentCache();
                appState.startTask("正在恢复所选缓存图片…", new ExportTask(appState, selected, cache, 3));
                return;
            }
        }
    }
}
