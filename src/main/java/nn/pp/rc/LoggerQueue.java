package nn.pp.rc;

import java.util.LinkedList;

public final class LoggerQueue {

	/**
	 * Unbounded FIFO of messages and Throwables.
	 */
	private LinkedList logQueue;
	private static LoggerQueue loggerQueue;

	/**
	 * Private singleton constructor
	 */
	private LoggerQueue() {
		synchronized (this) {
			logQueue = new LinkedList();
		}
	}

	/**
	 * Lazy singleton guarded by the class lock. Its instance monitor also guards the configuration
	 * in LoggerMediator.
	 */
	public static synchronized LoggerQueue getInstance() {
		if (loggerQueue == null) {
			loggerQueue = new LoggerQueue();
		}
		return loggerQueue;
	}

	/**
	 * Adds an object in thread-safe mode
	 * 
	 * @param obj
	 */
	public synchronized void add(Object obj) {
		logQueue.addLast(obj);
		notifyAll();
	}

	/**
	 * Retrieves an object in thread-safe mode. In order to avoid inconsistencies, the menthod
	 * returns null in case of empty list. This makes the calling method able to verify the data
	 * before using them.
	 * 
	 * @return Object could be null in case of empty list
	 * @throws InterruptedException
	 */
	public synchronized Object getObject() throws InterruptedException {
		// Waits only once. A wakeup that finds the queue still empty, such as the terminate
		// notifyAll(), returns null.
		if (logQueue.isEmpty()) {
			wait();
		}
		Object obj = null;
		if (!logQueue.isEmpty()) {
			obj = logQueue.getFirst();
			logQueue.removeFirst();
		}
		return obj;
	}

}
