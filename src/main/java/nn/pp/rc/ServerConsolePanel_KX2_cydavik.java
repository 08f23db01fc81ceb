/*
 * Builds a remote KVM console view on top of ServerConsolePanelBase, adding View menu items for
 * scaling and target-resolution full screen, lock-key indicators in the application tray,
 * mouse-mode handling and a Virtual Media popup menu. Menu and button events arrive through
 * itemStateChanged and actionPerformed, which route them to setScaling, the full-screen toggle or
 * the virtual media dialogs (built on first use), and hand anything else to the base class.
 * Connection callbacks (connected, switched, disconnected, networkError) refresh the frame title,
 * notify rca and add keyboard macros, while writeKvmSwitchEvent moves the view to another port.
 * setVirtualMediaConfig and the toggle methods keep the enabled state and labels of the two
 * virtual media items consistent, and close releases listeners, dialogs and handlers when the
 * session ends.
 */
package nn.pp.rc;

import java.awt.BorderLayout;
import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.PopupMenu;
import java.awt.ScrollPane;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.text.ParseException;

import nn.pp.drvredir.VirtualMediaImagePanel;
import nn.pp.drvredir.VirtualMediaLocalPanel;
import nn.pp.ext.ExtensionFactory;
import nn.pp.ext.macro.IMacroParser;
import nn.pp.ext.macro.Macro;
import nn.pp.ext.macro.MacroException;
import nn.pp.ext.macro.MacroFactory;
import nn.pp.ext.pref.IApplicationPreferences;

public class ServerConsolePanel_KX2_cydavik extends ServerConsolePanelBase {
    /**
     * Checkbox item in the View menu; setScaling keeps its checked state equal to isScaling, so it
     * must exist before setScaling runs.
     */
    protected MenuItem scaling = null;

    // Menu item to manage full screen mode
    protected MenuItem targetScreenResolution = null;

    // Error handler used by this console
    protected IErrorHandler anErrorHandler = new ErrorHandlerImpl(this);

    // Keyboard LEDs indication
    private ImageButton btnCapsLock = new ImageButton("");
    private ImageButton btnNumLock = new ImageButton("");
    private ImageButton btnScrollLock = new ImageButton("");

    // Size of the console window before creating the full screen window
    // Used to restore the size when user go back to window mode
    private Dimension sizeBeforeFullScreen = null;

    // Managing Virtual Media
    private MenuItem miVMLocalDrive;
    private MenuItem miVMDcdIso;
    private PopupMenu virtualMediaMenu;
    private Label menuVirtual;
    /**
     * Created on the first click of the CD-ROM/ISO item and reused for the rest of the session; it
     * stays null until then, which is why close, processVMMountResponse and setVirtualMediaConfig
     * test it first.
     */
    private VirtualMediaImagePanel virtualMediaImagePanel;
    /**
     * Built on the first click of the local drive item and reused afterwards; null until that
     * click.
     */
    private VirtualMediaLocalPanel virtualMediaLocalPanel;

    // Codebase URL for loading the native dlls for the virtual
    // Media Drive Redirection
    private URL codebase = null;
    
    /**
     * Set by setMouseSingle and setMouseDouble; setMouseCursorMode reads it to decide which of the
     * two to call, so together they act as a toggle.
     */
    protected boolean isSingleMouseMode = false;
    
    /**
     * Scaling state captured by showSingleMouseMessage before it may switch scaling on, so
     * setMouseDouble only turns off scaling that the single-cursor switch itself enabled.
     */
    private boolean alreadyScaled = false;
    
    /**
     * Container that held the console when full screen moved the console alone; windowScreenMode
     * adds the console back into it.
     */
    private Container consoleParent = null;

    /**
     * Index into the flags array passed to setVirtualMediaConfig whose entry enabled the local
     * drive item, or -1 when no entry did.
     */
    private int miVMLocalDriveIndex = -1;
    
    /**
     * Index of the flags entry that enabled the CD-ROM/ISO item, or -1 when no entry did.
     */
    private int miVMcdIsoIndex = -1;
    
    /**
     * True when both items were enabled by the same flags index (or neither was); connecting one
     * item then disables the other, and disconnecting re-enables it.
     */
    private boolean disableOtherVMOnConnection = false;
    

    /**
     * Adds the scaling and target-resolution items once createKX2Menu has run, hides the base
     * menu, clears the encoding and hotkey menu flags, and starts in mouse mode 2, which checks
     * the Standard item and enables the single-cursor and hard sync items because the mode is not
     * 0.
     */
    protected void populateMenu() {
        createKX2Menu();
        scaling = createCBMenuItem(T.__("Scaling"), this, false);
        viewMenu.add(scaling);

        // Menu item to manage full screen mode
        targetScreenResolution = createCBMenuItem(T.__("Target Screen Resolution"), this, false);

        viewMenu.add(targetScreenResolution);
        showEncodingMenu = false;
        showHotkeys = false;
        menu.setVisible(false);
        setMouseMode(2);
    }

    /**
     * Is CALLED WHEN SESSION IS CLOSED---called only once.
     */
    public synchronized void close() {
        // Remove every component in the Console
        // If we dont do that, a lot of memory is kept allocated
        removeAll();

        // Remove the listener on the menu items on console remove
        if (scaling != null) {
            // Listener removal pairs with the createCBMenuItem and createMenuItem calls that
            // registered this panel, so the menu items stop calling back into a closed console.
            scaling.removeActionListener(this);
        }

        if (targetScreenResolution != null) {
            targetScreenResolution.removeActionListener(this);
        }

        // Managing Virtual Media
        if (miVMLocalDrive != null) miVMLocalDrive.removeActionListener(this);
        if (miVMDcdIso != null) miVMDcdIso.removeActionListener(this);

        // Virtual media drives are disconnected before stop() is called, so their connections are
        // released while the session is still up.
        LoggerMediator.DEFAULT_STREAM.println("Closing connection for Port:" + getPort());

        // Managing Virtual Media
        if (virtualMediaLocalPanel != null && virtualMediaLocalPanel.isConnected()) {
            // Passes false here, whereas the user-confirmed disconnect in actionPerformed passes
            // true.
            virtualMediaLocalPanel.disconnectDrive1(false);
            LoggerMediator.DEFAULT_STREAM.println("Virtual Media connection for Local Drive " +
                    " for Port:" + getPort() + " Closed.");
        }
        
        if (virtualMediaImagePanel != null && virtualMediaImagePanel.isConnected()) {
            virtualMediaImagePanel.disconnectDrive(false);
            LoggerMediator.DEFAULT_STREAM.println("Virtual Media connection for CDROM/ISO Image Drive " +
                    " for Port:" + getPort() + " Closed.");
        }

        // stop() runs after the drives are released and before the chat, video settings, keyboard
        // and full-screen windows are closed.
        stop();

        LoggerMediator.DEFAULT_STREAM.println("Connection to Port:" + getPort() + " Closed.");

        if (getChat() != null) {
            getChat().close();
        }
        if (getVsframe() != null) {
            getVsframe().close();
        }
        if (getSoftkbdwin() != null) {
            getSoftkbdwin().hide();
            getSoftkbdwin().dispose();
        }
        // The full-screen frame is only disposed when it is still showing; fullFrame is then
        // nulled so no later call can reuse the disposed frame.
        if (fullFrame != null && fullFrame.isVisible()) {
            fullFrame.setVisible(false);
            fullFrame.dispose();
            fullFrame = null;
        }
        // get rid of leftover update timer (scroll with autoscrolling)
        TimerQueue.sharedInstance().removeTimers(this);

        // clean up objects
        mhandler_abs = null;
        // close is the final call on this panel: from here on mhandler, console and
        // primeRFBHandler are null, so methods that dereference them must not run afterwards.
        mhandler = null;

        if (console != null) {
            console.cleanup();
            console = null;
        }
        primeRFBHandler = null;
        if (traffic != null) {
            traffic.stopUpdates();
        }
        if (mhandler_rel != null) {
            mhandler_rel.stopTimer();
        }
        mhandler_rel = null;
        traffic = null;
        if (logpane != null) {
            logpane.close();
        }
        // Finalization and a collection are requested after all references above were dropped, so
        // the released console and handler objects can be reclaimed straight away.
        System.runFinalization();
        System.gc();
        logger.println("Done cleanUp");
    }

