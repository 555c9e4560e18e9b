package standin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.x7890.qmsgextract.AppState;
import com.x7890.qmsgextract.MainActivity;
import com.x7890.qmsgextract.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start in its host, Robolectric: not a test. It plays the phone's part and no more:
 * QQ's stand-in holds the small data set described below, Android creates AppState and
 * MainActivity, the authorize button is pressed, the tasks run to their end, and what the screen
 * shows is printed. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public final class AppStart {
    @Test
    public void start() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        QqStandIn qq = QqStandIn.install();
        QqStandIn.Account first = qq.account("nt_qq_10001");
        first.group(111111L, "家庭群").group(222222L, "同学群").group(333333L, "工作群");
        String photo = QqStandIn.md5(1), sticker = QqStandIn.md5(2), shared = QqStandIn.md5(3);
        first.groupMessage(111111L, now - 3 * 86400, "10002", "妈妈", QqStandIn.body().text("周末回家吃饭吗？").bytes());
        first.groupMessage(111111L, now - 3 * 86400 + 60, "10001", "我", QqStandIn.body().text("回！").face("/微笑").bytes());
        first.groupMessage(111111L, now - 86400, "10002", "妈妈", QqStandIn.body().photo(photo).bytes());
        first.groupMessage(222222L, now - 2 * 86400, "10003", "小王", QqStandIn.body().sticker(sticker).text("哈哈").bytes());
        first.groupMessage(222222L, now - 3600, "10004", "小李", QqStandIn.body().photo(shared).bytes());
        first.privateMessage(10005L, now - 7200, "10005", "老张", QqStandIn.body().photo(shared).bytes());
        qq.account("nt_qq_20001").group(444444L, "读书会")
                .groupMessage(444444L, now - 600, "20002", "书友", QqStandIn.body().text("下周读第三章").bytes());
        QqStandIn.cachedImage("chatraw", photo, "jpg", 4096, now - 86400);
        QqStandIn.cachedImage("chatthumb", photo, "jpg", 512, now - 86400);
        QqStandIn.cachedImage("chatimg", sticker, "gif", 2048, now - 2 * 86400);
        QqStandIn.cachedImage("chatimg", shared, "jpg", 3072, now - 3600);
        QqStandIn.cachedImage("chatimg", QqStandIn.md5(9), "jpg", 1024, now - 5 * 86400);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppState appState = (AppState) activity.getApplication();
        activity.findViewById(R.id.authorize).performClick();
        settle(appState);

        System.out.println("状态：" + ((TextView) activity.findViewById(R.id.status)).getText());
        Object account = ((Spinner) activity.findViewById(R.id.account)).getSelectedItem();
        System.out.println("账号：" + (account == null ? "（无）" : account));
        TextView empty = (TextView) activity.findViewById(R.id.empty);
        if (empty.getVisibility() == View.VISIBLE && empty.getText().length() > 0) System.out.println(empty.getText());
        ListView groups = (ListView) activity.findViewById(R.id.groups);
        for (int i = 0; i < groups.getAdapter().getCount(); i++) {
            List<String> texts = new ArrayList<>();
            collectTexts(groups.getAdapter().getView(i, null, groups), texts);
            System.out.println("· " + String.join(" | ", texts));
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            List<String> texts = new ArrayList<>();
            if (dialog instanceof AlertDialog) {
                CharSequence title = org.robolectric.Shadows.shadowOf((AlertDialog) dialog).getTitle();
                CharSequence message = org.robolectric.Shadows.shadowOf((AlertDialog) dialog).getMessage();
                if (title != null) texts.add(title.toString());
                if (message != null) texts.add(message.toString());
            } else {
                collectTexts(dialog.getWindow().getDecorView(), texts);
            }
            System.out.println("对话框：" + String.join(" | ", texts));
        }
    }

    /** Lets the worker's tasks and the main thread's posts run until nothing is left to do. */
    static void settle(AppState appState) throws InterruptedException {
        for (int quiet = 0, i = 0; quiet < 5 && i < 3000; i++) {
            ShadowLooper.idleMainLooper();
            quiet = appState.running ? 0 : quiet + 1;
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) texts.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
