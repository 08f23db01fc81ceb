package nn.pp.rc;

/**
 * Measures elapsed time in milliseconds; it starts running when created.
 */
public class StopWatch {
    private long startTime;

    public StopWatch() {
	start();
    }

    public void start() {
	startTime = System.currentTimeMillis();
    }

    /** @return the milliseconds since the last start */
    public long stop() {
	return System.currentTimeMillis() - startTime;
    }
}
