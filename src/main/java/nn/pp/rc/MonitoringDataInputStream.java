package nn.pp.rc;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A DataInputStream that counts the bytes it reads, and takes back bytes that were
 * read ahead (stall), so that the next read returns them first.
 */
public class MonitoringDataInputStream extends DataInputStream implements MonitoringStream {
    /** the renderers read ahead up to 64 KB */
    private static final int STALL_SIZE = 65536;

    private final Source source;
    private int count;

    public MonitoringDataInputStream(InputStream in) {
	this(new Source(in));
    }

    private MonitoringDataInputStream(Source source) {
	super(source);
	this.source = source;
    }

    /** Hands len bytes of b from off back to the stream. */
    public void stall(byte[] b, int off, int len) {
	source.stall(b, off, len);
    }

    public long readUnsignedInt() throws IOException {
	return readInt() & 0xFFFFFFFFL;
    }

    public synchronized void increaseCounters(int n) {
	count += n;
    }

    public synchronized MonitorData getAndClearIn() {
	MonitorData ret = new MonitorData(source.getAndClear(), count);
	count = 0;
	return ret;
    }

    public int getAndClearOut() {
	return 0;
    }

    /**
     * Counts what is read from the underlying stream; bytes handed back are read
     * again before it, without waiting for more.
     */
    private static class Source extends FilterInputStream {
	private final byte[] back = new byte[STALL_SIZE];
	private int backPos, backEnd;
	private int bytes;

	Source(InputStream in) {
	    super(in);
	}

	void stall(byte[] b, int off, int len) {
	    if (len <= 0) return;
	    int left = backEnd - backPos;
	    if (left + len > back.length) throw new IllegalStateException("stall overflow");
	    System.arraycopy(back, backPos, back, len, left);
	    System.arraycopy(b, off, back, 0, len);
	    backPos = 0;
	    backEnd = left + len;
	}

	public int read() throws IOException {
	    if (backPos < backEnd) return back[backPos++] & 0xFF;
	    int b = super.read();
	    if (b >= 0) add(1);
	    return b;
	}

	public int read(byte[] b, int off, int len) throws IOException {
	    if (backPos < backEnd) {
		int n = Math.min(len, backEnd - backPos);
		System.arraycopy(back, backPos, b, off, n);
		backPos += n;
		return n;
	    }
	    int n = super.read(b, off, len);
	    if (n > 0) add(n);
	    return n;
	}

	public int available() throws IOException {
	    return backEnd - backPos + super.available();
	}

	private synchronized void add(int n) {
	    bytes += n;
	}

	synchronized int getAndClear() {
	    int ret = bytes;
	    bytes = 0;
	    return ret;
	}
    }
}
