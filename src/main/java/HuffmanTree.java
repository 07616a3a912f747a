/**
 * Builds a length-limited Huffman code for one alphabet and writes symbols and its own code-length
 * table through a shared BitWriter. Callers fill frequencies, call buildTree to get codeLengths
 * and codeCount, then call assignCodes to turn the lengths into canonical codes, after which
 * writeCode emits symbols; setCodes installs ready-made tables instead. countLengthCodes and
 * writeLengthCodes run-length encode this tree's lengths against a second tree, the first to
 * gather that tree's frequencies and the second to write, so both must walk the lengths
 * identically.
 */
final class HuffmanTree {
    short[] frequencies;
    private short[] codes;
    byte[] codeLengths;
    private int[] lengthCounts;
    private int minCodeCount;
    int codeCount;
    private int maxBits;
    private BitWriter writer;

    /**
     * elems is the number of symbols, mincount the smallest codeCount to send, and maxbits the
     * longest code allowed; lengthCounts is indexed by length minus one.
     */
    HuffmanTree(BitWriter writer, int elems, int mincount, int maxbits) {
        this.writer = writer;
        minCodeCount = mincount;
        maxBits = maxbits;
        frequencies = new short[elems];
        lengthCounts = new int[maxbits];
    }

    final void reset() {
        for (int i = 0; i < frequencies.length; i++) {
            frequencies[i] = 0;
        }
        // writeCode and computeCost need these tables; after reset they exist again only once
        // buildTree and assignCodes, or setCodes, have run.
        codes = null;
        codeLengths = null;
    }

    final void writeCode(int i) {
        // The mask drops the sign extension of the short code; codes arrive already bit-reversed
        // from assignCodes.
        writer.pending.writeBits(codes[i] & 65535, codeLengths[i]);
    }

    final void setCodes(short[] tcodes, byte[] tlengths) {
        codes = tcodes;
        codeLengths = tlengths;
    }

    /**
     * Canonical codes: nextCode holds the next free code for each length, left-aligned in 16
     * bits. With one code of length 1 and two of length 2, the starts are 0x0000 and 0x8000,
     * giving codes 0, 10 and 11.
     */
    public final void assignCodes() {
        int[] nextCode = new int[maxBits];
        int code = 0;
        codes = new short[frequencies.length];
        for (int n = 0; n < maxBits; n++) {
            nextCode[n] = code;
            // Each code of length n+1 takes 1 << (15 - n) of the 16-bit space, so the next length
            // starts after them.
            code += lengthCounts[n] << (15 - n);
        }
        for (int n = 0; n < codeCount; n++) {
            int bits = codeLengths[n];
            if (bits > 0) {
                codes[n] = BitWriter.bitReverse(nextCode[bits - 1]);
                nextCode[bits - 1] += 1 << (16 - bits);
            }
        }
    }

