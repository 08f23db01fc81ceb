package nn.pp.rc;

import java.awt.Component;

/**
 * Focus handler for java 1.4.
 */
class J14SCPFocusHandler
	extends SCPFocusHandler {

    /**
     * Calls the component's requestFocusInWindow().
     */
    public void handleFocus(Component comp) {
		// Unlike requestFocus(), this never changes the focused window and fails if the window
		// does not have focus.
		comp.requestFocusInWindow();
    }
}
