/**
 * Output waiting to be copied out by Deflater. Bits are packed least significant first, as
 * deflate sends them; bitCount bits wait in bits until a whole byte is made.
 */
class PendingBuffer {
    /**
     * Writes do not check room. A caller has to flush before buf can overrun, or
     * ArrayIndexOutOfBoundsException is thrown.
     */
    private byte[] buf;
    int start;
    int end;
    private int bits;
    int bitCount;

    PendingBuffer(int size) {
        buf = new byte[size];
    }

    /**
     * Least significant byte first, as a stored block's LEN and NLEN.
     */
    final void writeShort(int s) {
        buf[end++] = (byte) s;
        buf[end++] = (byte) (s >> 8);
    }

    /**
     * The zlib header and the Adler-32 trailer go most significant byte first.
     */
    final void writeShortMSB(int s) {
        buf[end++] = (byte) (s >> 8);
        buf[end++] = (byte) s;
    }

    final void writeBlock(byte[] block, int off, int len) {
        System.arraycopy(block, off, buf, end, len);
        end += len;
    }

    /**
     * Bits above bitCount are cleared first, since Deflater.reset clears only bitCount.
     */
    final void writeBits(int value, int count) {
        // value must have no bits above count. For example, 3 bits 101 followed by writeBits(1, 2)
        // give 01101 with bitCount 5.
        bits = (bits & ((1 << bitCount) - 1)) | (value << bitCount);
        bitCount += count;
        while (bitCount >= 8) {
            buf[end++] = (byte) bits;
            // The shift is unsigned, so no sign bits come in from the left.
            bits >>>= 8;
            bitCount -= 8;
        }
    }

    final void alignToByte() {
        // The partial byte goes out whole, so the next write starts on a byte boundary.
        if (bitCount > 0) {
            buf[end++] = (byte) bits;
            bitCount = 0;
        }
    }

    /**
     * Copies at most len whole bytes into out and returns how many were copied.
     */
    final int flush(byte[] out, int off, int len) {
        if (len > end - start) {
            len = end - start;
        }
        System.arraycopy(buf, start, out, off, len);
        start += len;
        // A drained buffer starts again at 0.
        if (start == end) {
            start = end = 0;
        }
        return len;
    }

    final boolean isFlushed() {
        return start == end;
    }
}
