/*
 * AWT frame that disposes itself when its window is closed. main opens an empty 640x480 test
 * frame.
 */
package nn.pp.rc;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class MacroFrame extends Frame {

	public MacroFrame(String title) {
		super(title);
		this.addWindowListener(new WindowAdapter() {

			public void windowClosing(WindowEvent evt) {
				dispose();
			}

			public void windowClosed(WindowEvent e) {
			}
		});
	}

	/**
	 * This constructor registers no closing listener.
	 */
	MacroFrame() {
		super();
	}

	public static void main(String[] args) {

		MacroFrame frame = new MacroFrame("TEST");
		frame.setSize(640, 480);
		frame.setVisible(true);

	}

}
