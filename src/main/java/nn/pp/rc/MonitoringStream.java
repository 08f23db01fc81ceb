package nn.pp.rc;

/**
 * A stream that counts its traffic for the TrafficMonitor.
 */
public interface MonitoringStream {
    /** @return what was read since the last call */
    MonitorData getAndClearIn();

    /** @return the bytes written since the last call */
    int getAndClearOut();
}
