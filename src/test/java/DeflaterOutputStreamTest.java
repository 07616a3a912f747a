/*
 * Runs the compressor through DeflaterOutputStream and checks its output against java.util.zip:
 * zlib framing with the Adler-32 trailer, raw streams at the lowest and highest level, and refusal
 * of input after finish. Every output is inflated back and must equal the input exactly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.zip.Adler32;
import java.util.zip.Inflater;

import org.junit.Test;

/**
 * The compressor as a caller uses it, checked against java.util.zip's Inflater.
 */
public class DeflaterOutputStreamTest {

    @Test
    public void zlibStreamsInflateBackWithHeaderAndChecksum() throws Exception {
        // Seeded, so the random bytes are the same on every run.
        byte[] random = new byte[100000];
        new Random(1).nextBytes(random);
        byte[][] inputs = { new byte[0], "Привет, MIDP-2.1!".getBytes(StandardCharsets.UTF_8),
                repeat("abcabcabd", 30000), random, longCodes() };
        for (byte[] input : inputs) {
            byte[] out = compress(new Deflater(), input);
            // 0x78 0x9c is the zlib header for deflate with a 32 KiB window at the default level.
            assertEquals(0x78, out[0] & 0xff);
            assertEquals(0x9c, out[1] & 0xff);
            Adler32 adler = new Adler32();
            adler.update(input);
            // The last four bytes hold the input's Adler-32, most significant byte first.
            long trailer = 0;
            for (int i = out.length - 4; i < out.length; i++) {
                trailer = trailer << 8 | out[i] & 0xff;
            }
            assertEquals(adler.getValue(), trailer);
            assertArrayEquals(input, inflate(out, false));
        }
    }

    @Test
    public void rawLevelsStoreOrCompress() throws Exception {
        // 36 UTF-8 bytes, each Cyrillic letter taking two, repeated 5000 times: 180000 bytes.
        byte[] text = repeat("Меню, Файлы, Помощь. ", 5000);
        byte[] stored = compress(new Deflater(Deflater.NO_COMPRESSION, true), text);
        // A raw level-0 stream has no zlib header or trailer, so it grows only by each stored
        // block's header of about five bytes.
        assertTrue(stored.length > text.length && stored.length < text.length + 64);
        assertArrayEquals(text, inflate(stored, true));
        byte[] best = compress(new Deflater(Deflater.BEST_COMPRESSION, true), text);
        // The 36-byte period must let 180000 bytes shrink below 3600.
        assertTrue(best.length < text.length / 50);
        assertArrayEquals(text, inflate(best, true));
    }

    @Test(expected = IllegalStateException.class)
    public void inputAfterFinishIsRefused() throws Exception {
        DeflaterOutputStream out = new DeflaterOutputStream(new ByteArrayOutputStream(), new Deflater());
        out.finish();
        out.write(1);
    }

    /**
     * Runs of 258-byte matches at 17 distances, one distance code each, counted 1, 1, 2, 3, 5 and
     * on: the two rarest distance codes would need 16 bits.
     */
    private static byte[] longCodes() {
        int[] distances = { 1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257 };
        Random random = new Random(7);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int count = 1;
        int next = 1;
        for (int d : distances) {
            // Each part starts with d random bytes and then repeats them, so everything after the
            // first d bytes can be matched at distance d.
            byte[] part = new byte[d + 258 * count];
            for (int i = 0; i < part.length; i++) {
                part[i] = i < d ? (byte) random.nextInt(256) : part[i - d];
            }
            out.write(part, 0, part.length);
            // As Fibonacci numbers, the seventeenth distance, 257, gets 1597 runs of 258 bytes.
            next += count;
            count = next - count;
        }
        return out.toByteArray();
    }

    private static byte[] repeat(String s, int times) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < times; i++) {
            b.append(s);
        }
        return b.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] compress(Deflater deflater, byte[] input) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DeflaterOutputStream out = new DeflaterOutputStream(bytes, deflater);
        out.write(input);
        out.close();
        return bytes.toByteArray();
    }

    private static byte[] inflate(byte[] data, boolean raw) throws Exception {
        Inflater inflater = new Inflater(raw);
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!inflater.finished()) {
            int n = inflater.inflate(buffer);
            // An inflate that returns nothing before the end means the stream stopped short, and
            // the assertion fails instead of looping forever.
            assertTrue("stream ends early", n > 0 || inflater.finished());
            out.write(buffer, 0, n);
        }
        // Bytes left after the stream's end fail the test.
        assertEquals(0, inflater.getRemaining());
        return out.toByteArray();
    }
}
