package app.export;

/**
 * One QQ account on the device, keyed by the name of its chat database folder, which is also the
 * key of its settings, snapshots and export history.
 */
public final class QqAccount {
    public final String dbFileName;
    /** Absolute path of the account's chat database in QQ's data directory. */
    public final String dbPath;

    public QqAccount(String dbFileName, String dbPath) {
        this.dbFileName = dbFileName;
        this.dbPath = dbPath;
    }

    public String getDbFileName() {
        return dbFileName;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof QqAccount && ((QqAccount) other).dbFileName.equals(dbFileName);
    }

    @Override
    public int hashCode() {
        return dbFileName.hashCode();
    }

    /** The spinner label. */
    @Override
    public String toString() {
        return dbFileName;
    }
}
