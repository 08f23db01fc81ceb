package nn.pp.rc;

import java.awt.Component;

/**
 * Focus handler for java 1.1.
 */
class J11SCPFocusHandler
	extends SCPFocusHandler {

    /**
     * Calls the component's requestFocus() to handle focus.
     */
    public void handleFocus(Component comp) {
	// requestFocus() is the only focus request available on Java 1.1.
	comp.requestFocus();
    }

}