    /**
     * tree holds child pairs: leaves first, internal nodes after them, root last. Lengths deeper
     * than maxBits are clipped, and overflow counts how many were clipped.
     */
    private void buildLengths(int[] tree) {
        codeLengths = new byte[frequencies.length];
        int numNodes = tree.length / 2;
        // A full binary tree with L leaves has 2L - 1 nodes, so 5 nodes mean 3 leaves.
        int numLeafs = (numNodes + 1) / 2;
        int overflow = 0;

        for (int i = 0; i < maxBits; i++) {
            lengthCounts[i] = 0;
        }

        int[] codeDepths = new int[numNodes];
        codeDepths[numNodes - 1] = 0;

        // Nodes are created after their children, so walking down from the root, the last node,
        // sets each parent's depth before its children are read.
        for (int i = numNodes - 1; i >= 0; i--) {
            if (tree[i * 2 + 1] != -1) {
                int bits = codeDepths[i] + 1;
                if (bits > maxBits) {
                    bits = maxBits;
                    overflow++;
                }
                codeDepths[tree[i * 2]] = bits;
                codeDepths[tree[i * 2 + 1]] = bits;
            } else {
                int bits = codeDepths[i];
                lengthCounts[bits - 1]++;
                codeLengths[tree[i * 2]] = (byte) codeDepths[i];
            }
        }
        if (overflow == 0)
            return;

        int i = maxBits - 1;
        // Each step moves one code from length i to i + 1, which frees code space and lowers
        // overflow, until overflow reaches zero or below.
        do {
            while (lengthCounts[--i] == 0) {
            }
            do {
                lengthCounts[i]--;
                lengthCounts[++i]++;
                overflow -= 1 << (maxBits - 1 - i);
            } while (overflow > 0 && i < maxBits - 1);
        } while (overflow > 0);

        lengthCounts[maxBits - 1] += overflow;
        lengthCounts[maxBits - 2] -= overflow;

        // Lengths are handed out again, longest first, to leaves in the order their parents were
        // created, so the leaves merged earliest, those with the lowest frequencies, get the
        // longest codes.
        int nodePtr = 2 * numLeafs;
        for (int bits = maxBits; bits != 0; bits--) {
            int n = lengthCounts[bits - 1];
            while (n > 0) {
                int childPtr = 2 * tree[nodePtr++];
                if (tree[childPtr + 1] == -1) {
                    codeLengths[tree[childPtr]] = (byte) bits;
                    n--;
                }
            }
        }
    }

    final void buildTree() {
        int numSymbols = frequencies.length;
        // Used symbols go into a min-heap ordered by frequency and are sifted up as they are
        // inserted.
        int[] heap = new int[numSymbols];
        int parent;
        int heapLen = 0;
        int maxCode = 0;
        for (int n = 0; n < numSymbols; n++) {
            int freq = frequencies[n];
            if (freq != 0) {
                int pos = heapLen++;
                int ppos;
                while (pos > 0
                        && frequencies[heap[ppos = (pos - 1) / 2]] > freq) {
                    heap[pos] = heap[ppos];
                    pos = ppos;
                }
                heap[pos] = n;
                maxCode = n;
            }
        }
        // At least two leaves are needed: with no used symbol, symbols 1 and 2 are added; with
        // only symbol 5 used, symbol 0 is added.
        while (heapLen < 2) {
            int node = maxCode < 2 ? ++maxCode : 0;
            heap[heapLen++] = node;
        }
        // codeCount covers the highest used symbol and is never below minCodeCount.
        this.codeCount = Math.max(maxCode + 1, minCodeCount);
        int numLeafs = heapLen;
        // childs has one pair for each of the 2L - 1 nodes; values hold frequency << 8 plus
        // subtree depth in the low byte, so among equal frequencies the shallower subtree sorts
        // first.
        int[] childs = new int[4 * heapLen - 2];
        int[] values = new int[2 * heapLen - 1];
        int numNodes = numLeafs;
        for (int i = 0; i < heapLen; i++) {
            int node = heap[i];
            childs[2 * i] = node;
            childs[2 * i + 1] = -1;
            values[i] = (frequencies[node] << 8);
            heap[i] = i;
        }
        do {
            // Removes the smallest node: the hole at the root sinks to a leaf along the smaller
            // children, then the last entry sifts up into it.
            int first = heap[0];
            int last = heap[--heapLen];
            int ppos = 0;
            int path = 1;

            while (path < heapLen) {
                if (path + 1 < heapLen && values[heap[path]] > values[heap[path + 1]]) {
                    path++;
                }
                heap[ppos] = heap[path];
                ppos = path;
                path = path * 2 + 1;
            }

            int lastVal = values[last];
            while (ppos > 0
                    && values[heap[parent = (ppos - 1) / 2]] > lastVal) {
                heap[ppos] = heap[parent];
                ppos = parent;
            }
            heap[ppos] = last;

            // The new minimum is not removed; the merged node replaces it at the root and is
            // sifted the same way.
            int second = heap[0];

            last = numNodes++;
            childs[2 * last] = first;
            childs[2 * last + 1] = second;
            int mindepth = Math.min(values[first] & 255, values[second] & 255);
            // The sum minus the smaller depth plus one keeps the summed frequency and sets the
            // depth to the larger one plus one: 0x300 and 0x502 give 0x803.
            values[last] = lastVal = values[first] + values[second] - mindepth
                    + 1;

            ppos = 0;
            path = 1;
            while (path < heapLen) {
                if (path + 1 < heapLen
                        && values[heap[path]] > values[heap[path + 1]]) {
                    path++;
                }

                heap[ppos] = heap[path];
                ppos = path;
                path = path * 2 + 1;
            }

            while (ppos > 0
                    && values[heap[parent = (ppos - 1) / 2]] > lastVal) {
                heap[ppos] = heap[parent];
                ppos = parent;
            }
            heap[ppos] = last;
        } while (heapLen > 1);

        // The root must be the last node created, at index 2L - 2.
        if (heap[0] != childs.length / 2 - 1) {
            throw new RuntimeException("Weird!");
        }
        buildLengths(childs);
    }

