/*
 * A checked exception that carries nothing but its message text.
 */
package app.export;

public final class ExportException extends Exception {
    public ExportException(String message) {
        super(message);
    }
}
