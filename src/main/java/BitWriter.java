/**
 * Writes deflate blocks (RFC 1951) from the literals and matches that DeflaterEngine counts, as
 * stored, fixed Huffman or dynamic Huffman, whichever is shortest.
 */
final class BitWriter {
    /**
     * Symbols in one block; frequencies are shorts, so a block must stay below 32768.
     */
    private static final int BUFSIZE = 16384;

    private static final int EOF_SYMBOL = 256;

    /**
     * The order in which the bit-length code lengths are sent.
     */
    private static final int[] BL_ORDER = { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2,
            14, 1, 15 };

    private static final short[] staticLCodes = new short[286];
    private static final byte[] staticLLength = new byte[286];
    private static final short[] staticDCodes = new short[30];
    private static final byte[] staticDLength = new byte[30];

    static {
        // Fixed codes, RFC 1951 3.2.6: 0-143 take 8 bits, 144-255 9, 256-279 7, 280-287 8.
        int i = 0;
        while (i < 144) {
            // A code is shifted into the top of 16 bits before reversal, so it lands in the low
            // bits. For example, literal 0 has the 8-bit code 0x30, so 0x3000 reverses to 0x000C.
            staticLCodes[i] = bitReverse((0x030 + i) << 8);
            staticLLength[i++] = 8;
        }
        while (i < 256) {
            // Literal 144 has the 9-bit code 0x190, so 9 bits are shifted up by 7.
            staticLCodes[i] = bitReverse((0x190 - 144 + i) << 7);
            staticLLength[i++] = 9;
        }
        while (i < 280) {
            // Codes 256 to 279 are 0 to 23 in 7 bits, shifted up by 9.
            staticLCodes[i] = bitReverse((i - 256) << 9);
            staticLLength[i++] = 7;
        }
        // Only 280 to 285 are built, since symbols 286 and 287 never occur.
        while (i < 286) {
            staticLCodes[i] = bitReverse((0x0c0 - 280 + i) << 8);
            staticLLength[i++] = 8;
        }
        for (i = 0; i < 30; i++) {
            // All 30 distance codes are 5 bits, shifted up by 11.
            staticDCodes[i] = bitReverse(i << 11);
            staticDLength[i] = 5;
        }
    }

    PendingBuffer pending;
    private HuffmanTree literalTree;
    private HuffmanTree distTree;
    private HuffmanTree blTree;

    /**
     * Per symbol: the distance of a match, or 0 for a literal; and the literal, or the match
     * length less 3.
     */
    private short[] dBuf;
    private byte[] lBuf;
    private int lastLit;

    /**
     * Extra bits of the lengths and distances counted so far.
     */
    private int extraBits;

    BitWriter(PendingBuffer pending) {
        this.pending = pending;
        // These are RFC 1951's sizes: 286, 30 and 19 symbols, longest codes of 15, 15 and 7 bits,
        // and a header that lists at least 257, 1 and 4 codes.
        literalTree = new HuffmanTree(this, 286, 257, 15);
        distTree = new HuffmanTree(this, 30, 1, 15);
        blTree = new HuffmanTree(this, 19, 4, 7);
        dBuf = new short[BUFSIZE];
        lBuf = new byte[BUFSIZE];
    }

    /**
     * The 16-bit value bit-reversed, so that a code's first bit is sent first.
     */
    static short bitReverse(int value) {
        int reversed = 0;
        for (int i = 0; i < 16; i++) {
            reversed = (reversed << 1) | (value & 1);
            value >>= 1;
        }
        return (short) reversed;
    }

    final void reset() {
        lastLit = 0;
        extraBits = 0;
        literalTree.reset();
        distTree.reset();
        blTree.reset();
    }

    /**
     * len is the match length less 3 (0 to 255); lengths 3 to 10 have codes 257 to 264, and
     * each later group of four codes covers twice the lengths of the one before.
     */
    private static int lengthCode(int len) {
        // Length 258 has its own code 285 with no extra bits. The doubling loop would give 284 for
        // it.
        if (len == 255) {
            return 285;
        }
        int code = 257;
        while (len >= 8) {
            code += 4;
            len >>= 1;
        }
        // For example, length 13 gives len 10, one halving gives 261 + 5 = 266, and 13 and 14
        // share that code.
        return code + len;
    }

    private static int lengthExtraBits(int code) {
        // For example, code 265 takes 1 extra bit, 269 takes 2 and 281 takes 5.
        return code < 265 || code == 285 ? 0 : (code - 261) / 4;
    }

    /**
     * dist is the distance less 1; each later pair of codes covers twice the distances.
     */
    private static int distCode(int dist) {
        int code = 0;
        while (dist >= 4) {
            code += 2;
            dist >>= 1;
        }
        // For example, distance 6 gives dist 5, one halving gives 2 + 2 = 4, and 5 and 6 share
        // that code.
        return code + dist;
    }

    private static int distExtraBits(int code) {
        // For example, code 4 takes 1 extra bit and code 29 takes 13.
        return code < 4 ? 0 : code / 2 - 1;
    }

