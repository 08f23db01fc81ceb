/*
 * Shows a dialog that warns about Single Cursor mode, shows the exit hotkey from the application
 * preferences, and offers a video-scaling checkbox with OK and Cancel buttons. A caller shows it
 * and, once it is hidden, reads the result from isOk, isCancel and isScaling. setVisible(true)
 * clears all three flags, so each showing starts fresh. If no preferences object is available, the
 * dialog shows only an error line and an OK button, and any button press is reported as a cancel.
 */
package nn.pp.rc;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import nn.pp.ext.ExtensionFactory;
import nn.pp.ext.pref.IApplicationPreferences;

/**
 * A message dialog shown before entering Single Cursor mode.
 */
public class SingleMouseMessageDialog extends Dialog implements ActionListener, ItemListener {
    private Color frameColor = SystemColor.control;
    private Color buttonColor = SystemColor.controlText;
    private Font textFont = new Font("Helvetica", Font.BOLD, 12);
    private Font buttonFont = new Font("Helvetica", Font.BOLD, 12);
    /**
     * Result flags. They are cleared on each show and left as they are on hide, so the caller can
     * read them after a modal setVisible(true) returns.
     */
    private boolean ok = false;
    private boolean cancel = false;
    private boolean scaling = false;
    private Checkbox chkScaling = new Checkbox(T.__("Scale the video (no scroll bars)"));
    /**
     * Read when the object is created, before the constructor body runs; a null value changes both
     * the layout and the result that actionPerformed reports.
     */
    private IApplicationPreferences applicationPreferences = 
            ExtensionFactory.getInstance().getApplicationPreferences();
    
    /**
     * Filled in the constructor before layoutComponents runs, which places one grid row per entry.
     */
    private Label lblMessage[] = null;

    public SingleMouseMessageDialog(
            ServerConsolePanelBase p,
            String S, 
            boolean modal, 
            String M) {
        super(p.getScframe(), S, modal);

        if (applicationPreferences != null) {
            // Preferences are imported before the hotkey text is read for the fourth label.
            applicationPreferences.importPreferences();
            lblMessage = new Label[] {
                new Label(T.__("You are about to enter Single Cursor mode. While you are in this mode,")),
                new Label(T.__("this software will have exclusive control over the mouse and keyboard.")),
                new Label(T.__("To exit Single Cursor mode you must press:")),
                new Label(applicationPreferences.getSingleMouseExitHotkey())
            };
        } else {
            lblMessage = new Label[] {
                new Label(T.__("Unable to fetch application preferences. Please contact your System Administrator."))
            };
        }

        // Closing the window hides the dialog with ok false, and cancel keeps the false value set
        // on show, so a close reads as neither OK nor Cancel.
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                SingleMouseMessageDialog.this.setVisible(false);
                SingleMouseMessageDialog.this.ok = false;
            }
        });

        // Must run after lblMessage is built, because the layout reads its length.
        layoutComponents();
        setLocationRelativeTo(p.getScframe());
    }

    private void layoutComponents() {
        GridBagLayout glayout = new GridBagLayout();
        GridBagConstraints gc = new GridBagConstraints();

        setBackground(frameColor);
        setForeground(Color.black);
        setLayout(glayout);
        setFont(textFont);

        gc.weightx = 1.0;
        gc.weighty = 1.0;
        gc.fill = GridBagConstraints.NONE;
        gc.anchor = GridBagConstraints.WEST;

        // A 20-pixel left inset applies to the message rows. The WEST anchor set above is replaced
        // by CENTER just below.
        gc.insets = new Insets(0, 20, 0, 0); // first element is top!

        gc.anchor = GridBagConstraints.CENTER;
        gc.gridx = 0;
        gc.gridwidth = lblMessage.length;


        // Row counter: with preferences, the labels take rows 0 to 3, the checkbox row 4 and the
        // button panel row 5; without them, the label takes row 0 and the panel row 1.
        int pos = 0;
        for (int i = 0; i < lblMessage.length; i++) {
            Label l = lblMessage[i];
            l.setBackground(frameColor);
            l.setForeground(Color.black);
            gc.gridy = pos++;
            this.add(l, gc);
        }

        if (applicationPreferences != null) {
            chkScaling.setBackground(frameColor);
            chkScaling.setForeground(Color.black);
            chkScaling.addItemListener(this);
            
            gc.gridy = pos++;
            this.add(chkScaling, gc);            
        }
        
        Button b = new Button(T.__("OK"));
        b.setBackground(buttonColor);
        b.setForeground(frameColor);
        b.setFont(buttonFont);
        b.setActionCommand("OK");
        b.addActionListener(this);
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        Panel p = new Panel();
        p.setLayout(new FlowLayout());
        p.add(b);

        // The button row gets padding on all sides and a width of one cell, replacing the label
        // settings.
        gc.insets = new Insets(10, 20, 20, 20);
        gc.gridwidth = 1;
        gc.gridx = 0;
        gc.gridy = pos++;

        Button c = new Button(T.__("Cancel"));
        c.setBackground(buttonColor);
        c.setForeground(frameColor);
        c.setFont(buttonFont);
        c.setActionCommand("Cancel");
        c.addActionListener(this);
        c.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        gc.gridx = 0;
        
        // Cancel is added only when preferences exist; otherwise OK is the only button.
        if ( applicationPreferences != null)
            p.add(c);

        this.setResizable(true);

        this.add(p, gc);

        this.pack();
    }

    /**
     * Clearing happens only when showing, so a hide, including the one in actionPerformed, keeps
     * the flags for the caller.
     */
    public void setVisible(boolean b) {

        // only reset flags as we are showing the dialog
        if (b == true) {
            this.ok = false;
            this.scaling = false;
            this.cancel = false;
        }

        super.setVisible(b);
    }

    public void actionPerformed(ActionEvent evt) {
        String cmd = evt.getActionCommand();

        if (cmd.equals("OK")) {
            ok = true;
        } else if (cmd.equals("Cancel")) {
            cancel = true;
        }

        // need to override if application preferences are not found
        if ( applicationPreferences == null) {
            ok = false;
            cancel = true;
        }
        
        // The checkbox is read directly, so the result holds even if no item event fired; without
        // preferences the checkbox is never added and stays unchecked.
        scaling = chkScaling.getState();
        
        // Calls the overridden setVisible, which leaves the flags set when hiding.
        this.setVisible(false);
    }

    /**
     * Keeps scaling in step while the dialog is open; actionPerformed reads the checkbox again on
     * close.
     */
    public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
            scaling = true;
        } else {
            if (e.getStateChange() == ItemEvent.DESELECTED) {
                scaling = false;
            }
        }
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isOk() {
        return ok;
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }

    public boolean isScaling() {
        return scaling;
    }

    public void setScaling(boolean scaling) {
        this.scaling = scaling;
    }
}
