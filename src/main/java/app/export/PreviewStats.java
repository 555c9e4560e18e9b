package app.export;

public final class PreviewStats{
public String text;
/**
 * Elements of an unknown or absent type; excluded counts the known non-text ones.
 */
public int unsupported;
public int excluded;
}
