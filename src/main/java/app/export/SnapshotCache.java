package app.export;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;

import com.x7890.qmsgextract.AppState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Private root-pulled copies ("snapshots") of each QQ account's chat database, read with the
 * platform SQLite, and the facts about QQ's data layout they rest on. Every host fact (package,
 * database location, tables, columns, picture cache roots) is one of the constants below.
 * Snapshots lie at directory/<dbFileName>/<copy millis>/; the account's index file names the
 * current one. All members run on the worker thread.
 */
public final class SnapshotCache {
    /** QQ's package name. */
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    /** Folder under QQ's ApplicationInfo.dataDir that holds one folder per account. */
    public static final String ACCOUNT_DB_DIR = "databases/nt_db";
    /** The chat database in each account folder; the folder name is the account key. */
    public static final String MSG_DB_NAME = "nt_msg.db";
    /** Write-ahead log that belongs to a consistent copy of the chat database. */
    public static final String WAL_SUFFIX = "-wal";
    /** Group list: group number and name. */
    public static final String GROUP_TABLE = "group_list";
    public static final String COL_GROUP_ID = "group_id";
    public static final String COL_GROUP_NAME = "group_name";
    /** Group and private messages share one column layout. */
    public static final String GROUP_MSG_TABLE = "group_msg_table";
    public static final String PRIVATE_MSG_TABLE = "c2c_msg_table";
    public static final String COL_MSG_ID = "msg_id";
    public static final String COL_SEQ = "msg_seq";
    /** Group number (group messages) or peer number (private messages). */
    public static final String COL_CHAT_ID = "peer_uin";
    /** Message time in seconds. */
    public static final String COL_TIME = "msg_time";
    public static final String COL_SENDER_ID = "sender_uin";
    /** Group card, else nickname, of the sender. */
    public static final String COL_SENDER_NAME = "sender_name";
    /** Protobuf body read by ProtoReader. */
    public static final String COL_BODY = "msg_body";
    /** QQ's picture cache roots, relative to external storage, in the order they are tried. */
    public static final String[] CHATPIC_ROOTS = {
        "Android/data/" + QQ_PACKAGE + "/Tencent/MobileQQ/chatpic",
        "tencent/MobileQQ/chatpic",
        "Tencent/MobileQQ/chatpic",
    };
    /** File in directory/<dbFileName>/ naming the account's current snapshot. */
    public static final String INDEX_FILE = "current";

    public final File directory;
    // The copy made under one token is reused by the full pass that follows the quick one.
    private CancelToken copyToken;
    private String copyAccount;
    private File copyDir;

    public SnapshotCache(Context context) {
        directory = new File(context.getFilesDir(), "snapshots");
    }

    /** The account's current snapshot with full stats, or null when there is none usable. */
    public BackupFolder lookup(QqAccount account, CancelToken token) {
        File accountDir = new File(directory, account.getDbFileName());
        try {
            String name = new String(Files.readAllBytes(new File(accountDir, INDEX_FILE).toPath()),
                StandardCharsets.UTF_8).trim();
            File dir = new File(accountDir, name);
            if (!name.matches("[0-9]+") || !new File(dir, MSG_DB_NAME).isFile()) return null;
            return readFolder(account, dir, Long.parseLong(name), true, token);
        } catch (IOException | SQLiteException e) {
            // A missing index or a broken old copy is rebuilt, not fatal.
            return null;
        }
    }

    /**
     * Copies the account's database into a new snapshot, unless the quick pass under the same
     * token already did, and reads the group list; full adds each group's newest time and count.
     */
    public BackupFolder loadOrCreate(QqAccount account, boolean full, CancelToken token,
            ProgressReporter reporter) throws IOException, NoSuchAlgorithmException {
        File dir;
        if (copyToken == token && account.getDbFileName().equals(copyAccount) && copyDir.isDirectory()) {
            dir = copyDir;
        } else {
            dir = pullSnapshot(account, token, reporter);
            copyToken = token;
            copyAccount = account.getDbFileName();
            copyDir = dir;
        }
        token.throwIfCancelled();
        return readFolder(account, dir, Long.parseLong(dir.getName()), full, token);
    }

