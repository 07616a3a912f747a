/**
 * Compresses data in zlib or raw deflate form by driving a DeflaterEngine that writes into a 64 KB
 * pending buffer, with mode acting as a state machine whose flag bits record flush and finish
 * requests. Callers pass input with setInput, call deflate until needsInput, then call finish and
 * keep calling deflate until finished. Each deflate call writes the zlib header once, then
 * alternates draining pending bytes into the caller's array and running the engine.
 */
public final class Deflater {

	private int level;

	private boolean noWrap;

	private int mode;

	private long bytesOut;

	private LargePendingBuffer pending;
	private DeflaterEngine engine;

	public Deflater() {
		this(DEFAULT_COMPRESSION, false);
	}

	public Deflater(int lvl, boolean nowrap) {
		pending = new LargePendingBuffer();
		engine = new DeflaterEngine(pending);
		noWrap = nowrap;
		engine.setStrategy(0);
		setLevel(lvl);
		reset();
	}

	public final void reset() {
		// Raw mode has no header, so it starts in BUSY_STATE and skips the header branch of
		// deflate.
		mode = (noWrap ? BUSY_STATE : INIT_STATE);
		bytesOut = 0;
		pending.bitCount = 0;
		pending.end = 0;
		pending.start = 0;
		engine.reset();
	}

	public final int getTotalOut() {
		return (int) bytesOut;
	}

	final void requestFlush() {
		mode |= IS_FLUSHING;
	}

	public final void finish() {
		mode |= IS_FLUSHING | IS_FINISHING;
	}

	public final boolean finished() {
		// FINISHED_STATE only means the trailer is in the pending buffer; it must also have been
		// copied out.
		return (mode == FINISHED_STATE) && pending.isFlushed();
	}

	public final boolean needsInput() {
		return engine.needsInput();
	}

	public final void setInput(byte[] b, int off, int len) {
		if ((mode & IS_FINISHING) != 0) {
			throw new IllegalStateException("finish()/end() already called");
		}
		engine.setInput(b, off, len);
	}

	public final void setLevel(int lvl) {
		if (lvl == DEFAULT_COMPRESSION) {
			lvl = 6;
		} else if (lvl < NO_COMPRESSION || lvl > BEST_COMPRESSION) {
			throw new IllegalArgumentException();
		}

		if (level != lvl) {
			level = lvl;
			engine.setLevel(lvl);
		}
	}

	public final int deflate(byte[] output, int off, int count) {
		int origCount = count;
		if (mode == CLOSED_STATE) {
			throw new IllegalStateException("Deflater closed");
		}

		if (mode < BUSY_STATE) {
			// Compute header
			int header = 0x7800;
			// Level 6 gives flags 2, and 0x7880 rounded up to a multiple of 31 is 0x789C; level 9
			// clamps to 3 and gives 0x78DA.
			int level_flags = ((level - 1) >> 1);
			if (level_flags < 0 || level_flags > 3) {
				level_flags = 3;
			}
			header |= (level_flags << 6);
			if ((mode & IS_SETDICT) != 0) {
				header |= PRESET_DICT;
			}
			header += 31 - (header % 31);

			pending.writeShortMSB(header);

			if ((mode & IS_SETDICT) != 0) {
				int chksum = engine.getAdler();

				engine.resetAdler();
				pending.writeShortMSB(chksum >> 16);
				pending.writeShortMSB(chksum & 0xffff);
			}

			// Flush and finish requests made before the first call survive, so calling finish()
			// and then deflate() reaches FINISHING_STATE.
			mode = (mode & (IS_FINISHING | IS_FLUSHING)) | BUSY_STATE;
		}

		for (;;) {
			int flushed = pending.flush(output, off, count);
			off += flushed;
			bytesOut += flushed;
			count -= flushed;
			if (count == 0 || mode == FINISHED_STATE) {
				break;
			}

			if (!engine.deflate((mode & IS_FLUSHING) != 0,
					(mode & IS_FINISHING) != 0)) {
				if (mode == BUSY_STATE) {
					break;
				} else if (mode == FLUSHING_STATE) {
					if (level != NO_COMPRESSION) {
						int neededbits;
						// Pads to a byte boundary plus 8 bits with 10-bit empty blocks; with 3
						// bits pending, 13 bits are needed and two blocks are written.
						neededbits = 8 + ((-pending.bitCount) & 7);
						while (neededbits > 0) {

							pending.writeBits(EMPTY_BLOCK, 10);
							neededbits -= 10;
						}
					}
					mode = BUSY_STATE;
				} else if (mode == FINISHING_STATE) {
					pending.alignToByte();
					if (!noWrap) {
						int chksum = engine.getAdler();
						pending.writeShortMSB(chksum >> 16);
						pending.writeShortMSB(chksum & 0xffff);
					}
					mode = FINISHED_STATE;
				}
			}
		}
		return origCount - count;
	}

	static final int IS_FLUSHING = 0x0004;

	static final int IS_FINISHING = 0x0008;

	static final int IS_SETDICT = 0x0001;

	private static final int INIT_STATE = 0x0000;

	/**
	 * States are flag sums: FLUSHING is BUSY plus IS_FLUSHING, and FINISHING adds IS_FINISHING, so
	 * mode equals them only once the matching request is set.
	 */
	private static final int BUSY_STATE = 0x0010;

	private static final int FLUSHING_STATE = 0x0014;

	private static final int FINISHING_STATE = 0x001c;

	private static final int FINISHED_STATE = 0x001e;

	private static final int CLOSED_STATE = 0x007f;

	private static final int EMPTY_BLOCK = 0x0002;

	public final static int DEFAULT_COMPRESSION = -1;

	public final static int NO_COMPRESSION = 0;

	public final static int BEST_COMPRESSION = 9;

	private final static int PRESET_DICT = 0x20;
}
