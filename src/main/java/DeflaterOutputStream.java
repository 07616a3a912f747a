/*
 * Output stream that compresses each write through a Deflater and sends the compressed bytes to
 * out through a 4096-byte buffer. write passes the bytes as input and drains output until the
 * deflater needs input again. flush also requests a flush pass, and close runs finish before
 * closing out; after finish, further writes fail in setInput.
 */
import java.io.IOException;
import java.io.OutputStream;

public class DeflaterOutputStream extends OutputStream {

	private void deflatePending() throws IOException {
		int len;
		// Stops when the deflater wants input or returns nothing; if input is still unused at that
		// point, an Error is raised.
		while (!this.deflater.needsInput()
				&& (len = this.deflater.deflate(this.buffer, 0,
						this.buffer.length)) > 0) {
			this.out.write(this.buffer, 0, len);
		}
		if (!this.deflater.needsInput()) {
			throw new Error("Can't deflate all input?");
		}
	}

	public DeflaterOutputStream(OutputStream out, Deflater defl) {
		this(out, defl, 4096);
	}

	private DeflaterOutputStream(OutputStream out, Deflater defl, int bufsize) {
		this.out = out;
		this.buffer = new byte[bufsize];
		this.deflater = defl;
	}

	public void flush() throws IOException {
		this.deflater.requestFlush();
		deflatePending();
		this.out.flush();
	}

	public void finish() throws IOException {
		this.deflater.finish();
		while (!this.deflater.finished()) {
			int len = this.deflater.deflate(this.buffer, 0, this.buffer.length);
			// No output before finished means no progress, so the loop stops and the check below
			// throws.
			if (len <= 0) {
				break;
			}
			this.out.write(this.buffer, 0, len);
		}

		if (!this.deflater.finished()) {
			throw new Error("Can't deflate all input?");
		}
		this.out.flush();

	}

	public void close() throws IOException {
		finish();
		this.out.close();
	}

	public void write(int bval) throws IOException {
		byte[] b = new byte[1];
		b[0] = (byte) bval;
		write(b, 0, 1);
	}

	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		this.deflater.setInput(b, off, len);
		deflatePending();
	}

	protected OutputStream out;

	private byte[] buffer;

	protected Deflater deflater;
}
