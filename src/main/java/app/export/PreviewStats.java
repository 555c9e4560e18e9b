package app.export;

public final class PreviewStats{
public String label;
/**
 * An int, so totals above Integer.MAX_VALUE bytes do not fit.
 */
public int totalBytes;
public int count;
}
