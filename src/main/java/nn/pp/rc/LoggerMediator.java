package nn.pp.rc;

import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static facade that logs messages asynchronously through a queue drained by a
 * dedicated logger thread.
 */

public final class LoggerMediator {

	/**
	 * Print calls on this stream become log() entries instead of direct writes to System.out.
	 */
	public final static PrintStream DEFAULT_STREAM = new LoggerMediatorStream(System.out);
	// Log patterns
	public static final int NO_PATTERN = -1;
	public static final int DATE_ONLY_PATTERN = 1;
	public static final int THREAD_ONLY_PATTERN = 2;
	public static final int DATE_AND_THREAD_PATTERN = 3;
	public static final int ALL_PATTERN = 4;
	public static final int DEV_PATTERN = 5;

	// Log levels
	public static final short SEVERE = 500;
	public static final short WARNING = 400;
	public static final short INFO = 300;
	public static final short DEBUG = 200;
	public static final short FINE = 100;
	public static final short ALL = 1000;
	/**
	 * At 0 every level method stays silent until the level is raised.
	 */
	static int level = 0;

	private static PrintStream logStream = new PrintStream(System.out);
	private static boolean logEnabled = false;
	private static LoggerThread loggerThread;
	private static int logPattern = -1;
	private static Date today = new Date();
	public static final String DELIM = ":";
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");

	private static boolean logToFile = false;
	private static LogFileWriter logFileWriter = null;
	/**
	 * The log file is placed in the user's home directory.
	 */
	private static final String logFileName = System.getProperty("user.home") + "/jac.log";

	static {
		// The thread starts when the class loads, so startLoggerThread() only creates one after
		// terminateLoggerThread() has cleared it.
		loggerThread = new LoggerThread(logStream);
		// Start LoggerThread
		new Thread(loggerThread, "LoggerThread").start();
	}

	private LoggerMediator() {
	}

	/**
	 * Starts the logger thread
	 */
	public static void startLoggerThread() {
		if (loggerThread == null) {
			// Create the working Thread
			loggerThread = new LoggerThread(logStream);
			// Start LoggerThread
			new Thread(loggerThread, "LoggerThread").start();
		}
	}

	public static void terminateLoggerThread() {
		// Holding the queue monitor makes notifyAll() legal and wakes the thread blocked in
		// getObject(). It then sees terminate and exits.
		synchronized (LoggerQueue.getInstance()) {
			setLogEnabled(false);
			if (loggerThread != null) {
				loggerThread.setTerminate(true);
				LoggerQueue.getInstance().notifyAll();
				// Cleared so that startLoggerThread() can create a fresh thread.
				loggerThread = null;
			}
		}
	}

	/**
	 * Check if the logging is enabled
	 * 
	 * @return boolean true if enabled
	 */
	public static boolean isLogEnabled() {
		return logEnabled;
	}

	/**
	 * Sets the enable log indicator
	 * 
	 * @param logEnabled
	 *            set to true to enable logging
	 */
	public static void setLogEnabled(boolean logEnabled) {
		LoggerMediator.logEnabled = logEnabled;
	}

	public static PrintStream setLogEnabled(boolean logEnabled, PrintStream customStream) {
		synchronized (LoggerQueue.getInstance()) {
			LoggerMediator.logEnabled = logEnabled;
			// This overload also switches the flag the level methods check. LoggerThread's own
			// file flag is left unchanged.
			logToFile = logEnabled;
			if (logEnabled) {
				LoggerMediator.logStream = customStream;
				level = LoggerMediator.ALL;
				if (loggerThread != null) {
					loggerThread.setStream(logStream);
				}
			}
			return LoggerMediator.logStream;
		}
	}

	/**
	 * Chosen when the argument's static type is LoggerMediatorStream. It leaves level and
	 * logToFile untouched.
	 */
	public static PrintStream setLogEnabled(boolean logEnabled, LoggerMediatorStream customStream) {
		synchronized (LoggerQueue.getInstance()) {
			LoggerMediator.logEnabled = logEnabled;
			if (logEnabled) {
				LoggerMediator.logStream = customStream;
				if (loggerThread != null) {
					loggerThread.setStream(logStream);
				}
			}
			return LoggerMediator.logStream;
		}
	}

	/**
	 * Sets the stream to log to
	 * 
	 * @param customStream
	 */
	public static PrintStream setLogStream(PrintStream customStream) {
		synchronized (LoggerQueue.getInstance()) {
			LoggerMediator.logStream = customStream;
			if (loggerThread != null) {
				loggerThread.setStream(logStream);
			}
			return LoggerMediator.logStream;
		}
	}

	/**
	 * Sets the log pattern. This is the way you gather additional informations
	 * before every log message.
	 * 
	 * @param pattern
	 */
	public static void setLogPattern(int pattern) {
		LoggerMediator.logPattern = pattern;
	}

	/**
	 * Retrieve the log pattern
	 * 
	 * @return the log pattern
	 */
	public static int getLogPattern() {
		return logPattern;
	}

