/*
 * Pairs a name with a date in milliseconds; only size is mutable, starting at 0.
 */
package app.export;

public final class FileEntry {
	public long size;
	public final long dateMillis;
	public final String name;

	public FileEntry(final long m, final String n) {
		dateMillis = m;
		name = n;
	}
}
