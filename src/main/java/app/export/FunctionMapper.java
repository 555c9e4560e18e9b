package app.export;

/**
 * kind picks what is returned for the given object: 2 a new set, 3 a pair's filter key, 7 and 8 a
 * group's chatId, 11 a new IdFilter for the key. A mismatched object throws ClassCastException.
 */
public final class FunctionMapper implements java.util.function.Function{
    public final int kind;

    public FunctionMapper(final int kind){
        this.kind=kind;
    }

    @Override
    public final Object apply(Object object){
        switch(kind){
            case 2:
                return new java.util.HashSet<>();
            case 3:
                return ((FilterRecordPair)object).filter.key;
            case 7:
            case 8:
                return ((ChatImageGroup)object).chatId;
            case 11:
                return new IdFilter((String)object);
            default:
                throw new IllegalArgumentException("unknown kind " + kind);
        }
    }
}
