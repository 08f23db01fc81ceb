package nn.pp.rc;

import java.awt.Component;

/**
 * Gets the keyboard focus back to where it belongs after a component took it.
 */
public interface FocusHandler {
    void handleFocus(Component comp);
}
