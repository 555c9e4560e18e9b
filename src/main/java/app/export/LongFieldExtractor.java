/*
 * Reads one long sort key from an element, where kind decides both the class the element is cast
 * to and which field is returned; an element of any other class throws ClassCastException.
 */
package app.export;

public final class LongFieldExtractor implements java.util.function.ToLongFunction{
    public final int kind;

    public LongFieldExtractor(final int kind){
        this.kind=kind;
    }

    @Override
    public final long applyAsLong(Object object){
        switch(kind){
            case 2:
            case 3:
                return ((ChatImageGroup)object).time;
            case 1:
                return ((FileRecord)object).mtime;
            case 0:
                return ((FilterRecordPair)object).filter.latestTime;
            case 4:
                return ((ChatTarget)object).lastExport;
            default:
                return ((ChatTarget)object).recordCount;
        }
    }
}
