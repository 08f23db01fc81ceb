/*
 * An image button that latches: each toggleState call flips it between normal (0) and pressed (2),
 * and hovering shows highlighted (1) only while it is not latched.
 */
package nn.pp.rc;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.MouseEvent;

public class ToggleButton extends ImageButton {
    // 0 = normal, 1 = highlighted, 2 = pressed
    private byte currentState = (byte) 0;
    public ToggleButton(String label) {
        super(label);
    }

    public ToggleButton(Image resImage, Dimension size, int spacing) {
        super(resImage, size, spacing);
    }

    public ToggleButton(Image resImage, Dimension size, int spacing, boolean instantUpdate) {
        super(resImage, size, spacing, instantUpdate);
    }

    public ToggleButton(String label, Image resImage, Dimension size, int spacing) {
        super(label, resImage, size, spacing);
    }

    public ToggleButton(Image resImage, Dimension size, int spacing,
            int padding, boolean instantUpdate) {
        super(resImage, size, spacing, padding, instantUpdate);
    }

    public void mouseEntered(MouseEvent evt) {
        if (!isActive())
            return;
        // A latched button stays pressed under the pointer; otherwise it highlights.
        setState((currentState == (byte) 2 ? 
            (byte) 2 :
            (byte) 1));
        repaint();
    }

    public void mouseExited(MouseEvent evt) {
        if (!isActive())
            return;
        // Leaving restores the latched state, removing the hover highlight.
        setState(currentState);
        repaint();
    }

    /**
     * Flips 0 to 2 and 2 to 0; currentState never holds 1, because highlighting is only passed to
     * setState.
     */
    protected void toggleState() {
        currentState = (currentState == (byte) 0 ?
            (byte) 2 : (byte) 0);
        setState(currentState);
        repaint();
    }
}
