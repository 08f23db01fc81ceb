/*
 * Lets the user stage connection speed, color depth and smoothing for a remote session, and pushes
 * them into the profile's encoding on Apply or OK. Choice and scrollbar events only enable the
 * Apply button. applySettings then maps the selected labels through parallel tables to compression
 * levels and color depth names, may override the level in forceZlibCompression, and notifies the
 * session handler when the color or speed label differs from the last applied one. Fields keep the
 * last applied labels, the smoothing value and a flag for a user-chosen speed, so setInitialValues
 * can reload the controls. The constructor builds every control, and the lookups and
 * setInitialValues depend on them existing.
 */
package nn.pp.rc;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;

/**
 * Acts as the listener for its own buttons, choices and scrollbar, and each handler tells them
 * apart by comparing the event source.
 */
class PropertiesPanel extends Panel implements ActionListener, ItemListener, AdjustmentListener {
    // form design & variables
    private Panel listPanel = null;
    private Panel checkBoxPanel = null;
    private Label ConnectionSpeedLabel = null;
    private Label ColorDepthLabel = null;
    private Choice connectionSpeedChoice = null;
    private Choice colorDepthChoice = null;
    private Button okButton = null;
    private Button cancelButton = null;
    private Button applyButton = null;
    private String compressionSpdSelected = ""; // last applied connection speed
    private String colorSelected = ""; // last applied color depth

    private int smoothingValue = 0; // default smoothing value
    private PropertiesDialog propertiesDialog; // Reference to the
                                               // property dialog
    private ServerConsolePanelBase sc; // Reference to the server session
                                       // frame
    private RFBEncoding enc; // reference to compression, color depth
                             // and other settings.

    private Label lblSmoothing = null; // smoothing
    private Scrollbar scrlSmoothing = null;
    /**
     * Set on the first applied speed change. From then on, setInitialValues restores the speed by
     * its remembered label instead of deriving it from the compression level, because 1G, 100 Mb
     * and 10 Mb all map to "0 - none".
     */
    private boolean hasUserChangedConnectionSpeed = false;

    /**
     * Each row is a display label and a server capability key, and an empty key means the row is
     * always offered. Row 0 is Auto, and each row x from 1 on maps to encCompValue[x - 1]. For
     * example, "512 Kb" at row 6 gives "3".
     */
    protected final String[][] connectionSpeed = {
            { T.__("Auto"), "" }, { T.__("1G Ethernet"), "eth_gigabit" },
            { T.__("100 Mb Ethernet "), "" }, { T.__("10 Mb Ethernet"), "" },
            { T.__("1.5 Mb (MAX DSL/T1)"), "" }, 
            { T.__("1 Mb (Fast DSL/T1)"), "" },
            { T.__("512 Kb (Medium DSL/T1)"), "" },
            { T.__("384 Kb (Slow DSL/T1) "), "" },
            { T.__("256 Kb (Cable)"), "" }, { T.__("128 Kb (Dual ISDN) "), "" },
            { T.__("56 Kb (ISP Modem)"), "" }, 
            { T.__("33 Kb (Fast Modem)"), "" },
            { T.__("24 Kb (Slow Modem)"), "" } };
    
    /**
     * Every key here is empty, so every row is offered and Choice positions equal array indexes.
     * encColorDepth is parallel by index: "4-bit Gray" at index 3 maps to "4 Bit - Grayscale".
     */
    protected final String[][] colorDepth = {
            { T.__("15-bit RGB Color"), "" },
            { T.__("8-bit RGB Color"), "" }, { T.__("4-bit Color"), "" },
            { T.__("4-bit Gray"), "" }, { T.__("3 Bit - Gray"), "" },
            { T.__("2-bit Gray"), "" },
            { T.__("Black and White"), "" } };
    
    // this is the value that is set to compression for the each selection in
    // an array
    protected final String[] encCompValue = { "0 - none", "0 - none", 
        "0 - none", "1 - fastest", "2", "3", "4", "5", "6", "7", "8", "9 - best" };
    
