/*
 * Redraws the detail dialog from the current AppState and cache index. It sets which of three tabs
 * is highlighted, which panels are visible, each checkbox's text, enabled and checked state, and
 * the positive button's label and enabled state. In pictureMode it shows the index's summary
 * totals for images that appear in no chat, and tab 2 is unavailable; otherwise it shows
 * statistics for settings.chatId. One-element boolean arrays are shared with the caller by
 * reference, so flags written here last across runs. Because run is the redraw for both tab clicks
 * and dialog show, it must be repeatable without resetting the user's choices.
 */
package app.export;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.cache.trash.CacheTrashUtil;

import com.x7890.qmsgextract.AppState;
import com.x7890.qmsgextract.MainActivity;

public final class ExportPanelUpdater implements Runnable {
    public final MainActivity activity;
    /**
     * When true, the dialog covers images found in no chat and the export tab is hidden; when
     * false, it covers a single chat.
     */
    public final boolean pictureMode;
    /**
     * Must hold at least three buttons, indexed by tab number 0 to 2.
     */
    public final Button[] tabButtons;
    public final LinearLayout summaryPanel;
    public final LinearLayout pictureListPanel;
    public final LinearLayout exportPanel;
    /**
     * Element 0 is true only while run is changing checkboxes, so code that reads it can tell
     * those changes apart from the user's.
     */
    public final boolean[] runningFlags;
    public final TextView emptyMessage;
    public final Button analyzeButton;
    /**
     * In chat mode these four boxes hold own stickers, shared stickers, own photos and shared
     * photos. In pictureMode only originalsCheck and thumbnailsCheck are shown, for originals and
     * thumbnails.
     */
    public final CheckBox originalsCheck;
    public final CheckBox originalsSharedCheck;
    public final CheckBox thumbnailsCheck;
    public final CheckBox thumbnailsSharedCheck;
    public final TextView tipText;
    public final TextView summaryText;
    public final Button secondAnalyzeButton;
    public final CheckBox originalPicsCheck;
    public final CheckBox thumbPicsCheck;
    public final TextView savePathText;
    /**
     * Element 0 records that the tab 0 defaults have been applied, so the first run sets them and
     * later runs keep the user's selection.
     */
    public final boolean[] originalsInitFlags;
    public final ChatTarget settings;
    /**
     * Works like originalsInitFlags but for the tab 1 checkboxes, so each tab gets its defaults
     * independently.
     */
    public final boolean[] picsInitFlags;

