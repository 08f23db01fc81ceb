/*
 * Fixed 420 by 200 dialog holding a PropertiesPanel for a server console, centred on the console
 * frame; closing the window only hides it.
 */
package nn.pp.rc;

import java.awt.Dialog;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class PropertiesDialog extends Dialog {

    private PropertiesPanel pnl;

    public PropertiesDialog(ServerConsolePanelBase owner, String title, boolean modal) {
        super(owner.getScframe(), title, modal);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                setVisible(false);
            }
        });

        pnl = new PropertiesPanel(owner, this);

        add(pnl);
        setSize(420, 200);
        setResizable(false);
        setLocationRelativeTo(owner.getScframe());
    }

    public void setVisible(boolean b) {
        // Refreshes the panel before the window is shown, since a modal show blocks until the
        // dialog is hidden.
        if (b)
            pnl.setInitialValues();
        super.setVisible(b);
    }
}