    protected void initializeRFBHanlder() {
        // Hands this panel, the console, chat, traffic, video settings frame, both mouse handlers,
        // the logger and the RFB profile to the current handler, which must therefore all be built
        // before this is called.
        currentRFBHandler.init(this, console, 
                getChat(), 
                traffic, 
                vsframe, 
                mhandler_abs, 
                mhandler_rel, logger, getRFBProfile(), true);
    }

    protected void populateStdBtnPane() {
        // No standard buttons for KX2
    }

    protected void populatePanes() {
        // Index 1 later receives the Virtual Media menu label in loadVirtualMediaMenu, so
        // populatePanes has to run before that method.
        stdbtnpanecontent[0] = new Panel(new FlowLayout(FlowLayout.LEFT));
        stdbtnpanecontent[1] = new Panel(new FlowLayout(FlowLayout.LEFT));
    }

    /**
     * Switch Drive Redirection Window. ( For KX1 this is TwoStateMenuButton, but for KX2 this
     * would be from Menu ).
     */
    protected void switchDriveRedirection() {
        switchDriveRedirectionKX2();
    }

    // The reduced state this panel shows; the base class keeps its own, which this method never sets.
    private boolean reducedState;

    /**
     * @param reduced
     *            true if the reduced view is to be shown
     * @param validateAfter
     *            true to validate the panel afterwards
     */
    public void showReduced(boolean reduced, boolean validateAfter) {
        // The previous state is read before the PJava check; on PJava the method returns without
        // touching reducedState or the log pane.
        boolean wasReduced = reducedState;
        if (getVerInfo().isPJava()) {
            return;
        }

        // A call asking for the state already shown does nothing, so the log pane is resized only
        // on a real change and validate is skipped too.
        if (reduced == wasReduced) {
            return;
        }

        reducedState = reduced;

        if (reduced) {
            if (logpane != null) {
                logpane.setTiny(true);
            }

        } else {
            if (logpane != null) {
                logpane.setTiny(false);
            }
        }

        if (validateAfter) {
            validate();
        }
    }

    /**
     * Set the current mouse mode.
     */
    public void setMouseMode(int mode) {
        // The base class records the mode first; the code below then syncs the KX controls and the
        // three mode items with it.
        super.setMouseMode(mode);
        // Mode 0 is absolute; only the other modes enable the sync and single-cursor controls.
        boolean enabled = mode != 0;
        if (this.btnMouseSyncKX != null) {
            this.btnMouseSyncKX.setEnabled(enabled);
        }
        if (this.btnMouseModeKX != null) {
            this.btnMouseModeKX.setEnabled(enabled);
        }
        if (miMouseSingle != null)
        {
        	miMouseSingle.setEnabled(enabled);
        }
        if (miMouseSyncHard != null)
        {
        	miMouseSyncHard.setEnabled(enabled);
        }
        // Exactly one of the three mode items ends up checked: 0 checks Absolute, 1 Intelligent, 2
        // Standard, and any other value is handled like 2.
        switch (mode) {
            case 0:
                if (this.getMiMouseAbsolute() != null) {
                    ((CheckboxMenuItem) this.getMiMouseAbsolute()).setState(true);
                }
                if (miMouseStandard != null) {
                    ((CheckboxMenuItem) miMouseStandard).setState(false);
                }
                if (miMouseIntelligent != null) {
                    ((CheckboxMenuItem) miMouseIntelligent).setState(false);
                }
                break;
            case 1:
                if (this.getMiMouseAbsolute() != null) {
                    ((CheckboxMenuItem) this.getMiMouseAbsolute()).setState(false);
                }
                if (miMouseStandard != null) {
                    ((CheckboxMenuItem) miMouseStandard).setState(false);
                }
                if (miMouseIntelligent != null) {
                    ((CheckboxMenuItem) miMouseIntelligent).setState(true);
                }
                break;
            case 2:
                if (miMouseAbsolute != null) {
                    ((CheckboxMenuItem) miMouseAbsolute).setState(false);
                }
                if (miMouseStandard != null) {
                    ((CheckboxMenuItem) miMouseStandard).setState(true);
                }
                if (miMouseIntelligent != null) {
                    ((CheckboxMenuItem) miMouseIntelligent).setState(false);
                }
                break;
            default:
                ((CheckboxMenuItem) miMouseAbsolute).setState(false);
                ((CheckboxMenuItem) miMouseStandard).setState(true);
                ((CheckboxMenuItem) miMouseIntelligent).setState(false);
                break;
        }
    }

    /**
     * Returns the error handler used by this console
     */
    protected IErrorHandler getErrorHandler() {
        // Built at construction with this panel as its target, and used by processVMMountResponse
        // to report mount errors.
        return anErrorHandler;
    }

    /**
     * Return the scaling strategy to use (in percent).
     * Subclass of this class needs to override this method if they implement another strategy
     */
    protected int getScalingStrategy() {
        // Fixed at 100 percent for this console.
        return 100;
    }

    protected Panel getApplicationTray() {
        // Wraps the base tray and the three lock indicators in a one-row, four-column grid so each
        // gets an equal width, in the order tray, Caps, Num, Scroll.
        Panel applicationTray = super.getApplicationTray();
        Panel panel = new Panel();
        panel.setLayout(new GridLayout(1, 4));
        panel.add(applicationTray);
        panel.add(this.btnCapsLock);
        panel.add(btnNumLock);
        panel.add(btnScrollLock);
        return panel;
    }

    // KX2 key indication in the button area
    public void setCapsLockStatus(boolean on) {
        // Updates the LED state kept by the base class first, then shows the translated label only
        // while the lock is on; an empty label leaves a blank button when it is off.
        this.setCapsLockLED(on);
        if (on)
            this.btnCapsLock.setLabel(T.__("CAP"));
        else
            this.btnCapsLock.setLabel("");
        this.btnCapsLock.repaint();
    }

    public void setNumLockStatus(boolean on) {
        // Same pattern as Caps Lock: LED state first, then the button label, cleared when the lock
        // is off.
        this.setNumLockLED(on);
        if (on)
            this.btnNumLock.setLabel(T.__("NUM"));
        else
            this.btnNumLock.setLabel("");
        this.btnNumLock.repaint();
    }

    public void setScrollLockStatus(boolean on) {
        // Same pattern as Caps Lock for Scroll Lock.
        this.setScrollLockLED(on);
        if (on)
            this.btnScrollLock.setLabel(T.__("SCRL"));
        else
            this.btnScrollLock.setLabel("");
        this.btnScrollLock.repaint();
    }