    final int computeCost() {
        int cost = 0;
        for (int i = 0; i < frequencies.length; i++) {
            cost += frequencies[i] * codeLengths[i];
        }
        return cost;
    }

    final void countLengthCodes(HuffmanTree blTree) {
        int maxCount, minCount, count;
        // -1 matches no length, so the first nonzero length is always sent literally.
        byte curlen = -1;
        byte nextlen;
        int n = 0;
        while (n < this.codeCount) {
            count = 1;
            nextlen = codeLengths[n];
            if (nextlen == 0) {
                maxCount = 138;
                minCount = 3;
            } else {
                maxCount = 6;
                minCount = 3;
                if (curlen != nextlen) {
                    blTree.frequencies[nextlen]++;
                    count = 0;
                }
            }
            curlen = nextlen;
            n++;

            while (n < this.codeCount && curlen == codeLengths[n]) {
                n++;
                count++;
                if (count >= maxCount) {
                    break;
                }

            }
            // Lengths 5,5,5,5,5 give one literal 5, then a count of 4 and so symbol 16. Runs under
            // 3 are counted as literals, and count can be 0 after a lone literal.
            if (count < minCount) {
                blTree.frequencies[curlen] += count;
            } else if (curlen != 0) {
                blTree.frequencies[16]++;
            } else if (count <= 10) {
                blTree.frequencies[17]++;
            } else {
                blTree.frequencies[18]++;
            }
        }
    }

    /**
     * Must take the same steps as countLengthCodes, so that the symbols written are exactly the
     * ones counted.
     */
    final void writeLengthCodes(HuffmanTree blTree) {
        int maxCount, minCount, count;
        byte curlen = -1;
        byte nextlen;
        int n = 0;
        while (n < this.codeCount) {
            count = 1;
            nextlen = codeLengths[n];
            if (nextlen == 0) {
                maxCount = 138;
                minCount = 3;
            } else {
                maxCount = 6;
                minCount = 3;
                if (curlen != nextlen) {
                    blTree.writeCode(nextlen);
                    count = 0;
                }
            }
            curlen = nextlen;
            n++;

            while (n < this.codeCount && curlen == codeLengths[n]) {
                n++;
                count++;
                if (count >= maxCount) {
                    break;
                }
            }
            if (count < minCount) {
                while (count-- > 0) {
                    blTree.writeCode(curlen);
                }
            } else if (curlen != 0) {
                blTree.writeCode(16);
                // The extra bits give the run length: 2 bits for 3 to 6 after 16, 3 bits for 3 to
                // 10 after 17, and 7 bits for 11 to 138 after 18.
                writer.pending.writeBits(count - 3, 2);
            } else if (count <= 10) {
                blTree.writeCode(17);
                writer.pending.writeBits(count - 3, 3);
            } else {
                blTree.writeCode(18);
                writer.pending.writeBits(count - 11, 7);
            }
        }
    }
}
