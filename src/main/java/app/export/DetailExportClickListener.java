/*
 * Handles a click in the detail view, branching on the activity's detailTab. Tab 0 gathers cached
 * image groups of the chat for cleanup, and tab 1 gathers one newest image per entry for export.
 * Both tabs open a MediaCleanupDialog on the gathered groups. Any other tab validates the count,
 * size and date-range options and starts a GroupChatExporter task. Group lists are built while
 * holding the ImageIndex's monitor. Invalid input is reported on its field or in a toast before
 * anything starts.
 */
package app.export;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.x7890.qmsgextract.AppState;
import com.x7890.qmsgextract.MainActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class DetailExportClickListener implements View.OnClickListener {
    public final MainActivity activity;
    /**
     * When true, groups come from buildOrphanTasks instead of filtering chatEntries by this chat.
     */
    public final boolean isolated;
    public final CheckBox cb_any;
    public final CheckBox cb_gcache;
    public final ChatTarget target;
    public final CheckBox cb_anyN;
    public final CheckBox cb_gcacheN;
    public final CheckBox cb_any1;
    public final CheckBox cb_gcache1;
    public final CheckBox cb_maxCount;
    public final EditText input_maxCount;
    public final CheckBox cb_maxSize;
    public final EditText input_maxSize;
    public final CheckBox cb_recentDaysRange;
    public final LinearLayout optionPanel;
    public final EditText input_daysRange;
    public final DateRangeListener onRangeSelected;

    public DetailExportClickListener(MainActivity activity, boolean isolated, CheckBox cbAny, CheckBox cbGcache, ChatTarget target, CheckBox cbAnyN, CheckBox cbGcacheN, CheckBox cbAny1, CheckBox cbGcache1, CheckBox cbMaxCount, EditText maxCount, CheckBox cbMaxSize, EditText maxSize, CheckBox cbRecentDaysRange, LinearLayout optionPanel, EditText daysRange, DateRangeListener onRangeSelected) {
        this.activity = activity;
        this.isolated = isolated;
        this.cb_any = cbAny;
        this.cb_gcache = cbGcache;
        this.target = target;
        this.cb_anyN = cbAnyN;
        this.cb_gcacheN = cbGcacheN;
        this.cb_any1 = cbAny1;
        this.cb_gcache1 = cbGcache1;
        this.cb_maxCount = cbMaxCount;
        this.input_maxCount = maxCount;
        this.cb_maxSize = cbMaxSize;
        this.input_maxSize = maxSize;
        this.cb_recentDaysRange = cbRecentDaysRange;
        this.optionPanel = optionPanel;
        this.input_daysRange = daysRange;
        this.onRangeSelected = onRangeSelected;
    }

    @Override
    public final void onClick(View v) {
        long exportMaxCount;
        MainActivity recentExport = this.activity;
        boolean isolated = this.isolated;
        CheckBox cbAny = this.cb_any;
        CheckBox cbGcache = this.cb_gcache;
        ChatTarget target = this.target;
        CheckBox cbAnyN = this.cb_anyN;
        CheckBox cbGcacheN = this.cb_gcacheN;
        CheckBox cbAny1 = this.cb_any1;
        CheckBox cbGcache1 = this.cb_gcache1;
        CheckBox cbMaxCount = this.cb_maxCount;
        EditText maxCountInput = this.input_maxCount;
        CheckBox cbMaxSize = this.cb_maxSize;
        EditText maxSize = this.input_maxSize;
        CheckBox cbRecentDaysRange = this.cb_recentDaysRange;
        LinearLayout optionPanel = this.optionPanel;
        EditText daysRange = this.input_daysRange;
        DateRangeListener onRangeSelected = this.onRangeSelected;
        // Tab 0 is cleanup and tab 1 is image export; every other value falls through to text
        // export.
        int i = recentExport.detailTab;
        if (i == 0) {
            ImageIndex cacheInfo = recentExport.appState.findCurrentCache();
            // With no cache or no root path the click does nothing.
            if (cacheInfo != null && cacheInfo.rootPath != null) {
                List<ChatImageGroup> groups;
                if (isolated) {
                    groups = cacheInfo.buildOrphanTasks(cbAny.isChecked(), cbGcache.isChecked());
                } else {
                    long chatId = target.chatId;
                    boolean anyChecked = cbAny.isChecked();
                    boolean anyNChecked = cbAnyN.isChecked();
                    boolean gcacheChecked = cbGcache.isChecked();
                    boolean gcacheNChecked = cbGcacheN.isChecked();
                    // The monitor is held while chatEntries and the file lists are read, so other
                    // code locking the same index cannot change them partway through.
                    synchronized (cacheInfo) {
                        // With all four boxes unchecked no entry could match, so the scan is
                        // skipped and the empty-list toast follows.
                        if (!anyChecked && !anyNChecked && !gcacheChecked && !gcacheNChecked) {
                            groups = Collections.emptyList();
                        } else {
                            ArrayList result = new ArrayList<>();
                            for (IdFilter entry : (Collection<IdFilter>) cacheInfo.chatEntries.values()) {
                                // 0 means unrelated; 1..4 pair with the four cache checkboxes
                                int kind = ImageIndex.classify(entry, chatId);
                                if (kind == 0) {
                                    continue;
                                }
                                // Kinds 1 to 4 match cb_any, cb_anyN, cb_gcache and cb_gcacheN in
                                // that order.
                                if (kind == 1 && anyChecked || kind == 2 && anyNChecked || kind == 3 && gcacheChecked
                                        || kind == 4 && gcacheNChecked) {
                                    List files = cacheInfo.filesOf(entry);
                                    if (files.isEmpty()) {
                                        continue;
                                    }
                                    ArrayList sorted = ImageIndex.sortedCopy(files);
                                    // Sums every file's size into the group's total.
                                    long totalSize = 0L;
                                    for (Object file : sorted) {
                                        totalSize += ((FileRecord) file).size;
                                    }
                                    // Example: kind 4 gives anyKind false and nKind true, and kind
                                    // 1 gives anyKind true and nKind false.
                                    boolean anyKind = kind == 1 || kind == 2;
                                    boolean nKind = kind == 2 || kind == 4;
                                    result.add(new ChatImageGroup(entry.key, anyKind, nKind, sorted, totalSize,
                                            ImageIndex.oldest(sorted), ImageIndex.newest(sorted), entry.label, entry.latestTime));
                                }
                            }
                            // Largest LongFieldExtractor(3) value first; ties are ordered ascending
                            // by FunctionMapper(8).
                            result.sort(Comparator.comparingLong(new LongFieldExtractor(3)).reversed().thenComparing(new FunctionMapper(8)));
                            groups = result;
                        }
                    }
                }
                if (groups.isEmpty()) {
                    Toast.makeText(recentExport, "当前筛选条件下没有可清理的缓存文件", Toast.LENGTH_SHORT).show();
                    return;
                }
                // An open dialog is closed before the field is overwritten, so an earlier one is
                // not left showing.
                if (recentExport.trashDialog != null && recentExport.trashDialog.isShowing()) {
                    recentExport.trashDialog.dismiss();
                }
                // Mode 1 is passed here; the tab-1 branch passes 2 and an ActivityItem built with
                // 1.
                recentExport.trashDialog = new MediaCleanupDialog(recentExport, recentExport.appState, cacheInfo.rootPath, target, 1, groups, new ActivityItem(recentExport, target, 0)).buildDialog();
                return;
            }
            return;
        } else if (recentExport.detailTab != 1) {
            // A null value means no limit. Zero, negative and unparsable input all show the same
            // field error and abort.
            Long maxCount = null;
            if (cbMaxCount.isChecked()) {
                try {
                    maxCount = Long.parseLong(maxCountInput.getText().toString());
                    if (maxCount <= 0) {
                        throw new NumberFormatException();
                    }
                } catch (NumberFormatException exception) {
                    maxCountInput.setError("请输入有效的正整数");
                    return;
                }
            }
            Long maxSizeBytes = null;
            if (cbMaxSize.isChecked()) {
                try {
                    long maxFileSize = Long.parseLong(maxSize.getText().toString());
                    // Megabytes are decimal, so 5 becomes 5,000,000 bytes. Inputs above about 9.2
                    // trillion overflow, and multiplyExact throws ArithmeticException, which the
                    // catch turns into a field error like a parse failure.
                    maxSizeBytes = Math.multiplyExact(maxFileSize, (long) 1000000);
                    if (maxSizeBytes <= 0) {
                        throw new NumberFormatException();
                    }
                } catch (ArithmeticException | IllegalArgumentException exception) {
                    maxSize.setError("请输入有效的正整数（MB）");
                    return;
                }
            }
            // Start time in seconds; 0 means no lower bound.
            long startInclusive = 0;
            if (cbRecentDaysRange.isChecked()) {
                // Only a visible panel applies the typed day count; otherwise
                // the stored startDay and endDay are used as they are.
                if (optionPanel.getVisibility() == View.VISIBLE) {
                    try {
                        int days = Integer.parseInt(daysRange.getText().toString().trim());
                        if (days <= 0) {
                            throw new NumberFormatException();
                        }
                        onRangeSelected.accept(days);
                    } catch (NumberFormatException exception) {
                        daysRange.setError("请输入有效的正整数");
                        return;
                    }
                }
                long startDay = recentExport.startDay;
                if (startDay > recentExport.endDay) {
                    Toast.makeText(recentExport, "开始日期不能晚于结束日期", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A saved lastExportRecord overrides the picked start day with its first element.
                // Otherwise startDay in milliseconds is converted to seconds.
                if (recentExport.lastExportRecord == null) {
                    startInclusive = startDay / 1000;
                } else {
                    startInclusive = recentExport.lastExportRecord[0];
                }
                // One day is added to endDay so the whole last chosen day is included.
                // exportMaxCount receives this end bound in seconds, for example endDay at
                // midnight gives the next midnight.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(recentExport.endDay);
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                exportMaxCount = calendar.getTimeInMillis() / 1000;
            } else {
                // Without a date range the end bound is unlimited.
                exportMaxCount = Long.MAX_VALUE;
            }
            // lastExportRecord is passed on only when the date range is in use.
            long[] sequenceRange = cbRecentDaysRange.isChecked() ? recentExport.lastExportRecord : null;
            // The dialog is closed and the selection cleared before the task starts. With no
            // current account nothing is started, but the dialog stays closed.
            recentExport.detailDialog.dismiss();
            recentExport.selectedGroup = null;
            AppState appState = recentExport.appState;
            QqAccount account = appState.currentAccount;
            if (account != null) {
                // The BackupFolder is looked up by the account's database file name.
                appState.startTask("正在导出群聊文本…", new GroupChatExporter(appState, (BackupFolder) appState.cacheInfoByAccount.get(account.getDbFileName()), target, startInclusive, exportMaxCount, maxCount, sequenceRange, maxSizeBytes));
                return;
            }
            return;
        } else {
            ImageIndex cacheInfo = recentExport.appState.findCurrentCache();
            if (cacheInfo != null && cacheInfo.rootPath != null) {
                List<ChatImageGroup> groups;
                if (isolated) {
                    // This tab reads the cb_any1 and cb_gcache1 boxes instead of the cleanup ones.
                    groups = cacheInfo.buildOrphanTasks(cbAny1.isChecked(), cbGcache1.isChecked());
                } else {
                    long chatId = target.chatId;
                    boolean any1Checked = cbAny1.isChecked();
                    boolean gcache1Checked = cbGcache1.isChecked();
                    synchronized (cacheInfo) {
                        if (!any1Checked && !gcache1Checked) {
                            groups = Collections.emptyList();
                        } else {
                            ArrayList result = new ArrayList<>();
                            for (IdFilter entry : (Collection<IdFilter>) cacheInfo.chatEntries.values()) {
                                // Entries are picked by isPhotoIn(chatId) here, not by classify.
                                if (!entry.isPhotoIn(chatId)) {
                                    continue;
                                }
                                List files = cacheInfo.filesOf(entry);
                                if (files.isEmpty()) {
                                    continue;
                                }
                                ArrayList sorted = ImageIndex.sortedCopy(files);
                                // Only the newest file of each entry is exported, so the group
                                // holds that single file and its size.
                                FileRecord newest = ImageIndex.newest(sorted);
                                // kinds 3 and 4 follow the first checkbox, all others the second
                                boolean firstKind = newest.quality == 4 || newest.quality == 3;
                                if (firstKind && !any1Checked || !firstKind && !gcache1Checked) {
                                    continue;
                                }
                                // The nKind flag is set when the entry is also used outside this
                                // chat.
                                result.add(new ChatImageGroup(entry.key, false, !entry.isOnlyUsedBy(chatId), Collections.singletonList(newest), newest.size,
                                        ImageIndex.oldest(sorted), newest, entry.label, entry.latestTime));
                            }
                            // Largest LongFieldExtractor(2) value first; ties are ordered ascending
                            // by FunctionMapper(7).
                            result.sort(Comparator.comparingLong(new LongFieldExtractor(2)).reversed().thenComparing(new FunctionMapper(7)));
                            groups = result;
                        }
                    }
                }
                if (groups.isEmpty()) {
                    // The empty message differs for isolated images and for the chat's own cache.
                    Toast.makeText(recentExport, isolated ? "当前没有可导出的孤立图片" : "该群当前没有可导出的本地缓存图片", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (recentExport.trashDialog != null && recentExport.trashDialog.isShowing()) {
                    recentExport.trashDialog.dismiss();
                }
                recentExport.trashDialog = new MediaCleanupDialog(recentExport, recentExport.appState, cacheInfo.rootPath, target, 2, groups, new ActivityItem(recentExport, target, 1)).buildDialog();
                return;
            }
            return;
        }
    }
}
