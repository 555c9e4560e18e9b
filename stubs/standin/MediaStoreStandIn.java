package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Stand-in for the phone's media store (the "media" authority) in the Robolectric host: not the
 * real MediaStore provider. Robolectric's own resolver only records calls and keeps no file, so
 * this plain provider serves MediaStore.Downloads and MediaStore.Images.Media. Each row is kept in
 * an in-memory SQLite table with the columns the app writes and queries (_id, _display_name,
 * mime_type, relative_path, is_pending, owner_package_name), and each file lies where a phone keeps
 * it: RELATIVE_PATH's first segment names the public directory
 * (Environment.getExternalStoragePublicDirectory("Download"), "Pictures"...), the rest is the folder
 * under it, then DISPLAY_NAME. RELATIVE_PATH is stored with a trailing "/"; a clashing name becomes
 * "name (1).ext". An update sets column values only (it moves no file). Collection queries leave out pending
 * rows, as a phone does by default; operations on an item uri (collection/ID) see every row.
 * OWNER_PACKAGE_NAME is the inserting app's package unless the values name another one.
 * Tests call {@link #install()} once per test, before the code under test runs.
 */
public class MediaStoreStandIn extends ContentProvider {
    private static final String DOWNLOADS = "downloads", IMAGES = "images";
    private SQLiteDatabase db;

    /** Registers a fresh, empty stand-in for the "media" authority and returns it. */
    public static MediaStoreStandIn install() {
        return Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    /** The item's file (see the class note), or null when no such item exists. */
    public File fileOf(Uri uri) {
        try (Cursor c = db.rawQuery("SELECT relative_path, _display_name FROM files WHERE _id=?",
                new String[] {String.valueOf(ContentUris.parseId(uri))})) {
            return c.moveToFirst() ? new File(dirOf(c.getString(0)), c.getString(1)) : null;
        }
    }

    /** The public directory a relative path names: its first segment is the public folder (Download, Pictures...). */
    private static File dirOf(String rel) {
        int slash = rel.indexOf('/');
        return new File(Environment.getExternalStoragePublicDirectory(rel.substring(0, slash)), rel.substring(slash + 1));
    }

    @Override public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, collection TEXT NOT NULL,"
            + " _display_name TEXT, mime_type TEXT, relative_path TEXT, is_pending INTEGER DEFAULT 0, owner_package_name TEXT)");
        return true;
    }

    /** "downloads" or "images" from content://media/VOLUME/downloads[/ID] or .../images/media[/ID]. */
    private static String collection(Uri uri) {
        List<String> s = uri.getPathSegments();
        if (s.size() >= 2 && s.get(1).equals(DOWNLOADS)) return DOWNLOADS;
        if (s.size() >= 3 && s.get(1).equals(IMAGES) && s.get(2).equals("media")) return IMAGES;
        throw new IllegalArgumentException("Unsupported media uri " + uri);
    }

    private static boolean isItem(Uri uri) {
        List<String> s = uri.getPathSegments();
        return s.size() == (collection(uri).equals(DOWNLOADS) ? 3 : 4);
    }

    /** The where clause for uri + caller's selection, and its arguments. */
    private static Object[] where(Uri uri, String selection, String[] args) {
        StringBuilder w = new StringBuilder("collection=?");
        java.util.ArrayList<String> a = new java.util.ArrayList<>();
        a.add(collection(uri));
        if (isItem(uri)) { w.append(" AND _id=?"); a.add(uri.getLastPathSegment()); }
        else w.append(" AND is_pending=0");
        if (selection != null && !selection.isEmpty()) {
            w.append(" AND (").append(selection).append(')');
            if (args != null) a.addAll(java.util.Arrays.asList(args));
        }
        return new Object[] {w.toString(), a.toArray(new String[0])};
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        Object[] w = where(uri, selection, args);
        return db.query("files", projection, (String) w[0], (String[]) w[1], null, null, sortOrder);
    }

    @Override public String getType(Uri uri) {
        try (Cursor c = query(uri, new String[] {"mime_type"}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        v.put("collection", collection(uri));
        String rel = v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        if (rel == null) rel = collection(uri).equals(DOWNLOADS) ? Environment.DIRECTORY_DOWNLOADS : Environment.DIRECTORY_PICTURES;
        if (!rel.endsWith("/")) rel += "/";
        v.put(MediaStore.MediaColumns.RELATIVE_PATH, rel);
        if (!v.containsKey(MediaStore.MediaColumns.OWNER_PACKAGE_NAME))
            v.put(MediaStore.MediaColumns.OWNER_PACKAGE_NAME, getContext().getPackageName());
        if (!v.containsKey(MediaStore.MediaColumns.IS_PENDING)) v.put(MediaStore.MediaColumns.IS_PENDING, 0);
        File dir = dirOf(rel);
        String name = v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
        for (int n = 1; new File(dir, name).exists(); n++) name = base + " (" + n + ")" + ext;
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) return null;
            if (!new File(dir, name).createNewFile()) return null;
        } catch (IOException e) {
            return null;
        }
        long id = db.insert("files", null, v);
        if (id < 0) return null;
        Uri item = ContentUris.withAppendedId(uri, id);
        // The resolver's own stream path wraps the provider's ParcelFileDescriptor, which this JVM
        // host cannot close; the streams are therefore handed over directly. They are null once
        // the item is deleted (openInputStream/openOutputStream then return null).
        ShadowContentResolver r = Shadows.shadowOf(getContext().getContentResolver());
        r.registerInputStreamSupplier(item, () -> {
            File f = fileOf(item);
            try { return f == null ? null : new FileInputStream(f); } catch (IOException e) { return null; }
        });
        r.registerOutputStreamSupplier(item, () -> {
            File f = fileOf(item);
            try { return f == null ? null : new FileOutputStream(f); } catch (IOException e) { return null; }
        });
        return item;
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        Object[] w = where(uri, selection, args);
        return db.update("files", values, (String) w[0], (String[]) w[1]);
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        Object[] w = where(uri, selection, args);
        try (Cursor c = db.query("files", new String[] {"relative_path", "_display_name"}, (String) w[0], (String[]) w[1], null, null, null)) {
            while (c.moveToNext()) new File(dirOf(c.getString(0)), c.getString(1)).delete();
        }
        return db.delete("files", (String) w[0], (String[]) w[1]);
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = isItem(uri) ? fileOf(uri) : null;
        if (f == null) throw new FileNotFoundException("No media item " + uri);
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
    }
}
