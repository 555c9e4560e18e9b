/*
 * IOException for missing root access; ExtractTask tests for this type to choose its message.
 */
package app.export;

import java.io.IOException;

public final class RootUnavailableException extends IOException {
	public RootUnavailableException() {
		super("未获得ROOT权限");
	}
}