    // map to color depth manually.
    protected final String[] encColorDepth = { "16 Bit Hicolor",
                                     "8 Bit - 256 Colors", "4 Bit - 16 Colors",
                                     "4 Bit - Grayscale",
                                     "3 Bit - Grayscale",
                                     "2 Bit - Grayscale",
                                     "1 Bit - Black/White" };
    
    private Label lblSmoothingValue = null;
    /**
     * Indexed by scrollbar value. The key listener replaces it with a three-entry array starting
     * at off, and setSmoothing checks its length to tell which scale is active.
     */
    private String[] smoothingLabelValues = { T.__("Low") + "       ",
                                              T.__("High") + "       " };

    /**
     * Constructor
     * @param sc the server session panel
     * @param propertiesDialog the owning property dialog
     */
    public PropertiesPanel(ServerConsolePanelBase sc,
                           PropertiesDialog propertiesDialog) {
        super();
        // sc must be set before initialize, because the Choice getters read sc.capabilityMap and
        // getScrlSmoothing pushes the default smoothing to sc.
        this.sc = sc;
        // All lookups and forced compression write into this one encoding object taken from the
        // profile.
        this.enc = sc.getProfile().encoding;
        this.propertiesDialog = propertiesDialog;
        initialize();
    }

    /**
     * This method initializes this
     *
     */
    private void initialize() {
        setLayout(new BorderLayout());
        add(getListPanel(), BorderLayout.NORTH);
        add(getCheckBoxPanel(), BorderLayout.PAGE_END);
    }

