package app.export;

import java.io.File;
import java.util.ArrayList;

/**
 * A finished text export: the main file holds the whole text and parts the files to save or
 * share (the main file itself when there is one part). Times are in seconds; time, sequence and
 * id name the newest message taken, the next export starts after it.
 */
public final class ExportResult {
    public File path;
    public final ArrayList<File> parts = new ArrayList<>();
    public long characters;
    public int messages;
    public int excluded;
    public int unsupported;
    public int parseErrors;
    public boolean lengthStopped;
    public long earliest;
    public long latest;
    public long time;
    public long sequence;
    public long id;
}
