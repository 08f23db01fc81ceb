package nn.pp.rc;

/**
 * What an input stream read between two calls of getAndClearIn.
 */
public class MonitorData {
    /** bytes that came over the connection */
    public int countC;
    /** units the protocol code accounted itself (message types, decoded tiles) */
    public int count;

    MonitorData(int countC, int count) {
	this.countC = countC;
	this.count = count;
    }
}
