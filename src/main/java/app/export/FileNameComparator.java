package app.export;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by name, ascending; for batch_<millis> folders that is oldest first. Kind 0 lists
 * the image trash, kind 1 orders the export-trash restore; both sort the same way.
 */
public final class FileNameComparator implements Comparator<File> {
    public final int kind;

    public FileNameComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(File a, File b) {
        return a.getName().compareTo(b.getName());
    }
}
