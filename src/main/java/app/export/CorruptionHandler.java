/*
 * Turns every corruption report from the SQLCipher database into a thrown SQLiteException with a
 * fixed message, without attaching the exception that was passed in.
 */
package app.export;

import android.database.sqlite.SQLiteException;

import net.zetetic.database.DatabaseErrorHandler;
import net.zetetic.database.sqlcipher.SQLiteDatabase;

public final class CorruptionHandler implements DatabaseErrorHandler {
    @Override
    public final void onCorruption(SQLiteDatabase database, SQLiteException e) {
        throw new SQLiteException("聊天记录数据库损坏");
    }
}
