/*
 * Routes text and throwables printed to this PrintStream into LoggerMediator.log, which queues
 * them only while logging is enabled. The print and println overloads end in the same log call, so
 * each call becomes one queued entry. Primitive values are converted with String.valueOf first.
 */
package nn.pp.rc;

import java.io.OutputStream;
import java.io.PrintStream;

public class LoggerMediatorStream extends PrintStream {

	public LoggerMediatorStream(OutputStream out) {
		super(out);
	}

	public void println(Throwable ex) {
		LoggerMediator.log(ex);
	}

	public void println(String mess) {
		LoggerMediator.log(mess);
	}

	public void print(Throwable ex) {
		println(ex);
	}

	public void print(String mess) {
		println(mess);
	}

	public void println() {
	}

	// forward printing
	public void print(char p0) {
		print(String.valueOf(p0));
	}

	public void print(char[] p0) {
		print(String.valueOf(p0));
	}

	public void print(double p0) {
		print(String.valueOf(p0));
	}

	public void print(float p0) {
		print(String.valueOf(p0));
	}

	public void print(int p0) {
		print(String.valueOf(p0));
	}

	public void print(long p0) {
		print(String.valueOf(p0));
	}

	/**
	 * A null object is dropped here instead of being printed as text.
	 */
	public void print(Object p0) {
		if (p0 != null) {
			print(p0.toString());
		}
	}

	// forward printing with newline
	public void println(boolean p0) {
		println(String.valueOf(p0));
	}

	public void println(char p0) {
		println(String.valueOf(p0));
	}

	public void println(char[] p0) {
		println(String.valueOf(p0));
	}

	public void println(double p0) {
		println(String.valueOf(p0));
	}

	public void println(float p0) {
		println(String.valueOf(p0));
	}

	public void println(int p0) {
		println(String.valueOf(p0));
	}

	public void println(long p0) {
		println(String.valueOf(p0));
	}

	public void println(Object p0) {
		if (p0 != null) {
			// Throwables go to println(Throwable) so the mediator queues both the message and the
			// throwable itself.
			if (p0 instanceof Throwable) {
				println((Throwable) p0);
			} else {
				println(p0.toString());
			}
		}
	}

	public void write(int p0) {
		println(String.valueOf(p0));
	}

	public void write(byte[] p0, int p1, int p2) {

		if (p0 == null) {

			return;

		}

		// The sum check catches int overflow: p1 = 1 and p2 = Integer.MAX_VALUE add up to a
		// negative number, which is rejected.
		if ((p1 < 0) || (p1 > p0.length) || (p2 < 0) ||

		((p1 + p2) > p0.length) || ((p1 + p2) < 0)) {

			throw new IndexOutOfBoundsException();

		} else if (p2 == 0) {

			return;

		}

		for (int i = 0; i < p2; i++) {

			write(p0[p1 + i]);

		}
	}

}
