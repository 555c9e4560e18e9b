package standin;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import app.export.SnapshotCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for QQ, the host program: not the real QQ. For the Robolectric host it registers QQ's
 * package with a data directory of its own and writes what the caller describes into it: account
 * chat databases (groups, group and private messages whose bodies are the protobuf that
 * ProtoReader reads) and picture cache files under the first chatpic root in external storage.
 * Every table, column and path comes from SnapshotCache's constants. The databases are plain
 * SQLite, unlike QQ's real (encrypted) ones.
 */
public final class QqStandIn {
    public final Context context;
    /** QQ's data directory as the package manager reports it. */
    public final File dataDir;

    private QqStandIn(Context context, File dataDir) {
        this.context = context;
        this.dataDir = dataDir;
    }

    /** Registers QQ's package for the test's application. */
    public static QqStandIn install() {
        return install(RuntimeEnvironment.getApplication());
    }

    public static QqStandIn install(Context context) {
        File dir = new File(context.getFilesDir().getParentFile().getParentFile(), "host-" + SnapshotCache.QQ_PACKAGE);
        dir.mkdirs();
        PackageInfo info = new PackageInfo();
        info.packageName = SnapshotCache.QQ_PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = SnapshotCache.QQ_PACKAGE;
        info.applicationInfo.dataDir = dir.getAbsolutePath();
        shadowOf(context.getPackageManager()).installPackage(info);
        try {
            String reported = context.getPackageManager().getApplicationInfo(SnapshotCache.QQ_PACKAGE, 0).dataDir;
            File dataDir = new File(reported != null ? reported : dir.getAbsolutePath());
            dataDir.mkdirs();
            return new QqStandIn(context, dataDir);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The account whose database folder is named key (e.g. "nt_qq_10001"); created with empty tables. */
    public Account account(String key) {
        return new Account(new File(new File(dataDir, SnapshotCache.ACCOUNT_DB_DIR), key));
    }

    /** The first chatpic root candidate in external storage, created. */
    public static File chatpicRoot() {
        File root = new File(Environment.getExternalStorageDirectory(), SnapshotCache.CHATPIC_ROOTS[0]);
        root.mkdirs();
        return root;
    }

    /**
     * Writes chatpic/kind/xx/md5[.ext] with size bytes and mtime seconds; kind is chatraw, chatimg
     * or chatthumb, xx the id's first two digits, ext may be null.
     */
    public static File cachedImage(String kind, String md5, String ext, int size, long mtimeSec) {
        File dir = new File(new File(chatpicRoot(), kind), md5.substring(0, 2));
        dir.mkdirs();
        File file = new File(dir, ext == null ? md5 : md5 + "." + ext);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        file.setLastModified(mtimeSec * 1000);
        return file;
    }

    /** A picture id (32 lowercase hex digits) made from n. */
    public static String md5(int n) {
        return String.format("%032x", n);
    }

    public static Body body() {
        return new Body();
    }

    /** One account's chat database. */
    public static final class Account {
        public final File dbFile;
        private long lastId;

        Account(File folder) {
            folder.mkdirs();
            dbFile = new File(folder, SnapshotCache.MSG_DB_NAME);
            String columns = " (" + SnapshotCache.COL_MSG_ID + " INTEGER PRIMARY KEY, " + SnapshotCache.COL_SEQ
                + " INTEGER, " + SnapshotCache.COL_CHAT_ID + " INTEGER, " + SnapshotCache.COL_TIME + " INTEGER, "
                + SnapshotCache.COL_SENDER_ID + " TEXT, " + SnapshotCache.COL_SENDER_NAME + " TEXT, "
                + SnapshotCache.COL_BODY + " BLOB)";
            try (SQLiteDatabase db = open()) {
                db.execSQL("CREATE TABLE IF NOT EXISTS " + SnapshotCache.GROUP_TABLE + " (" + SnapshotCache.COL_GROUP_ID
                    + " INTEGER PRIMARY KEY, " + SnapshotCache.COL_GROUP_NAME + " TEXT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS " + SnapshotCache.GROUP_MSG_TABLE + columns);
                db.execSQL("CREATE TABLE IF NOT EXISTS " + SnapshotCache.PRIVATE_MSG_TABLE + columns);
            }
        }

        private SQLiteDatabase open() {
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
            db.disableWriteAheadLogging();
            return db;
        }

        public Account group(long groupId, String name) {
            ContentValues values = new ContentValues();
            values.put(SnapshotCache.COL_GROUP_ID, groupId);
            values.put(SnapshotCache.COL_GROUP_NAME, name);
            try (SQLiteDatabase db = open()) {
                db.insertWithOnConflict(SnapshotCache.GROUP_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            return this;
        }

        /** Adds a group message; returns its id (ids and sequences count up from 1). */
        public long groupMessage(long groupId, long timeSec, String senderId, String senderName, byte[] body) {
            return message(SnapshotCache.GROUP_MSG_TABLE, groupId, timeSec, senderId, senderName, body);
        }

        public long privateMessage(long peerId, long timeSec, String senderId, String senderName, byte[] body) {
            return message(SnapshotCache.PRIVATE_MSG_TABLE, peerId, timeSec, senderId, senderName, body);
        }

        private long message(String table, long chatId, long timeSec, String senderId, String senderName, byte[] body) {
            long id = ++lastId;
            ContentValues values = new ContentValues();
            values.put(SnapshotCache.COL_MSG_ID, id);
            values.put(SnapshotCache.COL_SEQ, id);
            values.put(SnapshotCache.COL_CHAT_ID, chatId);
            values.put(SnapshotCache.COL_TIME, timeSec);
            values.put(SnapshotCache.COL_SENDER_ID, senderId);
            values.put(SnapshotCache.COL_SENDER_NAME, senderName);
            values.put(SnapshotCache.COL_BODY, body);
            try (SQLiteDatabase db = open()) {
                db.insertOrThrow(table, null, values);
            }
            return id;
        }
    }

    /**
     * A message body: top-level field 40800 elements, each with its type in 45002 (1 text in
     * 45101, 6 face in 47602, 2 picture with md5 in 45406, relation 45003 = 0 photo / 1 sticker,
     * extension 45419).
     */
    public static final class Body {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        public Body text(String text) {
            return element(new Field().varint(45002, 1).bytes(45101, utf8(text)));
        }

        public Body face(String text) {
            return element(new Field().varint(45002, 6).bytes(47602, utf8(text)));
        }

        public Body photo(String md5) {
            return element(new Field().varint(45002, 2).varint(45003, 0)
                .bytes(45406, HexFormat.of().parseHex(md5)).bytes(45419, utf8("jpg")));
        }

        public Body sticker(String md5) {
            return element(new Field().varint(45002, 2).varint(45003, 1)
                .bytes(45406, HexFormat.of().parseHex(md5)).bytes(45419, utf8("gif")));
        }

        /** An element of another type, with no content (e.g. 3 file, 99 unknown). */
        public Body other(int type) {
            return element(new Field().varint(45002, type));
        }

        public byte[] bytes() {
            return out.toByteArray();
        }

        private Body element(Field element) {
            byte[] data = element.out.toByteArray();
            Field.writeKey(out, 40800, 2);
            Field.writeVarint(out, data.length);
            out.write(data, 0, data.length);
            return this;
        }

        private static byte[] utf8(String text) {
            return text.getBytes(StandardCharsets.UTF_8);
        }
    }

    private static final class Field {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Field varint(int number, long value) {
            writeKey(out, number, 0);
            writeVarint(out, value);
            return this;
        }

        Field bytes(int number, byte[] data) {
            writeKey(out, number, 2);
            writeVarint(out, data.length);
            out.write(data, 0, data.length);
            return this;
        }

        static void writeKey(ByteArrayOutputStream out, int number, int wireType) {
            writeVarint(out, ((long) number << 3) | wireType);
        }

        static void writeVarint(ByteArrayOutputStream out, long value) {
            while ((value & ~0x7FL) != 0) {
                out.write((int) ((value & 0x7F) | 0x80));
                value >>>= 7;
            }
            out.write((int) value);
        }
    }
}
