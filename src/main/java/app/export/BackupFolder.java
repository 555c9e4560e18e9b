/*
 * Describes one backup directory of a QqAccount, with its size, completeness flag and a ChatTarget
 * list that can be filled after construction.
 */
package app.export;

import java.io.File;
import java.util.ArrayList;

public final class BackupFolder {
    public final QqAccount owner;
    public final File dir;
    public final long size;
    public final boolean complete;
    public ArrayList<ChatTarget> entries = new ArrayList<>();

    public BackupFolder(QqAccount owner, File dir, long size, boolean complete) {
        this.owner = owner;
        this.dir = dir;
        this.size = size;
        this.complete = complete;
    }
}
