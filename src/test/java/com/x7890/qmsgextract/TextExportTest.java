/*
 * Drives a group's text export from start to end. setUp builds one group with seven messages
 * spread over the three days before today, then authorizes and waits for the scan. Each test opens
 * the group's 导出文本 tab through textTab, sets options, and runs exportNow, which returns the
 * written file. ALL is the expected full text: entries are separated by CRLF, a multi-line body
 * keeps its inner LF, and the message with a raw byte body is absent. The tests cover the date
 * range, since-last and length limits, the refused inputs, splitting into parts, and the preview's
 * save, save as, copy and share actions.
 */
package com.x7890.qmsgextract;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.export.BackupFolder;
import app.export.ChatTarget;
import app.export.GroupChatExporter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.MediaStoreStandIn;
import standin.QqStandIn;

/** A group's text export from the group dialog, the preview's actions, the export provider. */
@RunWith(RobolectricTestRunner.class)
public class TextExportTest {
    static final long G = 123456L;
    static final String ALL = "甲：早上好\r\n甲：今天开会\r\n乙：\r\n第一行\n第二行\r\n看图\r\n丙：/微笑\r\n甲：收到";
    MainActivity a;
    AppState app;
    MediaStoreStandIn media;
    long first;

    /**
     * Returns the start of today moved by d calendar days, in seconds. Calendar.add keeps month
     * ends right, so day(-3) + 36000 is 10:00 three days ago.
     */
    static long day(int d) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(MainActivity.todayStartMillis());
        c.add(Calendar.DATE, d);
        return c.getTimeInMillis() / 1000;
    }

    @Before
    public void setUp() throws Exception {
        QqStandIn.Account acc = QqStandIn.install().account("nt_qq_10001").group(G, "测试群");
        // The first message is at 10:00 three days ago, and the next two follow 60 and 120 seconds
        // later on the same day.
        first = day(-3) + 36000;
        acc.groupMessage(G, first, "1", "甲", QqStandIn.body().text("早上好").bytes());
        acc.groupMessage(G, first + 60, "1", "甲", QqStandIn.body().text("今天开会").bytes());
        acc.groupMessage(G, first + 120, "2", "乙", QqStandIn.body().text("第一行\n第二行").bytes());
        acc.groupMessage(G, day(-2) + 36000, "2", "乙", QqStandIn.body().photo(QqStandIn.md5(1)).text("看图").bytes());
        acc.groupMessage(G, day(-2) + 36060, "3", "丙", QqStandIn.body().face("/微笑").bytes());
        // This body is a raw byte array rather than one built through body(). ALL holds only the
        // other six messages, and the summary counts six.
        acc.groupMessage(G, day(-1) + 36000, "1", "甲", new byte[]{(byte) 0xc2, (byte) 0x9a, 0x14, 5});
        acc.groupMessage(G, day(-1) + 36060, "1", "甲", QqStandIn.body().text("收到").bytes());
        media = MediaStoreStandIn.install();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = a.appState;
        a.findViewById(R.id.authorize).performClick();
        settle();
    }

    /**
     * Counts quiet polls and resets the count while a task runs or while the preview shows but has
     * not loaded. It stops after 10 quiet polls in a row or 3000 polls in all, 10 ms apart.
     */
    void settle() throws InterruptedException {
        for (int quiet = 0, i = 0; quiet < 10 && i < 3000; i++) {
            ShadowLooper.idleMainLooper();
            boolean loading = a.previewDialog != null && a.previewDialog.isShowing() && !a.previewLoaded;
            quiet = app.running || loading ? 0 : quiet + 1;
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }

    static View find(View v, String text) {
        // Matches the exact text or the hint, so EditTexts can be found by their hint while they
        // are still empty.
        if (v instanceof TextView && (text.equals(String.valueOf(((TextView) v).getText())) || text.equals(String.valueOf(((TextView) v).getHint())))) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /**
     * Clicks the first group row, then the 导出文本 tab, and returns the detail dialog's root for
     * setting options.
     */
    View textTab() {
        ListView list = (ListView) a.findViewById(R.id.groups);
        list.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        find(a.detailDialog.getWindow().getDecorView(), "导出文本").performClick();
        return a.detailDialog.getWindow().getDecorView();
    }

    /**
     * The positive button starts the export, and the file at currentExport.path is read as UTF-8
     * once everything settles.
     */
    String exportNow(View dialog) throws Exception {
        a.detailDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        return new String(Files.readAllBytes(app.currentExport.path.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Clicks the date button by its full label, sets the picker to the local calendar date of sec,
     * and confirms.
     */
    void pick(View dialog, String button, long sec) {
        find(dialog, button).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(sec * 1000);
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void exportWritesTheGroupsTextAndOpensThePreview() throws Exception {
        String text = exportNow(textTab());
        assertEquals(ALL, text);
        assertTrue(a.previewDialog.isShowing());
        String summary = ((TextView) a.previewDialog.findViewById(R.id.export_summary)).getText().toString();
        // The character count is taken in code points, and the range starts at the date of the
        // first message.
        assertTrue(summary, summary.startsWith("共6条消息，" + text.codePointCount(0, text.length()) + "字（" + MainActivity.formatDate(first * 1000) + "～"));
        assertEquals(ALL, a.previewText.getText().toString());
        // One record failed to parse and is counted in excluded; a single-part export uses path
        // itself as its only part.
        assertEquals("1条记录解析失败", a.previewNote.getText().toString());
        assertEquals(1, app.currentExport.excluded);
        assertEquals(app.currentExport.path, app.currentExport.parts.get(0));
    }

    @Test
    public void rangeSinceLastAndLengthLimitChooseTheMessages() throws Exception {
        View d = textTab();
        ((CheckBox) find(d, "限定日期范围")).setChecked(true);
        // The buttons show today's date until a date is picked. A range from day(-3) to day(-2)
        // covers the first five messages, so only the last entry of ALL is missing.
        pick(d, "开始日期\n" + MainActivity.formatDate(MainActivity.todayStartMillis()), day(-3));
        pick(d, "结束日期\n" + MainActivity.formatDate(MainActivity.todayStartMillis()), day(-2));
        assertEquals("甲：早上好\r\n甲：今天开会\r\n乙：\r\n第一行\n第二行\r\n看图\r\n丙：/微笑", exportNow(d));

        d = textTab();
        // Since-last starts after the previous export, which ended on day(-2). That leaves the
        // raw-body message, counted in parseErrors, and the final entry.
        find(d, "自上次").performClick();
        assertEquals("甲：收到", exportNow(d));
        assertEquals(1, app.currentExport.parseErrors);

        d = textTab();
        ((CheckBox) find(d, "限定日期范围")).setChecked(false);
        ((CheckBox) find(d, "限制总字数（优先保留最新消息）")).setChecked(true);
        ((EditText) find(d, "最大字符数（如50000）")).setText("13");
        assertEquals("丙：/微笑\r\n甲：收到", exportNow(d));
        assertTrue(app.currentExport.lengthStopped);
    }

    @Test
    public void badInputsAreRefused() throws Exception {
        View d = textTab();
        ((CheckBox) find(d, "限制总字数（优先保留最新消息）")).setChecked(true);
        EditText length = (EditText) find(d, "最大字符数（如50000）");
        // Both a non-numeric value and an empty one give the same error; the error is cleared in
        // between so the second check sees a fresh one.
        length.setText("abc");
        a.detailDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("请输入有效的正整数", String.valueOf(length.getError()));
        length.setText("");
        length.setError(null);
        a.detailDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("请输入有效的正整数", String.valueOf(length.getError()));
        length.setText("100");
        ((CheckBox) find(d, "限定日期范围")).setChecked(true);
        // 近N天 with an empty day count is refused as well.
        find(d, "近N天").performClick();
        EditText days = (EditText) find(d, "天数（含今天）");
        a.detailDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("请输入有效的正整数", String.valueOf(days.getError()));
        find(d, "近7天").performClick();
        // After 近7天 the start button shows day(-6), seven days including today. Moving the start
        // to tomorrow puts it after the end, so the export is refused with a toast, the dialog
        // stays open and no export exists.
        pick(d, "开始日期\n" + MainActivity.formatDate(day(-6) * 1000), day(1));
        a.detailDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("开始日期不能晚于结束日期", ShadowToast.getTextOfLatestToast());
        assertTrue(a.detailDialog.isShowing());
        assertNull(app.currentExport);
    }

    @Test
    public void partsAreCutAtLineEndsWithinTheSize() throws Exception {
        BackupFolder folder = app.cacheInfoByAccount.get("nt_qq_10001");
        // The exporter is started directly with 16 as its last argument; the checks below treat it
        // as the byte limit for each part.
        app.startTask("正在导出群聊文本…", new GroupChatExporter(app, folder, (ChatTarget) folder.entries.get(0), 0, Long.MAX_VALUE, null, null, 16L));
        settle();
        StringBuilder joined = new StringBuilder();
        int k = app.currentExport.parts.size();
        for (int i = 0; i < k; i++) {
            File part = app.currentExport.parts.get(i);
            // Part N is named after path with _partN inserted before .txt, counting from 1.
            assertEquals(app.currentExport.path.getName().replace(".txt", "_part" + (i + 1) + ".txt"), part.getName());
            String s = new String(Files.readAllBytes(part.toPath()), StandardCharsets.UTF_8);
            // A part may go over 16 bytes only when it holds a single entry, whose first CRLF is
            // its last two characters. Every part but the last ends with CRLF, and joining them
            // gives ALL back in 7 parts.
            assertTrue(s, part.length() <= 16 || s.indexOf("\r\n") == s.length() - 2);
            assertTrue(s, i == k - 1 || s.endsWith("\r\n"));
            joined.append(s);
        }
        assertEquals(ALL, joined.toString());
        assertEquals(7, k);
        String summary = ((TextView) a.previewDialog.findViewById(R.id.export_summary)).getText().toString();
        assertTrue(summary, summary.endsWith("，分为7份文件"));
    }

    @Test
    public void previewSavesToDownloadsSavesAsAndCopies() throws Exception {
        exportNow(textTab());
        // Saving writes to Download/QmsgExtract under exportName. The button then reads 打开已保存文件,
        // and pressing it again starts an ACTION_VIEW intent.
        a.previewDialog.findViewById(R.id.export_save).performClick();
        settle();
        File saved = media.fileOf(app.savedUri);
        assertTrue(saved.getPath(), saved.getPath().endsWith("/Download/QmsgExtract/" + app.exportName));
        assertEquals(ALL, new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        Button save = (Button) a.previewDialog.findViewById(R.id.export_save);
        assertEquals("打开已保存文件", save.getText().toString());
        save.performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());

        // Save as asks for ACTION_CREATE_DOCUMENT. The test inserts a Downloads row itself and
        // returns its Uri as the chosen document, which must then hold ALL.
        a.previewDialog.findViewById(R.id.export_save_as).performClick();
        Intent pickDoc = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pickDoc.getAction());
        ContentValues doc = new ContentValues();
        doc.put(MediaStore.MediaColumns.DISPLAY_NAME, "chosen.txt");
        doc.put(MediaStore.MediaColumns.RELATIVE_PATH, "Documents/");
        Uri chosen = a.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, doc);
        shadowOf(a).receiveResult(pickDoc, Activity.RESULT_OK, new Intent().setData(chosen));
        settle();
        assertEquals(ALL, new String(Files.readAllBytes(media.fileOf(chosen).toPath()), StandardCharsets.UTF_8));
        assertEquals("文件已保存", app.statusText);

        // Copy puts ALL on the clipboard. After closing, menu item 3 shows the same preview dialog
        // again.
        a.previewDialog.findViewById(R.id.export_copy).performClick();
        settle();
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Activity.CLIPBOARD_SERVICE);
        assertEquals(ALL, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        a.previewDialog.findViewById(R.id.export_close).performClick();
        assertFalse(a.previewDialog.isShowing());
        shadowOf(a).clickMenuItem(3);
        assertTrue(a.previewDialog.isShowing());
    }

    @Test
    public void sharedUrisAreServedByTheProvider() throws Exception {
        exportNow(textTab());
        a.previewDialog.findViewById(R.id.export_share).performClick();
        // Share starts a chooser whose EXTRA_INTENT is the ACTION_SEND, and the Uri in its
        // EXTRA_STREAM is what the provider must serve.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        try (Cursor c = a.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The provider's row gives the export's file name and byte length, and reading the Uri
            // through the resolver yields ALL.
            assertEquals(app.currentExport.path.getName(), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(app.currentExport.path.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals(ALL, TextRulesTest.read(a.getContentResolver(), uri));
    }
}