    /**
     * This method initializes listPanel & its elements
     *
     * @return Panel
     */
    private Panel getListPanel() {
        if (listPanel == null) {
            // The list panel is a grid of rows 2 to 4 for connection speed, color depth and
            // smoothing. Labels go in column 0 and controls in column 2, and the smoothing value
            // label sits in column 3.
            GridBagConstraints gridBagConstraints27 = new GridBagConstraints();
            gridBagConstraints27.gridx = 3;
            gridBagConstraints27.weighty = 0.0D;
            gridBagConstraints27.insets = new Insets(10, 20, 0, 53);
            gridBagConstraints27.anchor = GridBagConstraints.WEST;
            gridBagConstraints27.ipadx = 0;
            gridBagConstraints27.gridy = 4;

            // Created before getScrlSmoothing runs at the end of this method, because that getter
            // writes the initial text into this label.
            lblSmoothingValue = new Label();

            GridBagConstraints gridBagConstraints26 = new GridBagConstraints();
            gridBagConstraints26.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints26.gridy = 4;
            gridBagConstraints26.weighty = 1.0D;
            gridBagConstraints26.anchor = GridBagConstraints.WEST;
            gridBagConstraints26.insets = new Insets(10, 0, 0, 0);
            gridBagConstraints26.ipadx = 0;
            gridBagConstraints26.weightx = 1.0D;
            gridBagConstraints26.gridx = 2;

            GridBagConstraints gridBagConstraints25 = new GridBagConstraints();
            gridBagConstraints25.gridx = 0;
            gridBagConstraints25.anchor = GridBagConstraints.WEST;
            gridBagConstraints25.insets = new Insets(10, 30, 0, 0);
            gridBagConstraints25.gridy = 4;

            lblSmoothing = new Label();
            lblSmoothing.setText(T.__("Smoothing"));

            GridBagConstraints gridBagConstraints24 = new GridBagConstraints();
            gridBagConstraints24.gridx = 2;
            gridBagConstraints24.anchor = GridBagConstraints.SOUTHWEST;
            gridBagConstraints24.ipadx = 50;
            gridBagConstraints24.weightx = 0.5D;
            gridBagConstraints24.gridy = 3;

            GridBagConstraints gridBagConstraints23 = new GridBagConstraints();
            gridBagConstraints23.gridx = 2;
            gridBagConstraints23.insets = new Insets(15, 0, 0, 0);
            gridBagConstraints23.anchor = GridBagConstraints.WEST;
            gridBagConstraints23.ipadx = 10;
            gridBagConstraints23.insets = new Insets(15, 0, 0, 2);
            gridBagConstraints23.weightx = 0.0D;
            gridBagConstraints23.ipadx = 20;
            gridBagConstraints23.gridy = 3;

            GridBagConstraints gridBagConstraints22 = new GridBagConstraints();
            gridBagConstraints22.gridx = 0;
            gridBagConstraints22.insets = new Insets(15, 30, 0, 0);
            gridBagConstraints22.anchor = GridBagConstraints.WEST;
            gridBagConstraints22.gridy = 3;

            GridBagConstraints gridBagConstraints21 = new GridBagConstraints();
            gridBagConstraints21.gridx = 0;
            gridBagConstraints21.insets = new Insets(0, 30, 0, 0);
            gridBagConstraints21.anchor = GridBagConstraints.SOUTH;
            gridBagConstraints21.gridy = 2;

            GridBagConstraints gridBagConstraints18 = new GridBagConstraints();
            gridBagConstraints18.gridx = 2;
            gridBagConstraints18.gridwidth = 1;
            gridBagConstraints18.gridheight = 1;
            gridBagConstraints18.weightx = 0.5D;
            gridBagConstraints18.ipadx = 7;
            gridBagConstraints18.anchor = GridBagConstraints.WEST;
            gridBagConstraints18.insets = new Insets(10, 0, 0, 0);
            gridBagConstraints18.gridy = 2;

            GridBagConstraints gridBagConstraints20 = new GridBagConstraints();
            gridBagConstraints20.gridx = 0;
            gridBagConstraints20.anchor = GridBagConstraints.WEST;
            gridBagConstraints20.insets = new Insets(20, 20, 0, 0);
            gridBagConstraints20.insets = new Insets(20, 20, 10, 0);
            gridBagConstraints20.anchor = GridBagConstraints.WEST;
            gridBagConstraints20.gridy = 2;

            GridBagConstraints gridBagConstraints19 = new GridBagConstraints();
            gridBagConstraints19.gridx = 1;
            gridBagConstraints19.ipadx = 50;
            gridBagConstraints19.weightx = 2.0D;
            gridBagConstraints19.anchor = GridBagConstraints.WEST;
            gridBagConstraints19.insets = new Insets(0, 0, 0, 0);
            gridBagConstraints19.insets = new Insets(10, 0, 0, 0);
            gridBagConstraints19.weightx = 0.5D;
            gridBagConstraints19.gridy = 3;

            GridBagConstraints gridBagConstraints16 = new GridBagConstraints();
            gridBagConstraints16.gridx = 0;
            gridBagConstraints16.anchor = GridBagConstraints.WEST;
            gridBagConstraints16.insets = new Insets(0, 20, 0, 0);
            gridBagConstraints16.insets = new Insets(10, 20, 0, 0);
            gridBagConstraints16.weightx = 0.5D;
            gridBagConstraints16.gridy = 3;

            ColorDepthLabel = new Label();
            ColorDepthLabel.setText(T.__("Color Depth"));
            ConnectionSpeedLabel = new Label();
            ConnectionSpeedLabel.setText(T.__("Connection Speed"));
            listPanel = new Panel();
            listPanel.setLayout(new GridBagLayout());
            listPanel.add(getConnectionSpeedChoice(), gridBagConstraints18);
            listPanel.add(ConnectionSpeedLabel, gridBagConstraints21);
            listPanel.add(ColorDepthLabel, gridBagConstraints22);
            listPanel.add(getColorDepthChoice(), gridBagConstraints24);
            listPanel.add(lblSmoothing, gridBagConstraints25);
            listPanel.add(getScrlSmoothing(), gridBagConstraints26);
            listPanel.add(lblSmoothingValue, gridBagConstraints27);
        }
        return listPanel;
    }

