/*
 * Runs the console panel of a remote framebuffer session and sets up its controls. init stores the
 * session options and lays out the control pane, status bar, logging and a scrolled canvas. start
 * loads an RFB handler for a profile and connects. The handler then calls connected, which builds
 * buttons, menus and mouse handlers and passes them to the handler. actionPerformed and
 * itemStateChanged find which stored control fired by comparing object identity, then send
 * protocol events through primeRFBHandler.rfbProto or change the layout. Subclasses fill the panes
 * and menus through the abstract populate methods and override the many hooks that return defaults
 * here; close ends the session and releases the side windows.
 */
package nn.pp.rc;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.ScrollPane;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import nn.pp.ext.macro.IMacro;
import nn.pp.ext.macro.MacroException;
import nn.pp.ext.macro.MacroFactory;
import nn.pp.rckbd.KbdFactory;
import nn.pp.rckbd.KeyEventHandler;
import nn.pp.rckbd.SoftKbd;

import static nn.pp.rc.T.__;

/**
 * RFB Console Component embedded in an Applet or Frame.
 *
 */
public abstract class ServerConsolePanelBase extends Panel implements FocusHandler, ItemListener, ActionListener,
        IServerConsoleComponent, INotificationListener {

    /**
     * Values kept in mouseMode. switchMouseHandler maps each one to its checkbox item, and
     * setMouseAbsolute, setMouseIntelligent and setMouseStandard store them.
     */
    public static final int MOUSE_MODE_ABSOLUTE = 0;
    public static final int MOUSE_MODE_INTELLI = 1;
    public static final int MOUSE_MODE_STANDARD = 2;

    static final public boolean debug = false;
    /**
     * Static, so every instance shares it and the most recent init wins. It falls back to "pc104"
     * when kbdLayout is null or shorter than two characters.
     */
    static public String defkbd;
    /**
     * Pixels added to the canvas width and height when sizing the component around it. For
     * example, a 640x480 canvas gives a 644x484 scroll pane in useScrollPane and
     * canvasSizeChanged.
     */
    protected static final int SPRIM = 4;

    /**
     * The scaling checkboxes come from addScalingMenu and scfilter from addInterpolationMenu.
     * itemStateChanged recognises them by identity.
     */
    private MenuItem sc100, sc50, sc25, sc2fit, scfilter;
    /**
     * The scaling item applied last. itemStateChanged repeats the layout change only when a
     * different scaling item is chosen.
     */
    private MenuItem currentScale = sc100;
    /**
     * Submenus built by createCBMenu. itemStateChanged detects a mapping choice by comparing the
     * chosen item's parent menu with these.
     */
    private Menu mapmi, hardmapmi;
    /**
     * locale is the fallback for both mappings. curmapping drives the soft keyboard and forensic
     * panel, and curhardmapping is the locale given to the canvas for local key translation.
     */
    private Locale locale, curmapping, curhardmapping;
    /**
     * True while the button pane is removed for 50% or 25% scaling; showReduced returns early when
     * this already matches the request.
     */
    private boolean showReduced = false;
    /**
     * Starts false so that the first useScrollPane(true, ...) call in init actually moves the
     * canvas into sccsp.
     */
    protected boolean useScrollPane = false;
    protected ButtonPanel buttonpane;
    /**
     * Holds "West" or "South" as cached by suggestButtonLocation, or null until it is first
     * computed.
     */
    private String buttonpane_loc;

    /**
     * The key handler shared by the canvas, both hotkey menus, the button pane and the soft
     * keyboard. setSoftKbdLayout reinitialises it with a new layout when no soft keyboard exists.
     */
    private KeyEventHandler keh;
    /**
     * Non-null only while the soft keyboard is shown. itemStateChanged creates it on show and
     * disposes it on hide, so each show builds a new window.
     */
    private Window softkbdwin = null;
    private SoftKbd softkbd = null;

    /**
     * Set by start. It is read for the encoding menus and for the mouse timer value.
     */
    private RFBProfile profile;

    /**
     * Holds the canvas while useScrollPane is true, and is emptied while full screen mode borrows
     * the canvas.
     */
    protected ScrollPane sccsp;
    private ChatFrame chat;

    protected String boardname;

    private MenuItem cursormi;

    // button images
    private Image imageButtons;
    /**
     * Image strip for the WLAN button. setWLANQuality selects frames 0 to 5, and
     * createButtonsAndMenu starts the button on frame 2.
     */
    private Image wlanimageButtons;    // wlan quality bars
    /**
     * Image strip for the share button. setShareIcon picks frame 0, 1, 2 or 3 from the exclusive
     * flag, the connection state and the user count.
     */
    private Image sharemodeButtons;
    private Image cadButton;

    // KX2.0 Button Images
    protected Image mouseSyncImageKX;
    protected Image mouseModeImageKX;
    protected Image virtualMediaImageKX;
    protected Image autosensevideoImageKX;
    protected Image colorCalibrationImageKX;
    protected Image videoSettingsImageKX;
    protected Image refreshScreenImageKX;
    protected Image propertiesImageKX;
    protected Image fullScreenKX;
    protected Image scaleKX;

    // menu items
    private CheckboxMenuItem itemRO;
    /**
     * Stays null unless exclusiveAccessPerm is set, so setExclusiveMode checks it before updating
     * the checkbox.
     */
    private CheckboxMenuItem itemExcl = null;
    private CheckboxMenuItem itemChat;
    /**
     * Checkbox that shows or hides the soft keyboard window; itemStateChanged reads its state
     * directly.
     */
    private CheckboxMenuItem itemSoftKbd;
    /**
     * Stays disabled when vsframe is null, because selecting it would open that frame.
     */
    protected CheckboxMenuItem itemVideoSettings;


    // buttonpane buttons
    private ImageButton btnRO = null;
    /**
     * Created only when WLAN is enabled. The tray and setWLANQuality skip it while it is null.
     */
    private ImageButton btnWL = null;
    private ImageButton btnCAD = null;
    /**
     * Its text is replaced on every setWLANQuality call with the raw percentage.
     */
    private ToolTip btnWLToolTip = null;
    private ImageButton btnSM = null;
    /**
     * Size of the image buttons built from the common strip, set to 30x26 in init.
     */
    private Dimension btnDim;

    // KX2 Menu item

    protected MenuItem miMouseSyncFast;
    /**
     * Created by addMouseHandlingMenu or addMouseHandlingMenuNew. It is enabled or disabled
     * together with the sync buttons, depending on the current mouse handler and monitor mode.
     */
    protected MenuItem miMouseSyncHard;
    protected MenuItem miMouseSingle;
    protected MenuItem miMouseDouble;
    protected MenuItem miMouseAbsolute;
    protected MenuItem miMouseIntelligent;
    protected MenuItem miMouseStandard;
    private MenuItem miVideoRefresh;
    private MenuItem miSendKey;
    private MenuItem miLCtlNumLockKey;

    /**
     * Defaults to intelligent. switchMouseHandler uses it to choose which checkbox to tick when
     * returning to the absolute handler.
     */
    protected int mouseMode = MOUSE_MODE_INTELLI;
    private Menu mMouse;
    private Menu mMouseMode;
    private Menu kbd;
    private Menu encodingMenu;
    private Menu fixSubMenu, compSubMenu, colorSubMenu;
    /**
     * Stays null unless the encoding reports hardware support. adjustEncodingSubmenus touches it
     * only under the same test.
     */
    private CheckboxMenuItem lossymi = null;
    private MenuItem mScreenshot;


    /**
     * Read when connected builds the menus, so a subclass must clear it before then to drop the
     * encoding menu.
     */
    protected boolean showEncodingMenu = true;
    protected boolean showSoftKbdMenu = true;

    /**
     * Only getCtrlPanelWest reads this; a South placement of the button pane ignores it.
     */
    protected boolean showHotkeys = true;

    // status of options
    protected String synckey;
    /**
     * When false, no mouse buttons or mouse menus are made, and the absolute handler goes straight
     * to the canvas.
     */
    protected boolean bneedmouse;
    protected boolean vs_type_full;
    /**
     * Stays null when vs_perms is 0. The menu items for it are disabled in that case.
     */
    protected VideoSettingsFrame vsframe = null;

    /**
     * monitorModeOn follows changeMonitorState. monitorPerm decides whether the Monitor Only item
     * is offered at all.
     */
    protected boolean monitorModeOn, monitorPerm;
    private boolean exclusiveAccessPerm = false;
    /**
     * When true at connect, connected sends exclusive "on" to the server again.
     */
    private boolean exclusiveAccessOn = false;

    // utility menu
    protected PopupMenu optionmenu;

    /**
     * Created by createKX2Menu. setUsbProfileList enables its label only when profiles exist.
     */
    protected UsbProfileMenu usbMenu;

    /**
     * These popup menus are created by createKX2Menu. The add...Menu helpers that fill them must
     * run after it.
     */
    private PopupMenu mouseMenu;
    private PopupMenu keybdMenu;
    private PopupMenu videoMenu;
    protected PopupMenu viewMenu;
    private PopupMenu ToolsMenu;
    private PopupMenu connectionMenu;
    private PopupMenu aboutMenu;
    private MenuItem miAutoSense;
    private MenuItem miProps;
    private MenuItem miConInfo;

    private MenuItem miJacToolBar;
    private MenuItem miCalibrate;

    private MenuItem miKeyMacro;
    protected MenuItem miExit;
    /**
     * Built by addHotKeys, with one item per keyboard macro whose action command is the macro
     * sequence. isMacroMenu matches events against it.
     */
    private MenuItem[] miMacros;
    private MenuItem runTimeAdd;
    private MenuItem miTools;

    protected MenuItem miAbout;    

    // utility buttons
    protected TrafficLabel trafficlabel;
    /**
     * Remembers which stdbtnpanecontent slot received btnDrvRedir, so hideDrvRedirButton removes
     * it from the same panel.
     */
    int drvRedirIndex = 0;
    protected ImageButton btnDrvRedir = null;
    protected ImageButton btnMouseSync;
    protected ImageButton btnMouseSyncKX;
    protected ToolTip btnMouseSyncToolTip = null;
    protected ImageButton btnMouseMode;
    protected ToggleButton btnMouseModeKX;
    protected ImageButton autosensevideoButtonKX;
    protected ImageButton colorCalibrationButtonKX;
    protected ImageButton videoSettingsButtonKX;
    protected ImageButton refreshScreenButtonKX;
    protected ImageButton propertiesButtonKX;
    protected ImageButton fullScreenButtonKX;
    protected ToggleButton scaleButtonKX;

    protected ToolTip btnColorCalibrationToolTip = null;
    protected ToolTip btnVideoSettingsToolTip = null;
    protected ToolTip btnRefreshScreenToolTip = null;
    protected ToolTip btnMouseModeToolTip = null;
    protected ToolTip btnPropertiesToolTip = null;
    protected ToolTip btnFullScreenToolTip = null;
    protected ToolTip scaleToolTip = null;

    protected ImageButton btnAA; // Auto adjust
    protected ImageButton btnForensic = null;
    protected ToolTip btnAAToolTip = null;


    // control panes
    protected PopupMenu hotkey_menu;
    protected PopupMenu kvmkey_menu;

    /**
     * Clicking this label opens optionmenu. It is enabled only while connected.
     */
    protected Label menu; // combines popup menu with a label
    protected Label menuUsb;
    protected Label menuM;
    protected Label menuKeybd;
    protected Label menuVid;
    protected Label menuView;
    protected Label menuConn;
    protected Label toolsLabel;
    protected Label aboutLabel;
    protected Panel stdbtnpane;
    /**
     * Two panels created by populatePanes. createKX2Menu puts the toolbar buttons in slot 0 and
     * the menu labels in slot 1.
     */
    protected Panel stdbtnpanecontent[];
    protected Panel ctrlpane;
    protected Panel statusbar;
    protected Panel menupane;
    protected Logger logpane;
    protected Label stateline;
    private URL codeBase;
    /**
     * When false, addHotkeyMenu adds nothing.
     */
    protected boolean inFrame; // the component is embedded in a frame

    protected ServerConsoleFrame scframe = null;

    RCCanvasPanel console; // the Component we do all the painting on
    RFBHandler primeRFBHandler; // base RFBHandler
    RFBHandler currentRFBHandler; // base RFBHandler or a Notification Handler
    MouseHandler mhandler; // currently active mouse handler
    /**
     * Created in createButtonsAndMenu and never replaced, so returning to double mode always
     * reuses it.
     */
    MouseHandler mhandler_abs;
    /**
     * Non-null only when the JVM reports 1.3 support and the relative handler was built without
     * error. setMouseSingle checks it before entering single mode.
     */
    MouseHandler mhandler_rel = null;
    PrintStream logger;
    TrafficMonitor traffic;
    CustomCursor cursors; // local cursors
    CursorType currentCursor; // current local mouse cursor
    /**
     * Enabled and disabled with the other controls in switchCtrlPaneButtons.
     */
    CloseablePanel drvRedirPanel = null;
    private String softKbdMapping;
    private String localKbdMapping;
    private String kbdLayout;
    protected JVMVersionInfo verInfo;
    protected RemoteConsoleApplet rca;
    private StateMessageInterface stateMessenger;
    ForensicPanel forensicPanel; // the ForensicPanel
    int serverSessionID = -1; // session ID of the server connection we're working on

    /**
     * Set by setExclusiveMode from server events. setShareIcon reads it to choose between the
     * exclusive frames and the shared frames.
     */
    private boolean exclusive = false;

    protected boolean showDriveRedirection = false;
    private boolean showForensic = false;

    /**
     * Number of users reported by setShareMode. A value above 1 selects the shared frame.
     */
    private int userscount = 0;
    /**
     * Mirrors the server's Num Lock state as reported through setNumLockStatus.
     */
    protected boolean VirtualNumLock = false;
    private CheckboxMenuItem itemRFB;
    /**
     * Set when building the relative handler fails, and shown by setMouseSingle as the reason
     * single mode cannot start.
     */
    private String noRelativeMouseHandlerReason = null;
    private SCPFocusHandler focusHandler;


    public static final String KX_DEVICE = "KX2.0";
    public static final String SENDCTRLALTDEL = "p 0&&p 2&&p 16&&r 16&&r 2&&r 0";
    /**
     * Passed to console.macroMenuActionPerformed when the CIM options item is chosen.
     */
    public static final String LCTRLNUMLOCK = "p 0&&p 8&&r 8&&r 0";

    /**
     * Reused while its dialog is not disposed. Otherwise actionPerformed builds a new one with the
     * current local keyboard locale.
     */
    OptionsPanel mapping;

    /**
     * Created on first use by showConnectionProperties and then only shown again.
     */
    private PropertiesDialog propertiesDialog;
    /**
     * Replaced each time Connection Info is chosen. setTrafficData feeds only the latest instance.
     */
    ConnectionInfoPanel connectionInfoPanel;

    /**
     * These flags are set by server callbacks through the setIs...Supported methods, which also
     * enable or disable the matching mode items.
     */
    private boolean isAbsoluteMouseSupported;
    private boolean isIntelligentMouseSupported;
    private boolean isStandardMouseSupported;

    GraphicsDevice graphicsDevice;
    /**
     * The display mode in use before full screen mode. Its bit depth is reused for the full screen
     * mode.
     */
    DisplayMode orgdm;
    Frame fullFrame;
    /**
     * Toggled by changeWindowMode only after the switch method returns, including when that method
     * returned early.
     */
    boolean isFullScreenMode = false;

    protected int port;
    protected int targetPort;
    protected String targetPortName;
    protected Date timeElapsed;
    /**
     * isVmPerms reads its second character to decide the VM permission.
     */
    private String portPermission = "";
    private VMMountRequestResponse vmMountsResponse = null;

    private VMMountRequestResponse[] vmShareTable = null;

    private boolean vmPerms;
    private boolean showLogpane = false;


    protected String portName = null;
    /**
     * Keys read here are "color_calibration", "cim_lang_option" and "devicename". It must be set
     * before createKX2Menu for the calibration and CIM items to follow it.
     */
    public HashMap capabilityMap = null;
    /**
     * Replaced by setCapabilityMap with the map's "devicename" value, or with an empty string when
     * that key is absent.
     */
    private String deviceName = "Dominion KX2";
    protected boolean isScaling = false;
    private int mspConnectionStatus = 0;
    /**
     * Fallback owner window made by getScframe when there is neither scframe nor a parent Frame.
     * It is created once and then reused.
     */
    private Frame dummyFrame = null;
    protected UsbProfileList usbProfiles;

    protected Panel labelPanel;
    private boolean have_DriveRedir;
    private String localcursor;
    
    private boolean is_wlanEnabled;

    private int vs_perms;
    
    private String[] hotkeys;
    private String[] hotkeycodes;
    private String[] hotkeynames;
    private int keypause;
    private String synckeycodes;
    private String fskeycodes;
    private boolean exclusiveMouse;

    /**
     * These flags make sure the closing listener for the chat window or the video settings window
     * is added only once, however often the window is opened.
     */
    private boolean wlChatReg = false;
    boolean wlVideoReg = false;

    /**
     * Frame 5 marks monitor mode and frame 4 normal mode. changeMonitorState uses the same indices
     * later.
     */
    protected void LoadROButton(boolean b) {
        btnRO = new ImageButton(imageButtons, btnDim, b ? 5 : 4, true);
    }
    
    /**
     * Load the WLAN quality image button.
     * @see ImageButton
     */
    protected void LoadWLButton() {
        // Starts on frame 0; createButtonsAndMenu moves it to frame 2 straight away.
        btnWL = new ImageButton(wlanimageButtons, btnDim, 0, true);
    }
    
    /**
     * Load the Share mode image button.
     * @see ImageButton
     */
    protected void LoadSMButton() {
        btnSM = new ImageButton(sharemodeButtons, btnDim, 0, true);
    }

    /**
     * The tooltip attaches itself to the button, so no reference to it is kept. Clicks reach
     * actionPerformed, which sends Ctrl+Alt+Del.
     */
    protected void LoadCadButton() {
        btnCAD = new ImageButton(cadButton, new Dimension(16,16), 0, 5, true);
        new ToolTip(__("Send Ctrl+Alt+Del"), btnCAD);
        btnCAD.addActionListener(this);
    }

    protected void loadMouseSyncImageButton() {
        // This button and the other 16x16 toolbar buttons below register this panel as listener.
        // actionPerformed then tells them apart by identity.
        btnMouseSyncKX  = new ImageButton(mouseSyncImageKX, new Dimension(16,16), 0, 5, false);
        btnMouseSyncKX.addActionListener(this);
    }

    protected void loadMouseModeImageButton() {
        // A toggle button; actionPerformed calls setMouseCursorMode when it is clicked.
        btnMouseModeKX  = new ToggleButton(mouseModeImageKX, new Dimension(16,16), 0, 5, false);
        btnMouseModeKX.addActionListener(this);
    }

    protected void autosensevideoButtonKX() {
        // Shares one actionPerformed branch with btnAA, which sends the same video settings event.
        autosensevideoButtonKX = new ImageButton(autosensevideoImageKX, new Dimension(16,16), 0, 5, true);
        autosensevideoButtonKX.addActionListener(this);
    }

    protected void loadRefreshScreenImageButton() {
        refreshScreenButtonKX  = new ImageButton(refreshScreenImageKX, new Dimension(16,16), 0, 5, true);
        refreshScreenButtonKX.addActionListener(this);
    }


    protected void loadVideoSettingsImageButton() {
        videoSettingsButtonKX  = new ImageButton(videoSettingsImageKX, new Dimension(16,16), 0, 5, true);
        videoSettingsButtonKX.addActionListener(this);
    }

    protected void loadColorCalibrationImageButton() {
        colorCalibrationButtonKX  = new ImageButton(colorCalibrationImageKX, new Dimension(16,16), 0, 5, true);
        colorCalibrationButtonKX.addActionListener(this);
    }

    protected void loadPropertiesImageButton() {
        // Unlike most loaders, this one also creates its tooltip; the others get theirs in the
        // add...Button methods.
        propertiesButtonKX  = new ImageButton(propertiesImageKX, new Dimension(16,16), 0, 5, true);
        propertiesButtonKX.addActionListener(this);
        btnPropertiesToolTip = new ToolTip(__("Properties"), propertiesButtonKX);
    }

    protected void loadFullScreenImageButton() {
        fullScreenButtonKX  = new ImageButton(fullScreenKX, new Dimension(16,16), 0, 5, false);
        fullScreenButtonKX.addActionListener(this);
        btnFullScreenToolTip = new ToolTip(__("Full Screen"), fullScreenButtonKX);
    }

    protected void loadScaleImageButton() {
        // The tooltip reference is stored in btnFullScreenToolTip, the same field used by
        // loadFullScreenImageButton.
        scaleButtonKX  = new ToggleButton(scaleKX, new Dimension(16,16), 0, 5, true);
        scaleButtonKX.addActionListener(this);
        btnFullScreenToolTip = new ToolTip(__("Resize video to fit screen"), scaleButtonKX);
    }

    /**
     * Must run before start. It stores every option, lays out the control pane with the subclass
     * panes and builds the key handler. It also loads the button images, makes the logger and an
     * early status bar, and creates the canvas inside a scroll pane. Buttons and menus are not
     * built here; connected does that.
     */
    public void init( URL codeBase, ClassLoader parentLoader, boolean inFrame,
            RemoteConsoleApplet rca, StateMessageInterface stateMessenger,
            JVMVersionInfo verInfo,
            String boardname, String hotkeys[], String hotkeycodes[], String hotkeynames[],int keypause,
            boolean monitorModeOn, boolean monitorPerm,
            boolean exclusiveAccessOn, boolean exclusiveAccessPerm,
            Locale locale, String synckey, String synckeycodes, String fskeycodes,
            String localcursor, boolean exclusiveMouse,
            int vs_perms,
            boolean vs_type_full, boolean bneedmouse,
            boolean is_wlanEnabled, boolean have_DriveRedir,
            String softKbdMapping, String localKbdMapping, String kbdLayout,
            int port, String portPermission,boolean vmPerms,
            String portName, boolean showlogpane) {

        // Copy every argument into its field before any layout, since populatePanes and the later
        // connect callbacks read these fields.
        LoggerMediator.logDebug("Start of Init of ServerConsolePanelBase");
        this.portName=portName;
        this.codeBase = codeBase;
        this.inFrame = inFrame;
        this.rca = rca;
        this.stateMessenger = stateMessenger;
        this.boardname = boardname;
        this.synckey = synckey;
        this.monitorPerm = monitorPerm;
        this.monitorModeOn = monitorModeOn;
        this.exclusiveAccessPerm = exclusiveAccessPerm;
        this.exclusiveAccessOn = exclusiveAccessOn;
        this.bneedmouse = bneedmouse;
        this.locale = locale;
        curmapping = locale; // until addSoftKbdMenu: the forensic panel is loaded on connecting, before it
        this.softKbdMapping = softKbdMapping;
        this.localKbdMapping = localKbdMapping;
        this.kbdLayout = kbdLayout;
        this.verInfo = verInfo;
        this.vs_type_full= vs_type_full;
        this.port = port;
        this.portPermission = portPermission;
        this.vmPerms = vmPerms;
        this.have_DriveRedir = have_DriveRedir;
        this.localcursor = localcursor;
        this.is_wlanEnabled = is_wlanEnabled;
        this.vs_perms = vs_perms;
        this.showLogpane = showlogpane;
        this.hotkeys = hotkeys;
        this.hotkeycodes = hotkeycodes;
        this.hotkeynames = hotkeynames;
        this.keypause = keypause;
        this.synckeycodes = synckeycodes;
        this.fskeycodes = fskeycodes;
        this.exclusiveMouse = exclusiveMouse;

        setLayout(new BorderLayout());

        ctrlpane = new Panel(new BorderLayout());
        // Copy the traversal set only to get an empty set of the right kind. An empty set disables
        // forward focus traversal keys in the control pane, so Tab is not used to move focus
        // there.
        Set sFTK = new HashSet(ctrlpane.getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS));
        sFTK.clear();
        ctrlpane.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, sFTK);
        ctrlpane.setBackground(SystemColor.control);

        menupane = new Panel(new BorderLayout());
        stdbtnpane = new Panel(new BorderLayout());
        stdbtnpanecontent = new Panel[2];
        populatePanes(); // creates and fills stdbtnpanecontent
        // Requires populatePanes to have filled both array slots; a null entry would fail here.
        stdbtnpane.add(stdbtnpanecontent[0], BorderLayout.WEST);
        stdbtnpane.add(stdbtnpanecontent[1], BorderLayout.EAST);

        // Choose the corresponding FocusHandler for this Java version
        if (verInfo.isJava14())
            focusHandler = new J14SCPFocusHandler();
        else
            focusHandler = new J11SCPFocusHandler();

        // Example: kbdLayout "de" is kept as is, while null or "x" becomes "pc104" before the
        // layout lookup.
        defkbd = kbdLayout;
        if (defkbd == null || defkbd.length() < 2)
            defkbd = "pc104";
        keh = new KeyEventHandler(KbdFactory.getInstance().getKbdLayout( defkbd ));

        btnDim = new Dimension(30, 26);
        // Image paths are resolved against codeBase.
        ImageLoader il = new ImageLoader(codeBase);
        imageButtons = il.loadImage("nn/pp/rc/buttons.gif");
        wlanimageButtons = il.loadImage("nn/pp/rc/wlanbars.gif");
        sharemodeButtons = il.loadImage("nn/pp/rc/sharemode.gif");
        cadButton = il.loadImage("nn/pp/rc/send.gif");


        // KX2 Images
        mouseSyncImageKX = il.loadImage("nn/pp/rc/synchronizemouse.gif");
        mouseModeImageKX = il.loadImage("nn/pp/rc/singleMC.gif");
        autosensevideoImageKX = il.loadImage("nn/pp/rc/autosensevideo.gif");
        colorCalibrationImageKX = il.loadImage("nn/pp/rc/ColorCalibration.gif");
        refreshScreenImageKX = il.loadImage("nn/pp/rc/refresh_screen.gif");
        videoSettingsImageKX = il.loadImage("nn/pp/rc/video_settings.gif");
        propertiesImageKX = il.loadImage("nn/pp/rc/properties.gif");
        fullScreenKX = il.loadImage("nn/pp/rc/fullscreen.gif");
        scaleKX = il.loadImage("nn/pp/rc/scale.gif");

        // status bar
        statusbar = new Panel(new BorderLayout());

        // create PrintStream and Logger logpane
        if(showLogpane) {
            // With the log pane, logger output goes to the Logger component's own stream.
            logpane = new Logger("", this, redirectLogger());
            logger = new PrintStream( logpane.getPrintStream());
        }else {

            // Without the log pane, logger output goes to StatusLoggerStream, which shows only the
            // current line in stateline. Auto flush is off.
            logger = new PrintStream(new StatusLoggerStream(),false);
        }

        if(showLogpane)
            statusbar.add(logpane, BorderLayout.CENTER);
        else {
            // labelPanel and stateline are kept in fields because createButtonsAndMenu reuses them
            // when it rebuilds the status bar.
            labelPanel =  new Panel();
            labelPanel.setLayout(new BorderLayout());
            stateline = new Label("",Label.LEFT);
            stateline.setFont( new Font("Helvetica", Font.PLAIN, 12));
            labelPanel.add(stateline, BorderLayout.CENTER);
            statusbar.add(labelPanel, BorderLayout.CENTER);
        }
        statusbar.add(new Label(""), BorderLayout.EAST); // for space;
        placeStatusBar(); // shows what is logged before connecting, e.g. why a login failed

        // Created before the canvas because later traffic display reads it, and start passes it to
        // the RFB handler.
        traffic = new TrafficMonitor(this);

        // Display area
        console = new RCCanvasPanel(this, locale, logger, 640, 480, monitorModeOn,
                keh, synckeycodes, fskeycodes );

        // The canvas starts at 640x480. useScrollPane(true, false) then puts it into this pane,
        // which works only because useScrollPane starts false.
        sccsp = new ScrollPane( ScrollPane.SCROLLBARS_AS_NEEDED );
        add(sccsp, BorderLayout.CENTER);
        useScrollPane(true, false);
    }

    /**
     * Creates all Buttons and Menus from a given highlevel connection profile.
     * Should be called only once and after init() and after profile was created
     */
    private synchronized void createButtonsAndMenu() {

        // Runs from connected, after start has made the handler. Order matters: the buttons come
        // first, then the menus, which refer to them, then the mouse handlers, which set the
        // checkboxes, then the layout.
        if (have_DriveRedir) {
            btnDrvRedir = new ImageButton(
                    imageButtons, btnDim, 6);
            btnDrvRedir.addActionListener(this);
        }

        // The initial cursor comes from the localcursor option. The Local Cursor menu and the
        // canvas both use it.
        cursors = new CustomCursor(localcursor);
        currentCursor = cursors.getCurrentCursor();

        // The sync and mode buttons exist only when a mouse is needed. Every later use guards
        // against null, or returns early when bneedmouse is false.
        if (bneedmouse) {

            btnMouseSync = new ImageButton(__("Sync"),
                    imageButtons, btnDim, 2);
            btnMouseSync.addActionListener(this);
            loadMouseSyncImageButton();

            btnMouseMode= new ImageButton(
                    imageButtons, btnDim, 1);
            btnMouseMode.addActionListener(this);
            loadMouseModeImageButton();


        }
        LoadROButton(monitorModeOn);
        // The read-only indicator is disabled, so it cannot be pressed, but it still gets mouse
        // events. A click with a click count above two and no Alt held toggles the FPS switch when
        // Meta is held. Otherwise it toggles canvas key debugging.
        if (btnRO != null) {
            btnRO.setEnabled(false);
            btnRO.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() > 2 && !e.isAltDown()) {
                        if (e.isMetaDown()) {
                            primeRFBHandler.switchFPS();
                        } else {
                            console.debug = !console.debug;
                            // Writes the new debug state to the status output, for example "Kbd
                            // Debug on" after the first triple click.
                            logger.println(__("Kbd Debug") + " " +
                                    (console.debug ? __("on") : __("off")));
                        }
                    }
                }
            });
        }
        // The WLAN indicator starts disabled on frame 2 with a "n/a" tooltip until setWLANQuality
        // supplies a value.
        if (is_wlanEnabled) {
            LoadWLButton();
            if (btnWL != null) {
                btnWL.setEnabled(false);
                btnWL.setImageIndex(2);
            }
            btnWLToolTip = new ToolTip(__("n/a"), btnWL);

        }
        LoadSMButton();
        if (btnSM != null) {
            btnSM.setEnabled(false);
        }

        // Stays null when vs_perms is 0. The handler got vsframe in start, before this frame
        // existed, so it is passed again here.
        vsframe = getVideoSettingsFrame(vs_perms);

        currentRFBHandler.setVsFrame(vsframe);

        
        // Both hotkey menus share the key handler and hotkey arrays. The boolean argument is the
        // only difference between the KVM keys menu and the hotkeys menu.
        kvmkey_menu = new HotkeyMenu(__("KVM keys"), this, keh, hotkeys, hotkeycodes, hotkeynames,logger, true,keypause);
        hotkey_menu = new HotkeyMenu(__("Hotkeys"), this, keh, hotkeys, hotkeycodes, hotkeynames, logger, false,keypause);

        // A failing ChatFrame is ignored and chat stays null. itemStateChanged and close both
        // check for that.
        try {
            chat = new ChatFrame( this, logger, codeBase );
            currentRFBHandler.chat = chat; // the handler was initialised before the chat existed
        } catch (Exception e) {
            // too bad
        }

        buttonpane = new ButtonPanel( this, keh, hotkeys, hotkeycodes, hotkeynames, logger, monitorModeOn,keypause);
        // Matches the button pane to the canvas width so suggestButtonLocation measures a
        // realistic preferred width.
        buttonpane.setPreferredWidth(console.getPreferredSize().width);

        /*
		 * Make the utility menu
         */
        optionmenu = new PopupMenu(__("Options"));
        menu = new MenuLabel( optionmenu );

        // The subclass fills optionmenu or the popup menus through the add...Menu helpers.
        // addEncodingMenu follows and needs the profile from start.
        populateMenu();
        if (showEncodingMenu)
            addEncodingMenu();
        populateStdBtnPane();

        // The absolute handler is the default and is always present. mhandler points to whichever
        // handler is active.
        mhandler = mhandler_abs = new MouseHandlerAbsolute(console, console);
        noRelativeMouseHandlerReason = null;
        if (bneedmouse) {
            // Set RelativeMouseHandler if possible
            if (verInfo.isJava13()) {
                // Building the relative handler may throw AWTException or SecurityException. Each
                // case stores a message that setMouseSingle shows later. On success,
                // exclusiveMouse decides whether single mode is active from the start, since
                // switchMouseHandler(true) selects the relative handler.
                try {
                    mhandler_rel =
                            new MouseHandlerRelative(console, console, cursors, logger, synckey);
                    switchMouseHandler(exclusiveMouse);
                    mhandler_rel.setNoMessage( displayMouseMessageOnPane());
                } catch (AWTException ex) {
                    noRelativeMouseHandlerReason =  new String(
                            "Relative mouse mode not supported");
                } catch (SecurityException ex) {
                    noRelativeMouseHandlerReason = new String(
                            "Entering the single mouse mode is not possible\n"+
                            "due to security restrictions in the Java VM.\n"+
                            "The most common reason for the problem is\n"+
                            "an applet which is not trusted by the user.\n"+
                            "\n"+
                            "Please try to restart your browser and\n"+
                            "answer the question whether the applet should be\n"+
                            "trusted with \"Yes\" or \"Always\".\n"+
                            "If this does not help solving the problem,\n"+
                            "look into the manual about other possible solutions.");
                }
            }
            // When no relative handler exists, the absolute one is selected. This also ticks the
            // checkbox that matches mouseMode.
            if (mhandler_rel == null) {
                switchMouseHandler(false);
            }
        } else {
            console.setMouseHandler(mhandler);
        }
        // The handler gets both handlers because, at start, it got only the null values these
        // fields had then.
        currentRFBHandler.setMouseHandlers(mhandler_abs, mhandler_rel);

        console.setCursor(currentCursor.cursor);
        // In monitor mode the sync controls start disabled.
        allowMouseHandling(!monitorModeOn);

        // put stuff together
        useScrollPane(true, false);

        // Each get... hook may return null to leave its BorderLayout region empty. Subclasses
        // override them to rearrange the control pane.
        Component ctrlPanelWest = getCtrlPanelWest();
        if (ctrlPanelWest != null)
            ctrlpane.add(ctrlPanelWest, BorderLayout.WEST);

        Component ctrlPanelCenter = getCtrlPanelCenter();
        if (ctrlPanelCenter != null)
            ctrlpane.add(ctrlPanelCenter, BorderLayout.CENTER);

        Component ctrlPanelSouth = getCtrlPanelSouth();
        if (ctrlPanelSouth != null)
            ctrlpane.add(ctrlPanelSouth, BorderLayout.SOUTH);

        Component menuPanelWest = getMenuPanelWest();
        if (menuPanelWest != null)
            menupane.add(menuPanelWest, BorderLayout.WEST);

        Component menuPanelCenter = getMenuPanelCenter();
        if (menuPanelCenter != null)
            menupane.add(menuPanelCenter, BorderLayout.CENTER);

        Component menuPanelEast = getMenuPanelEast();
        if (menuPanelEast != null)
            menupane.add(menuPanelEast, BorderLayout.EAST);

        // menupane sits east in ctrlpane, with its own west, center and east parts from the hooks.
        ctrlpane.add(menupane, BorderLayout.EAST);

        placeCtrlPane();

        // The early status bar from init is replaced. The new one puts the button tray and traffic
        // label on the east and the log pane or state line in the center, reusing the components
        // from init.
        removeStatusBar();
        statusbar = new Panel();
        Panel statusBarPanel = new Panel();
        statusBarPanel.setLayout(new BorderLayout());
        statusbar.setLayout(new BorderLayout());
        trafficlabel = new TrafficLabel();
        // The tray is a single row of the share, read-only and WLAN indicators that exist.
        statusBarPanel.add(getApplicationTray(), BorderLayout.EAST);
        // The traffic label is added either way; showTraffic only decides whether it is visible.
        trafficlabel.setVisible(showTraffic());
        statusBarPanel.add(trafficlabel, BorderLayout.WEST);
        statusbar.add(statusBarPanel, BorderLayout.EAST);

        if(showLogpane) {
            if (logpane != null)
                statusbar.add(logpane, BorderLayout.CENTER);
        }else {
            labelPanel.add(stateline, BorderLayout.CENTER);
            statusbar.add(labelPanel, BorderLayout.CENTER);
            }
        if (btnForensic != null) // added on connecting, to the status bar replaced here
            statusbar.add(btnForensic, BorderLayout.WEST);

        
        enableEvents(101L);
        LoggerMediator.logDebug("End of Init of ServerConsolePanelBase");
        // The new status bar is added, then the subclass tweaks the layout, then adjustLayout
        // places the button pane by its width.
        placeStatusBar();
        adjustGUIArbitrarily();
        adjustLayout();
    }

    public void mouseTimerValueChanged() {
        // Start calls this before any mouse handler exists, so it does nothing there. Later calls
        // copy the profile's mouse timer value into the absolute handler.
        if (mhandler_abs != null && profile != null && profile.encoding != null) {
            mhandler_abs.setTimerDelay(profile.encoding.getMouseTimerValue());
        }
    }

    /**
     * Hook that decides whether the traffic label is visible in the rebuilt status bar.
     */
    protected boolean showTraffic() {
        return true;
    }

    public void toggleTraffic() {
    }

    protected VideoSettingsFrame getVideoSettingsFrame(int vs_perms) {
        // A permission value of 0 gives no frame. Callers then disable the Video Settings items
        // and skip frame updates.
        if (vs_perms != 0) {
            return new VideoSettingsFrame(this, boardname, logger, false,
                    monitorModeOn, vs_perms, vs_type_full);
        }
        return null;
    }

    protected Panel getApplicationTray() {
        // One grid row with a column per existing indicator, in the order share, read-only, WLAN.
        // For example, with WLAN off the row has two columns.
        int elements = 0;
        if (btnRO != null) {
            elements++;
        }
        if (btnWL != null) {
            elements++;
        }
        if (btnSM != null) {
            elements++;
        }
        Panel tray = new Panel();
        tray.setLayout(new GridLayout(1, elements));
        if (btnSM != null) {
            tray.add(btnSM);        
        }
        if (btnRO != null) {
            tray.add(btnRO);
        }
        if (btnWL != null) {
            tray.add(btnWL);
        }
        return tray;
    }


    public RFBRenderer getRFBRenderer() {
        // Valid only after start has loaded the prime handler.
        return primeRFBHandler.rdr;
    }

    public RFBProfile getRFBProfile() {
        return profile;
    }

    public RFBHandler getRFBHandler() {
        return currentRFBHandler;
    }

    public URL getCodeBase() {
        return codeBase;
    }

    public int getServerSessionID() {
        return serverSessionID;
    }

    /**
     * write color calibration events
     */
    public void writeColorCalib() throws Exception {
        // Sends two video settings events in order through the prime handler. Any exception goes
        // to the caller unchanged.
        try {
            primeRFBHandler.rfbProto.writeVideoSettingsEvent((byte) 18, (short) 0);
            primeRFBHandler.rfbProto.writeVideoSettingsEvent((byte) 19, (short) 1);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * write mouse sync event
     */
    public void writeMouseSyncEvent() throws Exception {
        // Sends a video settings event followed by a normal mouse sync. Failures go to the caller.
        try {
            primeRFBHandler.rfbProto.writeVideoSettingsEvent((byte) 18, (short) 0);
            primeRFBHandler.rfbProto.writeMouseSyncEvent(RFBproto.MouseSyncNorm);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * callback from RFBProto when server sends
     * keyboard status change event
     */
    public void setCapsLockStatus(boolean enabled) {
        // Server keyboard LED callbacks forward to the set...LED hooks. In this class only Num
        // Lock is stored; the other two hooks are empty.
        setCapsLockLED(enabled);
    }
    public void setNumLockStatus(boolean enabled) {
        setNumLockLED( enabled);
    }
    public void setScrollLockStatus(boolean enabled) {
        setScrollLockLED(enabled);
    }


    void setDrvRedirPanel(CloseablePanel drp) {
        drvRedirPanel = drp;
    }

    /**
     * Add the forensic capture button. Returns null if no forensic panel is available,
     * otherwise the GUI panel that is associated with forensic capture.
     */
    public ForensicPanel addForensicButton(boolean sas, boolean localOnly, boolean noKbd, boolean replay) {
        // The parent must be a ServerConsoleFrame, or the cast fails. Returns null when that frame
        // provides no forensic panel. Otherwise it adds the button to the current status bar and
        // calls switchForensic once, so the panel starts shown.
        forensicPanel = ((ServerConsoleFrame) getParent()).addForensicPanel(sas, localOnly, noKbd, replay, kbdLayout);
        if (forensicPanel == null) {
            return null;
        }
        btnForensic  = new ImageButton(
                imageButtons, btnDim, 8);
        statusbar.add(btnForensic, BorderLayout.WEST);
        btnForensic.addActionListener(this);
        switchForensic();
        return forensicPanel;
    }

    Locale getCurMapping() {
        return curmapping;
    }

    public Locale getCurhardmapping() {
        return curhardmapping;
    }

    public void setCurhardmapping(Locale curhardmapping) {
        this.curhardmapping = curhardmapping;
    }

    protected Component getCtrlPanelWest() {
        // The button pane goes west only when hotkeys are shown, the platform is not PJava and the
        // pane fits. This call also refreshes the cached location.
        if (showHotkeys && !verInfo.isPJava() && suggestButtonLocation(true).equals("West"))
            return buttonpane;
        else
            return null;
    }

    protected Component getCtrlPanelCenter() {
        return null;
    }

    protected Component getCtrlPanelSouth() {
        // The South placement does not check showHotkeys, so a wide button pane is placed south
        // even with hotkeys hidden.
        if ( !verInfo.isPJava() && suggestButtonLocation(true).equals("South"))
            return buttonpane;
        else
            return null;
    }

    protected Component getMenuPanelWest() {
        // The standard button pane appears everywhere except on PJava.
        if (!verInfo.isPJava()) {
            return stdbtnpane;
        } else {
            return null;
        }
    }

    protected Component getMenuPanelCenter() {
        // The center of the menu pane shows the Options label by default.
        return menu;
    }

    protected Component getMenuPanelEast() {
        return null;
    }

    protected void placeCtrlPane() {
        add(ctrlpane, BorderLayout.NORTH);
    }

    protected void placeStatusBar() {
        add(statusbar, BorderLayout.SOUTH);
    }

    /**
     * populate the menus
     */
    protected abstract void populateMenu();

    /**
     * Runs after the menus are built, so the buttons it places can rely on the menus existing.
     */
    protected abstract void populateStdBtnPane();

    /**
     * Runs in init and must create both entries of stdbtnpanecontent; init adds them straight
     * after.
     */
    protected abstract void populatePanes();

    /**
     * Called when btnDrvRedir is clicked.
     */
    protected abstract void switchDriveRedirection();

    /**
     * Monitor-Only option
     */
    protected void addMonitorModeMenu() {
        // Offered only with monitor permission. The checkbox starts in the current monitor state,
        // and itemStateChanged passes changes to changeMonitorState.
        if (monitorPerm) {
            itemRO = createCBMenuItem(__("Monitor Only"), this, monitorModeOn);
            optionmenu.add(itemRO);
        }
    }

    //Exclusive access option

    protected void addExclusiveAccessMenu() {
        // Offered only with exclusive access permission. setExclusiveMode updates the checkbox
        // when the server reports a change.
        if (exclusiveAccessPerm) {

            itemExcl = createCBMenuItem(__("Exclusive Access"), this, exclusiveAccessOn);
            optionmenu.add(itemExcl);
        }

    }

    /**
     * Interpolation filter option, JVM 1.3 only
     */
    protected void addInterpolationMenu() {
        // Offered only when the JVM reports 1.3 support. When checked, itemStateChanged turns on
        // canvas interpolation.
        if (verInfo.isJava13()) {
            scfilter = createCBMenuItem(__("Readability Filter"), this, false);
            optionmenu.add(scfilter);
        }
    }

    protected void addScreenshotMenu() {
        if (verInfo.isJava13()) {
            mScreenshot = createMenuItem(__("Screenshot to clipboard"), this);
            optionmenu.add(mScreenshot);
        }
    }

    /**
     * Scaling option
     */
    protected void addScalingMenu() {
        // Items for 25%, 50%, 100% and fit. Only 100% starts checked, and setExclusive keeps
        // exactly one checked after each choice.
        Menu scmenu = new Menu(__("Scaling"));
        scmenu.add(sc25 = createCBMenuItem(__("25%"), this, false));
        scmenu.add(sc50 = createCBMenuItem(__("50%"), this, false));
        scmenu.add(sc100 = createCBMenuItem(__("100%"), this, true));
        scmenu.add(sc2fit = createCBMenuItem(__("Scale to fit"), this, false));
        optionmenu.add(scmenu);
    }

    protected void addMouseHandlingMenu(boolean displayDoubleModes) {
        if (bneedmouse) {
            mMouse = new Menu(__("Mouse Handling"));
            // Shows the sync key in parentheses when one is set. For example, synckey "F9" gives
            // the label "Fast Sync (F9)".
            miMouseSyncFast = createMenuItem(__("Fast Sync") + " " +
                    ((synckey != null && synckey.length() > 0) ?
                        "(" + synckey + ")" : ""), this);
            miMouseSyncHard = createMenuItem(__("Intelligent Sync"), this);
            mMouseMode = new Menu(__("Mouse Mode"));
            miMouseSingle = createCBMenuItem(__("Single Mouse Mode"), this, false);
            mMouseMode.add(miMouseSingle);
            // With double modes the three mode items replace the single Double item.
            // switchMouseHandler tells the layouts apart by whether miMouseDouble is null.
            if (displayDoubleModes) {
                miMouseAbsolute = createCBMenuItem(__("Absolute Mouse Mode"), this, false);
                miMouseIntelligent = createCBMenuItem(__("Intelligent Mouse Mode"), this, true);
                miMouseStandard = createCBMenuItem(__("Standard Mouse Mode"), this, false);
                mMouseMode.add(miMouseAbsolute);
                mMouseMode.add(miMouseIntelligent);
                mMouseMode.add(miMouseStandard);
            } else {
                miMouseDouble = createCBMenuItem(__("Double Mouse Mode"), this, true);
                mMouseMode.add(miMouseDouble);
            }

            mMouse.add(miMouseSyncFast);
            mMouse.add(miMouseSyncHard);
            mMouse.add(mMouseMode);
            optionmenu.add(mMouse);
        }
    }

    protected void addMouseHandlingMenuNew(boolean displayDoubleModes) {
        // Fills mouseMenu, so createKX2Menu must have created it. The mode items start disabled
        // until the setIs...Supported callbacks report support.
        if (bneedmouse) {
            miMouseSyncHard = createMenuItem(__("Synchronize Mouse"), this);
            mouseMenu.add(miMouseSyncHard);
            miMouseSingle = createCBMenuItem(__("Single Mouse Cursor"), this, false);
            mouseMenu.add(miMouseSingle);
            mouseMenu.addSeparator();
            if (displayDoubleModes) {
                miMouseAbsolute = createCBMenuItem(__("Absolute"), this, false);
                miMouseIntelligent = createCBMenuItem(__("Intelligent"), this, false);
                miMouseStandard = createCBMenuItem(__("Standard"), this, true);
                mouseMenu.add(miMouseAbsolute);
                mouseMenu.add(miMouseIntelligent);
                mouseMenu.add(miMouseStandard);
            } else {
                miMouseDouble = createCBMenuItem(__("Double Mouse Mode"), this, true);
                mouseMenu.add(miMouseDouble);
            }
            miMouseAbsolute.setEnabled(false);
            miMouseIntelligent.setEnabled(false);
            miMouseStandard.setEnabled(false);
        }
    }

    protected void addVideoMenu(boolean showVideoRefresh) {
        miVideoRefresh = createMenuItem(__("Refresh Screen"), this);
        videoMenu.add(miVideoRefresh);
        miAutoSense = createMenuItem(__("Auto-sense Video Settings"), this);
        videoMenu.add(miAutoSense);
        String modes = null;
        // The calibrate item exists only when the capability map holds "color_calibration" with
        // the value "yes".
        if((null!=capabilityMap)&&
           (null!=(modes=(String)capabilityMap.get("color_calibration")))&&
           (modes.equals("yes")))
        {
            miCalibrate = createMenuItem(__("Calibrate Color"), this);
            videoMenu.add(miCalibrate);
        }
        itemVideoSettings = createCBMenuItem(__("Video Settings..."), this, false);
        videoMenu.add(itemVideoSettings);
        // Without a video settings frame the item stays visible but disabled.
        if (vsframe == null) {
            itemVideoSettings.setEnabled(false);
        }

    }

    protected void addConnectionMenu(boolean showVideoRefresh) {
        // Exit goes to actionPerformed, which closes the session and disposes the frame.
        miProps = createMenuItem(__("Properties..."), this);
        connectionMenu.add(miProps);
        miConInfo = createMenuItem(__("Connection Info..."), this);
        connectionMenu.add(miConInfo);
        connectionMenu.addSeparator();
        miExit = createMenuItem(__("Exit"), this);
        connectionMenu.add(miExit);
    }

    protected void addKeyboardMacroMenu(boolean showKeyCombo) {
        // addHotKeys(null) builds miMacros without changing the menu. The menu ends with the
        // macros item, and createKX2Menu appends the macro items after it.
        miKeyMacro = createMenuItem(__("Keyboard Macros")+"...", this);

        keybdMenu.addSeparator();
        addHotKeys(null);
        keybdMenu.add(miKeyMacro);
    }

    /**
     * Rebuilds miMacros from the macro parser and sends the list to the canvas. When imacro is
     * given, it also replaces every menu item after the Keyboard Macros item. A MacroException is
     * logged, and the menu is still rebuilt from the previous miMacros.
     */
    protected void addHotKeys(IMacro imacro) {
        try {
            List keymacro = MacroFactory.getInstance().getMacroParser().getKeyboardMacros();
            if (keymacro != null && keymacro.size() > 0) {
                miMacros = new MenuItem[keymacro.size()];
                IMacro longestMacro = null;
                int size = 0;
                //compute longest macro String.
                for (int arrCount = 0; arrCount < keymacro.size(); arrCount++) {
                    // Only a strictly longer name replaces the current one, so the first of equal
                    // length names wins. For example, with "Copy", "Paste" and "Print", "Paste" is
                    // the longest.
                    IMacro tempMacro = (IMacro) keymacro.get(arrCount);
                    if (size < tempMacro.getName().length()) {
                        size = tempMacro.getName().length();
                        longestMacro = tempMacro;
                    }
                }

                for (int arrCount = 0; arrCount < keymacro.size(); arrCount++) {
                    IMacro tempMacro = (IMacro) keymacro.get(arrCount);
                    MenuItem tempMitem = new MenuItem(tempMacro.getName());
                    tempMitem.addActionListener(this);
                    setMacroMenuShortcut(tempMacro, tempMitem, longestMacro);
                    miMacros[arrCount] = tempMitem;
                    // The action command carries the macro sequence, which actionPerformed passes
                    // to the canvas when the item fires.
                    miMacros[arrCount].setActionCommand(tempMacro.getSequence());
                }

            }
            // Runs even when the list is null or empty, so the canvas always gets the parser's
            // current list.
            console.updateMacros(keymacro);
        } catch (MacroException me) {
            logger.println(me);
        }

        // When a macro is given, the keyboard menu is rebuilt. Everything after the Keyboard
        // Macros item is removed, and the separator and all of miMacros are appended again.
        if (imacro != null) {
            // Removes items from the end back to the Keyboard Macros item. That item must be in
            // keybdMenu, as addKeyboardMacroMenu ensures.
            for (int i = keybdMenu.getItemCount()-1; keybdMenu.getItem(i) != miKeyMacro; i--) {
                keybdMenu.remove(i);
            }
            if (miMacros != null) {
                keybdMenu.addSeparator();
                for (int index = 0; index < miMacros.length; index++) {
                    keybdMenu.add(miMacros[index]);
                }
            }
        }

    }

    private void setMacroMenuShortcut(IMacro mc, MenuItem tempMitem, IMacro longestMacro) {
        // The longest macro without a hotkey gets a special shortcut object built with -1 and
        // true.
        if (mc == longestMacro && mc.getHotKey() < 0) {
            tempMitem.setShortcut(new MacroMenuShortcut(-1, true));
        }

        // Only the first decimal digit of the hotkey number becomes the shortcut key. For example,
        // hotkey 7 gives '7' and hotkey 12 gives '1'. Util.getKeyCode turns that digit into a key
        // code.
        if (mc.getHotKey() >= 0) {
            int lettercode = 0;
            String s = mc.getHotKey() + "";
            char letter = s.charAt(0);
            lettercode = Util.getKeyCode(letter);
            tempMitem.setShortcut(new MacroMenuShortcut(lettercode, false));

        }

    }

    protected void removeKeys(IMacro imacro) {

        // Removes every item whose label equals the macro name. miMacros itself keeps the removed
        // items. miMacros must be non-null, since it is read without a check.
        for (int index = 0; index < miMacros.length; index++) {
            if (miMacros[index].getLabel().equals(imacro.getName())) {
                keybdMenu.remove(miMacros[index]);
                keybdMenu.removeNotify();
            }
            if (runTimeAdd != null) {
                if (runTimeAdd.getLabel().equals(imacro.getName())) {
                    keybdMenu.remove(runTimeAdd);
                    runTimeAdd = null;
                }

            }

        }
        // the canvas keeps the hot keys of the macros left
        try {
            // Sends the parser's current macro list to the canvas, so the canvas matches the
            // remaining macros.
            console.updateMacros(MacroFactory.getInstance().getMacroParser().getKeyboardMacros());
        } catch (MacroException me) {
            logger.println(me);
        }
    }

    protected void addLocalCursorMenu() {
        // Needs the cursors built in createButtonsAndMenu. Each item carries its CursorType, which
        // itemStateChanged applies and saves as "local_cursor".
        if (!verInfo.isPJava()) {
            cursormi = createCBMenu(__("Local Cursor"),
                    cursors.getCursors(), this, currentCursor);
            optionmenu.add(cursormi);
        }
    }

    protected void addChatMenu() {
        // Starts unchecked. Closing the chat window unchecks it again through the listener added
        // in itemStateChanged.
        itemChat = createCBMenuItem(__("Chat Window"), this, false);
        optionmenu.add(itemChat);
    }

    protected void addVideoSettings() {
        // Same as in addVideoMenu, but placed in optionmenu.
        itemVideoSettings = createCBMenuItem(__("Video Settings..."), this, false);
        optionmenu.add(itemVideoSettings);
        if (vsframe == null) {
            itemVideoSettings.setEnabled(false);
        }
    }

    protected void addVideoRefresh() {
        miVideoRefresh = createMenuItem(__("Refresh Video"), this);
        optionmenu.add(miVideoRefresh);
    }

    /**
     * Soft-keyboard menu
     */
    protected void addSoftKbdMenu() {
        // softKbdMapping is read as a two letter language, one separator and a country from index
        // 3. For example, "de_DE" becomes Locale("de", "DE"). Values of three characters or fewer
        // keep the mapping set by init.
        String softkbdstr = softKbdMapping;
        kbd = new Menu(__("Soft Keyboard"));

        itemSoftKbd = new CheckboxMenuItem(__("Show"));
        itemSoftKbd.addItemListener(this);
        kbd.add(itemSoftKbd);

        if (softkbdstr != null && softkbdstr.length() > 3) {
            curmapping = new Locale(softkbdstr.substring(0, 2),
                    softkbdstr.substring(3));
        }
        // Falls back to the panel locale, so the menu always has a selected value to compare
        // against.
        if (curmapping == null) {
            curmapping = locale;
        }
        mapmi = createCBMenu(__("Mapping"),
                KbdFactory.getInstance().getKbdMappingNames(), this, curmapping);
        kbd.add(mapmi);
        // The submenu is built even when it is not shown, so curmapping is still resolved.
        if(showSoftKbdMenu)
            optionmenu.add(kbd);
    }

    /**
     * Local keyboard menu
     */
    protected void addHardKbdMenu() {
        // Parses localKbdMapping the same way as the soft keyboard string. It sets the canvas
        // locale before building the menu, so key translation matches the checked item.
        String hardkbdstr = localKbdMapping;
        if (hardkbdstr != null && hardkbdstr.length() > 3) {
            curhardmapping = new Locale(hardkbdstr.substring(0, 2),
                     hardkbdstr.substring(3));
        }
        if (curhardmapping == null) {
            curhardmapping = locale;
        }
        console.setKbdLocale(curhardmapping);
        hardmapmi = createCBMenu(__("Local Keyboard"),
                KbdFactory.getInstance().getKbdTranslatorNames(), this, curhardmapping);
        optionmenu.add(hardmapmi);
    }

    /**
     * Hotkey menu
     */
    protected void addHotkeyMenu() {
        // Only a panel inside a frame gets these submenus. Empty hotkey menus are left out.
        if (!inFrame) {
            return;
        }
        if (!((HotkeyMenu)kvmkey_menu).isEmpty()) {
            optionmenu.add(((HotkeyMenu)kvmkey_menu).getPlainMenu("KVM keys"));
        }
        if (!((HotkeyMenu)hotkey_menu).isEmpty()) {
            optionmenu.add(((HotkeyMenu)hotkey_menu).getPlainMenu("Hotkeys"));
        }
    }

    /**
     * selector for RFB encodings, color model etc. for experts
     */
    protected void addEncodingMenu() {
        // Needs the profile from start. It builds fixed presets, compression and color depth
        // submenus, plus a Lossy item when the encoding has hardware support.
        // adjustEncodingSubmenus then sets enabled and checked states.
        RFBEncoding enc = profile.encoding; // shortcut

        encodingMenu = new Menu(__("Encoding"));

        // the predefined sets
        String fixNames[] = enc.getFixNames();
        fixSubMenu = new Menu(__("Predefined"));
        for (int i = 0; i < fixNames.length; i++) {
            String name = fixNames[i];
            String lname = (Object) name instanceof Locale ?
                    ((Locale) (Object) name).getDisplayName() : __(name.toString());
            MenuItem mi = new MenuItem(lname);
            mi.addActionListener(this);
            fixSubMenu.add(mi);
        }

        // the complete set of RFB encodings
        String compressionNames[] = enc.getCompressionNames();
        // The compression entry that equals the current compression name starts checked.
        compSubMenu = createCBMenu(__("Compression"), compressionNames, this, enc.getCurrentCompName());

        // the fix list of colors
        String colorNames[] = enc.getColorNames();
        colorSubMenu = createCBMenu(__("Color Depth"), colorNames, this, enc.getCurrentColorName());

        encodingMenu.add(fixSubMenu);
        encodingMenu.add(compSubMenu);
        encodingMenu.add(colorSubMenu);
        if (enc.isHwSupported()) {
            lossymi = createCBMenuItem(__("Lossy"), this,
                    enc.isLossy());
            encodingMenu.add(lossymi);
        }
        optionmenu.add(encodingMenu);

        adjustEncodingSubmenus();
    }

    protected void addDrvRedirButton(int bpi, String location) {
        // The slot is stored even when the button is null, so a later hideDrvRedirButton looks in
        // the same panel.
        drvRedirIndex = bpi;
        if (btnDrvRedir != null) {
            stdbtnpanecontent[bpi].add(btnDrvRedir, location);
        }
    }

    /**
     * Hide Driver Redirection Button.
     */
    void hideDrvRedirButton() {
        if (btnDrvRedir != null) {
            stdbtnpanecontent[drvRedirIndex].remove(btnDrvRedir);
        }
    }

    protected void addAAButton(int bpi, String location) {
        // btnAA is always built. An empty location puts the toolbar variant into slot 0. Any other
        // location puts btnAA into slot bpi at that BorderLayout position.
        btnAA = new ImageButton( imageButtons, btnDim, 3);
        btnAA.addActionListener(this);
        if(location == "") {
            autosensevideoButtonKX();
            stdbtnpanecontent[0].add(autosensevideoButtonKX);
            btnAAToolTip = new ToolTip(__("Auto-sense video"), autosensevideoButtonKX);
        }
        else {
            stdbtnpanecontent[bpi].add(btnAA, location);
            btnAAToolTip = new ToolTip(__("Auto Adjust Video"), btnAA);
        }
    }

    protected void addVideoSettingsButton(int bpi, String location) {
        // Only an empty location adds the toolbar button, always in slot 0; bpi is not used then.
        if(location == "") {
            loadVideoSettingsImageButton();
            stdbtnpanecontent[0].add(videoSettingsButtonKX);
            btnVideoSettingsToolTip = new ToolTip(__("Video Settings"), videoSettingsButtonKX);
        }
    }

    protected void addCalibrateColorButton(int bpi, String location) {
        if(location == "") {
            loadColorCalibrationImageButton();
            stdbtnpanecontent[0].add(colorCalibrationButtonKX);
            btnColorCalibrationToolTip = new ToolTip(__("Calibrate Color"), colorCalibrationButtonKX);
        }
    }

    protected void addRefreshScreenButton(int bpi, String location) {

        if(location == "") {
            loadRefreshScreenImageButton();
            stdbtnpanecontent[0].add(refreshScreenButtonKX);
            btnRefreshScreenToolTip = new ToolTip(__("Refresh Screen"), refreshScreenButtonKX);
        }
    }

    protected void addMouseSyncButton(int bpi, String location) {
        // Mouse buttons exist only when a mouse is needed, and PJava gets none, so both cases
        // return before touching null buttons.
        if (verInfo.isPJava() || !bneedmouse) {
            return;
        }
        // An empty location adds the toolbar sync button to slot 0. Otherwise the classic Sync
        // button goes into slot bpi at the given position.
        if(location == "") {
            stdbtnpanecontent[0].add(btnMouseSyncKX);
            btnMouseSyncToolTip = new ToolTip(__("Synchronize the target mouse cursor"), btnMouseSyncKX);
        }
        else {
            stdbtnpanecontent[bpi].add(btnMouseSync, location);
            btnMouseSyncToolTip = new ToolTip(__("Synchronize Mouse"), btnMouseSync);
        }
    }

    protected void addMouseModeButton(int bpi, String location) {
        if (verInfo.isPJava() || !bneedmouse) {
            return;
        }
        // Same layout choice as the sync button. The toolbar variant is the toggle button that
        // actionPerformed passes to setMouseCursorMode.
        if(location == "") {
            stdbtnpanecontent[0].add(btnMouseModeKX);
            btnMouseModeToolTip = new ToolTip(__("Single Mouse Cursor"), btnMouseModeKX);
        }
        else {
            stdbtnpanecontent[bpi].add(btnMouseMode, location);
            btnMouseModeToolTip = new ToolTip(__("Single/Double Mouse Mode"), btnMouseMode);
        }

    }

    /**
     * Hook called near the end of createButtonsAndMenu, after the status bar is in place and
     * before adjustLayout.
     */
    protected void adjustGUIArbitrarily() {
    }

    /**
     * Whether the Logger output is redirected.
     */
    protected boolean redirectLogger() {
        // Passed to the Logger created in init when the log pane is shown.
        return false;
    }

    public boolean displayStateMsg() {
        return true;
    }

    /**
     * Use this method to adjust the position of the state message.
     */
    public int adjustStateMsgPos(int pos) {
        // Moves the state message position 3 units back, for example 20 becomes 17.
        return pos - 3;
    }

    /**
     * start the RFB connection
     */
    public synchronized void start(RFBProfile profile) {
        // Stores the profile and loads the handler, which is both the prime and the current
        // handler. If loading fails, it logs and returns without connecting. The handler later
        // calls connected, which builds the rest of the GUI.
        this.profile = profile;
        mouseTimerValueChanged();
        currentRFBHandler = primeRFBHandler = RFBHandlerFactory.loadRfbHandler(profile, logger);
        if (currentRFBHandler != null) {
            initializeRFBHanlder();
            primeRFBHandler.setErrorHandler(getErrorHandler());
        }else {
            logger.println(__("Unable to load Protocol Version - Please close the browser before logging in again."));
            return;
        }
        primeRFBHandler.connect(); // connect to RFB server
    }

    protected void initializeRFBHanlder() {
        // Passes the current fields. At the first start, chat, vsframe and both mouse handlers are
        // still null; createButtonsAndMenu sets them on the handler later.
        currentRFBHandler.init(this, console, chat, traffic, vsframe,
                mhandler_abs, mhandler_rel, logger, profile);
    }

    /**
     * Do some necessary clean-up when the session is finished.
     */
    public synchronized void stop() {
        // Holds this monitor and waits until the prime handler reports it is posted; wait releases
        // the monitor meanwhile. An interrupt is printed and the loop checks again. The handler is
        // then disconnected, then its protocol.
        if (primeRFBHandler != null) {
            while (!primeRFBHandler.getPosted()) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            primeRFBHandler.disconnect();
            primeRFBHandler.disconnectProtocol();
        }
    }

    public void close() {
        // stop comes first so the session ends before the traffic updates, log pane and side
        // windows are shut down.
        stop();
        if (traffic != null) {
            traffic.stopUpdates();
        }
        if (logpane != null) {
            logpane.close();
        }
        if (chat != null) {
            chat.close();
        }
        if (vsframe != null) {
            vsframe.close();
        }
        if (softkbdwin != null) {
            // The soft keyboard window is hidden and disposed, but the field keeps its reference.
            softkbdwin.hide();
            softkbdwin.dispose();

        }
    }

    /**
     * Call back RHandler when connected.
     * If it is the prime handler enable GUI interface.
     */
    public void connected(RCHandler rh) {

        // Builds the whole GUI on each call, then reads the session id and subscribes this panel
        // to protocol notifications.
        createButtonsAndMenu();
        serverSessionID = primeRFBHandler.rfbProto.getServerSessionID();
        primeRFBHandler.rfbProto.addNotificationListener(this);


        switchCtrlPaneButtons(true);
        menu.setEnabled(true);
        // The state message and the exclusive restore apply only when the prime handler connects.
        if (rh == primeRFBHandler) {
            if (stateMessenger != null) {
                stateMessenger.setStateMessage(true);
            }
            // re-establish established settings if any
            if (exclusiveAccessOn) {
                // Sends "exclusive" "on" again so access that was exclusive before connecting
                // stays exclusive. A write failure is only printed.
                try {
                    primeRFBHandler.rfbProto.writeUserPropChangeEvent("exclusive", "on");
                } catch (IOException e1) {
                    LoggerMediator.DEFAULT_STREAM.println(e1);

                }
            }
        }
        // Refreshes the share icon now that the connection state has changed.
        setShareIcon();

        LoggerMediator.logDebug(new StringBuffer().append("Connected ").append(primeRFBHandler.getName()).append(" for view ").append(this.getPortName()).append("_").append(this.getPortIndex()).toString());
    }

    /**
     * Call back RHandler when switched during a running session.
     */
    public void switched(RCHandler rh) {

    }

    /**
     * Call back RHandler when disconnected.
     * Disables the GUI interface.
     */
    public void disconnected(RCHandler rh) {
        // Disables the controls and the options label, clears the state message and refreshes the
        // share icon.
        switchCtrlPaneButtons(false);
        if (stateMessenger != null) {
            stateMessenger.setStateMessage(false);
        }
        setExclusive( itemRFB);
        setShareIcon();
    }

    protected void switchCtrlPaneButtons(boolean status) {
        // Each control is touched only when it exists, so this is safe before createButtonsAndMenu
        // and for reduced button sets.
        if (btnMouseMode!= null) {
            btnMouseMode.setEnabled(status);
        }
        if (btnAA!= null) {
            btnAA.setEnabled(status);
        }
        if (btnMouseSync != null) {
            btnMouseSync.setEnabled(status);
        }
        if (btnDrvRedir != null) {
            btnDrvRedir.setEnabled(status);
        }

        if (menu != null) {
            menu.setEnabled(status);    // show only if connected
        }
        if (buttonpane != null) {
            buttonpane.setEnabled(status);
        }

        if (drvRedirPanel != null) {
            drvRedirPanel.setEnabled(status);
        }

    }


    public void handleFocus(Component c) {
        // The argument is ignored; focus always goes to the canvas through the handler chosen for
        // the JVM version.
        if (focusHandler != null && console != null) {
            focusHandler.handleFocus(console);
        }
    }

    public void setTitle( String msg) {
        // Writes into the traffic label, which exists only after createButtonsAndMenu.
        trafficlabel.setText( msg);
    }

    /**
     * set Traffic Information.
     */
    public void setTrafficData(int fixedEnc, int fps, int kbps) {
        // Forwards only to the latest connection info panel, if one is open.
        if (connectionInfoPanel != null) {
            connectionInfoPanel.setTrafficData(fixedEnc, fps, kbps);
        }
    }

    public void setSCFrame(ServerConsoleFrame scframe) {
        this.scframe = scframe;
    }

    protected void fullScreenMode() {
        // Needs a server console frame and Java 1.4. The canvas moves from the scroll pane to an
        // undecorated frame that becomes the full screen window. The display mode is set to the
        // framebuffer size with the original bit depth, for example 1024x768. A refresh rate of 0
        // is what DisplayMode defines as unknown.
        if (scframe == null || !verInfo.isJava14()) {
            return;
        }

        // Full Screen Implementation
        graphicsDevice = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        orgdm = graphicsDevice.getDisplayMode();

        fullFrame = new Frame("Full Screen Mode");
        fullFrame.setUndecorated(true);

        sccsp.removeAll();
        scframe.setVisible(false);
        fullFrame.setLayout(new BorderLayout());
        fullFrame.add(console, BorderLayout.CENTER);
        graphicsDevice.setFullScreenWindow(fullFrame);
        graphicsDevice.setDisplayMode(new DisplayMode(console.fbsize.width, console.fbsize.height, orgdm.getBitDepth(), 0));

        handleFocus(null);
    }

    protected void windowScreenMode() {
        // Leaves full screen mode and puts the canvas back in the scroll pane. Growing the frame
        // by one pixel and restoring it forces a new layout before the frame is shown again.
        if (scframe == null || !verInfo.isJava14()) {
            return;
        }
        graphicsDevice.setFullScreenWindow(null);
        sccsp.add(console);
        Dimension d = scframe.getSize();
        scframe.setSize(new Dimension(d.width, d.height+1));
        scframe.setSize(new Dimension(d.width, d.height));
        fullFrame.dispose();
        scframe.setVisible(true);

        handleFocus(null);
    }

    public void changeWindowMode() {

        // The flag flips even when the chosen method returned early because there is no frame or
        // no Java 1.4.
        if (isFullScreenMode) {
            windowScreenMode();
            isFullScreenMode = false;
        } else {
            fullScreenMode();
            isFullScreenMode = true;
        }
    }

    public Dimension getBlankSize() {
        // Panel size minus the heights of the control pane and status bar. For example, 800x600
        // with a 60 pixel control pane and a 20 pixel status bar gives 800x520.
        Dimension rdm = getSize();
        Dimension dm = ctrlpane.getSize();
        rdm.height -= dm.height;
        dm = statusbar.getSize();
        rdm.height -= dm.height;
        return rdm;
    }

    public void canvasSizeChanged(Dimension dm) {
        // Resizes whichever component holds the canvas to the canvas size plus SPRIM. In the
        // scroll pane it then moves the view back to the top left corner, passing through 1,1
        // first.
        Component comp = (useScrollPane ? (Component) sccsp : (Component) this);
        comp.setSize(dm.width + SPRIM, dm.height + SPRIM);
        if (comp instanceof ScrollPane) {
            sccsp.setScrollPosition(1, 1);
            sccsp.setScrollPosition(0, 0);
        }

        // The button pane exists once connected; an embedded loader sizes the panel before that.
        if (buttonpane != null) buttonpane.setPreferredWidth(dm.width);
        // When the panel sits directly in a Frame, the frame gets its preferred size, limited to
        // the screen minus the insets. For example, a preferred 1300x900 on a 1280x1024 screen
        // with 40 pixels of bottom inset becomes 1280x900.
        if (getParent() instanceof Frame) {
            Frame f = (Frame) getParent();
            Dimension fdm = f.getPreferredSize();
            Dimension sdm = Toolkit.getDefaultToolkit().getScreenSize();
            if (verInfo.isJava14()) {
                Insets in = new J14GetGraphicsConfigurationHelper().getScreenInsets(f);
                sdm.width -= in.left + in.right;
                sdm.height -= in.top + in.bottom;
            }
            if (fdm.width > sdm.width) {
                fdm.width = sdm.width;
            }
            if (fdm.height > sdm.height) {
                fdm.height = sdm.height;
            }
            f.setSize(fdm);
        }
        validate();
        handleFocus(null);
    }

	/**
	 * Screen insets come from a Java 1.4 call, used only after the isJava14 check.
	 */
	class J14GetGraphicsConfigurationHelper {

		public Insets getScreenInsets(Frame f){
			GraphicsConfiguration gc = f.getGraphicsConfiguration();
			return Toolkit.getDefaultToolkit().getScreenInsets(gc);
		}
	}

    public void adjustLayout() {
        // The left operand is read before suggestButtonLocation(true) updates the cache, so this
        // compares the old location with the new one. The button pane moves only when they differ.
        // For example, a pane that grows past 260 pixels moves from West to South.
        if (verInfo.isPJava()) {
            return;
        }
        if (buttonpane_loc != suggestButtonLocation(true)) {
            ctrlpane.remove(buttonpane);
            ctrlpane.add(buttonpane, suggestButtonLocation(false));
        }
    }

    public void processComponentEvent(ComponentEvent ce) {

        // On resize the button pane width follows the panel. buttonpane must exist by then. Every
        // component event is also passed to the canvas.
        if (ce.getID() == ComponentEvent.COMPONENT_RESIZED) {
            buttonpane.setPreferredWidth(getSize().width);
        }
        if (console != null) {
            console.processEvent(ce);
        }
    }

    public void setSoftKbdLayout(String layout) {
        // Without a soft keyboard the shared key handler gets the new layout directly. With one,
        // the soft keyboard is told instead. The forensic panel and the soft keyboard then also
        // get the current mapping again.
        kbdLayout = layout;
        if (softkbd != null) {
            softkbd.setLayout(layout);
        } else {
            keh.init(KbdFactory.getInstance().getKbdLayout(layout));
        }
        if (forensicPanel != null) {
            forensicPanel.newKbdLayout(layout);
        }
        if (softkbd != null) {
            softkbd.setMapping(curmapping);
        }
        if (forensicPanel != null) {
            forensicPanel.newKbdMapping(curmapping);
        }
    }

    protected String suggestButtonLocation(boolean recalculate) {
        // Recomputes when asked or when nothing is cached. A preferred width above
        // getMaxButtonPaneSize gives "South", otherwise "West". For example, 300 gives South and
        // 200 gives West.
        if ((null == buttonpane_loc) || recalculate) {
            if (buttonpane.getPreferredSize().width > getMaxButtonPaneSize()) {
                buttonpane_loc = "South";
            } else {
                buttonpane_loc = "West";
            }
        }
        return buttonpane_loc;
    }

    /**
     * Maximum width in pixels for the West placement of the button pane.
     */
    protected int getMaxButtonPaneSize() {
        return 260;
    }

    public void showReduced(boolean val, boolean now) {
        if (verInfo.isPJava()) {
            return;
        }

        // Reduced mode removes the button pane and shrinks the log pane. Leaving it puts the pane
        // back at the suggested place. The layout is validated only when now is true.
        if (val == showReduced) {
            return; // nothing to do
        }
        showReduced = val;
        if (showReduced) {
            if(logpane != null) {
                logpane.setTiny(true);
            }
            ctrlpane.remove(buttonpane);
        } else {
            if(logpane != null) {
                logpane.setTiny(false);
            }
            ctrlpane.add(buttonpane, suggestButtonLocation(false));
        }
        if (now) {
            validate();
        }
    }

    protected void useScrollPane(boolean val, boolean now) {
        // True puts the canvas in sccsp, sized to the canvas plus SPRIM and scrolled to the top
        // left. False puts the canvas directly in the panel center. It returns early when nothing
        // changes.
        if (val == useScrollPane) {
            return; // nothing to do
        }
        useScrollPane = val;
        if (useScrollPane) {
            remove(console);
            Dimension dm = console.getPreferredSize();
            sccsp.setSize(dm.width + SPRIM, dm.height + SPRIM);
            add(sccsp, BorderLayout.CENTER);
            sccsp.add(console);
            sccsp.setScrollPosition(0, 0);
        } else {
            remove(sccsp);
            add(console, BorderLayout.CENTER);
        }
        if (now) {
            validate();
        }
    }

    protected MenuItem createMenuItem(String text, ActionListener listener) {
        MenuItem btn = new MenuItem(text);
        btn.addActionListener(listener);
        return btn;
    }

    protected CheckboxMenuItem createCBMenuItem(String text,
            ItemListener listener, boolean state) {
        CheckboxMenuItem cbmi = new CheckboxMenuItem(text, state);
        cbmi.addItemListener(listener);
        return cbmi;
    }

    private Menu createCBMenu(String label,
            Object strarr[], ItemListener listener, Object selected) {
        Menu menu = new Menu(label);
        for (int i = 0; i < strarr.length; i++) {
            Object item = strarr[i];
            String lname = item instanceof Locale ?
                ((Locale)item).getDisplayName() : __(item.toString());
            MyCBMenuItem mi = new MyCBMenuItem(lname, item, item.equals(selected));
            mi.addItemListener(listener);
            menu.add(mi);
        }
        return menu;
    }

    protected void setExclusive(CheckboxMenuItem mi) {
        // Radio behaviour for checkbox items: every other checkbox in the same parent menu is
        // unchecked, and mi is checked. Items that are not checkboxes are left alone. mi must sit
        // directly in a Menu.
        if (mi == null) {
            return; // set if exclusive is closed
        }
        Menu parentMenu = (Menu) mi.getParent();
        for (int i = 0; i < parentMenu.getItemCount(); i++) {
            MenuItem subitem = parentMenu.getItem(i);
            if (subitem instanceof CheckboxMenuItem) {
                CheckboxMenuItem item = (CheckboxMenuItem) subitem;
                if (item != mi) {
                    item.setState(false);
                }
            }
        }
        mi.setState(true);
    }

    private void allowMouseHandling(boolean state) {
        // Acts only when a mouse is needed and the active handler needs mouse handling. With the
        // relative handler active, the sync controls keep their state.
        if (!bneedmouse || !mhandler.needMouseHandling()) {
            return;
        }
        if (btnMouseSync != null) {
            btnMouseSync.setEnabled(state);
        }
        if (miMouseSyncFast != null) {
            miMouseSyncFast.setEnabled(state);
        }
        if (miMouseSyncHard != null) {
            miMouseSyncHard.setEnabled(state);
        }
    }

    // select between absolute and relative mouse handler
    public void switchMouseHandler(boolean absolute) {
        // True selects the relative handler and ticks the single mode item. False selects the
        // absolute handler and ticks the item for mouseMode, or the Double item in the simpler
        // menu layout.
        if (absolute) {
            mhandler = mhandler_rel;
            setExclusive((CheckboxMenuItem)miMouseSingle);
        } else {
            mhandler = mhandler_abs;
            if (miMouseDouble == null) {
                MenuItem itemMouse = miMouseIntelligent;
                // An unknown mouseMode value leaves the Intelligent item selected.
                switch (mouseMode) {
                    case MOUSE_MODE_ABSOLUTE:
                        itemMouse = miMouseAbsolute;
                        break;
                    case MOUSE_MODE_INTELLI:
                        itemMouse = miMouseIntelligent;
                        break;
                    case MOUSE_MODE_STANDARD:
                        itemMouse = miMouseStandard;
                        break;
                    default:
                }


                setExclusive((CheckboxMenuItem) itemMouse);
            } else {
                setExclusive((CheckboxMenuItem)miMouseDouble);
            }
        }

        // Sync controls are usable only when the active handler needs mouse handling, and never in
        // monitor mode. The mode button frame follows the same test: 1 when handling is needed, 0
        // otherwise.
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
                btnMouseMode.setImageIndex(1);
            }
        } else {
            if (miMouseSyncFast != null) {
                miMouseSyncFast.setEnabled(false);
            }
            if (miMouseSyncHard != null) {
                miMouseSyncHard.setEnabled(false);
            }

            if (btnMouseSync != null) {
                btnMouseSync.setEnabled(false);
            }
            if (mhandler_rel != null) {
                btnMouseMode.setImageIndex(0);
            }
        }
        // The canvas sends its mouse events to the newly chosen handler from now on.
        console.setMouseHandler(mhandler);

        // Returning to the absolute handler sends a fast mouse sync so the target cursor lines up
        // again. Before start there is no handler and nothing is sent.
        if (!absolute) {
            try {
                if (primeRFBHandler != null) {
                    primeRFBHandler.rfbProto.writeMouseSyncEvent(RFBproto.MouseSyncFast);
                }
            } catch (IOException e) {
                LoggerMediator.DEFAULT_STREAM.println(e);
            }
        }
    }

    // callback from user
    public void actionPerformed(ActionEvent evt) {
        // Dispatches on the identity of the event source. Afterwards focus returns to the canvas,
        // except when the forensic panel was just shown. An IOException from a protocol write is
        // printed, and the focus step is then skipped.
        Object obj = evt.getSource();
        try {
            boolean focus = true;
            if (obj == btnDrvRedir) {
                switchDriveRedirection();
            } else if (obj == miAbout) {
                AboutDialog abtdialog = new AboutDialog(getScframe(), this);
                abtdialog.setLocationRelativeTo(getScframe());
                abtdialog.show();
            } else if (obj == btnMouseModeKX) {
                setMouseCursorMode();
            }else if(obj == btnMouseSyncKX) {
                doHardMouseSync();
            }else if(obj == miExit){
                // Closes the session first so side windows and the connection are released before
                // the frame goes away.
                this.close();
                scframe.dispose();
            } else if (obj == btnForensic) {
                switchForensic();
                if (showForensic) {
                    focus = false; // keep the focus
                }
            } else if (obj == btnMouseSync) {
                primeRFBHandler.rfbProto.writeMouseSyncEvent(RFBproto.MouseSyncNorm);
            } else if (obj == videoSettingsButtonKX) {
                // The first opening adds a listener that hides the frame on close; wlVideoReg
                // keeps it from being added twice.
                if (!wlVideoReg) {
                    vsframe.getAsWindow().addWindowListener(new WindowAdapter() {
                        public void windowClosing(WindowEvent evt) {
                            vsframe.setVisible(false);
                        }
                    });
                    wlVideoReg = true;
                }
                vsframe.setVisible(true);
            } else if (obj == mScreenshot) {
                console.rdr.createScreenshot();
            } else if (obj == miMouseSyncFast) {
                primeRFBHandler.rfbProto.writeMouseSyncEvent(RFBproto.MouseSyncFast);
            } else if (obj == miMouseSyncHard) {
                doHardMouseSync();
            }else if (obj == btnAA || obj == autosensevideoButtonKX) {
                // The toolbar auto sense button, btnAA and the Auto-sense menu item all send this
                // same event.
                primeRFBHandler.rfbProto.writeVideoSettingsEvent((byte) 18, (short) 0);
            } else if (obj == miAutoSense) {
                primeRFBHandler.rfbProto.writeVideoSettingsEvent((byte) 18, (short) 0);
            } else if (obj == miCalibrate || obj == colorCalibrationButtonKX) {
                primeRFBHandler.rfbProto.writeVideoSettingsEvent((byte) 19, (short) 0);
            } else if (obj == miVideoRefresh || obj == refreshScreenButtonKX) {
                primeRFBHandler.rfbProto.writeVideoRefresh();
            } else if (obj == btnMouseMode) {
                if (mhandler == mhandler_abs) {
                    setMouseSingle();
                } else {
                    setMouseDouble();
                }
            } else if (obj == btnCAD) {
                HotkeyMenu.HotKeyItem kxCAD = (HotkeyMenu.HotKeyItem)(((HotkeyMenu)hotkey_menu).getKxCADItem());
                sendCAD(kxCAD);

            } else if (obj == propertiesButtonKX) {
                showConnectionProperties();
            } else if (obj == miKeyMacro) {
                new ShowMacroPanel(this);
            } else if (((MenuItem) obj).getParent() != null &&
                    ((MenuItem) obj).getParent() == fixSubMenu) {
                // A preset is recognised by its parent menu. A changed preset refreshes the
                // submenus and marks a pending format change. A full framebuffer update is
                // requested only when the color depth changed too; for example, a preset with the
                // same colors but a different compression only sets the flag.
                MenuItem mi = (MenuItem) obj;
                RFBEncoding enc = profile.encoding; // shortcut

                String oldColorName = enc.getCurrentColorName();
                boolean fixChanged = enc.setFixEncoding(mi.getLabel());
                boolean colorChanged = !oldColorName.equals(enc.getCurrentColorName());
                if (fixChanged) {
                    adjustEncodingSubmenus();
                    currentRFBHandler.pendingFormatChange = true;
                    if (colorChanged) {
                        try {
                            currentRFBHandler.sendFullFramebufferUpdateRequest();
                        } catch (IOException e) {
                            logger.println(__("Unable to send Full Framebuffer Update Request message"));
                        }
                    }
                }
            } else if (obj == miProps) {
                showConnectionProperties();
            } else if (obj == miTools) {
                // Reuses the options dialog unless it has been disposed, in which case a new panel
                // is built with the current local keyboard locale.
                if (mapping != null) {
                    if (!OptionsPanel.dialogDisposed) {
                        mapping.getOptionDialog().setVisible(true);
                    }else {
                        mapping = new OptionsPanel(this, getCurhardmapping());
                    }
                } else {
                    mapping = new OptionsPanel(this, getCurhardmapping());
                }
            } else if (isMacroMenu(obj)) {
                // The action command of a macro item is the sequence that addHotKeys stored.
                MenuItem source = (MenuItem) obj;
                console.macroMenuActionPerformed(source.getActionCommand());
                LoggerMediator.logDebug("Macro Sequence Sent :" + source.getActionCommand());
            } else if (obj == runTimeAdd) {
                console.macroMenuActionPerformed(runTimeAdd.getActionCommand());
                LoggerMediator.logDebug("Macro Sequence Sent :" + runTimeAdd.getActionCommand());
            } else if (obj == miSendKey) {
                HotkeyMenu.HotKeyItem kxCAD = (HotkeyMenu.HotKeyItem)(((HotkeyMenu)hotkey_menu).getKxCADItem());
                sendCAD(kxCAD);
            } else if (obj == miLCtlNumLockKey) {
                console.macroMenuActionPerformed(LCTRLNUMLOCK);
            } else if (obj == miConInfo) {
                // Asks for current video settings before opening the panel, so it can show fresh
                // values. A failed request is only logged, and the panel opens anyway.
                try {
                    currentRFBHandler.rfbProto.writeVideoSettingsRequest(RFBproto.VSRequestNow);
                } catch (Exception e) {
                    LoggerMediator.DEFAULT_STREAM.println("IOException Generated");
                    LoggerMediator.logDebug("Exception Generated During Sending the VideSettings Request");
                }
                connectionInfoPanel = new ConnectionInfoPanel(this, profile, traffic);
            }

            if (focus) {
                handleFocus(null);
            }
        } catch (IOException e) {
            LoggerMediator.DEFAULT_STREAM.println(e);
        }
    }

    private void showConnectionProperties() {
        // Created on first use; later calls only show the same dialog again.
        if (propertiesDialog == null) {
            propertiesDialog = new PropertiesDialog(this, __("Properties"),true);
        }
        propertiesDialog.setVisible(true);
    }

    // callback from user
    public void itemStateChanged(ItemEvent evt) {
        // The source is treated as a MenuItem. Branches are matched by identity, and mapping,
        // cursor and encoding items by their parent menu.
        MenuItem obj = (MenuItem) evt.getSource();
        if (obj == itemRO) {
            changeMonitorState(evt.getStateChange() == ItemEvent.SELECTED);
        } else if (obj == itemExcl) {
            // Tells the server "on" or "off" for exclusive access. A failure is shown on the
            // status output with the attempted value.
            String val = (evt.getStateChange() == ItemEvent.SELECTED ? "on" : "off");
            try {
                primeRFBHandler.rfbProto.writeUserPropChangeEvent("exclusive", val);
            } catch (Exception e) {
                logger.println(__("Exclusive") + " " + val + " " + e.getMessage());
            }
            handleFocus(null);
        } else if (obj == scfilter) {
            if (evt.getStateChange() == ItemEvent.SELECTED) {
                console.setInterpol(true);
            } else {
                console.setInterpol(false);
            }
            handleFocus( null);
        } else if (obj == sc100 || obj == sc50 || obj == sc25 || obj == sc2fit) {
            // Fit removes the scroll pane and lets the canvas scale. 100% restores the scroll pane
            // at scale 1.0. 50% and 25% hide the button pane (reduced view) and scale by 0.5 or
            // 0.25 inside the scroll pane.
            if (currentScale != obj) {
                currentScale = obj;
                if (obj == sc2fit) {
                    showReduced(false, false);
                    useScrollPane(false, true);
                    console.setScaleToFit(true);
                } else if (obj == sc100) {
                    showReduced(false, false);
                    useScrollPane(true, true);
                    console.setScaleToFit(false);
                    console.setScale(1.0, 1.0);
                } else {
                    showReduced(true, false);
                    useScrollPane(true, false);
                    console.setScaleToFit(false);
                    if (obj == sc50) {
                        console.setScale(0.5, 0.5);
                    } else if (obj == sc25) {
                        console.setScale(0.25, 0.25);
                    }
                }
            }
            // Runs even when the scale did not change, because clicking the checked item unchecks
            // it and this checks it again.
            setExclusive((CheckboxMenuItem) obj);
            handleFocus( null);
        } else if (obj == itemChat) {
            if ( chat != null) {
                if (evt.getStateChange() == ItemEvent.SELECTED) {
                    // The first show adds a listener that unchecks the item when the chat window
                    // is closed.
                    if (!wlChatReg) {
                        final CheckboxMenuItem myItem = (CheckboxMenuItem) evt.getSource();
                        chat.getAsWindow().addWindowListener(new WindowAdapter() {
                            public void windowClosing(WindowEvent evt) {
                                myItem.setState(false);
                            }
                        });
                        wlChatReg = true;
                    }
                    chat.setVisible( true);
                } else {
                    chat.setVisible( false);
                }
            }
            handleFocus( null);
        } else if (obj == miJacToolBar) {
            // Unchecking hides the toolbar slot and removes it from the control pane. Checking
            // adds it back at the south edge.
            if(evt.getStateChange() == ItemEvent.DESELECTED) {
                stdbtnpanecontent[0].setVisible(false);
                ctrlpane.remove(stdbtnpanecontent[0]);
                validate();
            }else if (evt.getStateChange() == ItemEvent.SELECTED) {
                ctrlpane.add(stdbtnpanecontent[0],BorderLayout.SOUTH);
                stdbtnpanecontent[0].setVisible(true);
                validate();
            }
        } else if (obj == itemSoftKbd) {
            final CheckboxMenuItem myItem = (CheckboxMenuItem) obj;
            // The soft keyboard is created on first show with the current mapping. If creation
            // fails, the item is unchecked and the status output asks for a mapping.
            if (null == softkbdwin && myItem.getState()) {
                softkbd = KbdFactory.getInstance().getSoftKbd( keh, curmapping, boardname, true);
                if( softkbd != null) {
                    softkbdwin = softkbd.getAsWindow( this);
                    softkbdwin.addWindowListener(new WindowAdapter() {
                        public void windowClosing( WindowEvent evt) {
                            myItem.setState( false);
                        }
                    });
                }else {
                    myItem.setState(false);
                    softkbdwin = null;
                    logger.println( "Show failed, please choose a soft keyboard mapping first");
                }
            }
            // Puts the window at the panel's bottom right corner, 4 pixels past it. For example, a
            // panel at (100,100) of size 800x600 and a 300x200 window give (604,504).
            if (myItem.getState() && softkbdwin != null) {
                ServerConsolePanelBase cp = this;
                Point kbdpoint = cp.getLocationOnScreen();
                Dimension kbdsize = cp.getSize();
                Dimension wbsize = softkbdwin.getSize();
                kbdpoint.translate(kbdsize.width - wbsize.width + 4,
                        kbdsize.height - wbsize.height + 4);
                softkbdwin.setLocation(kbdpoint);
                softkbdwin.show();
            } else {
                // Hiding disposes the window and clears the field, so the next show builds a new
                // one.
                if (softkbdwin != null) {
                    softkbdwin.hide();
                    softkbdwin.dispose();
                }
                softkbdwin = null;
            }
        } else if ((obj.getParent() != null && obj.getParent() == mapmi) ||
                obj.getParent() == hardmapmi) {
            MyCBMenuItem mi = (MyCBMenuItem) obj;
            // A soft keyboard mapping choice updates curmapping, the soft keyboard and the
            // forensic panel, then saves it as the "softkbd_mapping" user property.
            if (mapmi == obj.getParent()) { // software keyboard
                curmapping = (Locale) mi.item;
                if (softkbd != null) {
                    softkbd.setMapping(curmapping);
                }
                if (forensicPanel != null) {
                    forensicPanel.newKbdMapping(curmapping);
                }
                try {
                    primeRFBHandler.rfbProto.writeUserPropChangeEvent("softkbd_mapping", curmapping.toString());
                } catch (Exception e) {
                    LoggerMediator.DEFAULT_STREAM.println(e);
                }
            } else if (hardmapmi == obj.getParent()) { // hardware keyboard
                // KbdFactory's list holds the string "sun" beside its Locales
                curhardmapping = mi.item instanceof Locale ? (Locale) mi.item : new Locale(mi.item.toString());
                // The canvas uses the new locale right away, before the property is saved; a save
                // failure is only printed.
                console.setKbdLocale(curhardmapping);
                try {
                    primeRFBHandler.rfbProto.writeUserPropChangeEvent("localkbd_mapping", curhardmapping.toString());
                } catch (Exception e) {
                    LoggerMediator.DEFAULT_STREAM.println(e);
                }
            }
            // Keeps one checked item in the mapping submenu that was used.
            setExclusive(mi);
        } else if (obj.getParent() != null && obj.getParent() == cursormi) {
            // set a new local cursor
            MyCBMenuItem mu = (MyCBMenuItem) obj;
            // The item carries its CursorType. The cursor is applied locally and saved by name as
            // "local_cursor".
            currentCursor = (CursorType) mu.item;
            cursors.setCurrentCursor(currentCursor);
            console.setCursor(currentCursor.cursor);
            try {
                primeRFBHandler.rfbProto.writeUserPropChangeEvent("local_cursor", currentCursor.sName);
            } catch (Exception e) {
                LoggerMediator.DEFAULT_STREAM.println(e);
            }
            setExclusive(mu);
        } else if (obj == itemVideoSettings) {
            // The first opening adds a listener that unchecks this item when the frame is closed,
            // then shows the frame. Unchecking hides it.
            if (evt.getStateChange() == ItemEvent.SELECTED) {
                if (!wlVideoReg) {
                    final CheckboxMenuItem myItem1 = (CheckboxMenuItem) evt.getSource();
                    vsframe.getAsWindow().addWindowListener(new WindowAdapter() {
                        public void windowClosing(WindowEvent evt) {
                            myItem1.setState(false);
                        }
                    });
                    wlVideoReg = true;
                }
                vsframe.setVisible(true);
            } else {
                vsframe.setVisible(false);
            }
        } else if (obj == miMouseSingle) {
            setMouseCursorMode();
        } else if (obj == miMouseDouble) {
            setMouseDouble();
        } else if (obj == miMouseAbsolute) {
            // Mode code 0, 1 or 2 goes to the checkSelectedMouseMode hook before the mode is
            // applied, matching the MOUSE_MODE constants.
            checkSelectedMouseMode(0);
            setMouseAbsolute();
        } else if (obj == miMouseIntelligent) {
            checkSelectedMouseMode(1);
            setMouseIntelligent();
        } else if (obj == miMouseStandard) {
            checkSelectedMouseMode(2);
            setMouseStandard();
        } else if (obj.getParent() == compSubMenu
                || obj.getParent() == colorSubMenu
                || obj == lossymi) {

            // needFFB defaults to true. A compression change requests a full update only if it
            // also changed the color name. A color change requests one exactly when it changed
            // something. A lossy change keeps the default.
            RFBEncoding enc = profile.encoding; // shortcut
            boolean doChange = false;
            boolean needFFB = true;

            if (obj.getParent() == compSubMenu) {
                String name = (String) ((MyCBMenuItem) obj).item;
                String c0 = enc.getCurrentColorName();
                doChange = enc.setCompression(name);
                needFFB = !c0.equals(enc.getCurrentColorName());
            } else if (obj.getParent() == colorSubMenu) {
                String key = (String) ((MyCBMenuItem) obj).item;
                doChange = needFFB = profile.encoding.setColorDepth(key);
            } else if (obj == lossymi) {
                doChange = profile.encoding.setLossyState(lossymi.getState());
            }
            if (doChange) {
                adjustEncodingSubmenus();
                currentRFBHandler.pendingFormatChange = true;
                if (needFFB) {
                    try {
                        currentRFBHandler.sendFullFramebufferUpdateRequest();
                    } catch (IOException e) {
                        logger.println(__("Unable to send Full Framebuffer Update Request message"));
                    }
                }
            }
        }
    }

    private void changeMonitorState(boolean sw) {
        // Spreads the mode to the canvas, button pane and video settings, switches the read-only
        // frame (5 on, 4 off) and disables the sync controls while monitoring. The flag is stored
        // last.
        console.setMonitorMode(sw);
        buttonpane.setMonitorMode(sw);
        if (vsframe != null) {
            vsframe.setMonitorMode(sw);
        }
        if (btnRO != null) {
            btnRO.setImageIndex(sw ? 5 : 4);
        }
        handleFocus( null);
        allowMouseHandling(!sw);

        monitorModeOn = sw;
    }

    protected void switchDriveRedirectionKX2() {
    }

    private void switchForensic() {
        // Toggles the panel, shows frame 9 while it is visible and 8 while hidden. The parent must
        // be a ServerConsoleFrame.
        showForensic = !showForensic;
        btnForensic.setImageIndex(showForensic ? 9 : 8);
        ((ServerConsoleFrame) getParent()).showForensic(showForensic);

    }

    private void adjustEncodingSubmenus() {
        // Needs the menus from addEncodingMenu. Preset items are re-enabled, each compression and
        // color item is checked when it matches the current name, and color items the encoding
        // cannot use are disabled.
        RFBEncoding enc = profile.encoding; // shortcut

        int i;
        Menu m;
        MyCBMenuItem mi;

        m = fixSubMenu;
        for (i = 0; i < m.getItemCount(); i++) {
            m.getItem(i).setEnabled(true);
        }

        m = compSubMenu;
        String curcomp = enc.getCurrentCompName();
        for (i = 0; i < m.getItemCount(); i++) {
            mi = (MyCBMenuItem) m.getItem(i);
            mi.setState(((String) mi.item).equals(curcomp));
        }

        m = colorSubMenu;
        String curcolor = enc.getCurrentColorName();
        for (i = 0; i < m.getItemCount(); i++) {
            mi = (MyCBMenuItem) m.getItem(i);
            String key = (String) mi.item;
            mi.setEnabled(enc.isColorPossible(key));
            mi.setState(key.equals(curcolor));
        }

        if (enc.isHwSupported()) {
            lossymi.setState(enc.isLossy());
        }
    }

    /**
     * Hook for the text setMouseSingle shows when no sync key is set.
     */
    protected String get_hotkey_settings_string() {
        return new String(__("Please define a mouse hotkey in \"User Console\" Settings."));
    }

    /**
     * Maps a percentage to frame 0..5 by integer division. For example, 0 or below gives 0, 1
     * gives 1, 50 gives 3, 99 gives 5 and 100 or more gives 5. The tooltip shows the raw value,
     * such as "WLAN link quality: 50%".
     */
    public void setWLANQuality(int q) {
        // state = 0 -> no link
        // state = 1..5 -> link quality from 0 to max
        int state = 0;
        int max_QUALITY = 5;
        int min_QUALITY = 0;

        if (q <= 0) {
            state = min_QUALITY;
        } else if (q >= 100) {
            state = max_QUALITY;
        } else {
            state = ((max_QUALITY - min_QUALITY) * q / 100) + min_QUALITY + 1;
        }
        if (btnWL != null) {
            btnWL.setImageIndex( state);  // set the image
            btnWLToolTip.setTip(__("WLAN link quality: ") + q + "%");
        }
    }

    public void setExclusiveMode(boolean val) {
        // Stores the server's exclusive state and updates the checkbox, if it exists, and the
        // share icon.
        exclusive = val;
        if (itemExcl != null)
            itemExcl.setState( exclusive);
        setShareIcon();
    }

    public void setShareMode(int share) {
        // Stores the user count and updates the share icon.
        userscount = share;
        setShareIcon();
    }

    public void setNumLockLED(boolean enabled) {
        VirtualNumLock = enabled;
    }

    public void setCapsLockLED(boolean enabled) {
    }

    public void setScrollLockLED(boolean enabled) {
    }
    private void setShareIcon() {
        // Frames: 2 when exclusive and connected, 3 when exclusive and not connected, 1 when more
        // than one user shares, 0 otherwise. An exception while asking for the connection leaves
        // sc true, so frame 2 is shown.
        if (btnSM == null) {
            return;
        }

        if (exclusive) {
            boolean sc = true;
            try {
            sc = currentRFBHandler.rfbProto.connected();
            } catch (Exception e) {
            }
            // be a bit optimistic
            if (sc) {
                btnSM.setImageIndex(2);
            } else {
                btnSM.setImageIndex(3);
            }
        } else {
            if (userscount > 1) {
                btnSM.setImageIndex(1);
            } else {
                btnSM.setImageIndex(0);
            }
        }
    }

    public void setMouseSingle() {
        // Without a relative handler a dialog explains why. The reason is checked in order: a JVM
        // below 1.4, no sync key, the stored failure reason, or a generic text. The panel then
        // stays in double mode. Otherwise it enters single mode and saves "yes" as the exclusive
        // mouse property.
        if (mhandler_rel == null) {
            String szMsg;
            if (!verInfo.isJava14()) {
                szMsg = new String(__("Java VM version not suported. Version 1.4 or higher required."));
            } else if (synckey == null || synckey.length() == 0) {
                szMsg = get_hotkey_settings_string();
            } else {
                szMsg = noRelativeMouseHandlerReason;
                if (szMsg == null) {
                    szMsg = new String(__("Unknown error while activating single mouse mode."));
                }
            }
            ConfirmDialog cd = new ConfirmDialog(
                    szMsg,
                    __("Could not activate single mouse mode"),
                    0, true);
            cd.show();
            cd.dispose();
            cd = null;
            switchMouseHandler(false);
            return;
        }
        switchMouseHandler(true);
        logger.println(__("Single mouse mode (click into screen to start)"));
        saveSingleMouseMode("yes");

    }

    public void setMouseDouble() {
        // Selects the absolute handler and saves "no" as the exclusive mouse property.
        switchMouseHandler(false);
        logger.println(__("Double mouse mode (use 'Keyboard/Mouse Settings' to setup)"));
        saveSingleMouseMode("no");
    }

    public void setMouseAbsolute() {
        // Sends two global properties keyed by this port; for port 3 the first key is
        // "unit._e_.0.port._e_.3.mouse.usb_type". Absolute sends usb_type "absolute" and mode
        // "direct". A failed write is only logged; mouseMode and double mode are set anyway.
        mouseMode = MOUSE_MODE_ABSOLUTE;
        try {
            primeRFBHandler.rfbProto.writeGlobalPropChangeEvent("unit._e_.0.port._e_." + this.port + ".mouse.usb_type", "absolute");
            primeRFBHandler.rfbProto.writeGlobalPropChangeEvent("unit._e_.0.port._e_." + this.port + ".mouse.mode", "direct");
            LoggerMediator.logDebug("Changing Mouse mode to Absolute for Port" + this.port);
        } catch (IOException ioe) {
            LoggerMediator.logDebug("Applying mouse mode to Absolute failed: " + ioe.getMessage());
        }
        setMouseDouble();
    }

    public void setMouseIntelligent() {
        // Intelligent sends usb_type "relative" with mode "auto", then switches to double mode.
        mouseMode = MOUSE_MODE_INTELLI;
        try {
            primeRFBHandler.rfbProto.writeGlobalPropChangeEvent("unit._e_.0.port._e_." + this.port + ".mouse.usb_type", "relative");
            primeRFBHandler.rfbProto.writeGlobalPropChangeEvent("unit._e_.0.port._e_." + this.port + ".mouse.mode", "auto");
            LoggerMediator.logDebug("Changing Mouse mode to Intelligent for Port" + this.port);
        } catch (IOException ioe) {
            LoggerMediator.logDebug("Applying mouse mode to Intelligent failed: " + ioe.getMessage());
        }
        setMouseDouble();
    }

    public void setMouseStandard() {
        // Standard sends usb_type "relative" with mode "direct", then switches to double mode.
        mouseMode = MOUSE_MODE_STANDARD;
        try {
            primeRFBHandler.rfbProto.writeGlobalPropChangeEvent("unit._e_.0.port._e_." + this.port + ".mouse.usb_type", "relative");
            primeRFBHandler.rfbProto.writeGlobalPropChangeEvent("unit._e_.0.port._e_." + this.port + ".mouse.mode", "direct");
            LoggerMediator.logDebug("Changing Mouse mode to standard for Port" + this.port);
        } catch (IOException ioe) {
            LoggerMediator.logDebug("Applying mouse mode to Standard failed: " + ioe.getMessage());
        }
        setMouseDouble();
    }

    public int getMouseMode() {
        return mouseMode;
    }

    public void setIsAbsoluteMouseSupported(boolean isAbsoluteMouseSupported) {
        // Each setIs...Supported setter also enables or disables its mode item, once
        // addMouseHandlingMenuNew has created it.
        this.isAbsoluteMouseSupported = isAbsoluteMouseSupported;
        if (getMiMouseAbsolute() != null) {
            getMiMouseAbsolute().setEnabled(isAbsoluteMouseSupported);
        }
    }

    public void setIsIntelligentMouseSupported(boolean isIntelligentMouseSupported) {
        this.isIntelligentMouseSupported = isIntelligentMouseSupported;
        if (getMiMouseIntelligent() != null) {
            getMiMouseIntelligent().setEnabled(isIntelligentMouseSupported);
        }
    }

    public void setIsStandardMouseSupported(boolean isStandardMouseSupported) {
        this.isStandardMouseSupported = isStandardMouseSupported;
        if (getMiMouseStandard() != null) {
            getMiMouseStandard().setEnabled(isStandardMouseSupported);
        }
    }

    public void saveSingleMouseMode(String val) {
        // Writes the "exclusive_mouse" user property. A write failure is shown on the status
        // output.
        try {
            primeRFBHandler.rfbProto.writeUserPropChangeEvent("exclusive_mouse", val);
        } catch (IOException e) {
            logger.println(__("Saving single mouse mode failed:") + " " + e.getMessage());
        }
    }

    public void saveDoubleMouseMode(String val) {
        // Writes the same "exclusive_mouse" property as saveSingleMouseMode, using the value the
        // caller passes.
        try {
            primeRFBHandler.rfbProto.writeUserPropChangeEvent("exclusive_mouse", val);
        } catch (IOException e) {
            logger.println(__("Saving single mouse mode failed:") + " " + e.getMessage());
        }
    }

    private boolean isMacroMenu(Object obj) {
        // True only when obj is one of the items in miMacros. Items removed from the menu by
        // removeKeys still match.
        boolean flag = false;
        if (obj instanceof MenuItem) {
            if (miMacros != null) {
                for (int i = 0; i < miMacros.length; i++) {
                    if (obj == miMacros[i]) {
                        flag = true;
                        break;
                    }
                }
            }
        }

        return flag;
    }

    public void createKX2Menu() {
        // Builds the menu bar labels in stdbtnpanecontent[1] and the toolbar in
        // stdbtnpanecontent[0]. With bneedmouse, the mouse toolbar buttons it adds come from
        // createButtonsAndMenu. The Calibrate and CIM items follow capabilityMap as it is at call
        // time.
        LoggerMediator.logDebug("Start of the Menu Creation For KX2 :");


        //Creating Connection Menu
        connectionMenu = new PopupMenu(__("Connection"));
        menuConn = new MenuLabel(connectionMenu);
        addConnectionMenu(true);
        stdbtnpanecontent[1].add(menuConn);

        // Add USB Profile Menu
        usbMenu = new UsbProfileMenu(__("USB Profile"), this);
        // The USB label starts disabled until setUsbProfileList supplies profiles.
        menuUsb = new MenuLabel(usbMenu);
        stdbtnpanecontent[1].add(menuUsb);
        menuUsb.setEnabled(false);

        // Creating keyboard Menu
        keybdMenu = new PopupMenu(__("Keyboard"));
        menuKeybd = new MenuLabel(keybdMenu);
        miSendKey = createMenuItem(__("Send Ctrl+Alt+Delete"), this);
        keybdMenu.add(miSendKey);
        String cim_mode = null;
        if(null!=capabilityMap)
        {
            cim_mode=(String)capabilityMap.get("cim_lang_option");
        }

        // the CIM options are shown unless the device reports them as unavailable
        if ((null==cim_mode)|| (cim_mode.equals("yes")))
        {
            miLCtlNumLockKey = createMenuItem(__("Set CIM Keyboard/Mouse Options"), this);
            keybdMenu.add(miLCtlNumLockKey);
        }
        // Adds a separator, builds miMacros and appends the Keyboard Macros item. The macro items
        // go after it, the same layout addHotKeys rebuilds.
        addKeyboardMacroMenu(true);
        if (miMacros != null) {
            keybdMenu.addSeparator();
            for (int index = 0; index < miMacros.length; index++) {
                keybdMenu.add(miMacros[index]);
            }
        }
        stdbtnpanecontent[1].add(menuKeybd);

        // Creating Video Menu
        videoMenu = new PopupMenu(__("Video"));
        menuVid = new MenuLabel(videoMenu);
        stdbtnpanecontent[1].add(menuVid);
        addVideoMenu(true);

        //Creating MouseMenus
        mouseMenu = new PopupMenu(__("Mouse"));
        menuM = new MenuLabel(mouseMenu);
        stdbtnpanecontent[1].add(menuM);
        addMouseHandlingMenuNew(true);

        loadVirtualMediaMenu();

        //Creating Tools Menu
        ToolsMenu = new PopupMenu(__("Tools"));
        toolsLabel = new MenuLabel(ToolsMenu);
        miTools = createMenuItem(__("Options..."), this);
        ToolsMenu.add(miTools);
        stdbtnpanecontent[1].add(toolsLabel);

        //Creating View Menu
        viewMenu = new PopupMenu(__("View"));
        menuView = new MenuLabel(viewMenu);
        miJacToolBar = createCBMenuItem(__("View ToolBar"), this, true);
        viewMenu.add(miJacToolBar);
        stdbtnpanecontent[1].add(menuView);

        loadPropertiesImageButton();
        stdbtnpanecontent[0].add(propertiesButtonKX);

        // For toolbar buttons the location is "", so the slot number 2 is not used and the buttons
        // go to slot 0.
        addVideoSettingsButton(2,"");
        String modes = null;
        if ((null != capabilityMap) &&
            (null != (modes = (String) capabilityMap.get("color_calibration"))) &&
            (modes.equals("yes"))) {
            addCalibrateColorButton(2, "");
        }
        addMouseSyncButton(2,"");
        addRefreshScreenButton(2,"");
        addAAButton(2,"");
        LoadCadButton();
        stdbtnpanecontent[0].add(btnCAD);
        addMouseModeButton(2,"");
        loadFullScreenImageButton();
        stdbtnpanecontent[0].add(fullScreenButtonKX);
        loadScaleImageButton();
        stdbtnpanecontent[0].add(scaleButtonKX);

        //Creating About Menu
        aboutMenu = new PopupMenu(__("Help"));
        aboutLabel = new MenuLabel(aboutMenu);
        miAbout = createMenuItem(__("About Cydavik Virtual KVM Client..."), this);
        aboutMenu.add(miAbout);
        stdbtnpanecontent[1].add(aboutLabel);

        // The menu labels sit on the west side of the control pane and the toolbar on the south.
        // The View ToolBar item removes and restores the south one.
        ctrlpane.add(stdbtnpanecontent[1], BorderLayout.WEST);
        ctrlpane.add(stdbtnpanecontent[0], BorderLayout.SOUTH);

        // Time of menu creation, kept in timeElapsed.
        timeElapsed = new Date();

        LoggerMediator.logDebug("End of the Menu Creation For KX2 :");

    }

    public void addHangulMacro() {
    }

    public void addJpRoMacro() {
    }

    /**
     * Method to update the top left menu text
     * 
     * @param optionsMenuText
     */
    public void setOptionsMenuLabel(String optionsMenuText) {
        // Needs the Options label, which exists only after createButtonsAndMenu.
        menu.setText(optionsMenuText);
    }

    public void removeStatusBar() {
        // Removes the current status bar; placeStatusBar adds it back at the south edge.
        remove(statusbar);
    }

    public Component getComponent() {
        return this;
    }

    public IRCCanvas getRCCanvas() {
        return console;
    }

    public void setFrameTitle(String frameTitle) {
        // Without a frame the title cannot be set, so a note goes to the status output instead.
        if (scframe != null) {
            scframe.setTitle(frameTitle);
        }else {
            logger.print("ServerConsolePanelBase: scFrame is null, unable to set title");
        }

    }

    public String getKeyCode(KeyEvent e, boolean value, boolean hasSeqStarted) {
        return null;
    }

    public ChatFrame getChat() {
        return chat;
    }


    public int getPort() {
        return port;
    }

    public VideoSettingsFrame getVsframe() {
        return vsframe;
    }

    public Window getSoftkbdwin() {
        return softkbdwin;
    }

    public Frame getScframe() {

        Frame tmpFrame = null;
        if (scframe == null) {
            if (dummyFrame == null) {
                tmpFrame = getParentFrame();
                if (tmpFrame == null) {
                    LoggerMediator.DEFAULT_STREAM.println("Unable to get Parent, initializing dummy Frame");
                    dummyFrame = new Frame();
                    tmpFrame = dummyFrame;
                }
            } else {
                tmpFrame = dummyFrame;
            }
        } else {
            tmpFrame = scframe;
        }

        return tmpFrame;
    }

    public Dimension getViewportSize() {
        return console.getSize();
    }

    public boolean isShowReduced() {
        return showReduced;
    }

    public JVMVersionInfo getVerInfo() {
        return verInfo;
    }

    public void setMouseMode(int mouseMode) {
        this.mouseMode = mouseMode;
    }

    public MenuItem getMiMouseAbsolute() {
        return miMouseAbsolute;
    }

    public MenuItem getMiMouseIntelligent() {
        return miMouseIntelligent;
    }

    public MenuItem getMiMouseStandard() {
        return miMouseStandard;
    }

    public boolean isIntelligentMouseSupported() {
        return isIntelligentMouseSupported;
    }

    public boolean isStandardMouseSupported() {
        return isStandardMouseSupported;
    }

    public boolean isAbsoluteMouseSupported() {
        return isAbsoluteMouseSupported;
    }

    public Rectangle getScalingBounds() {
        return console.getBounds();
    }

    protected int getScalingStrategy() {
        return 200;
    }

    protected IErrorHandler getErrorHandler() {

        return null;
    }

    public boolean isContextMenuKVMVisible() {
        return false;
    }

    public boolean isFullScreenMode() {
        return isFullScreenMode;
    }

    public void setTargetScreenResolution(boolean lockToTargetResolution) {
    }

    public void setContextMenuKVMVisible(boolean b) {
    }

    public void networkError() {
    }

    public void showScrollBars() {
    }

    public boolean isScaleVideoFlag() {
        return false;
    }

    public RFBProfile getProfile() {
        return profile;
    }

    public VideoSettings getVideoSettings() {
        // Needs a video settings frame, which exists only when vs_perms was non-zero.
        return vsframe.getVsKx();
    }

    public void setSmoothing(int smoothness) {
        console.setSmoothing(smoothness);
    }

    public void checkSelectedMouseMode(int mouseMode) {
    }

    protected void setMouseCursorMode() {
        setMouseSingle();
    }

    protected boolean displayMouseMessageOnPane() {
        return true;
    }

    public int getFullScreenExitKeycode() {
        return -1;
    }

    public MouseHandler getMhandler_rel() {
        return mhandler_rel;
    }

    public void keyboardTypeChanged(Locale mapping) throws IOException {
        // Saves the mapping first. If the write throws, the canvas locale is left unchanged.
        primeRFBHandler.rfbProto.writeUserPropChangeEvent("localkbd_mapping", mapping.toString());
        console.setKbdLocale(mapping);
    }

    public String getPortPermission() {
        return portPermission;
    }

    public void writeKvmSwitchEvent(short msgId, String statusMsg, String ownerMsg, boolean wasAccessAllowed, boolean statusChanged) {
    }

    public void setVMMountsResponse(VMMountRequestResponse vmsRes) {
        this.vmMountsResponse = vmsRes;
        processVMMountResponse(vmsRes);
    }

    public VMMountRequestResponse getVMMountsResponse() {
        return vmMountsResponse;
    }

    public void setVMShareTable(VMMountRequestResponse[] table) {
        // Replaces the stored table with the one given.
        this.vmShareTable = null;
        vmShareTable = table;
    }

    public VMMountRequestResponse[] getVMShareTable() {
        return vmShareTable;
    }

    public void processVMMountResponse(VMMountRequestResponse mountsResponse) {
    }

    public void setVirtualMediaConfig(int[] virtualMediaConfig) {
    }

    public synchronized void setUsbProfileList(UsbProfileList newList) {
        // Keeps a clone of the list. The USB label is enabled only when the clone has at least one
        // profile. If cloning is not supported, the error is logged and the old list stays. Needs
        // menuUsb from createKX2Menu.
        try {
            usbProfiles = (UsbProfileList)newList.clone();
            if (usbProfiles != null && usbProfiles.getProfiles().size() > 0) {
                menuUsb.setEnabled(true);
            } else {
                menuUsb.setEnabled(false);
            }
        } catch (CloneNotSupportedException cne) {
            LoggerMediator.log(cne);
        }
    }

    public synchronized void buildMenu() {

        // Rebuilds the USB menu from the stored list, marking the entry equal to the active
        // profile. setUsbProfileList must have run first.
        usbMenu.clearList();

        Iterator iter = usbProfiles.getProfiles().iterator();
        UsbProfileListEntry entry;

        while (iter.hasNext()) {
            entry = (UsbProfileListEntry) iter.next();
            usbMenu.addProfile(entry, entry.equals(usbProfiles.getActive()));
        }
        usbMenu.makeMenu();
    }

    /**
     * Runs the handling on a separate thread so the notifying caller does not block. scframe must
     * be set for quit events, since it is disposed after close.
     */
    public void notify(final INotificationEvent event) {

        // Handling runs on a new thread, so the caller returns at once. Without an error handler
        // a quit event closes the panel. With one, a quit event is reported and then closes the
        // panel, while errors and warnings are only reported.
        Thread thread = new Thread("ErrorHandlerThread") {
            public void run() {

                IErrorHandler errorHandler = getErrorHandler();
                if (errorHandler == null) {
                    LoggerMediator.logDebug("No error handler specified");
                    if (event.isQuit()) {
                        close();
                        scframe.dispose();
                    }
                } else {

                    if (event.isQuit()) {
                        errorHandler.handleError(event.getErrorCode(), ServerConsolePanelBase.this, ServerConsolePanelBase.this);
                        close();
                        scframe.dispose();
                    } else if (event.isError()) {
                        errorHandler.handleError(event.getErrorCode(), ServerConsolePanelBase.this, ServerConsolePanelBase.this);
                    } else if (event.isWarning()) {
                        errorHandler.handleWarning(event.getErrorCode(), ServerConsolePanelBase.this, ServerConsolePanelBase.this);
                    }
                }
            }
        };
        thread.start();
    }

    public void writeVideoRefresh() {
        // Asks the server for a video refresh. A write failure is only printed.
        try {
            primeRFBHandler.rfbProto.writeVideoRefresh();
        } catch (IOException e) {
            LoggerMediator.DEFAULT_STREAM.println(e);
        }
    }

    public String[] getTokens(int[] errorCodes) {
        return null;
    }

    public void setCapabilityMap(HashMap map) {
        // Also sets the device name from the "devicename" key, which becomes an empty string when
        // that key is absent.
        capabilityMap = map;
        setDeviceName(getParamValue(map, "devicename"));
    }

    public HashMap getCapabilityMap() {
        return capabilityMap;
    }

    public void setDeviceName(String name) {
        this.deviceName = name;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public boolean hasUserClosedTheWindow() {
        // True only when the panel has a frame that reports it is closing.
        return (scframe != null && scframe.isWindowClosing());
    }

    public void sessionTerminated() {
        // Reports the termination only when an error handler exists and the user did not close the
        // window.
        if (getErrorHandler() != null &&
            !hasUserClosedTheWindow())
        {
            LoggerMediator.logDebug("ErrorHandler is " + getErrorHandler().getClass().getName());
            getErrorHandler().handleError("Your session has been terminated.\nContact your system administrator.", this);
        }
    }

    private String getParamValue(Map paramMap, String str) {
        // Returns the value as a String, or an empty string with a debug note when the key is
        // missing.
        String valueForTheParam = "";
        if (paramMap.get(str) == null) {
            LoggerMediator.logDebug("Param Value is NULL. Cannot get value for Param:" + str);
        } else {
            valueForTheParam = (String) paramMap.get(str);
        }
        return valueForTheParam;
    }

    private void doHardMouseSync() {

        try {
            // Sends a hard sync, then replays a mouse move at the handler's last known position
            // with the current time and no modifiers. The canvas then passes the position through
            // the active handler again. A write failure is logged.
            primeRFBHandler.rfbProto.writeMouseSyncEvent(RFBproto.MouseSyncHard);
            MouseEvent mouseEvent = new MouseEvent(console, MouseEvent.MOUSE_MOVED, new Date().getTime(), 0, mhandler.oldPos.x, mhandler.oldPos.y, 0, false);
            console.processEvent(mouseEvent);
        } catch (IOException ioe) {
            LoggerMediator.logDebug("Unable to write Hard Mouse Sync:");
            LoggerMediator.log(ioe);
        }
    }

    public void toggleItemToConnect() {
    }

    public void toggleItemToDisconnect() {
    }

    public void toggleCDISOToConnect() {
    }

    public void toggleCDISOToDisconnect() {
    }

    public String getPortIndex() {
        // The port number as a decimal string, used in connection log messages.
        return Integer.toString(this.port);
    }

    public String getPortName() {
        return portName;
    }

    public boolean isVmPerms() {
        // Recomputes vmPerms on each call and overwrites the stored flag. Null, empty or two
        // character values give false. A longer value whose second character is 'n' or 'N', such
        // as "Xn0", also gives false. Anything else gives true.
        if (portPermission != null && !portPermission.equals("")) {
            if (portPermission.length() > 2) {
                if (portPermission.substring(1, 2).toLowerCase().equals("n")) {
                    vmPerms = false;
                    LoggerMediator.DEFAULT_STREAM.println("VM Permissions Not Available for  port :" + this.port);
                } else {
                    vmPerms = true;
                    LoggerMediator.DEFAULT_STREAM.println("VM Permission  Available for  port :" + this.port);
                }
            } else {
                LoggerMediator.DEFAULT_STREAM.println("VM Permissions format not correct for  port :" + this.port);
                vmPerms = false;
            }
        } else {
            LoggerMediator.DEFAULT_STREAM.println("VM Permissions is Empty  for Port :" + this.port);
            vmPerms = false;
        }

        return vmPerms;
    }

    public void loadVirtualMediaMenu() {
    }

    public void setPortPermission(String portPermission) {
        this.portPermission = portPermission;
    }

    public void setVmPerms(boolean vmPerms) {
        this.vmPerms = vmPerms;
    }

    public void setMspConnectionStatus(int statusValue) {
        mspConnectionStatus = statusValue;
    }

    public int getMspConnectionStatus() {
        return mspConnectionStatus;
    }

    public String replaceTokens(final String message, final String[] tokens) {

        String tokenReplacedString = null;

        // Fills {0}, {1} and so on from tokens with MessageFormat. For example, "Port {0} busy"
        // with {"3"} gives "Port 3 busy". With no tokens it logs and returns null.
        if (tokens != null && tokens.length > 0) {
            tokenReplacedString = MessageFormat.format(message, (Object[]) tokens);
        } else {
            LoggerMediator.log("Tokens are null");
        }
        return tokenReplacedString;
    }

    public Frame getParentFrame() {
        // Walks up the parents and returns the first Frame. The walk also stops, returning null,
        // when a parent has the same class as the component below it. So a Panel inside a Panel
        // inside a Frame gives null.
        Component comp = this.getParent();
        Frame parentFrame = null;
        Class tempClass = null;
        while (comp != null) {
            tempClass = comp.getClass();
            if (comp instanceof Frame) {
                parentFrame = (Frame) comp;
                break;
            }
            comp = comp.getParent();
            if (comp == null || comp.getClass().equals(tempClass)) {
                LoggerMediator.DEFAULT_STREAM.println("Saved from infinite loop");
                break;
            }
        }
        return parentFrame;
    }

    public Object getAssociatedPort() {
        return null;
    }

    public void osdStateChanged(boolean blanked, String message) {
        //Default has No implemenation
    }

    /**
     * Sends Ctrl+Alt+Del to the target, either through the given hotkey item
     * or, if none is given, as the standard key sequence.
     * Subclasses may override this for target specific behaviour.
     */
    public void sendCAD(HotkeyMenu.HotKeyItem hki) {

        // The fallback releases every held key first so no modifier mixes in. It then presses the
        // three codes in order and releases them in reverse order through the key handler.
        if (hki != null) {
            hki.sendkeys();
        } else {
            //This is the standard CAD that can be sent.
            Short[] ctrlaltdel = new Short[]{
                        new Short((short) Integer.parseInt("36", 16)),
                        new Short((short) Integer.parseInt("37", 16)),
                        new Short((short) Integer.parseInt("4e", 16))
                    };

            console.keyevth.releaseAllKeys();

            for (int ictr = 0; ictr < ctrlaltdel.length; ictr++) {
                console.keyevth.internalPressed(ctrlaltdel[ictr], KeyEventHandler.KEYBOARD);
            }
            for (int ictr = ctrlaltdel.length - 1; ictr >= 0; ictr--) {
                console.keyevth.released(ctrlaltdel[ictr], KeyEventHandler.KEYBOARD);
            }
        }
    }

    public int getVMLocalDriveIndex() {
        return 1;
    }

    public int getVMISOImageIndex() {
        return 0;
    }

    /**
     * Output stream behind the logger when there is no log pane. Each write goes to update, which
     * keeps stateline showing only the line currently being written.
     */
    class StatusLoggerStream extends OutputStream {

        /**
         * True when the previous write ended with a newline. update reads it before getLastLine
         * sets it for the current write.
         */
        private boolean nltrunc = false;

        public StatusLoggerStream() {
        }

        /**
         * Writes given byte to the output.
         *
         * @param b data.
         */
        public void write(int b) throws IOException {
            // Each single byte is turned into its own one byte write.
            byte[] buf = new byte[1];
            buf[0] = (byte) b;
            write(buf);
        }

        /**
         * Writes given array of bytes to the output.
         *
         * @param b data.
         */
        public void write(byte[] b) throws IOException {
            update(new String(b));
        }

        /**
         * Writes given array of bytes to the output.
         *
         * @param b data.
         * @param off offset.
         * @param len length.
         */
        public void write(byte[] b, int off, int len) throws IOException {
            update(new String(b, off, len));
        }

        private void update(String str) {

            // Tabs become spaces so the single line label shows them as plain gaps.
            str = str.replace('\t', ' ');

            if (stateline != null) {
                // nltrunc still holds the value from the previous write at this point, because
                // getLastLine is called only after the test. A write that follows a
                // newline-terminated write, or that holds a newline before its end, therefore
                // replaces the label text. Any other write is appended, so the single-line label
                // always shows the line currently being written.
                int nl = str.indexOf('\n');
                if (nltrunc || (nl >= 0 && nl < str.length() - 1)) {
                    stateline.setText(getLastLine(str));
                } else {
                    stateline.setText(stateline.getText() + getLastLine(str));
                }
            }
        }

        private String getLastLine(String str) {

            int len = str.length();

            if (len == 0) {
                return str;
            } else if (str.charAt(len - 1) == '\n') {
                nltrunc = true;
                len--;
                if (len == 0) {
                    return "";
                }
            } else {
                nltrunc = false;
            }

            int pos = str.lastIndexOf('\n', len - 1);

            return str.substring(pos + 1, len);
        }

        /**
         * Flush not needed here.
         */
        public void flush() throws IOException {
        }

        /**
         * Close not needed here.
         */
        public void close() throws IOException {
        }

    }

    /**
     * Status bar label whose text setTitle replaces. createButtonsAndMenu creates it and shows it
     * when showTraffic returns true.
     */
    public class TrafficLabel extends FixedLabel {

        TrafficLabel() {
            super(__("   Fps: 88 In: 8888 KB/s Out: 888 KB/s "));
        }

    }
}
