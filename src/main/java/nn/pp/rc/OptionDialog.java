/*
 * Modal AWT dialog owned by a frame that disposes itself when its window is closed; dispose first
 * removes every child component, then releases the window through Dialog.dispose.
 */
package nn.pp.rc;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class OptionDialog extends Dialog {

    public OptionDialog(final Frame parent, final String title) {
        super(parent, title, true);

        addWindowListener(new WindowAdapter() {
            public void windowClosing(final WindowEvent evt) {
                dispose();
            }

            public void windowClosed(final WindowEvent evt) {
            }
        });
    }

    public void dispose() {
        removeAll();
        super.dispose();
    }
}
