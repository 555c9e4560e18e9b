package app.export;

/**
 * Reads base-128 varints from a byte array up to a given end index. Errors are reported through
 * the failed flag rather than by throwing an exception.
 */
public final class VarintReader {
    public final byte[] data;
    public int position;
    public boolean failed;

    public VarintReader(byte[] data) {
        this.data = data;
    }

    /**
     * Returns 0 on failure, which is also a valid result, so callers must check failed after every
     * call. Example: the bytes 0xAC 0x02 give 0x2C | 2<<7 = 300. In the tenth byte only bit 0 may
     * be set; anything higher would go past 64 bits.
     */
    public final long readVarint(int end) {
        long result = 0L;
        for (int shift = 0; shift < 70; shift += 7) {
            if (position >= end) {
                failed = true;
                return 0L;
            }
            int current = data[position++] & 0xff;
            if (shift == 63 && (current & 0xfe) != 0) {
                failed = true;
                return 0L;
            }
            result |= (long) (current & 0x7f) << shift;
            if (current < 128) {
                return result;
            }
        }
        failed = true;
        return 0L;
    }
}
