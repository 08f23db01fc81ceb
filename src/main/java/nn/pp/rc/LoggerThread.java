/*
 * Runnable that drains LoggerQueue until setTerminate(true) is called, writing each object it
 * takes either to a LogFileWriter or to a PrintStream. The logToFile flag chooses the target.
 * Throwables are rendered as stack text, byte arrays are written raw, and anything else is written
 * as its String.valueOf text.
 */
package nn.pp.rc;

import java.io.IOException;
import java.io.PrintStream;

/**
 * Logger thread
 * 
 */

public class LoggerThread implements Runnable {

	private PrintStream loggerStream = null;
	private boolean terminate = false;
	private boolean logToFile = false;
	private LogFileWriter logFileWriter = null;

	/**
	 * basic constructor
	 * 
	 * @param loggerStream
	 */
	public LoggerThread(PrintStream loggerStream) {
		this.loggerStream = loggerStream;
	}

	// run body after created
	public void run() {
		Object obj = null;
		System.out.println("LoggerThread started...");
		while (!terminate) {
			try {
				obj = LoggerQueue.getInstance().getObject();
				// terminateLoggerThread wakes the waiting getObject with notifyAll, so the flag is
				// checked again before anything taken is written.
				if (terminate) {
					break;
				}
				// The flag is read for each object, so a change made through setLogToFile applies
				// from the next entry.
				if (isLogToFile()) {
					logToFile(obj);
				} else {
					logToStream(obj);
				}
			} catch (InterruptedException ie) {
				// An interrupt is only reported, and the loop keeps running; only the terminate
				// flag ends it.
				loggerStream.println(getStack(ie));
			} catch (IOException ioe) {
				ioe.printStackTrace(System.err);
			}
		}
		System.out.println("LoggerThread terminated...");
	}

	private void logToFile(Object obj) throws IOException {
		if (obj instanceof Throwable) {
			logFileWriter.write(getStack((Throwable) obj));
		} else if (obj instanceof byte[]) {
			byte[] buf = (byte[]) obj;
			// Empty arrays are skipped, so nothing is written for them.
			if (buf != null && buf.length > 0) {
				logFileWriter.write(buf);
			}
		} else {
			logFileWriter.write(String.valueOf(obj));
		}
	}

	private void logToStream(Object obj) throws IOException {
		if (obj instanceof Throwable) {
			loggerStream.println(getStack((Throwable) obj));
		} else if (obj instanceof byte[]) {
			byte[] buf = (byte[]) obj;
			if (buf != null && buf.length > 0) {
				loggerStream.write(buf, 0, buf.length);
			}
		} else {
			loggerStream.println(String.valueOf(obj));
		}
	}

	private String getStack(Throwable e) {
		String line = "";
		String info = "";
		StackTraceElement[] stack = e.getStackTrace();
		info = "";
		info = e.getClass().getName() + " - " + e.getMessage() + System.getProperty("line.separator");
		for (int i = 0; i < stack.length; i++) {
			if (stack[i].isNativeMethod()) {
				line = "(Native Method)";
			} else {
				line = "(" + stack[i].getFileName() + ":" + stack[i].getLineNumber() + ")";
			}
			info += "\t" + stack[i].getClassName() + "." + stack[i].getMethodName() + line
					+ System.getProperty("line.separator");
		}
		return info;
	}

	public void setTerminate(boolean terminate) {
		this.terminate = terminate;
	}

	/**
	 * Sets the current logger stream
	 * 
	 * @param loggerStream
	 */
	public void setStream(PrintStream loggerStream) {
		this.loggerStream = loggerStream;
	}

	boolean isLogToFile() {
		return logToFile;
	}

	void setLogToFile(boolean logToFile) {
		this.logToFile = logToFile;
	}

	void setLogFileWriter(LogFileWriter logFileWriter) {
		this.logFileWriter = logFileWriter;
	}

}
