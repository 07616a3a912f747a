/**
 * Adler-32 checksum, as used in the zlib trailer; it starts at 1, which is also the value for
 * empty input.
 */
public final class Adler32Checksum {
	private int adler;

	public Adler32Checksum() {
		adler = 1;
	}

	public final void reset() {
		adler = 1;
	}

	public final void update(byte[] buf, int off, int len) {
		int s1 = adler & 0xffff;
		int s2 = adler >>> 16;

		while (len > 0) {
			// We can defer the modulo operation:
			// s1 maximally grows from 65521 to 65521 + 255 * 3800
			// s2 maximally grows by 3800 * median(s1) = 2090079800 < 2^31
			int n = 3800;
			if (n > len) {
				n = len;
			}
			len -= n;
			while (--n >= 0) {
				s1 = s1 + (buf[off++] & 0xFF);
				s2 = s2 + s1;
			}
			s1 %= 65521;
			s2 %= 65521;
		}

		adler = (s2 << 16) | s1;
	}

	public final long getValue() {
		// Masked so the value is reported unsigned.
		return (long) adler & 0xffffffffL;
	}
}
