package nn.pp.rc;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A DataOutputStream (big endian) that counts the bytes it writes,
 * with writers for unsigned values.
 */
public class MonitoringOutputStream extends DataOutputStream implements MonitoringStream {
    private int lastWritten;

    public MonitoringOutputStream(OutputStream out) {
	super(out);
    }

    public void writeUnsignedShort(int v) throws IOException {
	writeShort(v & 0xFFFF);
    }

    public void writeUnsignedInt(long v) throws IOException {
	writeInt((int) (v & 0xFFFFFFFFL));
    }

    public MonitorData getAndClearIn() {
	return new MonitorData(0, 0);
    }

    public synchronized int getAndClearOut() {
	int ret = written - lastWritten;
	lastWritten = written;
	return ret;
    }
}