    /**
     * This method initializes connectionSpeedChoice
     *
     * @return Choice
     */
	private Choice getConnectionSpeedChoice() {
        if (connectionSpeedChoice == null) {
            connectionSpeedChoice = new Choice();
            for( int i=0; i<connectionSpeed.length; ++i ) {
                // Show connection speeds only if the server encoding supports it.
                // "Auto" is always supported.
                String serverCap;
                // A row is hidden only when the server lists its key with a value other than
                // "yes". Rows with no key, with no capability map or with an unlisted key are
                // shown. A hidden row shifts later Choice positions away from array indexes.
                if( connectionSpeed[i][1].equals("")
                    || sc.capabilityMap == null
                    || (serverCap = (String)sc.capabilityMap.get( connectionSpeed[i][1] ) ) == null
                    || "yes".equals(serverCap) )
                    connectionSpeedChoice.add(connectionSpeed[i][0]);
            }
            connectionSpeedChoice.select(0); // select first value (auto)
            connectionSpeedChoice.addItemListener(this);
        }
        return connectionSpeedChoice;
    }

    /**
     * This method initializes colorDepthChoice
     *
     * @return Choice
     */
	private Choice getColorDepthChoice() {
        if (colorDepthChoice == null) {
            colorDepthChoice = new Choice();
            for( int i=0; i<colorDepth.length; ++i ) {
                // Show colour depth only if the server encoding supports it.
                String serverCap;
                // Stricter than the speed filter, since a keyed row needs an explicit "yes". With
                // every key empty in this table, all rows are added.
                if( colorDepth[i][1].equals("")
                    || (sc.capabilityMap != null
                          && (serverCap = (String)sc.capabilityMap.get( colorDepth[i][1] ) ) != null
                          && serverCap.equals("yes")) )
                    colorDepthChoice.add(colorDepth[i][0]);
            }
            colorDepthChoice.addItemListener(this);
            colorDepthChoice.select(0); // select first value
        }
        return colorDepthChoice;
    }

    /**
     * This method initializes checkBoxPanel
     *
     * @return Panel
     */
    private Panel getCheckBoxPanel() {
        if (checkBoxPanel == null) {
            GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
            gridBagConstraints5.gridx = 2;
            gridBagConstraints5.ipadx = 30;
            gridBagConstraints5.insets = new Insets(0, 10, 20, 0);
            gridBagConstraints5.gridy = 0;
            GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
            gridBagConstraints4.gridx = 1;
            gridBagConstraints4.ipadx = 30;
            gridBagConstraints4.insets = new Insets(0, 10, 20, 0);
            gridBagConstraints4.gridy = 0;
            GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
            gridBagConstraints3.gridx = 0;
            gridBagConstraints3.ipadx = 30;
            gridBagConstraints3.anchor = GridBagConstraints.NORTH;
            gridBagConstraints3.gridy = 0;
            checkBoxPanel = new Panel();
            checkBoxPanel.setLayout(new GridBagLayout());
            checkBoxPanel.add(getOkButton(), gridBagConstraints3);
            checkBoxPanel.add(getCancelButton(), gridBagConstraints4);
            checkBoxPanel.add(getApplyButton(), gridBagConstraints5);
        }
        return checkBoxPanel;
    }

    /**
     * This method initializes okButton
     *
     * @return Button
     */
    private Button getOkButton() {
        if (okButton == null) {
            okButton = new Button();
            okButton.setLabel("OK");
            okButton.addActionListener(this);

        }
        return okButton;
    }

    /**
     * This method initializes cancelButton
     *
     * @return Button
     */
    private Button getCancelButton() {
        if (cancelButton == null) {
            cancelButton = new Button();
            cancelButton.setLabel("Cancel");
            cancelButton.addActionListener(this);
        }
        return cancelButton;
    }