    public ExportPanelUpdater(MainActivity activity, boolean pictureMode, Button[] tabButtons, LinearLayout summaryPanel, LinearLayout pictureListPanel, LinearLayout exportPanel, boolean[] runningFlags, TextView emptyMessage, Button analyzeButton, CheckBox originalsCheck, CheckBox originalsSharedCheck, CheckBox thumbnailsCheck, CheckBox thumbnailsSharedCheck, TextView tipText, TextView summaryText, Button secondAnalyzeButton, CheckBox originalPicsCheck, CheckBox thumbPicsCheck, TextView savePathText, boolean[] originalsInitFlags, ChatTarget settings, boolean[] picsInitFlags) {
        this.activity = activity;
        this.pictureMode = pictureMode;
        this.tabButtons = tabButtons;
        this.summaryPanel = summaryPanel;
        this.pictureListPanel = pictureListPanel;
        this.exportPanel = exportPanel;
        this.runningFlags = runningFlags;
        this.emptyMessage = emptyMessage;
        this.analyzeButton = analyzeButton;
        this.originalsCheck = originalsCheck;
        this.originalsSharedCheck = originalsSharedCheck;
        this.thumbnailsCheck = thumbnailsCheck;
        this.thumbnailsSharedCheck = thumbnailsSharedCheck;
        this.tipText = tipText;
        this.summaryText = summaryText;
        this.secondAnalyzeButton = secondAnalyzeButton;
        this.originalPicsCheck = originalPicsCheck;
        this.thumbPicsCheck = thumbPicsCheck;
        this.savePathText = savePathText;
        this.originalsInitFlags = originalsInitFlags;
        this.settings = settings;
        this.picsInitFlags = picsInitFlags;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        boolean pictureMode = this.pictureMode;
        BackupFolder group = activity.currentGroup();
        AppState appState = activity.appState;
        // Actions need no running task and a current group marked complete; a null group counts as
        // unavailable.
        boolean available = !appState.running && group != null && group.complete;
        // A null index is treated as analysis not yet done, and the message shown depends on
        // whether a task is running.
        ImageIndex index = appState.findCurrentCache();
        int accent = activity.resolveThemeColor(android.R.attr.colorAccent);
        int secondary = activity.resolveThemeColor(android.R.attr.textColorSecondary);

        // Picture mode has no export tab, so a stored tab 2 is reset to 0. The value is written
        // back to the activity, so later runs and clicks also see tab 0.
        if (pictureMode && activity.detailTab == 2) activity.detailTab = 0;

        // The active tab is drawn bold in the accent colour; the other two are drawn at normal
        // weight in the secondary text colour.
        for (int i = 0; i < 3; i++) {
            boolean active = i == activity.detailTab;
            tabButtons[i].setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
            tabButtons[i].setTextColor(active ? accent : secondary);
        }

        // Each panel belongs to one tab, and the export panel stays hidden in picture mode as
        // well.
        summaryPanel.setVisibility(activity.detailTab == 0 ? View.VISIBLE : View.GONE);
        pictureListPanel.setVisibility(activity.detailTab == 1 ? View.VISIBLE : View.GONE);
        exportPanel.setVisibility(!pictureMode && activity.detailTab == 2 ? View.VISIBLE : View.GONE);

        // These totals are summed from the checked boxes below and feed the positive button: tab 0
        // uses the summary pair and tab 1 the pictures pair. Both stay zero when there is no
        // index.
        int summaryCount = 0;
        long summarySize = 0;
        int picturesCount = 0;
        long picturesSize = 0;

        // Marks that the checkboxes are being updated programmatically
        runningFlags[0] = true;
        // The finally block clears the flag even if a stats lookup or widget call throws, so the
        // flag cannot stay set after run.
        try {

            // With no index, both tabs show the same message and an analyze button. The button is
            // hidden while a task runs and is enabled only when actions are available. Every
            // checkbox is hidden and the totals stay zero, which keeps the positive button
            // disabled on tabs 0 and 1.
            if (index == null) {
                String empty = appState.running ? "正在后台分析图片缓存，完成后将自动显示数量与大小…" : "尚未完成图片缓存分析。可先使用「导出文本」，或点击下方按钮立即分析。";

                emptyMessage.setVisibility(View.VISIBLE);
                emptyMessage.setText(empty);
                analyzeButton.setVisibility(appState.running ? View.GONE : View.VISIBLE);
                analyzeButton.setEnabled(available);

                originalsCheck.setVisibility(View.GONE);
                originalsSharedCheck.setVisibility(View.GONE);
                thumbnailsCheck.setVisibility(View.GONE);
                thumbnailsSharedCheck.setVisibility(View.GONE);
                tipText.setVisibility(View.GONE);

                summaryText.setVisibility(View.VISIBLE);
                summaryText.setText(empty);
                secondAnalyzeButton.setVisibility(appState.running ? View.GONE : View.VISIBLE);
                secondAnalyzeButton.setEnabled(available);

                originalPicsCheck.setVisibility(View.GONE);
                thumbPicsCheck.setVisibility(View.GONE);
                savePathText.setVisibility(View.GONE);
            } else {

                analyzeButton.setVisibility(View.GONE);
                secondAnalyzeButton.setVisibility(View.GONE);

                // A null root path means no QQ image cache directory was found, and the message is
                // shown on both tabs. The checkboxes are still filled in below, but the positive
                // button stays disabled for tabs 0 and 1 through its rootPath check.
                if (index.rootPath == null) {
                    emptyMessage.setVisibility(View.VISIBLE);
                    emptyMessage.setText("未检测到QQ图片缓存目录。");
                    summaryText.setVisibility(View.VISIBLE);
                    summaryText.setText("未检测到QQ图片缓存目录。");
                } else {
                    emptyMessage.setVisibility(View.GONE);
                    summaryText.setVisibility(View.GONE);
                }

                if (pictureMode) {

                    ImageStats stats = index.snapshotSummary();
                    originalsCheck.setVisibility(View.VISIBLE);
                    // The shared boxes are hidden because images in this mode belong to no chat,
                    // so none can be shared.
                    originalsSharedCheck.setVisibility(View.GONE);
                    thumbnailsCheck.setVisibility(View.VISIBLE);
                    thumbnailsSharedCheck.setVisibility(View.GONE);
                    tipText.setVisibility(View.VISIBLE);
                    tipText.setText("提示：这些图片未出现在当前任何群聊或私聊记录中，均不与其他聊天共用；点「预览并筛选」可按时间顺序逐张挑选，确认后先移入回收站。");
                    originalsCheck.setText("原图与预览图（" + stats.count + "个，" + AppState.formatSize(stats.bytes) + "）");
                    thumbnailsCheck.setText("缩略图（" + stats.thumbCount + "个，" + AppState.formatSize(stats.thumbBytes) + "）");
                    // Defaults are applied once: each box starts checked only if it has items.
                    if (!originalsInitFlags[0]) {
                        originalsInitFlags[0] = true;
                        originalsCheck.setChecked(stats.count > 0);
                        thumbnailsCheck.setChecked(stats.thumbCount > 0);
                    }
                    // Every run disables and unchecks a box whose count is zero, so no box can
                    // stay checked with nothing behind it, even if the user checked it earlier.
                    originalsCheck.setEnabled(stats.count > 0);
                    if (stats.count == 0) originalsCheck.setChecked(false);
                    thumbnailsCheck.setEnabled(stats.thumbCount > 0);
                    if (stats.thumbCount == 0) thumbnailsCheck.setChecked(false);
                    // Example: count 3 with 300 bytes and thumbCount 5 with 50 bytes, both
                    // checked, give summaryCount 8 and summarySize 350. With only thumbnails
                    // checked, the totals are 5 and 50.
                    summaryCount = originalsCheck.isChecked() ? stats.count : 0;
                    summarySize = originalsCheck.isChecked() ? stats.bytes : 0;
                    if (thumbnailsCheck.isChecked()) {
                        summaryCount += stats.thumbCount;
                        summarySize += stats.thumbBytes;
                    }

                    originalPicsCheck.setVisibility(View.VISIBLE);
                    thumbPicsCheck.setVisibility(View.VISIBLE);
                    savePathText.setVisibility(View.VISIBLE);
                    // The tab 1 panel shows the same snapshot totals, plus the destination folder
                    // that CacheTrashUtil gives for the current settings.
                    savePathText.setText("保存至：" + CacheTrashUtil.getExportDirectory(activity, settings)
                            + "（按时间顺序导出本地缓存的孤立图片）。");
                    originalPicsCheck.setText("原图与预览图（" + stats.count + "张，" + AppState.formatSize(stats.bytes) + "）");
                    thumbPicsCheck.setText("缩略图（" + stats.thumbCount + "张，" + AppState.formatSize(stats.thumbBytes) + "）");
                    if (!picsInitFlags[0]) {
                        picsInitFlags[0] = true;
                        originalPicsCheck.setChecked(stats.count > 0);
                        thumbPicsCheck.setChecked(stats.thumbCount > 0);
                    }
                    originalPicsCheck.setEnabled(stats.count > 0);
                    if (stats.count == 0) originalPicsCheck.setChecked(false);
                    thumbPicsCheck.setEnabled(stats.thumbCount > 0);
                    if (stats.thumbCount == 0) thumbPicsCheck.setChecked(false);
                    picturesCount = originalPicsCheck.isChecked() ? stats.count : 0;
                    picturesSize = originalPicsCheck.isChecked() ? stats.bytes : 0;
                    if (thumbPicsCheck.isChecked()) {
                        picturesCount += stats.thumbCount;
                        picturesSize += stats.thumbBytes;
                    }
                } else {

                    // Chat mode splits the chat's statistics into four sticker and photo groups on
                    // tab 0, and into originals versus thumbnail-only photos on tab 1.
                    MediaStats stats = index.statsFor(settings.chatId);
                    originalsCheck.setVisibility(View.VISIBLE);
                    originalsSharedCheck.setVisibility(View.VISIBLE);
                    thumbnailsCheck.setVisibility(View.VISIBLE);
                    thumbnailsSharedCheck.setVisibility(View.VISIBLE);
                    tipText.setVisibility(View.VISIBLE);
                    originalsCheck.setText("独占表情包（" + stats.ownStickerCount + "个，" + AppState.formatSize(stats.ownStickerSize) + "）");
                    originalsSharedCheck.setText("共用表情包（" + stats.sharedStickerCount + "个，" + AppState.formatSize(stats.sharedStickerSize) + "）");
                    thumbnailsCheck.setText("独占普通图片（" + stats.ownPhotoCount + "张，" + AppState.formatSize(stats.ownPhotoSize) + "）");
                    thumbnailsSharedCheck.setText("共用普通图片（" + stats.sharedPhotoCount + "张，" + AppState.formatSize(stats.sharedPhotoSize) + "）");
                    // On the first run only the own-sticker box can start checked; shared stickers
                    // and both photo boxes start unchecked.
                    if (!originalsInitFlags[0]) {
                        originalsInitFlags[0] = true;
                        originalsCheck.setChecked(stats.ownStickerCount > 0);
                        originalsSharedCheck.setChecked(false);
                        thumbnailsCheck.setChecked(false);
                        thumbnailsSharedCheck.setChecked(false);
                    }
                    originalsCheck.setEnabled(stats.ownStickerCount > 0);
                    if (stats.ownStickerCount == 0) originalsCheck.setChecked(false);
                    originalsSharedCheck.setEnabled(stats.sharedStickerCount > 0);
                    if (stats.sharedStickerCount == 0) originalsSharedCheck.setChecked(false);
                    thumbnailsCheck.setEnabled(stats.ownPhotoCount > 0);
                    if (stats.ownPhotoCount == 0) thumbnailsCheck.setChecked(false);
                    thumbnailsSharedCheck.setEnabled(stats.sharedPhotoCount > 0);
                    if (stats.sharedPhotoCount == 0) thumbnailsSharedCheck.setChecked(false);
                    // Example: own stickers 2 items and 20 bytes and own photos 1 item and 100
                    // bytes, both checked with the shared boxes unchecked, give summaryCount 3 and
                    // summarySize 120.
                    summaryCount = originalsCheck.isChecked() ? stats.ownStickerCount : 0;
                    summarySize = originalsCheck.isChecked() ? stats.ownStickerSize : 0;
                    if (originalsSharedCheck.isChecked()) {
                        summaryCount += stats.sharedStickerCount;
                        summarySize += stats.sharedStickerSize;
                    }
                    if (thumbnailsCheck.isChecked()) {
                        summaryCount += stats.ownPhotoCount;
                        summarySize += stats.ownPhotoSize;
                    }
                    if (thumbnailsSharedCheck.isChecked()) {
                        summaryCount += stats.sharedPhotoCount;
                        summarySize += stats.sharedPhotoSize;
                    }
                    originalPicsCheck.setVisibility(View.VISIBLE);
                    thumbPicsCheck.setVisibility(View.VISIBLE);
                    savePathText.setVisibility(View.VISIBLE);
                    originalPicsCheck.setText("原图与预览图（" + stats.originalPhotoCount + "张，" + AppState.formatSize(stats.originalPhotoSize) + "）");
                    thumbPicsCheck.setText("仅剩缩略图的图片（" + stats.thumbOnlyPhotoCount + "张，" + AppState.formatSize(stats.thumbOnlyPhotoSize) + "）");
                    // Unlike the photo boxes on tab 0, both tab 1 boxes start checked when they
                    // have items.
                    if (!picsInitFlags[0]) {
                        picsInitFlags[0] = true;
                        originalPicsCheck.setChecked(stats.originalPhotoCount > 0);
                        thumbPicsCheck.setChecked(stats.thumbOnlyPhotoCount > 0);
                    }
                    originalPicsCheck.setEnabled(stats.originalPhotoCount > 0);
                    if (stats.originalPhotoCount == 0) originalPicsCheck.setChecked(false);
                    thumbPicsCheck.setEnabled(stats.thumbOnlyPhotoCount > 0);
                    if (stats.thumbOnlyPhotoCount == 0) thumbPicsCheck.setChecked(false);
                    picturesCount = originalPicsCheck.isChecked() ? stats.originalPhotoCount : 0;
                    picturesSize = originalPicsCheck.isChecked() ? stats.originalPhotoSize : 0;
                    if (thumbPicsCheck.isChecked()) {
                        picturesCount += stats.thumbOnlyPhotoCount;
                        picturesSize += stats.thumbOnlyPhotoSize;
                    }
                }
            }
        } finally {
            runningFlags[0] = false;
        }

        // The button is null if the dialog has not been created yet, and then only the panels are
        // updated.
        Button primaryAction = activity.detailDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (primaryAction != null) {
            // On tabs 0 and 1, the label adds the count and size only when something is checked.
            // The button also needs an index with a root path and a non-zero total.
            if (activity.detailTab == 0) {
                primaryAction.setText(summaryCount > 0 ? "预览并筛选（" + summaryCount + "项，" + AppState.formatSize(summarySize) + "）" : "预览并筛选");
                primaryAction.setEnabled(available && index != null && index.rootPath != null && summaryCount > 0);
            } else if (activity.detailTab == 1) {
                primaryAction.setText(picturesCount > 0 ? "预览并筛选（" + picturesCount + "张，" + AppState.formatSize(picturesSize) + "）" : "预览并筛选");
                primaryAction.setEnabled(available && index != null && index.rootPath != null && picturesCount > 0);
            } else {
                primaryAction.setText("导出文本");
                primaryAction.setEnabled(available);
            }
        }
    }
}
