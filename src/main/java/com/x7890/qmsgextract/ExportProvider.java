/*
 * Serves export text files read-only from the app's cache exports directory. resolveExportFile
 * requires each URI to have exactly one path segment naming group_N_N.txt or a _partN variant. It
 * also requires the file's canonical path to stay inside that directory. query reports only
 * display name and size, openFile opens files read-only, and insert, delete and update are
 * refused.
 */
package com.x7890.qmsgextract;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class ExportProvider extends ContentProvider {
@Override
public boolean onCreate() {
return true;
}
@Override
public Cursor query(Uri uri, String[] proj, String sel, String[] selArgs, String order) {
try {
File file = resolveExportFile(uri);
// With no projection, both openable columns are returned. Any other requested column is left null
// in the single row.
String[] columns = proj == null ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : proj;
MatrixCursor cursor = new MatrixCursor(columns);
Object[] row = new Object[columns.length];
for (int i = 0; i < columns.length; i++)
 if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i] = file.getName();
 else if (OpenableColumns.SIZE.equals(columns[i])) row[i] = file.length();
 cursor.addRow(row);
return cursor;
} catch (FileNotFoundException e) {
// An unresolvable URI yields an empty cursor instead of an exception.
return new MatrixCursor(proj == null ? new String[0] : proj);
}
}
@Override
public String getType(Uri uri) {
return "text/plain";
}
@Override
public Uri insert(Uri uri, ContentValues values) {
throw new UnsupportedOperationException();
}
@Override
public int delete(Uri uri, String sel, String[] selArgs) {
throw new UnsupportedOperationException();
}
@Override
public int update(Uri uri, ContentValues values, String sel, String[] selArgs) {
throw new UnsupportedOperationException();
}
@Override
public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
// Any mode other than exactly "r", such as "rw" or "w", is rejected.
if (!"r".equals(mode)) throw new FileNotFoundException("只允许读取导出文件");
return ParcelFileDescriptor.open(resolveExportFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
}
public final File resolveExportFile(Uri uri) throws FileNotFoundException {
if (uri.getPathSegments().size() != 1) throw new FileNotFoundException();
String name = uri.getLastPathSegment();
if (name == null || !name.matches("group_[0-9]+_[0-9]+(_part[0-9]+)?\\.txt")) throw new FileNotFoundException();
File dir = new File(getContext().getCacheDir(), "exports");
File file = new File(dir, name);
try {
String root = dir.getCanonicalPath();
// The canonical comparison catches symlinks that lead out of the directory. isFile also rejects
// directories and missing files.
if (!file.getCanonicalPath().startsWith(root + File.separator) || !file.isFile()) throw new FileNotFoundException();
return file;
} catch (IOException e) {
throw new FileNotFoundException();
}
}
}