    // Managing full screen mode
    public void itemStateChanged(ItemEvent event) {
        // checking event on the scaling item to enable real scaling
        if (event.getSource() == this.scaling) {
            // Each change of the scaling item flips scaling, so its checked state is set again
            // inside setScaling rather than taken from the event.
            setScaling();
        } else if (event.getSource() == this.itemVideoSettings) {
            ((CheckboxMenuItem) event.getSource()).setState(false);
            // The close listener is registered only once per panel, guarded by wlVideoReg, so
            // reopening the frame does not stack listeners; closing hides the frame so it can be
            // shown again.
            if (!wlVideoReg) {
                vsframe.getAsWindow().addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent e) {
                        vsframe.setVisible(false);
                    }
                });
                wlVideoReg = true;
            }
            vsframe.setVisible(true);
        } else if (event.getSource() == this.targetScreenResolution) {
            // The item is unchecked straight after handling, so it behaves as a command that can
            // be picked again rather than as a persistent toggle.
            handleTargetScreenResolution();
            ((CheckboxMenuItem) event.getSource()).setState(false);
        } else {
            super.itemStateChanged(event);
        }
    }

    /**
     * The window mode changes only when the warning is confirmed; showFullScreenWarning returns
     * true without showing a dialog when preferences are missing, so the switch then happens at
     * once.
     */
    protected void handleTargetScreenResolution() {
        // First notify the user of the full screen mode
        if (showFullScreenWarning())
            changeWindowMode();
    }

    // Managing full screen mode
    public void actionPerformed(ActionEvent ev) {
        // The KX full-screen and scale buttons share the same handlers as their menu items, so
        // menu and button stay in step.
        if (ev.getSource() == this.fullScreenButtonKX) {
            handleTargetScreenResolution();
        } else if (ev.getSource() == this.scaleButtonKX) {
            setScaling();
        }
        // Managing Virtual Media Drive Redirection
        else if (ev.getSource() == miVMLocalDrive) {
            if (virtualMediaLocalPanel == null) {
                try {
                    codebase = new URL("https://" + super.getProfile().getURLCompatibleRemoteHost());
                } catch (MalformedURLException ex) {
                    LoggerMediator.log(ex);
                }
                if (codebase != null) {
                    // The panel is placed in an OptionDialog owned by the console frame, sized to
                    // the panel, made fixed-size and centred on the frame before it is shown.
                    virtualMediaLocalPanel = new VirtualMediaLocalPanel(codebase, super.getProfile(), this);

                    virtualMediaLocalPanel.setDrvDialog(new OptionDialog(this.getScframe(),
                            T.__("Map Virtual Media Drive: ") + portName));
                    virtualMediaLocalPanel.getDrvDialog().add(virtualMediaLocalPanel);
                    virtualMediaLocalPanel.getDrvDialog().setSize(
                            virtualMediaLocalPanel.getSize());
                    virtualMediaLocalPanel.getDrvDialog().setResizable(false);
                    virtualMediaLocalPanel.getDrvDialog().setLocationRelativeTo(
                            this.getScframe());
                    virtualMediaLocalPanel.getDrvDialog().setVisible(true);
                } else
                    LoggerMediator.log("URL is Null. Cannot load Native DLL.");
            }
            // if Drive Redirection connected, disconnects with this call
            else if (virtualMediaLocalPanel.isConnected()) {
                // While a drive is connected the same item asks for confirmation and disconnects,
                // so one menu entry serves both connect and disconnect.
                ConfirmDialog conf = new ConfirmDialog(T.__("Disconnecting") + " "
                        + virtualMediaLocalPanel.getDriveSelected1() + ". "
                        + T.__("Do you want to disconnect?"), T.__("Virtual Media Disconnect"), 2, true);
                conf.setLocationRelativeTo(scframe);
                conf.show();
                // Only a yes answer disconnects; the dialog is disposed in both cases.
                if (conf.yes) {
                    virtualMediaLocalPanel.disconnectDrive1(true);
                }
                conf.dispose();
            }
            // else reconnect with the same dialog
            else {
                // Repopulate the drive list
                virtualMediaLocalPanel.addAvailableDrives();
                // re-show the dialog with the refreshed items
                virtualMediaLocalPanel.getDrvDialog().setVisible(true);
            }
        } else if (ev.getSource() == miVMDcdIso) {
            if (virtualMediaImagePanel == null) {
                try {
                    // The codebase is reused when the local drive path has already built it, so
                    // both panels share one URL.
                    if (codebase == null) {
                        codebase = new URL("https://" + super.getProfile().getURLCompatibleRemoteHost());
                    }
                } catch (MalformedURLException ex) {
                    LoggerMediator.log(ex);
                }
                if (codebase != null) {
                    virtualMediaImagePanel = new VirtualMediaImagePanel(codebase, super.getProfile(), this);

                    virtualMediaImagePanel.setVirtualMediaDialog(new OptionDialog(this.getScframe(),
                            T.__("Map Virtual Media CD/ISO Image: ") + portName));
                    virtualMediaImagePanel.getVirtualMediaDialog().add(virtualMediaImagePanel);
                    virtualMediaImagePanel.getVirtualMediaDialog().setSize(
                            virtualMediaImagePanel.getSize());
                    virtualMediaImagePanel.getVirtualMediaDialog().setResizable(false);
                    virtualMediaImagePanel.getVirtualMediaDialog().setLocationRelativeTo(
                            this.getScframe());
                    virtualMediaImagePanel.getVirtualMediaDialog().setVisible(true);
                } else
                    LoggerMediator.log("URL is Null. Cannot load Native DLL.");
            }
            // if Drive Redirection connected, disconnects with this call
            else if (virtualMediaImagePanel.isConnected()) {
                ConfirmDialog conf = new ConfirmDialog(T.__("Disconnecting") + " "
                        + getSelectedCDISO() + ". "
                        + T.__("Do you want to disconnect?"), T.__("Virtual Media Disconnect"), 2, true);
                conf.setLocationRelativeTo(scframe);
                conf.show();
                if (conf.yes) {
                    virtualMediaImagePanel.disconnectDrive(true);
                }
                conf.dispose();
            }
            // else reconnect with the same dialog
            else {
                // Values are reset before the CD/DVD drive list is rebuilt, so the reopened dialog
                // starts without the previous selection.
                virtualMediaImagePanel.resetValues();
                // Flush and add the available CD Drives on this client
                virtualMediaImagePanel.addAvailableCdDvDDrives();
                // re-show the dialog with the refreshed items
                virtualMediaImagePanel.getVirtualMediaDialog().setVisible(true);
            }
        }

        // Unknown source: delegate to the parent
        else {
            // Any source not matched above, including menu items created by the base class, is
            // handled there.
            super.actionPerformed(ev);
        }
    }

    /**
     * Display a warning dialog to the user informing him that is about to enter full screen
     * mode at the target resolution.
     */
    protected boolean showFullScreenWarning() {
        // The message tells the user the exit hotkey text read from preferences; the method
        // returns whether the dialog was confirmed.
        IApplicationPreferences applicationPreferences = ExtensionFactory.getInstance()
                .getApplicationPreferences();
        if (applicationPreferences != null) {
            ConfirmDialog dialog = new ConfirmDialog(T.__("You are entering Full Screen Mode with the target screen resolution.")
                    + "\n"
                    + T.__("Please press")
                    + " "
                    + applicationPreferences
                            .getKeyboardMenuHotkey()
                    + " "
                    + T.__("to switch back to normal mode."),
                    T.__("Alert"), 1, true);
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
            return dialog.ok;
        }
        // Without preferences there is no hotkey to show, so full screen is allowed without
        // asking.
        LoggerMediator.logDebug("ApplicationPreferences is null");
        return true;
    }

    protected boolean displayMouseMessageOnPane() {
        // Mouse status text is never shown on the pane for this console.
        return false;
    }

    protected void setMouseCursorMode()
    {
    	// Acts as a toggle: whichever cursor mode is active, the other one is requested.
    	if(isSingleMouseMode)
    	{
    		setMouseDouble();
    	}
    	else
    	{
    		setMouseSingle();
    	}
    }
    
    public void setMouseSingle() {
        // All of the switching happens only after the dialog is confirmed: console mode, relative
        // handler, item check, button state, then the saved preference "yes".
        if (showSingleMouseMessage()) {
            console.setSingleMouseMode(true);
            switchMouseHandler(true);
            ((CheckboxMenuItem) miMouseSingle).setState(true);
            btnMouseModeKX.toggleState();
            isSingleMouseMode = true;
            saveSingleMouseMode("yes");
        } else {
            ((CheckboxMenuItem) miMouseSingle).setState(false);
            isSingleMouseMode  = false;
        }
        // Focus returns to the console in both branches so keystrokes keep reaching the target.
        console.requestFocusInWindow();
    }

    private boolean showSingleMouseMessage() {
        SingleMouseMessageDialog messageDialog = new SingleMouseMessageDialog(this,
                T.__("Single Cursor Mode"), true, this.synckey);
        messageDialog.setVisible(true);
        // Captured after the dialog closes but before scaling may change. Example: scaling off and
        // the dialog's scaling option ticked gives alreadyScaled false, then setScaling turns
        // scaling on; if scaling was already on, alreadyScaled is true and setScaling is not
        // called.
        alreadyScaled = isScaling;
        if (messageDialog.isOk() && messageDialog.isScaling() && !isScaling) {
            setScaling();
        }
        return messageDialog.isOk();
    }

    public void setMouseDouble()
    {
        switchMouseHandler(false);
        ((CheckboxMenuItem) miMouseSingle).setState(false);
        btnMouseModeKX.toggleState();
        console.setSingleMouseMode(false);
        // Continues the example: scaling that showSingleMouseMessage switched on (isScaling true,
        // alreadyScaled false) is switched off here, while scaling the user had before is left on.
        if (isScaling && !alreadyScaled) {
            setScaling();
        }
        isSingleMouseMode = false;
        // The saved preference "no" mirrors the "yes" written by setMouseSingle.
        saveSingleMouseMode("no");
        console.requestFocusInWindow();
    }

    /**
     * Switch to the given mouse handler
     * @param useRelative  true for relative and false for absolute
     */
    public void switchMouseHandler(boolean useRelative) {
        // Switch the active mouse handler variable
        if (useRelative) {
            ((MouseHandlerRelative) mhandler_rel).setCaptureRightAway(true);
            // The relative handler is told to capture the pointer at once before it becomes
            // active, so single-cursor mode takes the mouse without a further click.
            mhandler = mhandler_rel;
        } else {
            mhandler = mhandler_abs;
        }
        // When the chosen handler needs mouse handling, the sync controls are enabled unless
        // monitor mode is on and the mode button shows image 1; otherwise it shows image 0. The
        // image changes only when a relative handler exists.
        if (mhandler.needMouseHandling()) {
            if (miMouseSyncFast != null) {
                miMouseSyncFast.setEnabled(!monitorModeOn);
            }
            if (miMouseSyncHard != null) {
                miMouseSyncHard.setEnabled(!monitorModeOn);
            }
            if (btnMouseSync != null) {
                btnMouseSync.setEnabled(!monitorModeOn);
            }
            if (mhandler_rel != null) {
                this.btnMouseMode.setImageIndex(1);
            }
        } else {
            if (mhandler_rel != null) {
                this.btnMouseMode.setImageIndex(0);
            }
        }

        // The console receives the handler last, after the controls reflect it.
        console.setMouseHandler(mhandler);
    }

    /**
     * @desc: creates the hangul macro and adds it to the macro manager and the hotkey manager.
     */
    public void addHangulMacro() {
        try {
            // Builds a macro with hotkey -1 and a fixed sequence, stores it in the parser only
            // when no macro with the translated name exists, and adds it to the hotkeys in both
            // cases; a MacroException is logged and no hotkey is added.
            IMacroParser parser = MacroFactory.getInstance().getMacroParser();
            String macroSeq = "p 115&&r 115";
            Macro macro = new Macro();
            macro.setHotKey(-1);
            macro.setName(T.__("Hangul"));
            macro.setSequence(macroSeq);

            // The lookup uses the translated name, so whether the macro counts as existing depends
            // on the current language.
            if (parser.getKeyboardMacro(T.__("Hangul")) == null) {
                LoggerMediator.DEFAULT_STREAM.println("Creating Hangul macro");
                // macro does not exist, add the macro
                parser.createKeyboardMacro(macro);
            } else {
                LoggerMediator.DEFAULT_STREAM.println("Hangul macro exists");
            }
            addHotKeys(macro);
        } catch (MacroException me) {
            logger.println(me.getMessage());
        }

    }

    /**
     * @desc: creates the japan ro macro and adds it to the macro manager and the hotkey manager.
     */
    public void addJpRoMacro() {
        try {
            // Same steps as addHangulMacro with its own name and sequence: created only if missing
            // by translated name, always added to the hotkeys, MacroException logged.
            IMacroParser parser = MacroFactory.getInstance().getMacroParser();
            String macroSeq = "p 116&&r 116";
            Macro macro = new Macro();
            macro.setHotKey(-1);
            macro.setName(T.__("Japan Ro"));
            macro.setSequence(macroSeq);

            if (parser.getKeyboardMacro(T.__("Japan Ro")) == null) {
                LoggerMediator.DEFAULT_STREAM.println("Creating japan Ro macro");
                // macro does not exist, add the macro
                parser.createKeyboardMacro(macro);
            } else {
                LoggerMediator.DEFAULT_STREAM.println("japan Ro macro exists");
            }
            addHotKeys(macro);
        } catch (MacroException me) {
            logger.println(me.getMessage());
        }

    }
    
    public void checkSelectedMouseMode(int mouseMode) {
        // Only forwards to setMouseMode, so the menu items and controls follow the given mode.
        setMouseMode(mouseMode);
    }

    protected VideoSettingsFrame getVideoSettingsFrame(int i) {
        // The argument is not read; each call builds a new KX2VideoSettingsFrame with this panel,
        // the board name, logger, monitor mode and capability map.
        return new KX2VideoSettingsFrame(this, boardname, logger, false, monitorModeOn,2,true,capabilityMap);
    }

    // Return the key code of the key that can be used in full screen mode to switch back to
    // window mode
    // reading the preference and extracting the key char the user has specified
    public int getFullScreenExitKeycode() {
        IApplicationPreferences applicationPreferences = ExtensionFactory.getInstance()
                .getApplicationPreferences();
        // Without preferences no exit key can be known, and -1 signals that no key matches.
        if (applicationPreferences == null) {
            LoggerMediator.logDebug("Application Preferences is null");
            return -1;
        }
        String preferenceKey = applicationPreferences.getKeyboardMenuHotkey();
        if (!preferenceKey.equals("")) {

            // Only the text after the last '+' is compared. Example: "Ctrl+Alt+M" gives "M" and
            // returns VK_M; text without '+' is compared whole because lastIndexOf gives -1; an
            // empty preference, a non-letter or an unmatched key returns -1.
            String currentKey = preferenceKey.substring(preferenceKey.lastIndexOf('+') + 1);
            // The letters are compared with their translated forms, so the match follows the
            // language of the preference text.
            if (currentKey.equals(T.__("A")))
                return KeyEvent.VK_A;
            if (currentKey.equals(T.__("B")))
                return KeyEvent.VK_B;
            if (currentKey.equals(T.__("C")))
                return KeyEvent.VK_C;
            if (currentKey.equals(T.__("D")))
                return KeyEvent.VK_D;
            if (currentKey.equals(T.__("E")))
                return KeyEvent.VK_E;
            if (currentKey.equals(T.__("F")))
                return KeyEvent.VK_F;
            if (currentKey.equals(T.__("G")))
                return KeyEvent.VK_G;
            if (currentKey.equals(T.__("H")))
                return KeyEvent.VK_H;
            if (currentKey.equals(T.__("I")))
                return KeyEvent.VK_I;
            if (currentKey.equals(T.__("J")))
                return KeyEvent.VK_J;
            if (currentKey.equals(T.__("K")))
                return KeyEvent.VK_K;
            if (currentKey.equals(T.__("L")))
                return KeyEvent.VK_L;
            if (currentKey.equals(T.__("M")))
                return KeyEvent.VK_M;
            if (currentKey.equals(T.__("N")))
                return KeyEvent.VK_N;
            if (currentKey.equals(T.__("O")))
                return KeyEvent.VK_O;
            if (currentKey.equals(T.__("P")))
                return KeyEvent.VK_P;
            if (currentKey.equals(T.__("Q")))
                return KeyEvent.VK_Q;
            if (currentKey.equals(T.__("R")))
                return KeyEvent.VK_R;
            if (currentKey.equals(T.__("S")))
                return KeyEvent.VK_S;
            if (currentKey.equals(T.__("T")))
                return KeyEvent.VK_T;
            if (currentKey.equals(T.__("U")))
                return KeyEvent.VK_U;
            if (currentKey.equals(T.__("V")))
                return KeyEvent.VK_V;
            if (currentKey.equals(T.__("W")))
                return KeyEvent.VK_W;
            if (currentKey.equals(T.__("X")))
                return KeyEvent.VK_X;
            if (currentKey.equals(T.__("Y")))
                return KeyEvent.VK_Y;
            if (currentKey.equals(T.__("Z")))
                return KeyEvent.VK_Z;
        }
        return -1;
    }

    // Switches the window mode
    public void setTargetScreenResolution(boolean fullScreenMode) {
        // The argument is not read; each call flips between window and full screen mode, so two
        // calls return to the mode the console started in.
        super.changeWindowMode();
    }
    
    public boolean isAutoSyncState() {
        LoggerMediator.logDebug("Checking Status of Auto Sync from Prefrences");
        IApplicationPreferences applicationPreferences = ExtensionFactory.getInstance()
                .getApplicationPreferences();
        // Missing preferences count as auto sync off.
        if (applicationPreferences != null) {
            if (applicationPreferences.isAutoSyncMouse()) {
                return true;
            }
        }
        return false;
    }

    public void connected(RCHandler rchandler) {
        // The base class handles the connection first; the steps below depend on primeRFBHandler
        // and console being ready.
        super.connected(rchandler);

        LoggerMediator.DEFAULT_STREAM.println("Video connected");

        // With auto sync on, one normal mouse sync event is sent; an IOException is only logged
        // and the rest of the connection setup still runs.
        if (isAutoSyncState()) {
            try {
                primeRFBHandler.rfbProto.writeMouseSyncEvent(RFBproto.MouseSyncNorm);
            } catch (IOException e) {
                LoggerMediator.DEFAULT_STREAM.println("Cannot Perform Mouse Sync  "
                        + e.getMessage());
            }
        }

        // Refresh the Frame Title
        setFrameTitle(MessageFormat.format(T.__("{0} - Virtual KVM Client"), portName));

        // rca, when set, is told which port connected.
        if (rca != null) {
            rca.jacConnected(port);
        }
        // bring window to the front for mac.
        if (Util.isMac()) {
            // Bringing the frame to the front only on Mac keeps the console from staying behind
            // other windows after connecting.
            scframe.toFront();
            scframe.requestFocus();
        }

        // in the KX2 case we just disable the
        // full screen button
        RFBProfile rfbProfile = getRFBProfile();
        if (rfbProfile != null) {
            // miExit is enabled only when the profile has no rdmSession; when the profile is null
            // only a debug line is written and miExit keeps its current state.
            miExit.setEnabled(rfbProfile.rdmSession == null);
            LoggerMediator.logDebug("Full screen enabled: " + (rfbProfile.rdmSession == null));
        } else {
            LoggerMediator.logDebug("Enabling Full screen as profile is null");
        }

        if (mhandler_rel != null) {
            mhandler_rel.setNoMessage(false);
        }

        try {
            // Mouse sync is initialised with null; a ParseException is ignored so the connection
            // is still set up.
            console.initMouseSync(null);
        } catch (ParseException ex) {
            // should not happen
        }
        
        // add Hangul / Japan Ro macro to hotkey panel

        IApplicationPreferences applicationPreferences = ExtensionFactory.getInstance()
                .getApplicationPreferences();
        if (applicationPreferences != null) {
            // Keyboard type 5 adds the Hangul macro and type 1 the Japan Ro macro; any other type
            // adds neither.
            if (applicationPreferences.getKeyboardType() == 5) {
                addHangulMacro();
            } else if (applicationPreferences.getKeyboardType() == 1) {
                addJpRoMacro();
            }
        } else {
            LoggerMediator.logDebug("No application preferences while adding pre-defined Macros.");
        }
    }

    public void switched(RCHandler rchandler) {
        // The base class runs first, then the local port name and title are updated to the target.
        super.switched(rchandler);

        // Change portName in title to the newly switched portName
        portName = targetPortName;

        // Make sure the title match the new port name
        setFrameTitle(MessageFormat.format(T.__("{0} - Virtual KVM Client"), portName));

        if (rca != null) {
            // rca receives the old port and the target before port is overwritten, so the call
            // must stay ahead of the assignment below.
            rca.jacSwitched(port, targetPort);
        }
        // Update the port number to the currently set port
        port = targetPort;
    }

    public void disconnected(RCHandler rchandler) {
        // rca, when set, is told which port disconnected after the base class has handled it.
        super.disconnected(rchandler);
        if (rca != null) {
            rca.jacDisconnected(port);
        }
    }

    public void networkError() {
        // Inside a frame the frame is closed unless it is already closing, which avoids closing it
        // twice; an embedded panel is only hidden.
        if (inFrame) {
            if (!scframe.isWindowClosing()) {
                scframe.close();
            }
        } else {
            setVisible(false);
        }
    }

    protected void fullScreenMode() {
        // Uses the console frame when there is one, otherwise this panel, as the window to hide
        // and later restore.
        Container parent = null;
        if (scframe == null) {
            parent = this;
        } else {
            parent = scframe;
        }

        // Hide the current mainframe
        sizeBeforeFullScreen = parent.getSize(); // Remember for reverting back to window mode

        // Hide the original console window, and show the second.
        parent.setVisible(false);

        // Show full screen!
        fullFrame = new Frame("Full Screen Mode");
        fullFrame.setUndecorated(true);
        fullFrame.setLayout(new BorderLayout());

        // The screen size is used for the frame so it covers the whole screen right away.
        Dimension canvasSize = console.getPreferredSize();
        Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();
        // full screen should maximize screen size right away
        fullFrame.setSize(screensize.width, screensize.height);

        LoggerMediator.logDebug("Scale mode is " + console.isScaleMode());
        Dimension scrsize = Toolkit.getDefaultToolkit().getScreenSize();

        // Take out toolbar if full screen mode
        consoleParent = console.getParent();
        // Unscaled with a canvas unequal to the screen, the whole scroll pane moves so the remote
        // screen can still be scrolled; otherwise only the console moves and its old parent is
        // kept in consoleParent. Example: a 1280x1024 unscaled canvas on a 1920x1080 screen moves
        // the scroll pane.
        if (!console.isScaleMode() && !scrsize.equals(canvasSize)) {
            parent.remove(sccsp);
            fullFrame.add(sccsp, BorderLayout.CENTER);
        } else {
            consoleParent.remove(console);
            fullFrame.add(console, BorderLayout.CENTER);
        }
        // The frame is shown before focus is requested, and validated last so the moved component
        // is laid out.
        fullFrame.show();
        console.requestFocusInWindow();

        fullFrame.validate();
    }

    // Put the console back into the window
    protected void windowScreenMode() {
        // Reverses fullScreenMode using the same scale-mode and size test to decide what to put
        // back.
        Container parent = null;
        if (scframe == null) {
            parent = this;
        } else {
            parent = scframe;
        }

        // Emptying the full-screen frame first releases the scroll pane or console so it can be
        // added back to its window container.
        fullFrame.removeAll();
        LoggerMediator.logDebug("Scale mode is " + console.isScaleMode());

        Dimension canvasSize = console.getPreferredSize();
        Dimension scrsize = Toolkit.getDefaultToolkit().getScreenSize();
        if (!console.isScaleMode() && !scrsize.equals(canvasSize)) {
            // The scroll pane goes back into this panel's centre.
            this.add(sccsp, BorderLayout.CENTER);
        } else {
            // The console returns to the container recorded on entry to full screen.
            consoleParent.add(console);
        }

        // Restore the primary window size as it was when full screen mode was selected
        if (parent == scframe) {
            // The saved size is restored only for the console frame; an embedded panel keeps its
            // size.
            parent.setSize(sizeBeforeFullScreen);
        }

        // The full-screen frame is disposed before the original window is shown again, so both are
        // never visible together.
        fullFrame.dispose();
        parent.setVisible(true); // show the window

        parent.validate();

        console.requestFocusInWindow();
    }

    public void canvasSizeChanged(Dimension canvasSize) {
        LoggerMediator.logDebug("Canvas size changed to " + canvasSize);
        // The scroll pane is sized when it is in use; otherwise this panel is.
        Component consoleContainer = (useScrollPane) ? (Component) sccsp : (Component) this;
        // Fit to full client screen
        Dimension scrsize = Toolkit.getDefaultToolkit().getScreenSize();

        int h, w;

        if (consoleContainer == sccsp) {
            // Add 4 to take care of border
            w = Math.min(scrsize.width, canvasSize.width) + 4;
            h = Math.min(scrsize.height, canvasSize.height) + 4;
            consoleContainer.setSize(w, h);
        } else {
            // Add 4 to take care of border
            if (!console.isScaleMode()) {
                // Without a scroll pane the panel is sized to the canvas plus the border only when
                // not scaling; in scale mode its size is left alone.
                w = canvasSize.width + 4;
                h = canvasSize.height + 4;
                consoleContainer.setSize(w, h);
            }
        }
        // In scale mode the enclosing frame is packed, unless full screen is active, so the window
        // fits the scaled canvas.
        if (console.isScaleMode() && (getParent() instanceof Frame) && !isFullScreenMode) {
            ((Frame) getParent()).pack();
        }

        if ((consoleContainer instanceof ScrollPane) && !isFullScreenMode) {
            // make sure to force both horizontal and vertical scrolling to be trigger
            sccsp.setScrollPosition(1, 1);
            sccsp.setScrollPosition(0, 0);
            // Unit increments of 10 pixels make the scroll arrows move the view in steps of 10.
            sccsp.getHAdjustable().setUnitIncrement(10); // set unit increment
            sccsp.getVAdjustable().setUnitIncrement(10);
            sccsp.validate();
            if (buttonpane != null) {
                // The button pane is given the canvas width so it lines up with the canvas.
                buttonpane.setPreferredWidth(canvasSize.width);
            }
            if (getParent() instanceof Frame) {
                Frame frm = (Frame) getParent();
                Dimension preferredSize = frm.getPreferredSize();

                // On Java 1.4 the screen insets, such as a task bar, are subtracted so the frame
                // is clamped to the usable area.
                if (verInfo.isJava14()) {
                    Insets insets = new J14GetGraphicsConfigurationHelper().getScreenInsets(frm);
                    scrsize.width -= insets.left + insets.right;
                    scrsize.height -= insets.top + insets.bottom;
                }

                // The frame's preferred size is capped at the usable screen size in each dimension
                // before the frame is resized.
                if (preferredSize.width > scrsize.width) {
                    preferredSize.width = scrsize.width;
                }

                if (preferredSize.height > scrsize.height) {
                    preferredSize.height = scrsize.height;
                }

                frm.setSize(preferredSize); // Expand frame to fit canvas size
            }
            validate();
        } else if (this.isFullScreenMode) {
            // Take care of resizing the frame: this may happen when the remote screen
            // resolution changed in the middle of the session !
            Container parent = null;
            if (scframe == null) {
                parent = this;
            } else {
                parent = scframe;
            }

            // During full screen the canvas size replaces the saved window size, so returning to
            // window mode uses the new canvas size.
            this.sizeBeforeFullScreen = canvasSize;

            fullFrame.removeAll();
            // Rebuilds the full-screen frame with the same test as fullScreenMode, putting the
            // console inside or outside the scroll pane to match the new canvas size.
            if (!console.isScaleMode() && !scrsize.equals(canvasSize)) {
                parent.remove(sccsp);
                sccsp.add(console);
                fullFrame.add(sccsp, BorderLayout.CENTER);
            } else {
                sccsp.remove(console);
                fullFrame.add(console, BorderLayout.CENTER);
                if (!console.isScaleMode() && scrsize.equals(canvasSize)) {
                    this.add(sccsp, BorderLayout.CENTER);
                }
            }
            fullFrame.validate();
        }
        console.requestFocusInWindow();
    }

    public String[] getTokens(int[] varId) {
        // Only the first element of varId selects the message; the returned labels are the
        // arguments for that message.
        int id = varId[0];
        String[] labels = {" ", " "};
        switch (id) {
        case RFBproto.RFBUsbProfileNotPreferred:
            // For the USB profile message both the active and the preferred profile names are
            // returned; if either is missing the error is logged and two single spaces are
            // returned instead.
            if (usbProfiles.getActive() != null && usbProfiles.getPreferred() != null) {
                labels = new String[] {usbProfiles.getActive().getName(),
                        usbProfiles.getPreferred().getName()};
            } else {
                LoggerMediator
                        .logAlways(T.__("Error: Couldn't find an active or preferred profile"));
            }
            break;
        default:
            // Every other message id gets a single argument, the port name.
            labels = new String[] {portName};
            break;
        }
        return labels;
    }

    /**
     * @param isEnable
     */
    protected void LoadROButton(boolean isEnable) {
        // this is not needed for the KX2 case
    }

    protected boolean showTraffic() {
        // Traffic is not shown for this console.
        return false;
    }

    public void toggleTraffic() {
        // Flips the traffic label's visibility and re-lays out the status bar so the change shows.
        trafficlabel.setVisible(!trafficlabel.isVisible());
        statusbar.validate();
        statusbar.repaint();
    }

    /**
     * Manage the scaling
     */
    protected void setScaling() {
        // Each call flips scaling and syncs the checkbox, the console, the scroll pane (used only
        // when not scaling) and the KX button; callers that need one direction check isScaling
        // first.
        isScaling = !isScaling;
        ((CheckboxMenuItem) scaling).setState(isScaling);
        console.setScaleMode(isScaling);
        super.useScrollPane(!isScaling, true);
        scaleButtonKX.toggleState();
    }

    protected void finalize() throws Throwable {
        // Logs the port index for debugging before the base finalizer runs.
        LoggerMediator.logDebug("Finalizing " + getPortIndex());
        super.finalize();
    }
    
    
    /**
     * Add support for menu item to manage
     * virtual media menu in KX2 Mode
     */
    public void loadVirtualMediaMenu() {
        // Builds the Virtual Media popup with its two items, all starting disabled until
        // setVirtualMediaConfig or writeKvmSwitchEvent enables them; it needs stdbtnpanecontent[1]
        // from populatePanes.
        virtualMediaMenu = new PopupMenu(T.__("Virtual Media"));
        
        // The popup is opened through a MenuLabel, which is the label placed in the button pane
        // below.
        this.menuVirtual = new MenuLabel(virtualMediaMenu);
        miVMLocalDrive = createMenuItem(T.__("Connect Drive ..."), this);
        menuVirtual.setEnabled(false);
        miVMLocalDrive.setEnabled(false);
        virtualMediaMenu.add(miVMLocalDrive);
        miVMDcdIso = createMenuItem(T.__("Connect CD-ROM/ISO Image ..."), this);
        miVMDcdIso.setEnabled(false);
        virtualMediaMenu.add(miVMDcdIso);
        stdbtnpanecontent[1].add(menuVirtual);
    }

    public VirtualMediaImagePanel getVirtualMediaImagePanel() {
        return virtualMediaImagePanel;
    }

    public VirtualMediaLocalPanel getVirtualMediaLocalPanel() {
        return virtualMediaLocalPanel;
    }
    
    public MenuItem getMiVMLocalDrive() {
        return miVMLocalDrive;
    }

    public void setMiVMLocalDrive(MenuItem miVMLocalDrive) {
        this.miVMLocalDrive = miVMLocalDrive;
    }
    
    public MenuItem getMiVMDcdIso() {
        return miVMDcdIso;
    }

    public void setMiVMDcdIso(MenuItem miVMDcdIso) {
        this.miVMDcdIso = miVMDcdIso;
    }

    public Label getMenuVirtual() {
        return menuVirtual;
    }

    public void setMenuVirtual(Label menuVirtual) {
        this.menuVirtual = menuVirtual;
    }
    
    // Switch to another port, keeping Virtual Media state
    public void writeKvmSwitchEvent(short targetPort, String portName, String portPerms, boolean cimVmedia, boolean strVmedia) {

        try {
            // Target port and name are stored first because switched() reads them to update the
            // title and port.
            this.targetPort = targetPort;
            this.targetPortName = portName;
            this.setPortPermission(portPerms);
            this.setVmPerms(cimVmedia);
                // Connected drives are marked as switched before the switch so they are not
                // treated as a fresh connection.
                if(this.virtualMediaImagePanel!=null && this.virtualMediaImagePanel.isConnected()){
                    LoggerMediator.logDebug("ISO CD Connected - Now switching ");
                    this.virtualMediaImagePanel.setSwitched(true);
                }
                if(this.virtualMediaLocalPanel!=null && this.virtualMediaLocalPanel.isConnected()){
                    LoggerMediator.logDebug("Local Connected - Now switching ");
                    this.virtualMediaLocalPanel.setSwitched(true);
                }
                LoggerMediator.log("vmPermsOnCim: " + cimVmedia) ;
                LoggerMediator.log("vmPermsOnStr: " + strVmedia) ;
                // Both permissions enable Virtual Media and USB; CIM permission alone enables only
                // USB; any other combination disables both.
                if (cimVmedia && strVmedia) {
                    menuVirtual.setEnabled(true);
                    menuUsb.setEnabled(true);
                } else if(cimVmedia && !strVmedia ) {
                    menuVirtual.setEnabled(false);
                    menuUsb.setEnabled(true);
                } else {
                    menuUsb.setEnabled(false);
                    menuVirtual.setEnabled(false);
                }
                setFrameTitle(MessageFormat.format(T
                        .__("Switching to {0}... - Virtual KVM Client"),
                        targetPortName));

                // switched() updates the title, rca and port locally before the switch event is
                // written to the handler.
                switched(primeRFBHandler);
                primeRFBHandler.writeKvmSwitchEvent(targetPort);
                LoggerMediator.logDebug("Switched " + primeRFBHandler.getName() + " for view " + getPortName() + "_"
                        + getPortIndex());
                //setting the mainFrame's state to NORMAL so that it doesn't minimize during switch
                scframe.setState(Frame.NORMAL);
                // The frame is raised after being set to NORMAL so it stays visible during the
                // switch.
                scframe.toFront();
        } catch (IOException e) {
            // A write failure ends the whole session through close rather than leaving a
            // half-switched view.
            close();
            LoggerMediator.logDebug("Switch failed for port" + this.getPort() + ":"
                    + e.getMessage());
        }
    }

    // Vmedia iso connect response from agent
    public void processVMMountResponse(VMMountRequestResponse response) {
        // The return code is wrapped in a notification so its kind, info, warning or error, can be
        // tested.
        int errorCode = response.retCode;
        NotificationImpl notif = new NotificationImpl((byte) 0, errorCode);
        // The panel may already be null when the response arrives after close(),
        // hence proceed only if the object is non null.
        if (virtualMediaImagePanel != null) {
            // Info maps to type 1 and warning to type 2; response option 1 passes that type to the
            // panel, option 0 passes 0, and any other option is only logged.
            if (notif.isInfo() || notif.isWarning()) {
                int errorType = 1;
                if(notif.isWarning()){
                    errorType = 2;
                }
                if(response.option == 1){
                    this.virtualMediaImagePanel.hideDialogAfterSambaResponse(errorType);
                }
                else if(response.option == 0){
                    this.virtualMediaImagePanel.hideDialogAfterSambaResponse(0);
                }
                else{
                    LoggerMediator.logDebug("Unknown Option from Server for Remote ISO Mount.");
                }
            }
            // Checked apart from the info and warning test; an error first resets the panel's
            // mount state, then goes to the error handler with the panel as context.
            if (notif.isError()) {
                this.virtualMediaImagePanel.sambaMountError();
                LoggerMediator
                        .logDebug("Error Occured during Remote ISO Image Mount." + " Error Code:"
                                + notif.getMessageGroupErrorCode() + " for Port:" + this.getPort());
                this.getErrorHandler().handleError(errorCode, virtualMediaImagePanel, this);
            }
        } else {
            LoggerMediator.logDebug("Error:VM Panel is null for:" + this.getPort());
        }
    }
    
    public void setVirtualMediaConfig(int[] flags) {
        
        // Everything is disabled and both indexes reset to -1 before the flags are scanned, so
        // items only stay enabled when the current flags allow them.
        this.menuVirtual.setEnabled(false);
        this.miVMDcdIso.setEnabled(false);
        this.miVMLocalDrive.setEnabled(false);
        this.miVMcdIsoIndex = -1;
        this.miVMLocalDriveIndex = -1;
        this.disableOtherVMOnConnection = false;
        for(int i=0; i<flags.length; i++) {
            // Bit 1 enables the CD-ROM/ISO item, and bit 4 the local drive item on Windows only;
            // when several entries match, the last index wins. Example: flags {5} on Windows sets
            // both indexes to 0, while {1, 4} gives 0 and 1.
            if ((flags[i] & 1) == 1) {
                this.miVMDcdIso.setEnabled(true);
                this.miVMcdIsoIndex = i;
            }
            if (Util.isWindows() && (flags[i] & 4) == 4) {
                this.miVMLocalDrive.setEnabled(true);
                this.miVMLocalDriveIndex = i;
            }
        }                
        // Equal indexes, including both -1 when nothing matched, make the items exclusive; an
        // already connected drive then disables the other item at once.
        if (this.miVMcdIsoIndex == this.miVMLocalDriveIndex) {
            this.disableOtherVMOnConnection = true;
            if (this.virtualMediaImagePanel != null && this.virtualMediaImagePanel.isConnected()) {
                this.miVMLocalDrive.setEnabled(false);
            }
            else if (this.virtualMediaLocalPanel != null && this.virtualMediaLocalPanel.isConnected()) {
                this.miVMDcdIso.setEnabled(false);
            }
        }
        // The menu label is enabled only with virtual media permission and at least one usable
        // item.
        if (this.isVmPerms() && (this.miVMLocalDrive.isEnabled() || this.miVMDcdIso.isEnabled())) {
            this.menuVirtual.setEnabled(true);
        }
        
    }
    
    public void toggleItemToConnect() {
        // Restores the connect label and, when the items are exclusive and the CD-ROM/ISO item is
        // available, enables it again.
        miVMLocalDrive.setLabel(T.__("Connect Drive ..."));
        if(disableOtherVMOnConnection && this.miVMcdIsoIndex !=-1) {
            miVMDcdIso.setEnabled(true);
        }
    }

    public void toggleItemToDisconnect() {
        // Requires virtualMediaLocalPanel to be set, since its selected drive goes into the label;
        // when the items are exclusive the CD-ROM/ISO item is disabled while connected.
        miVMLocalDrive.setLabel(T.__("Disconnect ") + this.virtualMediaLocalPanel.getDriveSelected1());
        if(disableOtherVMOnConnection) {
            miVMDcdIso.setEnabled(false);
        }
    }
    
    public void toggleCDISOToConnect() {
        // Restores the connect label and re-enables the local drive item under the same Windows
        // condition that setVirtualMediaConfig uses.
        miVMDcdIso.setLabel(T.__("Connect CD-ROM/ISO Image ..."));
        if(Util.isWindows() && disableOtherVMOnConnection && this.miVMLocalDriveIndex!=-1) {
            miVMLocalDrive.setEnabled(true);
        }
    }

    public void toggleCDISOToDisconnect() {
        if (virtualMediaImagePanel != null) {

            // The label names the selected drive, ISO file or remote image taken from
            // getSelectedCDISO.
            miVMDcdIso.setLabel(T.__("Disconnect ") + this.getSelectedCDISO());

        } else {
            LoggerMediator.logDebug("VirtualMediaImagePanel is NULL while disconnecting and toggling menu. ");
        }
        // The local drive item is disabled even when the panel is null, as long as the items are
        // exclusive.
        if(disableOtherVMOnConnection) {
            miVMLocalDrive.setEnabled(false);
        }
    }
    
    /**
     * Get the CDISO selection string
     */
    private String getSelectedCDISO() {
        // Requires virtualMediaImagePanel to be set; the checked radio button decides between
        // drive, ISO file name and remote image name, and null is returned when none is checked.
        if (virtualMediaImagePanel.getFullLocalRadioButton().getState()) {
            return virtualMediaImagePanel.getDriveSelected1();
        } else if (virtualMediaImagePanel.getIsoRadioButton().getState()) {
            return virtualMediaImagePanel.getIsoFilename1();
        } else if (virtualMediaImagePanel.getIsoImageRadioButton().getState()) {
            return virtualMediaImagePanel.getSambaImage();
        }
        return null;
    }
    
    public void setMouseAbsolute() {
        // mouseMode is set before writing, so it keeps the new value even when the writes fail.
        // Example: port 3 writes "unit._e_.0.port._e_.3.mouse.usb_type" = "absolute" and
        // ".mouse.mode" = "direct".
        mouseMode = 0;
        try {
        
            primeRFBHandler.rfbProto.writeGlobalPropChangeEvent(
                    "unit._e_.0.port._e_." + getPort() + ".mouse.usb_type", "absolute");
            primeRFBHandler.rfbProto.writeGlobalPropChangeEvent(
                    "unit._e_.0.port._e_." + getPort() + ".mouse.mode", "direct");
            LoggerMediator.logDebug("Changing Mouse mode to Absolute for Port" + getPort());
        } catch (IOException e) {
            LoggerMediator.logDebug("Applying mouse mode to Absolute failed: " + e.getMessage());
        }
    }
    
    public void setMouseIntelligent() {
        // Intelligent mode writes a relative USB type with mode "auto"; an IOException is only
        // logged.
        mouseMode = 1;
        try {
            primeRFBHandler.rfbProto.writeGlobalPropChangeEvent(
                    "unit._e_.0.port._e_." + getPort() + ".mouse.usb_type", "relative");
            primeRFBHandler.rfbProto.writeGlobalPropChangeEvent(
                    "unit._e_.0.port._e_." + getPort() + ".mouse.mode", "auto");
            LoggerMediator.logDebug("Changing Mouse mode to Intelligent for Port" + getPort());
        } catch (IOException e) {
            LoggerMediator.logDebug("Applying mouse mode to Intelligent failed: " + e.getMessage());
        }
    }
    
    public void setMouseStandard() {
        // Standard mode writes a relative USB type with mode "direct"; mouseMode 2 matches the
        // default branch of setMouseMode.
        mouseMode = 2;
        try {
            primeRFBHandler.rfbProto.writeGlobalPropChangeEvent(
                    "unit._e_.0.port._e_." + getPort() + ".mouse.usb_type", "relative");
            primeRFBHandler.rfbProto.writeGlobalPropChangeEvent(
                    "unit._e_.0.port._e_." + getPort() + ".mouse.mode", "direct");
            LoggerMediator.logDebug("Changing Mouse mode to standard for Port" + getPort());
        } catch (IOException e) {
            LoggerMediator.logDebug("Applying mouse mode to Standard failed: " + e.getMessage());
        }
    }
    
    
	public void osdStateChanged(boolean active, String statusMessage) {

		// Only an active state with that exact status text, ignoring case, is replaced by the
		// wake-up hint; every other message, including inactive ones, is logged unchanged.
		if ((active) && ("No video from target server")
				.equalsIgnoreCase(statusMessage)) {
			logger.println(
				T
				.__("Target server may be powered off or in sleep mode. Pressing a key may wake up the target server."));
		} else {
			logger.println(statusMessage);
		}
		
	}

    public int getVMLocalDriveIndex(){
    	// -1 when no flags entry enabled the local drive item.
    	return this.miVMLocalDriveIndex;
    }
    
    public int getVMISOImageIndex(){
    	// -1 when no flags entry enabled the CD-ROM/ISO item.
    	return this.miVMcdIsoIndex;
    }

}
