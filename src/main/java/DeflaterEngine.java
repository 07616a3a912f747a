/**
 * LZ77 over a 32 KiB window with hash chains (RFC 1951), with lazy matching: a match is taken
 * only when the match one byte later is not longer. Literals and matches go to a BitWriter.
 */
final class DeflaterEngine {
    private static final int WSIZE = 1 << 15;
    private static final int WMASK = WSIZE - 1;
    private static final int HASH_SIZE = 1 << 15;
    private static final int HASH_MASK = HASH_SIZE - 1;
    /**
     * Three shifts move a byte out of the 15-bit hash, so it covers the last three bytes.
     */
    private static final int HASH_SHIFT = 5;
    private static final int MIN_MATCH = 3;
    private static final int MAX_MATCH = 258;
    /**
     * This is 262 bytes: room for a longest match plus the bytes that hash the string after it.
     */
    private static final int MIN_LOOKAHEAD = MAX_MATCH + MIN_MATCH + 1;
    /**
     * 32768 - 262 = 32506.
     */
    private static final int MAX_DIST = WSIZE - MIN_LOOKAHEAD;
    /**
     * A match of only 3 bytes further away than this costs more than three literals.
     */
    private static final int TOO_FAR = 4096;
    /**
     * The pending buffer less a stored block's header.
     */
    private static final int MAX_BLOCK = 65536 - 5;

    // Per level: shorten the chain once a match this long is found, lazy only below this
    // length, stop at this length, and follow the chain this far. Level 0 stores.
    private static final int[] GOOD_LENGTH = { 0, 4, 4, 4, 4, 8, 8, 8, 32, 32 };
    private static final int[] MAX_LAZY = { 0, 4, 5, 6, 4, 16, 16, 32, 128, 258 };
    private static final int[] NICE_LENGTH = { 0, 8, 16, 32, 16, 32, 128, 128, 258, 258 };
    private static final int[] MAX_CHAIN = { 0, 4, 8, 32, 16, 32, 128, 256, 1024, 4096 };

    private PendingBuffer pending;
    private BitWriter huffman;
    private Adler32Checksum adler = new Adler32Checksum();

    private int level;

    /**
     * Two window sizes, so the previous 32 KiB stay for matches while the next are read.
     */
    private byte[] window = new byte[2 * WSIZE];

    /**
     * Positions (unsigned) of the newest string per hash and of the one before it per
     * position; 0 ends a chain, so position 0 is never used.
     */
    private short[] head = new short[HASH_SIZE];
    private short[] prev = new short[WSIZE];

    private int insH;
    private int strstart;
    private int lookahead;
    private int blockStart;
    private int matchStart;
    private int matchLen;

    /**
     * The byte before strstart still waits to be sent as a literal.
     */
    private boolean prevAvailable;

    private byte[] input;
    private int inputOff;
    private int inputEnd;

    DeflaterEngine(PendingBuffer pending) {
        this.pending = pending;
        huffman = new BitWriter(pending);
    }

    /**
     * Only the default strategy (0), the one Deflater passes, is written.
     */
    final void setStrategy(int strategy) {
    }

    final void reset() {
        huffman.reset();
        adler.reset();
        // Position 0 ends a hash chain, so data starts at 1.
        blockStart = strstart = 1;
        lookahead = 0;
        prevAvailable = false;
        // A length of 2 means no match is held.
        matchLen = MIN_MATCH - 1;
        inputOff = inputEnd = 0;
        for (int i = 0; i < HASH_SIZE; i++) {
            head[i] = 0;
        }
        for (int i = 0; i < WSIZE; i++) {
            prev[i] = 0;
        }
    }

    final void setLevel(int lvl) {
        level = lvl;
    }

    final int getAdler() {
        return (int) adler.getValue();
    }

    final void resetAdler() {
        adler.reset();
    }

    final boolean needsInput() {
        return inputOff == inputEnd;
    }