    private File pullSnapshot(QqAccount account, CancelToken token, ProgressReporter reporter)
            throws IOException, NoSuchAlgorithmException {
        File accountDir = new File(directory, account.getDbFileName());
        if (!accountDir.isDirectory() && !accountDir.mkdirs()) {
            throw new IOException("无法创建聊天记录缓存目录");
        }
        long millis = System.currentTimeMillis();
        File dir = new File(accountDir, Long.toString(millis));
        while (!dir.mkdir()) {
            dir = new File(accountDir, Long.toString(++millis));
        }
        String db = account.dbPath;
        String wal = db + WAL_SUFFIX;
        RootShell shell = new RootShell(token);
        try {
            // Sizes of the database and, if present, its log, for one progress bar over both.
            String[] sizes = shell.runCommand("stat -c %s " + RootShell.shellQuote(db)
                + " && { [ ! -f " + RootShell.shellQuote(wal) + " ] || stat -c %s "
                + RootShell.shellQuote(wal) + "; }").split("\\s+");
            long total = 0;
            for (String size : sizes) total += Long.parseLong(size);
            String[] sources = sizes.length > 1 ? new String[] {db, wal} : new String[] {db};
            String[] hashes = new String[sources.length];
            long done = 0;
            for (int i = 0; i < sources.length; i++) {
                File copy = new File(dir, i == 0 ? MSG_DB_NAME : MSG_DB_NAME + WAL_SUFFIX);
                hashes[i] = shell.pullFile(sources[i], copy, new TransferProgress(reporter, done, total));
                done += copy.length();
            }
            // The sources are hashed again after copying: a change in between means QQ wrote to
            // the database meanwhile and the copy may be torn.
            StringBuilder command = new StringBuilder("sha256sum");
            for (String source : sources) command.append(' ').append(RootShell.shellQuote(source));
            String[] lines = shell.runCommand(command.toString()).split("\n");
            for (int i = 0; i < sources.length; i++) {
                if (i >= lines.length || !lines[i].trim().startsWith(hashes[i])) {
                    throw new IOException("聊天记录在复制期间发生变化，请重试");
                }
            }
            return dir;
        } catch (Exception e) {
            // A failed or cancelled copy leaves nothing behind.
            AppState.deleteRecursively(dir, dir.getCanonicalPath());
            throw e;
        }
    }

    private BackupFolder readFolder(QqAccount account, File dir, long millis, boolean full, CancelToken token) {
        BackupFolder folder = new BackupFolder(account, dir, millis, full);
        try (SQLiteDatabase db = openDir(dir)) {
            HashMap<Long, ChatTarget> byId = new HashMap<>();
            try (Cursor c = db.rawQuery("SELECT " + COL_GROUP_ID + ", " + COL_GROUP_NAME + " FROM "
                    + GROUP_TABLE + " ORDER BY " + COL_GROUP_ID, null, token.signal)) {
                while (c.moveToNext()) {
                    ChatTarget target = new ChatTarget(c.getLong(0), c.isNull(1) ? "" : c.getString(1));
                    byId.put(target.chatId, target);
                    folder.entries.add(target);
                }
            }
            if (full) {
                try (Cursor c = db.rawQuery("SELECT " + COL_CHAT_ID + ", MAX(" + COL_TIME + "), COUNT(*) FROM "
                        + GROUP_MSG_TABLE + " GROUP BY " + COL_CHAT_ID, null, token.signal)) {
                    while (c.moveToNext()) {
                        ChatTarget target = byId.get(c.getLong(0));
                        if (target == null) continue;
                        target.lastExport = c.getLong(1);
                        target.recordCount = c.getLong(2);
                    }
                }
                Comparator<ChatTarget> byTime = Comparator.comparingLong(new LongFieldExtractor(4));
                Comparator<ChatTarget> byCount = Comparator.comparingLong(new LongFieldExtractor(5));
                folder.entries.sort(byTime.reversed().thenComparing(byCount.reversed()));
            }
        }
        token.throwIfCancelled();
        return folder;
    }

