/*
 * Holds one scan's items together with the owning account, the source file and its timestamp.
 * ScanTask reads includeAll to decide whether to stop after its first pass.
 */
package app.export;

import java.io.File;
import java.util.ArrayList;

public final class ScanResult {
	public ArrayList items = new ArrayList<>();
	public final Account owner;
	public final File file;
	public final long modified;
	public final boolean includeAll;

	public ScanResult(final Account u, final File f,
		   final long t, final boolean all) {
		owner = u;
		file = f;
		modified = t;
		includeAll = all;
	}
}