    final void setInput(byte[] buf, int off, int len) {
        input = buf;
        inputOff = off;
        inputEnd = off + len;
    }

    /**
     * Writes at most one block a call, while the pending buffer is empty; returns false when
     * no more can be done without input, or after the last block.
     */
    final boolean deflate(boolean flush, boolean finish) {
        boolean progress;
        do {
            fillWindow();
            // Only once all input is in the window may the block be cut short.
            boolean canFlush = flush && needsInput();
            progress = level == 0 ? deflateStored(canFlush, finish) : deflateSlow(canFlush, finish);
        } while (pending.isFlushed() && progress);
        return progress;
    }

    private void fillWindow() {
        // The slide happens once strstart reaches 32768 + 32506.
        if (strstart >= WSIZE + MAX_DIST) {
            slideWindow();
        }
        if (lookahead < MIN_LOOKAHEAD && inputOff < inputEnd) {
            // This fills up to the end of the window, at most the input left.
            int more = 2 * WSIZE - lookahead - strstart;
            if (more > inputEnd - inputOff) {
                more = inputEnd - inputOff;
            }
            System.arraycopy(input, inputOff, window, strstart + lookahead, more);
            // The checksum covers the uncompressed bytes as they enter the window.
            adler.update(input, inputOff, more);
            inputOff += more;
            lookahead += more;
        }
        if (lookahead >= MIN_MATCH) {
            // This primes the hash with the first two bytes; insertString adds the third.
            insH = ((window[strstart] & 0xff) << HASH_SHIFT) ^ (window[strstart + 1] & 0xff);
        }
    }

    /**
     * Moves the upper half of the window down; chain positions that fall out become 0.
     */
    private void slideWindow() {
        System.arraycopy(window, WSIZE, window, 0, WSIZE);
        matchStart -= WSIZE;
        strstart -= WSIZE;
        blockStart -= WSIZE;
        for (int i = 0; i < HASH_SIZE; i++) {
            int m = head[i] & 0xffff;
            // Positions below WSIZE have left the window, and 0 ends their chains.
            head[i] = (short) (m >= WSIZE ? m - WSIZE : 0);
        }
        for (int i = 0; i < WSIZE; i++) {
            int m = prev[i] & 0xffff;
            prev[i] = (short) (m >= WSIZE ? m - WSIZE : 0);
        }
    }

    /**
     * Adds the string at strstart to its hash chain and returns the previous head of it.
     */
    private int insertString() {
        insH = ((insH << HASH_SHIFT) ^ (window[strstart + MIN_MATCH - 1] & 0xff)) & HASH_MASK;
        int match = head[insH] & 0xffff;
        // prev is indexed modulo WSIZE, so each half of the window reuses the same slots.
        prev[strstart & WMASK] = (short) match;
        head[insH] = (short) strstart;
        return match;
    }

    /**
     * Follows the chain from curMatch for a match longer than matchLen; sets matchStart and
     * matchLen and returns true when one is found.
     */
    private boolean findLongestMatch(int curMatch) {
        int chain = MAX_CHAIN[level];
        if (matchLen >= GOOD_LENGTH[level]) {
            // Once a good match is held, the chain is searched a quarter as far. At level 6 that
            // is 128 down to 32.
            chain >>= 2;
        }
        int maxLen = Math.min(MAX_MATCH, lookahead);
        int niceLen = Math.min(NICE_LENGTH[level], maxLen);
        // Candidates at or below this position are farther than MAX_DIST.
        int limit = Math.max(strstart - MAX_DIST, 0);
        // Only matches of 3 or more bytes can replace the best.
        int bestLen = Math.max(matchLen, MIN_MATCH - 1);
        boolean found = false;
        do {
            int len = 0;
            // maxLen is no larger than lookahead, so only bytes already read are compared.
            while (len < maxLen && window[curMatch + len] == window[strstart + len]) {
                len++;
            }
            if (len > bestLen) {
                matchStart = curMatch;
                bestLen = len;
                found = true;
                if (len >= niceLen) {
                    break;
                }
            }
            curMatch = prev[curMatch & WMASK] & 0xffff;
        } while (curMatch > limit && --chain != 0);
        matchLen = bestLen;
        return found;
    }

