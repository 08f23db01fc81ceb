package nn.pp.rc;

import java.awt.BorderLayout;
import java.awt.Frame;

/**
 * The hidden parent frame of the remote console in the application:
 * it gives the loader a parent (and with it a locale).
 */
public class MyFrame extends Frame {
    public MyFrame() {
	setLayout(new BorderLayout());
    }
}
