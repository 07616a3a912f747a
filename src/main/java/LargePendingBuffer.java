/**
 * A PendingBuffer sized at 65536 bytes, the size Deflater creates.
 */
final class LargePendingBuffer extends PendingBuffer {
    public LargePendingBuffer() {
        super(65536);
    }
}