    /** Records snapshotName as the account's current snapshot and deletes its other ones. */
    public void writeIndex(QqAccount account, String snapshotName) throws IOException {
        File accountDir = new File(directory, account.getDbFileName());
        File tmp = new File(accountDir, INDEX_FILE + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(snapshotName.getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        }
        if (!tmp.renameTo(new File(accountDir, INDEX_FILE))) {
            throw new IOException("无法保存聊天记录缓存索引");
        }
        File[] others = accountDir.listFiles();
        if (others == null) throw new IOException("无法读取聊天记录缓存目录");
        String root = accountDir.getCanonicalPath();
        for (File other : others) {
            if (other.isDirectory() && !other.getName().equals(snapshotName)) {
                AppState.deleteRecursively(other, root);
                if (other.exists()) throw new IOException("旧缓存清理未完成");
            }
        }
    }

    /**
     * Builds the picture index of a snapshot: group messages note their group, other chats only
     * mark a picture as shared; then the picture cache found through root is attached.
     */
    public ImageIndex loadMediaIndex(BackupFolder folder, CancelToken token, ProgressReporter reporter) {
        HashMap<String, IdFilter> refs = new HashMap<>();
        try (SQLiteDatabase db = openDir(folder.dir)) {
            long total = 0;
            for (String table : new String[] {GROUP_MSG_TABLE, PRIVATE_MSG_TABLE}) {
                try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null, token.signal)) {
                    if (c.moveToFirst()) total += c.getLong(0);
                }
            }
            long rows = 0;
            for (String table : new String[] {GROUP_MSG_TABLE, PRIVATE_MSG_TABLE}) {
                boolean group = table.equals(GROUP_MSG_TABLE);
                try (Cursor c = db.rawQuery("SELECT " + COL_CHAT_ID + ", " + COL_TIME + ", " + COL_BODY
                        + " FROM " + table, null, token.signal)) {
                    while (c.moveToNext()) {
                        token.throwIfCancelled();
                        byte[] body = c.isNull(2) ? null : c.getBlob(2);
                        ProtoReader.parseAll(body, group
                            ? new ResultCollector(refs, c.getLong(0), c.getLong(1))
                            : new CacheIndexParser(refs));
                        if (++rows % 1000 == 0) {
                            reporter.report((int) (rows * 100 / Math.max(1L, total)), "正在读取图片缓存记录…");
                        }
                    }
                }
            }
        }
        ImageIndex index = new ImageIndex(folder.dir, refs);
        reporter.report(-1, "正在扫描QQ图片缓存目录…");
        String root = findImageCacheDir(token);
        index.setCacheFiles(root, root == null
            ? Collections.<FileRecord>emptyList() : new RootShell(token).listCacheFiles(root));
        return index;
    }

    /** The first chatpic root that exists as a real directory (tested as root), or null. */
    public String findImageCacheDir(CancelToken token) {
        String storage = Environment.getExternalStorageDirectory().getAbsolutePath();
        RootShell shell = new RootShell(token);
        for (String candidate : CHATPIC_ROOTS) {
            String path = storage + "/" + candidate;
            if (!MediaCache.isValidRootDir(path)) continue;
            String quoted = RootShell.shellQuote(path);
            if ("OK".equals(shell.runCommand("if [ -d " + quoted + " ] && [ ! -L " + quoted + " ]; then echo OK; fi"))) {
                return path;
            }
        }
        return null;
    }

    /** The snapshot's database copy, read-only. */
    public SQLiteDatabase openDatabase(BackupFolder folder) {
        return openDir(folder.dir);
    }

    private static SQLiteDatabase openDir(File dir) {
        return SQLiteDatabase.openDatabase(new File(dir, MSG_DB_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
    }
}
