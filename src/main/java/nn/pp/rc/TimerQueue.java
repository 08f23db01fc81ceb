package nn.pp.rc;

/**
 * The queue that drives all GenericTimers: one daemon thread waits for the earliest
 * expiration, posts the timer's action and queues it again if it repeats.
 * The timers are kept in a list ordered by expiration time (GenericTimer.nextTimer).
 */
public class TimerQueue implements Runnable {
    private static TimerQueue sharedInstance;

    private GenericTimer firstTimer;
    private Thread thread;

    public static synchronized TimerQueue sharedInstance() {
	if (sharedInstance == null) {
	    sharedInstance = new TimerQueue();
	}
	return sharedInstance;
    }

    synchronized void addTimer(GenericTimer timer, long expirationTime) {
	if (timer.running) removeTimer(timer);
	GenericTimer previous = null;
	GenericTimer next = firstTimer;
	while (next != null && next.expirationTime <= expirationTime) {
	    previous = next;
	    next = next.nextTimer;
	}
	timer.expirationTime = expirationTime;
	timer.nextTimer = next;
	timer.running = true;
	if (previous == null) firstTimer = timer;
	else previous.nextTimer = timer;
	if (thread == null) {
	    thread = new Thread(this, "TimerQueue");
	    thread.setDaemon(true);
	    thread.start();
	}
	notifyAll();
    }

    synchronized void removeTimer(GenericTimer timer) {
	if (!timer.running) return;
	GenericTimer previous = null;
	for (GenericTimer t = firstTimer; t != null; previous = t, t = t.nextTimer) {
	    if (t == timer) {
		if (previous == null) firstTimer = t.nextTimer;
		else previous.nextTimer = t.nextTimer;
		break;
	    }
	}
	timer.nextTimer = null;
	timer.running = false;
    }

    synchronized boolean containsTimer(GenericTimer timer) {
	return timer.running;
    }

    /** Removes every timer that was created with the given identifier. */
    public synchronized void removeTimers(Object identifier) {
	GenericTimer t = firstTimer;
	while (t != null) {
	    GenericTimer next = t.nextTimer;
	    if (t.identifier == identifier) removeTimer(t);
	    t = next;
	}
    }

    /** @return the next expired timer, taken from the queue; waits for it */
    private synchronized GenericTimer nextExpired() throws InterruptedException {
	while (true) {
	    if (firstTimer == null) {
		wait();
		continue;
	    }
	    long wait = firstTimer.expirationTime - System.currentTimeMillis();
	    if (wait > 0) {
		wait(wait);
		continue;
	    }
	    GenericTimer timer = firstTimer;
	    removeTimer(timer);
	    if (timer.repeats) addTimer(timer, System.currentTimeMillis() + timer.getDelay());
	    return timer;
	}
    }

    public void run() {
	try {
	    while (true) {
		GenericTimer timer = nextExpired();
		try {
		    timer.post();
		} catch (Throwable t) {
		    LoggerMediator.logAlways("Timer action failed: " + t);
		}
	    }
	} catch (InterruptedException e) {
	}
    }
}
