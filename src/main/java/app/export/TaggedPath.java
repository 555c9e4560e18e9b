package app.export;

/**
 * Immutable path plus flag, as collected during cache restore.
 */
public final class TaggedPath {
    public final String path;
    public final boolean enabled;

    public TaggedPath(String path, boolean enabled) {
        this.path = path;
        this.enabled = enabled;
    }
}
