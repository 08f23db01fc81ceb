package elmetia.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * The log of the desktop client. A message has a level (100 fine, 200 debug, 300 info, 400
 * warning, as nn.pp.rc.LoggerMediator numbers them) and a category bit (e.g. 1 general, 4 KVM,
 * 512 keyboard and mouse); it is written when its level is at most the level set with setLog and
 * its category is among the categories set (-1 for all). It goes to the console and/or to the
 * files rrc0.log, rrc1.log, ... in the user's home directory, each of at most getMaxSize() KB,
 * of which getMaxBackupIndex() older ones are kept.
 */
public class RRCLogger {

	/** Whether setLog left any output on. */
	public static boolean logEnabled = false;

	private static int level = -1;
	private static int categories = 0;
	private static boolean toConsole = false;
	private static long maxSize = 1024;
	private static int maxBackupIndex = 10;
	private static FileHandler file = null;

	private static final SimpleDateFormat DATE = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/** Level and category of the lines that come through the bridge stream. */
	private static final int BRIDGE_LEVEL = 300;
	private static final int BRIDGE_CATEGORY = 1;

	private static final PrintStream bridgeStream = new PrintStream(new ByteArrayOutputStream() {
		@Override
		public synchronized void flush() {
			String text = toString().trim();
			reset();
			if (text.length() > 0) {
				log(BRIDGE_LEVEL, BRIDGE_CATEGORY, text);
			}
		}
	}, true);

	/**
	 * @param level the highest level written, -1 for none
	 * @param categories the categories written, as bits; -1 for all
	 * @param toConsole whether to write to the console
	 * @param toFile whether to write to the log files
	 */
	public static synchronized void setLog(int level, int categories, boolean toConsole, boolean toFile) {
		RRCLogger.level = level;
		RRCLogger.categories = categories;
		RRCLogger.toConsole = toConsole;
		if (file != null) {
			file.close();
			file = null;
		}
		if (toFile && level >= 0) {
			try {
				file = new FileHandler(System.getProperty("user.home") + "/rrc%g.log",
						(int) Math.min(Integer.MAX_VALUE, maxSize * 1024), maxBackupIndex + 1, true);
				file.setFormatter(new Formatter() {
					@Override
					public String format(LogRecord record) {
						return record.getMessage() + System.lineSeparator();
					}
				});
			} catch (IOException e) {
				System.err.println("RRCLogger: no log file: " + e);
			}
		}
		logEnabled = level >= 0 && (toConsole || file != null);
	}

	public static void log(int level, int category, String message) {
		log(level, category, null, message);
	}

	public static synchronized void log(int level, int category, Throwable throwable, String message) {
		if (!logEnabled || level > RRCLogger.level || (category & categories) == 0) {
			return;
		}
		String line = DATE.format(new Date()) + " [" + Thread.currentThread().getName() + "] " + level + " "
				+ message + (throwable != null ? ": " + throwable : "");
		if (toConsole) {
			System.out.println(line);
		}
		if (file != null) {
			file.publish(new LogRecord(Level.INFO, line));
			file.flush();
		}
	}

	public static void logException(Throwable throwable) {
		log(400, 1, throwable, "Exception");
	}

	/**
	 * @return the size of a log file in KB
	 */
	public static long getMaxSize() {
		return maxSize;
	}

	/**
	 * Takes effect with the next setLog.
	 */
	public static void setMaxSize(long size) {
		maxSize = size;
	}

	public static int getMaxBackupIndex() {
		return maxBackupIndex;
	}

	/**
	 * Takes effect with the next setLog.
	 */
	public static void setMaxBackupIndex(int index) {
		maxBackupIndex = index;
	}

	/**
	 * @return a stream whose lines are logged as info of the general category; the client hands
	 *         it to nn.pp.rc.LoggerMediator so that the console classes log here too
	 */
	public static PrintStream getBridgeStream() {
		return bridgeStream;
	}
}
