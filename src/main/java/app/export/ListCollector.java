/*
 * Appends each accepted object to the shared list. It casts the object to FileRecord when kind is
 * 0 and to String for any other kind, so an object of the wrong type throws ClassCastException and
 * is not added.
 */
package app.export;

import java.util.ArrayList;
import java.util.function.Consumer;

public final class ListCollector implements Consumer {
    public final int kind;
    public final ArrayList list;

    public ListCollector(ArrayList list, int kind) {
        this.kind = kind;
        this.list = list;
    }

    @Override
    public final void accept(Object x) {
        switch (kind) {
            case 0:
                list.add((FileRecord) x);
                break;
            default:
                list.add((String) x);
                break;
        }
    }
}
