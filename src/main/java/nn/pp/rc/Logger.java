package nn.pp.rc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Panel showing the last line written to its print stream. The full output
 * is kept in a history frame that pops up on double-click.
 */
public class Logger extends Panel {

	private boolean stdout;
	PrintStream mystream;
	Label stateline;
	HistoryFrame details;
	private boolean tiny = false;
	FocusHandler fh;

	public Logger(String name, FocusHandler fh, boolean stdout) {
		super(new BorderLayout());
		this.fh = fh;
		this.stdout = stdout;
		// Autoflush is off, but this makes no difference because every write reaches update() at
		// once and flush() does nothing.
		mystream = new PrintStream(new LoggerStream(), false);
		stateline = new Label(name);
		stateline.setFont(new Font("Helvetica", Font.PLAIN, 12));
		details = new HistoryFrame(name);
		add(stateline, BorderLayout.CENTER);
		stateline.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent event) {
				// Only a double-click opens the history; a single click is ignored.
				if (event.getClickCount() > 1) {
					Logger.this.fh.handleFocus((Component) event.getSource());
					details.show();
					details.toFront();
				}
			}
		});
	}

	public PrintStream getPrintStream() {
		return mystream;
	}

	/**
	 * Reports a zero preferred size, so the panel never asks its container for room of its own.
	 */
	public Dimension getPreferredSize() {
		return new Dimension(0, 0);
	}

	public void close() {
		details.close();
		fh = null;
		Container parent = getParent();
		if (parent != null) {
			parent.remove(this);
		}
	}

	public void setTiny(boolean newTiny) {
		// Returning early on an unchanged value keeps stateline from being added twice.
		if (tiny == newTiny) {
			return;
		}
		tiny = newTiny;
		if (tiny) {
			remove(stateline);
		} else {
			add(stateline, BorderLayout.CENTER);
		}
		// Re-lays out the panel after the label was added or removed.
		validate();

	}

	class LoggerStream extends OutputStream {
		private boolean nltrunc = false;

		public void write(int b) throws IOException {
			byte[] buf = new byte[1];
			buf[0] = (byte) b;
			write(buf);
		}

		public void write(byte[] buf) throws IOException {
			if (stdout) {
				System.out.write(buf);
			}
			// Decodes with the platform default charset.
			String text = new String(buf);
			update(text);
		}

		public void write(byte[] buf, int off, int len) throws IOException {
			if (stdout) {
				System.out.write(buf, off, len);
			}
			String text = new String(buf, off, len);
			update(text);
		}

		private void update(String text) {
			details.append(text);
			String untabbed = text.replace('\t', ' ');
			// nltrunc still holds the previous chunk's state here, because getLastLine() only
			// updates it afterwards. After a chunk ending in a newline, the new text replaces the
			// label, as it does when the new text holds a newline before its end. Otherwise it is
			// appended, so "ab" followed by "c" shows "abc".
			int nl = untabbed.indexOf('\n');
			if (nltrunc || (nl >= 0 && nl < untabbed.length() - 1)) {
				stateline.setText(getLastLine(untabbed));
			} else {
				stateline.setText(stateline.getText() + getLastLine(untabbed));
			}
		}

		private String getLastLine(String text) {
			int tlen = text.length();
			if (tlen == 0) {
				return text;
			}
			// This records whether the chunk ends a line, which decides replace or append for the
			// next chunk.
			nltrunc = (text.charAt(tlen - 1) == '\n');
			// A chunk that is only "\n" yields an empty tail but still marks the line as ended.
			if (nltrunc && (--tlen == 0)) {
				return "";
			}
			// The search starts before any trailing newline that was dropped from the count.
			int lbreak = text.lastIndexOf('\n', tlen - 1) + 1;
			if ((lbreak < 0)) {
				lbreak = 0;
			}
			return text.substring(lbreak, tlen);
		}

		public void flush() throws IOException {
		}

		public void close() throws IOException {
		}

	}
}