	/**
	 * Builds the prefix string for the current log pattern
	 */
	public static String getPattern() {
		String cst = "";
		// NO_PATTERN, DEV_PATTERN and unknown values fall to the default and give no prefix.
		// THREAD_ONLY on thread "main" gives "[main]:".
		switch (logPattern) {
		case DATE_ONLY_PATTERN: {
			cst = getDate(System.currentTimeMillis()) + DELIM;
			break;
		}
		case THREAD_ONLY_PATTERN: {
			cst = "[" + Thread.currentThread().getName() + "]" + DELIM;
			break;
		}
		case DATE_AND_THREAD_PATTERN: {
			cst = getDate(System.currentTimeMillis());
			cst += DELIM;
			cst += "[" + Thread.currentThread().getName() + "]" + DELIM;
			break;
		}
		case ALL_PATTERN: {
			cst = getDate(System.currentTimeMillis()) + DELIM;
			cst += ("[" + Thread.currentThread().getName() + "]" + DELIM);
			cst += getCallerClass();
			cst += DELIM;
			break;
		}
		default: {
			cst = "";
		}
		}
		return cst;
	}

	/**
	 * Retrieves the class name of the invoker
	 * 
	 * @return the name of the class which invoked the log() method
	 */
	public static String getCallerClass() {
		StackTraceElement[] caller = new Throwable().getStackTrace();
		String rv = null;
		for (int i = 0; i < caller.length; i++) {
			rv = caller[i].getClassName();
			// Skips frames whose class name contains "LoggerMediator", which includes
			// LoggerMediatorStream. If every frame matches, the last frame's class is returned; an
			// empty trace gives null.
			if (rv.indexOf("LoggerMediator") < 0) {
				break;
			}
		}
		caller = null;
		return rv;
	}

	/**
	 * Retrieves the date/time formatted as <i>yyyy-MM-dd HH:mm:ss.SSSZ</i>
	 * 
	 * @param currTimeMillis
	 *            the time in milliseconds since Jan 1, 1970
	 * @return the date in a formatted for
	 */
	public static String getDate(long currTimeMillis) {
		synchronized (sdf) {
			today.setTime(currTimeMillis);
			return sdf.format(today);
		}
	}

	/**
	 * Formats a message.
	 * 
	 * @param message
	 * @return the formatted message
	 */
	private static String formatMessage(String message) {
		// The prefix is built on the calling thread, so the thread name and caller class belong to
		// the logger's caller, not to LoggerThread.
		String cst = getPattern();
		cst += message;
		return cst;
	}

	/**
	 * Logs simple message only if the LoggerThread is enabed
	 * 
	 * @param message
	 */
	public static void log(String message) {
		if (logEnabled) {
			LoggerQueue.getInstance().add(formatMessage(message));
		}
	}

	/**
	 * Logs an exception only if the LoggerThread is enabed
	 * 
	 * @param e
	 */
	public static void log(Throwable e) {
		if (logEnabled && e != null) {
			// Two entries are queued: the prefixed message, then the Throwable, which LoggerThread
			// expands into a stack trace.
			LoggerQueue.getInstance().add(formatMessage(e.getMessage()));
			LoggerQueue.getInstance().add(e);
		}
	}

	/**
	 * Logs an object only if the LoggerThread is enabed
	 * 
	 * @param obj
	 */
	public static void log(Object obj) {
		if (logEnabled && obj != null) {
			LoggerQueue.getInstance().add(formatMessage(obj.toString()));
		}
	}

	/**
	 * This logs a message in any case: error, output, debug, etc.
	 * 
	 * @param message
	 */
	public static void logAlways(String message) {
		// Ignores logEnabled and adds no prefix.
		if (message != null) {
			LoggerQueue.getInstance().add(message);
		}
	}

	static int getLevel() {
		return level;
	}

	static void setLevel(int level) {
		LoggerMediator.level = level;
	}

	// / LEVEL DEPEDNDED OPERATIONS

	// SEVERE
	static void logSevere(String message) {
		// Level methods require both the level and logToFile. log() checks only logEnabled.
		if (level >= LoggerMediator.SEVERE && logToFile) {
			LoggerQueue.getInstance().add(formatMessage(message));
		}
	}

	// WARNING
	static void logWarning(String message) {
		if (level >= LoggerMediator.WARNING && logToFile) {
			LoggerQueue.getInstance().add(formatMessage(message));
		}
	}

	// INFO
	static void logInfo(String message) {
		if (level >= LoggerMediator.INFO && logToFile) {
			LoggerQueue.getInstance().add(formatMessage(message));
		}
	}

	// DEBUG
	public static void logDebug(String message) {
		if (level >= LoggerMediator.DEBUG && logToFile) {
			LoggerQueue.getInstance().add(formatMessage(message));
		}
	}

	// FINE
	static void logFine(String message) {
		if (level >= LoggerMediator.FINE && logToFile) {
			LoggerQueue.getInstance().add(formatMessage(message));
		}
	}

	static boolean isLogToFile() {
		return logToFile;
	}

	static void setLogToFile(boolean logToFile) {
		synchronized (LoggerQueue.getInstance()) {
			try {
				LoggerMediator.logToFile = logToFile;
				if (loggerThread != null) {
					loggerThread.setLogToFile(LoggerMediator.logToFile);
				}

				// The writer is created once and reused on later calls.
				if (LoggerMediator.logFileWriter == null) {
					logFileWriter = new LogFileWriter(logFileName, true);
				}

				if (loggerThread != null) {
					loggerThread.setLogFileWriter(logFileWriter);
				}
			} catch (IOException ioe) {
				// On failure, output falls back to the stream, and the error is queued after the
				// flag is reset so it goes there too.
				LoggerMediator.logToFile = false;
				if (loggerThread != null) {
					loggerThread.setLogToFile(LoggerMediator.logToFile);
				}
				logAlways("Unable to log to file; " + ioe.getMessage());
			}
		}
	}

}