    /**
     * Returns true when the block is full and has to be flushed.
     */
    final boolean tallyLit(int lit) {
        // A distance of 0 marks a literal; a match's distance is at least 1.
        dBuf[lastLit] = 0;
        lBuf[lastLit++] = (byte) lit;
        literalTree.frequencies[lit]++;
        return lastLit == BUFSIZE;
    }

    final boolean tallyDist(int dist, int len) {
        // The value is read back with & 0xffff, so a distance of 32768 or more still round-trips
        // through the short.
        dBuf[lastLit] = (short) dist;
        lBuf[lastLit++] = (byte) (len - 3);
        int lc = lengthCode(len - 3);
        literalTree.frequencies[lc]++;
        extraBits += lengthExtraBits(lc);
        int dc = distCode(dist - 1);
        distTree.frequencies[dc]++;
        extraBits += distExtraBits(dc);
        return lastLit == BUFSIZE;
    }

    private void compressBlock() {
        for (int i = 0; i < lastLit; i++) {
            int litlen = lBuf[i] & 0xff;
            int dist = dBuf[i] & 0xffff;
            if (dist == 0) {
                literalTree.writeCode(litlen);
            } else {
                int code = lengthCode(litlen);
                literalTree.writeCode(code);
                int bits = lengthExtraBits(code);
                // The extra bits are the low bits of the length less 3. Code 285 takes 0 bits, so
                // the mask is 0.
                pending.writeBits(litlen & ((1 << bits) - 1), bits);
                // Distance extra bits come from the distance less 1. For example, distance 6 sends
                // code 4 and extra bit 1.
                code = distCode(--dist);
                distTree.writeCode(code);
                bits = distExtraBits(code);
                pending.writeBits(dist & ((1 << bits) - 1), bits);
            }
        }
        literalTree.writeCode(EOF_SYMBOL);
    }

    final void flushStoredBlock(byte[] stored, int off, int len, boolean lastBlock) {
        // The header is BFINAL with BTYPE 00. LEN then has to start on a byte boundary.
        pending.writeBits(lastBlock ? 1 : 0, 3);
        pending.alignToByte();
        pending.writeShort(len);
        // NLEN is the ones' complement of LEN, and writeShort keeps only its low 16 bits.
        pending.writeShort(~len);
        pending.writeBlock(stored, off, len);
        // The counted symbols are dropped, because a stored block carries the bytes themselves.
        reset();
    }

    /**
     * Writes the block counted so far; its input stands at stored[off..off+len), and off is
     * negative when the window has moved past it, so that it cannot be stored.
     */
    final void flushBlock(byte[] stored, int off, int len, boolean lastBlock) {
        // End-of-block is counted once, so it gets a code in the tree.
        literalTree.frequencies[EOF_SYMBOL]++;

        literalTree.buildTree();
        distTree.buildTree();
        literalTree.countLengthCodes(blTree);
        distTree.countLengthCodes(blTree);
        blTree.buildTree();
        int blCount = 19;
        // Trailing zero lengths in BL_ORDER are left out, but HCLEN keeps at least 4.
        while (blCount > 4 && blTree.codeLengths[BL_ORDER[blCount - 1]] == 0) {
            blCount--;
        }
        // Header bits, HLIT, HDIST, HCLEN, the bit-length code lengths and the repeat codes'
        // extra bits.
        int dynamicCost = 3 + 14 + blCount * 3 + blTree.computeCost() + blTree.frequencies[16] * 2
                + blTree.frequencies[17] * 3 + blTree.frequencies[18] * 7
                + literalTree.computeCost() + distTree.computeCost() + extraBits;

        int staticCost = 3 + extraBits;
        for (int i = 0; i < 286; i++) {
            staticCost += literalTree.frequencies[i] * staticLLength[i];
        }
        for (int i = 0; i < 30; i++) {
            staticCost += distTree.frequencies[i] * staticDLength[i];
        }

        int last = lastBlock ? 1 : 0;
        // A stored block costs len bytes plus 4 for LEN and NLEN. The bit costs are turned into
        // bytes with >> 3.
        if (off >= 0 && len + 4 < Math.min(staticCost, dynamicCost) >> 3) {
            flushStoredBlock(stored, off, len, lastBlock);
            return;
        }
        if (staticCost <= dynamicCost) {
            // Bits go least significant first, so 2 + last sends BFINAL and then BTYPE 01. 4 +
            // last sends BTYPE 10.
            pending.writeBits(2 + last, 3);
            literalTree.setCodes(staticLCodes, staticLLength);
            distTree.setCodes(staticDCodes, staticDLength);
        } else {
            pending.writeBits(4 + last, 3);
            blTree.assignCodes();
            literalTree.assignCodes();
            distTree.assignCodes();
            // The counts are sent less their minimums of 257, 1 and 4.
            pending.writeBits(literalTree.codeCount - 257, 5);
            pending.writeBits(distTree.codeCount - 1, 5);
            pending.writeBits(blCount - 4, 4);
            for (int i = 0; i < blCount; i++) {
                pending.writeBits(blTree.codeLengths[BL_ORDER[i]], 3);
            }
            literalTree.writeLengthCodes(blTree);
            distTree.writeLengthCodes(blTree);
        }
        compressBlock();
        reset();
    }
}