    /**
     * Level 0: the input is written as it is, in blocks of at most MAX_BLOCK bytes. A block is
     * written before it could leave the window.
     */
    private boolean deflateStored(boolean flush, boolean finish) {
        if (!flush && lookahead == 0) {
            return false;
        }
        strstart += lookahead;
        lookahead = 0;
        int storedLength = strstart - blockStart;
        // Bytes are held until the block nears MAX_DIST, unless a flush cuts the block short.
        if (storedLength < MAX_DIST && !flush) {
            return true;
        }
        boolean lastBlock = finish;
        // Anything beyond MAX_BLOCK goes in a later call, so this block cannot be the last.
        if (storedLength > MAX_BLOCK) {
            storedLength = MAX_BLOCK;
            lastBlock = false;
        }
        huffman.flushStoredBlock(window, blockStart, storedLength, lastBlock);
        blockStart += storedLength;
        // This returns false once the last block is written.
        return !lastBlock;
    }

    private boolean deflateSlow(boolean flush, boolean finish) {
        // Without a flush, a full lookahead is needed, so a match is never cut short for lack of
        // input.
        if (lookahead < MIN_LOOKAHEAD && !flush) {
            return false;
        }
        while (lookahead >= MIN_LOOKAHEAD || flush) {
            // lookahead reaches 0 only on a flush: the waiting literal is sent and the block is
            // written, marked last when finishing.
            if (lookahead == 0) {
                if (prevAvailable) {
                    huffman.tallyLit(window[strstart - 1] & 0xff);
                }
                prevAvailable = false;
                huffman.flushBlock(window, blockStart, strstart - blockStart, finish);
                blockStart = strstart;
                return false;
            }

            int prevLen = matchLen;
            int prevMatch = matchStart;
            // 0, the end of a chain, where fewer than three bytes are left to hash.
            int hashHead = lookahead >= MIN_MATCH ? insertString() : 0;
            // The next match is searched only while the held match is shorter than MAX_LAZY.
            if (hashHead != 0 && strstart - hashHead <= MAX_DIST && prevLen < MAX_LAZY[level]
                    && findLongestMatch(hashHead)) {
                // A 3-byte match farther than TOO_FAR is dropped.
                if (matchLen == MIN_MATCH && strstart - matchStart > TOO_FAR) {
                    matchLen = MIN_MATCH - 1;
                }
            } else {
                matchLen = MIN_MATCH - 1;
            }

            boolean full;
            if (prevLen >= MIN_MATCH && matchLen <= prevLen) {
                // The match at strstart - 1 is no shorter: send it and hash the strings it covers.
                full = huffman.tallyDist(strstart - 1 - prevMatch, prevLen);
                // For example, a 5-byte match at 100 with strstart 101 gives an end of 104.
                // strstart moves to 104 and lookahead drops by 3.
                int end = strstart - 1 + prevLen;
                while (++strstart < end) {
                    // A string is hashed only where three bytes remain.
                    if (--lookahead >= MIN_MATCH) {
                        insertString();
                    }
                }
                lookahead--;
                prevAvailable = false;
                matchLen = MIN_MATCH - 1;
            } else {
                // The byte before strstart goes out as a literal; the current byte now waits.
                full = prevAvailable && huffman.tallyLit(window[strstart - 1] & 0xff);
                prevAvailable = true;
                strstart++;
                lookahead--;
            }

            if (full) {
                // The block covers what is counted: all but a literal still waiting.
                int len = strstart - blockStart - (prevAvailable ? 1 : 0);
                huffman.flushBlock(window, blockStart, len, false);
                blockStart += len;
                return true;
            }
        }
        return true;
    }
}