    /**
     * This method initializes applyButton
     *
     * @return Button
     */
    private Button getApplyButton() {
        if (applyButton == null) {
            applyButton = new Button();
            applyButton.setLabel("Apply");
            applyButton.addActionListener(this);
            // Starts disabled. Only a change in a Choice or the scrollbar enables it, and OK uses
            // that flag to decide whether anything needs applying.
            applyButton.setEnabled(false);

        }
        return applyButton;
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == okButton) {
            // An enabled Apply means there are unapplied edits, so OK applies them before hiding
            // the dialog.
            if(applyButton.isEnabled())
                applySettings();
            propertiesDialog.setVisible(false);

        } else if (e.getSource() == cancelButton) {
            // Cancel hides the dialog without applying. The edited controls keep their values
            // until setInitialValues reloads them from the encoding.
            propertiesDialog.setVisible(false);

        } else if (e.getSource() == applyButton) {
            applySettings();
            // Disabled again so that a following OK does not re-apply the same values.
            applyButton.setEnabled(false);
        }
    }

    public void itemStateChanged(ItemEvent e) {
        if (e.getSource() == connectionSpeedChoice) {
            // Only the SELECTED half of a change counts, so each pick enables Apply once, even
            // when it equals the applied value.
            if (e.getStateChange() == ItemEvent.SELECTED)
                applyButton.setEnabled(true);
        } else {
            if (e.getSource() == colorDepthChoice) {

                if (e.getStateChange() == ItemEvent.SELECTED) {
                    applyButton.setEnabled(true);
                }
            }
        }
    }

    private void forceZlibCompression()
    {    // reduced color depth on a fast connection: force the fastest compression level
        // These are Choice positions. Color 2 or more is 4-bit Color or lower, and speed 1 to 3 is
        // 1G, 100 Mb and 10 Mb when all rows are shown. Example: 10 Mb with 4-bit Gray sets "1 -
        // fastest" instead of the "0 - none" chosen by lookupCompression.
        if(!(colorDepthChoice.getSelectedIndex() >= 2 &&
                connectionSpeedChoice.getSelectedIndex() >= 1
                && connectionSpeedChoice.getSelectedIndex() <= 3)) return;
        
        enc.setCompression(encCompValue[3]);
        enc.setMode("Advanced");
        LoggerMediator.logDebug("Compression Set to : " + encCompValue[3]);
    }
    
    
    // Applies the color depth selected by the user.
    public void lookupColorDepth() {
        // getSelectedIndex is -1 only for an empty Choice, and then nothing is written.
        if (colorDepthChoice.getSelectedIndex() >= 0) {
            for (int x = 0; x < colorDepth.length; ++x) {
                if (colorDepthChoice.getSelectedItem().equals(
                        colorDepth[x][0])) {
                    enc.setColorDepth(encColorDepth[x]);
                    LoggerMediator.logDebug("Color Depth Set to : " + 
                                            encColorDepth[x]);
                    break;
                }
            }
            // compressionSpdSelected still holds the previously applied label here, because
            // applySettings updates it afterwards. lookupCompression, which runs next, sets the
            // mode from the current selection.
            if (compressionSpdSelected.equals(T.__("Auto"))) {
                enc.setMode("Automatic");
                LoggerMediator.logDebug("Compression Set to : Auto");
            }

        }
    }

    // Applies the compression matching the selected connection speed.
    public void lookupCompression() {
        // Auto switches to Automatic mode and leaves the stored compression level untouched.
        if (connectionSpeedChoice.getSelectedItem().equals(T.__("Auto"))) {
            enc.setMode("Automatic");
            LoggerMediator.logDebug("Compression Set to : Auto");
            return;
        }
        
        for (int x = 0; x < connectionSpeed.length; ++x) {
            if (connectionSpeedChoice.getSelectedItem().equals
                                    (connectionSpeed[x][0])) {
                // x is at least 1 here, because row 0 is Auto and returned above. For example, "24
                // Kb (Slow Modem)" at row 12 maps to encCompValue[11], "9 - best". A label found
                // in no row leaves the encoding unchanged.
                enc.setCompression(encCompValue[x - 1]);
                enc.setMode("Advanced");
                LoggerMediator.logDebug("Compression Set to : "
                                        + encCompValue[x - 1]);
                break;
            }
        }
        
    }

    /**
     * Reloads the controls from the encoding's current state, overwriting any unapplied edits, and
     * leaves Apply disabled.
     */
    public void setInitialValues() {
        String currentColor = enc.getCurrentColorName();
        String currentComp = enc.getCurrentCompName();

        
        String currentMode = enc.getCurrentModeName();
        
        LoggerMediator.DEFAULT_STREAM.println(
                        "Color : Compression" + currentColor + " : "
                          + currentComp + " for Port" + sc.getPort());

        // rememebers value during multiple selection
        if (hasUserChangedConnectionSpeed) {
            // Restores the exact row by its remembered label. A label that is no longer in the
            // Choice leaves the selection as it is.
            for (int i = 0; i < connectionSpeedChoice.getItemCount(); ++i) { 
                if (connectionSpeedChoice.getItem(i).equals(compressionSpdSelected)) {
                    connectionSpeedChoice.select(i);
                    // breaks the loop after assigning
                    break;
                }
            }
        } else {
            // Automatic mode maps to row 0, Auto, whatever compression level is stored.
            if (currentMode != null && currentMode.equals("Automatic"))
                connectionSpeedChoice.select(0);
            else if (currentComp != null && !currentComp.equals(""))
            {
                // Several speeds share a level, so the first row that can be selected wins.
                // Example: "0 - none" with the gigabit row hidden fails at i = 0, passes the check
                // and selects "100 Mb Ethernet " at i = 1. A level matching no entry leaves the
                // selection unchanged.
                for (int i = 0; i < encCompValue.length; ++i) {
                    if (currentComp.equals(encCompValue[i])) {
                        // Shifted by one because position 0 is Auto. Selected by label, so rows
                        // hidden from the Choice do not shift the position.
                        connectionSpeedChoice.select(connectionSpeed[i + 1][0]);
                        if (connectionSpeedChoice.getSelectedItem().equals(connectionSpeed[i + 1][0]))
                            break;
                    }
                }
            } 
        }
        
        
        //TODO: Handle gracefully if the selected colour or compression is not
        // supported

        if (currentColor != null && !currentColor.equals("")) {
            for (int j = 0; j < encColorDepth.length; ++j) {
                if (currentColor.equals(encColorDepth[j])) {
                    // Positions match encColorDepth indexes because every color row is shown.
                    colorDepthChoice.select(j);
                    break;
                }
            }
        }

        // Resets the scrollbar and its label to the last applied level, undoing any unapplied
        // drag.
        scrlSmoothing.setValue(smoothingValue);
        lblSmoothingValue.setText(smoothingLabelValues[smoothingValue]);

        // Clears any flag left by unapplied edits, because those edits were just overwritten.
        applyButton.setEnabled(false);
    }

    public void applySettings()
    {
        LoggerMediator.logDebug("Color Depth changed from "
                                + colorSelected + " to "
                                + colorDepthChoice.getSelectedItem());

        // Order matters here: forceZlibCompression runs after lookupCompression so that its level
        // replaces the one chosen for the speed.
        lookupColorDepth();
        lookupCompression();
        forceZlibCompression();
        // Compared by label with the last applied value. A change flags a pending format change on
        // the session's handler and requests a full framebuffer update. A failed request is only
        // logged, and colorSelected stays updated.
        if (!colorSelected.equals(colorDepthChoice.getSelectedItem())) {
            colorSelected = colorDepthChoice.getSelectedItem();
            sc.currentRFBHandler.pendingFormatChange = true;
            try {
                sc.currentRFBHandler.
                      sendFullFramebufferUpdateRequest();
            } catch (IOException e1) {
                LoggerMediator.DEFAULT_STREAM.println(
                        T.__("Unable to send Full Framebuffer Update Request message"));
            }
        } else {
            LoggerMediator.logDebug("Color Depth is not changed");
        }


        // A speed change is remembered by label and sets hasUserChangedConnectionSpeed, which
        // switches setInitialValues to restoring by label. It also flags a pending format change
        // and notifies the session through mouseTimerValueChanged.
        if (!compressionSpdSelected.equals(connectionSpeedChoice.getSelectedItem())) {
             LoggerMediator.logDebug("Compression changed from "
                                    + compressionSpdSelected + " to "
                                    + connectionSpeedChoice.getSelectedItem());
                compressionSpdSelected = 
                    connectionSpeedChoice.getSelectedItem();
                hasUserChangedConnectionSpeed = true;
             sc.currentRFBHandler.pendingFormatChange = true;
             sc.mouseTimerValueChanged();
         } else {
             LoggerMediator.logDebug("Compression is not changed");
         }

        // Smoothing is pushed last, and only when the scrollbar moved since the previous apply.
        setSmoothing();
    }

    /**
     * This method initializes scrlSmoothing
     *
     * @return Scrollbar
     */
    private Scrollbar getScrlSmoothing() {
        if (scrlSmoothing == null) {
            // AWT raises a visible amount of 0 to 1, so with maximum 2 the reachable values are 0
            // and 1, matching the two labels Low and High.
            scrlSmoothing = new java.awt.Scrollbar(Scrollbar.HORIZONTAL, smoothingValue,
                                    0, 0, 2);
            scrlSmoothing.addAdjustmentListener(this);

            lblSmoothingValue.setText(smoothingLabelValues[smoothingValue]);
            // Pushes the default level to the session as soon as the scrollbar is built, so the
            // session and the slider start in step.
            sc.setSmoothing(smoothingValue);
            sc.writeVideoRefresh();

            scrlSmoothing.addKeyListener(new KeyAdapter() {
                public void keyReleased(KeyEvent e) {
                    // Ctrl+Alt+PageUp enables the extra "off" smoothing level
                    if ((e.getKeyCode() == KeyEvent.VK_PAGE_UP) &&
                            (e.isControlDown() && (e.isAltDown()))) {
                            int smooVal = scrlSmoothing.getValue();
                            // Raising the maximum to 3 makes values 0 to 2 reachable for off, Low
                            // and High.
                            scrlSmoothing.setMaximum(3);
                            smoothingLabelValues = new String[] {
                                                T.__("off") + "       ",
                                                T.__("Low") + "       ",
                                                T.__("High") + "       " };
                            // Shifted up by one so the current level keeps its label: Low at 0
                            // becomes Low at 1. smoothingValue follows, so setSmoothing sees no
                            // change and the session level, value minus one, stays the same.
                            scrlSmoothing.setValue(smooVal + 1);
                            smoothingValue = scrlSmoothing.getValue();

                            lblSmoothingValue.setText(
                                    smoothingLabelValues[smoothingValue]);
                           }
                }
            });
        }

        return scrlSmoothing;
    }

    public void adjustmentValueChanged(AdjustmentEvent arg0) {
        // Any slider move enables Apply and updates the label at once, while the session itself
        // only changes when settings are applied.
        applyButton.setEnabled(true);
        lblSmoothingValue.setText(smoothingLabelValues[scrlSmoothing.getValue()]);
    }

    /**
     * This method sets the smoothing settings
     */
    private void setSmoothing() {
        // smoothingValue is the last applied position, and an equal value skips both the push and
        // the refresh.
        if (smoothingValue != scrlSmoothing.getValue()) {
            smoothingValue = scrlSmoothing.getValue();
            
            // On two levels the value passes through, 0 for Low and 1 for High. On three levels 2
            // (High) sends 1 and 0 (off) sends -1, so Low and High reach the session as the same
            // numbers on either scale.
            if (smoothingLabelValues.length == 2)
                sc.setSmoothing(smoothingValue);
            else {
                // the three-level scale starts with "off",
                // so shift the value back by one
                sc.setSmoothing(smoothingValue - 1);
            }

            sc.writeVideoRefresh();
        }
    }
    
}
