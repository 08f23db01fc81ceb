/*
 * Shows a remote console's frame buffer as a Swing panel and turns local focus, keyboard and mouse
 * input into remote key numbers and mouse events. The renderer comes from the RCHandler, and
 * paints at scaledFrameBufferPixelDim, which setScale, adjustSize and resize handling derive from
 * the shared scaleX, scaleY, is100pc and scaleToFit state. processEvent drops every event until
 * setRCHandler has been called. Key events go through a locale-specific KeyTranslator to the
 * KeyEventHandler. Along the way, Left-Alt chords are diverted into macro playback and
 * Ctrl+Alt+popup key opens the KVM context menu. Mouse events are mapped onto the scaled frame
 * buffer before they reach the MouseHandler.
 */
package com.cydavik.rrc.ui.rfbbridge;

import com.cydavik.rrc.data.Port;
import com.cydavik.rrc.ui.RRCScreenContext;
import com.cydavik.rrc.ui.controller.DeviceTreeController;
import com.cydavik.tools.resources.CydavikPropertyResourceBundle;
import com.cydavik.tools.resources.CydavikResourceBundle;
import com.cydavik.tools.ui.ScreenContext;
import com.util.kbd.KeyboardKey;
import com.util.kbd.KeyboardMappings;
import com.util.kbd.KeyboardUtil;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import elmetia.utils.RRCLogger;

import javax.swing.JPanel;

import nn.pp.rc.ContentScalingInfo;
import nn.pp.rc.IRCCanvas;
import nn.pp.rc.IServerConsoleComponent;
import nn.pp.rc.LoggerMediator;
import nn.pp.rc.MouseHandler;
import nn.pp.rc.RCHandler;
import nn.pp.rc.RCRenderer;
import nn.pp.rc.T;
import nn.pp.rc.Util;
import nn.pp.rckbd.KbdFactory;
import nn.pp.rckbd.KeyEventHandler;
import nn.pp.rckbd.KeyTranslator;
import nn.pp.rckbd.KeyTranslator_ja;
import nn.pp.rckbd.KeyTranslator_ko_KR;

public class RCCanvasJPanel extends JPanel implements ContentScalingInfo,IRCCanvas{


    /**
     * Owning console component: supplies blank area, viewport size, context-menu visibility and
     * full-screen state, and is told when the canvas size changes.
     */
    private IServerConsoleComponent aServerConsoleComponent;
    /**
     * Set only by focus events on this panel or setInFocus; isInFocus also requires real focus
     * ownership before input is forwarded.
     */
    private boolean inFocus=false;
    private PrintStream logger;
    private RCHandler rcHandler;
    private KeyEventHandler keyEventHandler;
    private KeyTranslator keyTranslator;
    private MouseHandler mouseHandler;
    private Locale locale;
    /**
     * Key number to pressed-state table for the mouse-sync combination; handleKey reports nothing
     * while it is null or empty.
     */
    private Hashtable hashMouseSync;
    /**
     * Armed flag for the mouse-sync combination: it becomes true only after an event seen with
     * every combination key released, and is cleared when the combination fires.
     */
    private boolean bMouseSyncCombo;
    private Hashtable hashFullScreen;
    private boolean bFullScreenCombo;
    /**
     * Unscaled remote desktop size in pixels.
     */
    private Dimension frameBufferPixelDim;
    /**
     * Starts as the same Dimension object as frameBufferPixelDim and is replaced by
     * setScaledDimension.
     */
    private Dimension scaledFrameBufferPixelDim;
    private double scaleX = 1.0;
    private double scaleY = 1.0;
    /**
     * True while both scale factors are held at exactly 1.0; setScale uses it to skip redundant
     * resizes.
     */
    private boolean is100pc = true;
    private boolean scaleToFit = false;
    private boolean interpol = false;
    private boolean debug = false;
    private boolean monitorMode;
    private RCRenderer rcRenderer;
    private int buttonmask = 0;
    private ScreenContext rrcScreenContext;
    /**
     * Built from the resource bundle for the context locale; maps macro key numbers to KeyboardKey
     * entries and is not rebuilt by setKbdLocale.
     */
    private KeyboardMappings keyboardMappings = null;
    /**
     * Set on a Left Alt press; while it is true, the next key whose code string differs from its
     * own key code is handled as a macro.
     */
    private boolean isLeftAltDown = false;
    // Tracks whether AltGr is held, for international keyboards
    private boolean isAltGraphDown = false;
    private boolean singleMouseMode = false;


    /**
     * Separate from scaleX and scaleY: passed to the renderer and to mouse adjustment as an extra
     * request to scale.
     */
    private boolean scale = false;
    private String popupMessage = null;

    /**
     * Two-step state for showPopupMessage, which detects Ctrl and Alt being released on
     * consecutive key events.
     */
    private boolean altReleased = false;
    private boolean ctrlReleased = false;
    /**
     * Compared with the raw KeyEvent key code when the Korean translator is active, so that key is
     * sent as a press plus release.
     */
    private static final int HANJA = 263;

    /**
     * Checks the context and its locale before assigning anything, so a null context or locale
     * fails with NullPointerException. It picks the key translator from the active layout name and
     * locale, and starts unscaled at width x height.
     */
    public RCCanvasJPanel(IServerConsoleComponent aServerConsoleComponent,ScreenContext screenContext,PrintStream logger,int width,int height,
            boolean monitorMode,KeyEventHandler keyEventHandler,String username,String password)
    {
        super();
        if(screenContext==null){
            throw new NullPointerException("ScreenContext cannot be null");
        }
        if(screenContext.getLocale()==null){
            throw new NullPointerException("Locale cannot be null in context");
        }
        this.logger = logger;
        this.monitorMode = monitorMode;
        this.keyEventHandler = keyEventHandler;
        this.aServerConsoleComponent = aServerConsoleComponent;
        this.locale = screenContext.getLocale();
        this.rrcScreenContext=screenContext;
        this.keyboardMappings = new KeyboardMappings(CydavikResourceBundle.getResourceBundle(rrcScreenContext.getLocale()));
        // Disable input methods (IME) for the canvas.
        try{
            // Failure to disable input methods is only logged; construction carries on.
            enableInputMethods(false);
        }catch (java.awt.HeadlessException e) {
            this.logger.println(e);
        }catch(Throwable e) {
            this.logger.println(e);
        }
        keyTranslator = KbdFactory.getInstance().getKeyTranslator(keyEventHandler.getActualLayout().getName(), locale);
        frameBufferPixelDim = new Dimension(width,height);
        scaledFrameBufferPixelDim=frameBufferPixelDim;
        // These masks make AWT deliver focus, key, mouse, motion and wheel events to processEvent
        // without any listeners being registered.
        enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK);
    }//Contructor Ends

    /**
     * Unregisters any previous handler from the keyboard listener list, so only the current one
     * receives keys. Then it adopts the handler's renderer and gives it the stored interpolation
     * flag.
     */
    public void setRCHandler(RCHandler rcHandler) {
        if(this.rcHandler != null) {
            keyEventHandler.removeKeyboardListener(this.rcHandler);
        }

        this.rcHandler = rcHandler;
        keyEventHandler.addKeyboardListener(this.rcHandler);

        rcRenderer = rcHandler.getRenderer();
        rcRenderer.setInterpol(interpol);
    }

    /**
     * Swaps the renderer without re-applying the interpolation flag or touching rcHandler.
     */
    public void setRCRenderer(RCRenderer renderer) {
        rcRenderer = renderer;
    }

    public void setMouseHandler(MouseHandler mouseHandler) {
        this.mouseHandler = mouseHandler;
    }

    /**
     * Goes straight to paintComponent rather than paint, so borders and child components are not
     * painted on this path.
     */
    public void update(Graphics g) {
        paintComponent(g);
    }

    /**
     * Paints nothing until a renderer is set. The renderer is asked to scale when the factors are
     * not 100% or the scale flag is on, and is given the scaled size.
     */
    protected void paintComponent(Graphics g) {
        if(this.rcRenderer != null) {
            // Set the first repaint color to red
            g.setColor(Color.RED);
            super.paintComponent(g);
            rcRenderer.paint(g, !is100pc || isScale(), scaledFrameBufferPixelDim);
        }
    }

    /**
     * Printed by adjustSize through logger.println(this); reports the unscaled desktop size.
     */
    public String toString() {
        if(rcHandler==null)
            return T.__("Console not connected");
        else
            return MessageFormat.format(T.__("Console({0}): Desktop size is {1} x {2}"),
                new Object[] { (Object) rcHandler,  new Integer(this.frameBufferPixelDim.width),  new Integer(this.frameBufferPixelDim.height) });
    }

    /**
     * Layout sees the scaled frame buffer as both preferred and minimum size; the field itself is
     * returned, not a copy.
     */
    public Dimension getPreferredSize() {
        return this.scaledFrameBufferPixelDim;
    }

    public Dimension getMinimumSize() {
        return this.scaledFrameBufferPixelDim;
    }

    /**
     * Replaces only the translator, keeping the current layout name; keyboardMappings stays on the
     * context locale.
     */
    public void setKbdLocale(Locale locale){
         this.locale = locale;
         this.keyTranslator = KbdFactory.getInstance().getKeyTranslator(keyEventHandler.getActualLayout().getName(), locale);
    }

    /**
     * The flag reaches the protocol only if a handler already exists; a later setRCHandler does
     * not re-apply it.
     */
    public void setMonitorMode(boolean monitorMode){
        this.monitorMode = monitorMode;
        if(rcHandler!=null){
            rcHandler.getProto().setMonitorMode(monitorMode);
        }
    }

    /**
     * Acts only when the size really changes or doAnyway is set. The renderer gets the new
     * unscaled size, then the scale is either refitted to the blank area or kept. If kept, the
     * resized canvas is reported: 1024x768 at 0.5 x 0.5 sends 512x384 to canvasSizeChanged. In fit
     * mode that report is skipped, because setScale skips it.
     */
    public void adjustSize(Dimension size, boolean doAnyway) {
        if ( doAnyway || size.width != frameBufferPixelDim.width || size.height != frameBufferPixelDim.height) {
            frameBufferPixelDim = size;
            if(rcRenderer != null) {
                rcRenderer.setRenderSize(frameBufferPixelDim);
            }
            if(scaleToFit) {
                setScaleToFit(aServerConsoleComponent.getBlankSize());
            } else {
                Dimension nSize = setScaledDimension(size.width,size.height);
                aServerConsoleComponent.canvasSizeChanged( nSize );
            }
            logger.println(this);
        }

    }
    /**
     * Re-runs adjustSize with the current size to recompute the scaled size and any fit.
     */
    public void forceAdjustSize() {
        adjustSize(frameBufferPixelDim,true);
    }

    /**
     * Applies at once, so the renderer must already be set.
     */
    public void setInterpol(boolean on) {
        interpol = on;
        rcRenderer.setInterpol(interpol);
    }

    /**
     * If both factors lie strictly inside 0.95–1.05 they snap to exactly 1.0, otherwise both raw
     * values are kept. For example, 0.97 x 1.02 becomes 1.0 x 1.0, while 0.97 x 1.2 keeps 0.97 and
     * 1.2; exactly 0.95 is not snapped. In scale-to-fit mode the panel is resized but
     * canvasSizeChanged is not called.
     */
    public void setScale(double sX, double sY) {
        if (sX <= 0.95 || sX >= 1.05 || sY <= 0.95 || sY >= 1.05) {
            is100pc = false;
            scaleX = sX;
            scaleY = sY;
        } else {
            if (is100pc) {
                return; //we were already at 100%
            } else {
                is100pc = true;
            }
            scaleX = 1.0;
            scaleY = 1.0;
        }
        Dimension nSize = setScaledDimension(this.frameBufferPixelDim.width,this.frameBufferPixelDim.height);
        if(!scaleToFit) {
            aServerConsoleComponent.canvasSizeChanged(nSize);
        }
    }

    /**
     * Returns a new point on each call, so callers cannot change the stored factors through it.
     */
    public Point2D.Double getScale() {
        return ( new Point2D.Double( scaleX, scaleY ) );
    }

    /**
     * Does nothing if the mode is unchanged. The field is set before the calls below, so turning
     * fit off reaches setScale with scaleToFit false and the console hears the 100% size.
     */
    public void setScaleToFit(boolean on) {
        if(on == scaleToFit) return;
        scaleToFit = on;

        if ( scaleToFit ) {
            setScaleToFit (aServerConsoleComponent.getBlankSize());
        } else {
            setScale(1.0d,1.0d);
        }

    }

    /**
     * Ratios are computed per axis, so aspect ratio is not kept. For example, blank 800x600 over
     * 1024x768 gives 0.78125 on both axes. Blank 1000x600 gives 0.9765625 x 0.78125, and both are
     * kept because one lies outside the snap band.
     */
    private void setScaleToFit(Dimension size) {
            double sX = (double) size.width / (double) this.frameBufferPixelDim.width;
            double sY = (double) size.height / (double) this.frameBufferPixelDim.height;
            setScale(sX, sY);
    }

    /**
     * The int cast truncates: 1023 x 0.5 = 511.5 becomes 511. The panel is resized to the result
     * as well.
     */
    private Dimension setScaledDimension(int x, int y) {
        scaledFrameBufferPixelDim = new Dimension((int) (x * scaleX), (int) (y * scaleY));
        this.setSize(scaledFrameBufferPixelDim);
        return scaledFrameBufferPixelDim;
    }

    /**
     * Without a handler, events do not even reach super.processEvent. With the KVM menu hidden, a
     * focused mouse event is handled and then still passed to super. A focused key event or any
     * focus event is handled and returns. Resize events refit and return. With the menu shown,
     * mouse events are dropped and key events fall through to super. Exceptions are logged and the
     * event still reaches super.
     */
    public void processEvent(AWTEvent e) {
        if (rcHandler == null) {
            logger.println("processEvent: rcHandler is null");
            return;
        }
        if (debug && e instanceof KeyEvent) {
            logger.println(e);
        }
        try {
        	if (aServerConsoleComponent.isContextMenuKVMVisible() == false) {
                    int eventId = e.getID();
                    if ( e instanceof ComponentEvent && eventId == ComponentEvent.COMPONENT_RESIZED ) {
                        if ( scaleToFit ) {
                            // Assumes a resize event's source is the console component, not this
                            // panel.
                            IServerConsoleComponent vObj = (IServerConsoleComponent)e.getSource();
                            setScaleToFit(vObj.getBlankSize());
                        }
                        if (aServerConsoleComponent.isFullScreenMode()) {
                        	requestFocusInWindow();
                        }
                        return;
                    }


                    if (e instanceof MouseEvent && this.isInFocus()) {
                        //process mouse events
                        handleMouseEvent((MouseEvent)e);

                    } else if (e instanceof KeyEvent && this.isInFocus()) {
                        //process keyboard events
                        handleKeyEvent((KeyEvent)e);
                        return;
                    } else if(e instanceof FocusEvent) {
                        //process focus events
                        handleFocusEvent((FocusEvent)e);
                        return;
                    }
                } else {
                    if ( e instanceof MouseEvent) {
                        // Mouse events are ignored while the KVM context menu is visible
                    	return;
                    } else if(e instanceof FocusEvent) {
                        //process focus events
                        handleFocusEvent((FocusEvent)e);
                        return;
                    }
                }
        }
        catch (Exception ex) {
            LoggerMediator.DEFAULT_STREAM.println(ex);
        }
        super.processEvent(e);
    }//processEvent ends


   // Hides the KVM context menu on the console view of every open port
    public static void clearUnfocusedMenus(RRCScreenContext context){
        // A null list skips the loop; ports without a console-component view are skipped, and list
        // entries are cast to String keys.
        ArrayList openPortList = context.getListOfOpenPorts();
        Port port = null;
        for(int i=0; openPortList!=null && i<openPortList.size();i++){
            port = context.getPortByKeyObservable((String)openPortList.get(i));
            if (port!=null && port.getView()!=null &&port.getView() instanceof IServerConsoleComponent){
                ((IServerConsoleComponent)port.getView()).setContextMenuKVMVisible(false);
            }
        }
    }

    /**
     * Keys are released on every focus event, even one whose source is another component. inFocus
     * changes only for events sourced from this panel, and gaining focus also asks the device tree
     * controller to showBold.
     */
    private void handleFocusEvent(FocusEvent e) {
        // Release all keys on any focus change
        keyEventHandler.releaseAllKeys();
        if(e.getID() == FocusEvent.FOCUS_GAINED && e.getSource() ==this){
            inFocus=true;
            DeviceTreeController.getInstance((RRCScreenContext)rrcScreenContext).showBold();
        }
        if(e.getID() == FocusEvent.FOCUS_LOST && e.getSource() == this){
            inFocus=false;
        }

    }
    /**
     * The switch only logs presses and releases, except that clicks return at once and are never
     * forwarded, since the press and release already carry the button.
     */
    private void handleMouseEvent(MouseEvent e) {
          switch (e.getID()) {
            case MouseEvent.MOUSE_CLICKED:  //500
                RRCLogger.log(200, 512, "RFBView: Mouse clicked..... returning.");
                return;

            case MouseEvent.MOUSE_PRESSED: //501
                switch (e.getButton()) {
                    case MouseEvent.BUTTON1:
                              RRCLogger.log(200, 512, "RFBView: Left mouse button pressed.");
                            break;
                    case MouseEvent.BUTTON2:
                              RRCLogger.log(200, 512, "RFBView: Middle mouse button pressed.");
                            break;
                    case MouseEvent.BUTTON3:
                              RRCLogger.log(200, 512, "RFBView: Right mouse button pressed.");
                            break;
                    default:
                            break;
                    }
                    break;

            case MouseEvent.MOUSE_RELEASED:  //502
                switch (e.getButton()) {
                    case MouseEvent.BUTTON1:
                              RRCLogger.log(200, 512, "RFBView: Left mouse button released.");
                            break;
                    case MouseEvent.BUTTON2:
                              RRCLogger.log(200, 512, "RFBView: Middle mouse button released.");
                            break;
                    case MouseEvent.BUTTON3:
                              RRCLogger.log(200, 512, "RFBView: Right mouse button released.");
                            break;
                        default:
                            break;
                    }
        }
        MouseEvent me = null;
        // Single mouse mode hands over raw coordinates; otherwise wheel events pass as they are
        // and all others are mapped through the scaled size, viewport and visible rectangle.
        if ( isSingleMouseMode() ) {
            mouseHandler.handleMouseEvent(e);
        } else {
            if ( e instanceof MouseWheelEvent ) {
                me = e;
            } else {
                me = Util.getAdjustedMouseEvent(e,scaledFrameBufferPixelDim,this.getViewportSize(),this.getVisibleRect(),isScale(),true);
            }
            // A null result means the event maps nowhere and is not sent; only an exit then
            // produces a synthetic release.
            if ( me != null ) {
                mouseHandler.handleMouseEvent(me);
                lastAdjustedEvent = me;
            } else if ( e.getID() == MouseEvent.MOUSE_EXITED && lastAdjustedEvent != null ) {
                // Send a release at the last known position when the mouse leaves the canvas
                mouseHandler.handleMouseEvent( new MouseEvent((Component)e.getSource(), MouseEvent.MOUSE_RELEASED, e.getWhen() , e.getModifiers(), lastAdjustedEvent.getX(), lastAdjustedEvent.getY(), 1,false) );
            }
        }

    }

    /**
     * Null until the first mapped event is forwarded; until then, leaving the canvas sends no
     * release.
     */
    private MouseEvent lastAdjustedEvent = null;

    /**
     * Public entry for menu-driven macros. It shares the panel's monitor with processMacro, so
     * menu and keyboard macros cannot interleave.
     */
    public synchronized boolean macroMenuActionPerformed(String keyCodesString) {
        return processMacro(keyCodesString);
    }

    /**
     * StringTokenizer treats each '&' in "&&" as a delimiter, so one or two ampersands both split
     * and empty tokens vanish. The number is the text after a token's last space. "p 12" gives
     * lastIndexOf 1, then "12", then a press. "12" has no space, so the whole token parses but
     * starts with neither letter and sends nothing. A non-numeric tail throws
     * NumberFormatException to the caller.
     */
    private synchronized boolean processMacro(String keyCodesString) {
        Map macroKeyCodes = new Hashtable();
        ArrayList keyPressed = new ArrayList();
        ArrayList keyReleased = new ArrayList();

        macroKeyCodes.put("p", keyPressed);
        macroKeyCodes.put("r", keyReleased);

        StringTokenizer st = new StringTokenizer(keyCodesString, "&&");
        String token = null;
        short keyInt = 0;

        // Releasing Left-Alt, Left-Ctrl and Right-Ctrl while sending any macro command
        if (debug) {
            logger.println("Releasing L-Alt, L-Ctrl, R-Ctrl");
        }
        keyEventHandler.handleHardKbdEventForMPC(new Short((short) 54), KeyEvent.KEY_RELEASED);
        keyEventHandler.handleHardKbdEventForMPC(new Short((short) 55), KeyEvent.KEY_RELEASED);
        keyEventHandler.handleHardKbdEventForMPC(new Short((short) 58), KeyEvent.KEY_RELEASED);

        if (debug) {
            logger.println(keyCodesString);
        }

        while (st.hasMoreTokens()) {

            token = st.nextToken();
            keyInt = Short.parseShort(token.substring(token.lastIndexOf(" ") + 1));

            if (token.startsWith("p")) {
                sendMacroKeyCode(keyInt, KeyEvent.KEY_PRESSED);
            } else if (token.startsWith("r")) {
                sendMacroKeyCode(keyInt, KeyEvent.KEY_RELEASED);
            }
        }
        // Cleared after playback so the next ordinary key is not taken as another macro.
        isLeftAltDown = false;
        // The return value is always false.
        return false;
    }

    /**
     * Unknown key numbers are skipped. A one-character key name is passed to translation as the
     * character, and a newline is passed otherwise. Each key sleeps 40 ms on the calling thread
     * first, so a four-token macro takes at least 160 ms.
     */
    private synchronized void sendMacroKeyCode(int key, int keyPressType) {
        KeyboardKey keyboardKey = keyboardMappings.getItem(key);
        // Key number does not exist, ignore the item
        if (keyboardKey == null) {
            return;
        }
        char elseKey = '\n';
        if (keyboardKey.getKeyName() != null && keyboardKey.getKeyName().length() == 1) {
            elseKey = keyboardKey.getKeyName().charAt(0);
        }

        int vkey = KeyboardUtil.getVKCodeForMPC(keyboardKey.getKeyCode(), locale);
        Short mappedKeyNumber = keyTranslator.translateKeyEvent(vkey, elseKey, 2);
        try {
            Thread.sleep(40);
        } catch (InterruptedException e) {
            RRCLogger.logException(e);
        }
        keyEventHandler.handleHardKbdEventForMPC(mappedKeyNumber, keyPressType);
    }

    /**
     * Order matters. The popup hotkey is checked first, so Ctrl+Alt+popup key never reaches the
     * remote side. Special keys return before the Alt flags change. The flags are updated before
     * the macro test that reads them.
     */
    private void handleKeyEvent(KeyEvent e) {
        // Check if the KVM Shortcut Menu Key has been pressed
        if (showContextMenuKVMKey(e)) {
            // All other pressed keys need to be released.
            keyEventHandler.releaseAllKeys();

            // Clear all modifier key states
            if (isLeftAltDown) {
                isLeftAltDown = false;
            }
            if (isAltGraphDown) {
                isAltGraphDown = false;
            }

            // Consume the event
            e.consume();
            return;
        }

        // Keypad keys have their code rewritten before translation and before the flag checks, so
        // every later step sees the rewritten code.
        if (e.getKeyLocation() == KeyEvent.KEY_LOCATION_NUMPAD) {
            e.setKeyCode(KeyEventHandler.getNumpadKeys(e.getKeyCode()));
        }

        // Check for Sun Keyboard Key Events
        // i.e., Stop, Front, Again, Find, Props, Copy, Cut and Undo
        Short sunKeyNumber = keyEventHandler.getActualLayout().translateSpecialKey(e);
        // Null means not a special key. Zero means special but nothing to send. Either way
        // processing stops here.
        if (sunKeyNumber != null) {
            if (sunKeyNumber.intValue() != 0) {
                keyEventHandler.sendSunSpecialKey(sunKeyNumber, e, keyTranslator);
            }
            return; // return since no more processing is required
        }

        // Set the flag for AltGraph key
        setAltGraphDownFlag(e);
        // Set the flag for Left alt key
        setLeftAltDownFlag(e);

        // Show the KVM Shortcut Menu hint if Ctrl and Alt were released in sequence
        showPopupMessage(e);
        // showPopupMessage has already cleared isLeftAltDown on a Left Alt release, so releasing
        // Alt alone never triggers processMacro.
        int eventId = e.getID();
        String keyCodesString = aServerConsoleComponent.getKeyCode(e, eventId == KeyEvent.KEY_PRESSED, true);

        // If Left Alt is pressed and another key is pressed along with it,
        // then it is a macro command. So, on pressing Left Alt, if another
        // key is pressed then the Key Code String should not be similar to
        // the Key Code of Alt button. If the key pressed is ALT make sure
        // to send it to the device.
        if (isLeftAltDown && !String.valueOf(e.getKeyCode()).equals(keyCodesString)) {
            processMacro(keyCodesString);
            isLeftAltDown = false;
        } else {
            if (debug) {
                logger.println("KeyCode: " + e.getKeyCode() + " : " + e.getKeyLocation());
            }
            // Every event for these keys, whatever its type, is sent as a full press followed by a
            // release.
            if (Util.isSun() && (e.getKeyCode() == KeyEvent.VK_CAPS_LOCK || e.getKeyCode() == KeyEvent.VK_NUM_LOCK)) {
                pressAndReleaseKey(e);
                RRCLogger.log(200, 512, "Sending Both Make/Break for Sun");
                return;
            }else if (e.getKeyCode() == HANJA && keyTranslator instanceof KeyTranslator_ko_KR) {
                pressAndReleaseKey(e);
                RRCLogger.log(200, 512, "Sending Both Make/Break for Hanja");
                return;
            }else if (Util.isMac() && e.getKeyCode() == KeyEvent.VK_CAPS_LOCK) {
                pressAndReleaseKey(e);
                RRCLogger.log(200, 512, "Sending Both Make/Break for Mac");
                return;
            } else {
                // A missing translation is logged only for press and release events; typed events
                // without a number are dropped silently.
                Short keyNumber = keyTranslator.translateKeyEvent(e);
                if (null == keyNumber) {
                    if (KeyEvent.KEY_TYPED != eventId) {
                        logger.println("ERROR: no key number found for " + e.getKeyCode() + " : " + e.getKeyChar());
                    }
                    return;
                }
                if (debug) {
                    System.out.println("Key Translator " + keyTranslator.getLocale() + " found key number: " + keyNumber);
                }
                // The combination tables watch the translated number before it is sent, and the
                // key is still forwarded afterwards.
                handleMouseSyncKey(keyNumber, eventId);
                handleFullScreenKey(keyNumber, eventId);

                // With the Japanese translator, numbers of 108 or more, or 0, are sent once as
                // KEY_TYPED on press and their releases are dropped. Other numbers keep their own
                // event type.
                if (keyTranslator instanceof KeyTranslator_ja) {
                    if (keyNumber.intValue() >= 108 || keyNumber.intValue() == 0) {
                        if (eventId == KeyEvent.KEY_PRESSED) {
                            keyEventHandler.handleHardKbdEventForMPC(keyNumber, KeyEvent.KEY_TYPED);
                        }
                    }
                    else {
                        keyEventHandler.handleHardKbdEventForMPC(keyNumber, eventId);
                    }
                }
                // any other locale
                else {
                    keyEventHandler.handleHardKbdEventForMPC(keyNumber, eventId);
                }
            }
        }
        // Only the macro and normal send paths reach this; the early returns above leave the event
        // unconsumed.
        e.consume();
    }

    /**
     * Uses handleHardKbdEvent, not the MPC variant, and passes the translation result without a
     * null check.
     */
    private void pressAndReleaseKey(KeyEvent e) {
        Short keyNumber = keyTranslator.translateKeyEvent(e);
        keyEventHandler.handleHardKbdEvent(keyNumber, KeyEvent.KEY_PRESSED);
        keyEventHandler.handleHardKbdEvent(keyNumber, KeyEvent.KEY_RELEASED);
    }

    /**
     * Trace: an Alt release with Left Alt down sets altReleased, and a Ctrl release on the next
     * event sets ctrlReleased, so both are true and the hint is shown. The reverse order works the
     * same way. Any other event in between clears both. The daemon timer runs FlashMessage at once
     * and again after 5000 ms, so the hint lasts about five seconds. The return value is not used
     * by handleKeyEvent.
     */
    private boolean showPopupMessage(KeyEvent e) {
        if (isLeftAltDown == true && e.getKeyCode() == KeyEvent.VK_ALT && e.getID() == KeyEvent.KEY_RELEASED) {
            altReleased = true;
            isLeftAltDown = false;
        }else if (ctrlReleased == true) {
            ctrlReleased = false;
            altReleased = false;
        }else if (e.getKeyCode() == KeyEvent.VK_CONTROL && e.getID() == KeyEvent.KEY_RELEASED) {
            ctrlReleased = true;
        }else if (altReleased == true) {
            ctrlReleased = false;
            altReleased = false;
        }

        // Display this message only if "Ctrl Alt" are released in sequence
        if (altReleased == true && ctrlReleased == true) {
            Timer timer = new Timer(true);

            CydavikPropertyResourceBundle bundle = CydavikResourceBundle.getResourceBundle(rrcScreenContext.getLocale());
            String optionMenuString = bundle.getString("Optiondialog.KeyboardShortcutMenuHotkey");
            setPopupMessage(optionMenuString + " : Ctrl+Alt+" + RRCScreenContext.getKvmPopupKey());
            FlashMessage flashMessage = new FlashMessage();
            flashMessage.timer = timer;
            timer.schedule(flashMessage, 0, 5000);

            altReleased = false;
            ctrlReleased = false;
            return true;
        }
        return false;
    }

    /**
     * Matches press and release events alike. The AltGr flag it reads was set by earlier events,
     * since setAltGraphDownFlag runs after this check. Once the menu is visible, processEvent
     * stops sending key events here.
     */
    private boolean showContextMenuKVMKey(KeyEvent e) {
        boolean isKVMKeyPressed = (e.isControlDown() == true) && (e.isAltDown() == true) && (!isAltGraphDown) && e.getKeyCode() == ((RRCScreenContext) rrcScreenContext).getPopupKeyCode();
        if (isKVMKeyPressed) {
            aServerConsoleComponent.setContextMenuKVMVisible(true);
        }
        return isKVMKeyPressed;
    }

    /**
     * Any right-located key pressed while Ctrl and Alt modifiers are set raises the flag, and any
     * right-located key release clears it.
     */
    private void setAltGraphDownFlag(KeyEvent e) {
       if((e.isControlDown()==true)&&(e.isAltDown()==true) && (e.getKeyLocation() == KeyEvent.KEY_LOCATION_RIGHT) && e .getID() == KeyEvent.KEY_PRESSED ) {
            isAltGraphDown = true;
        }else if(e.getKeyLocation() == KeyEvent.KEY_LOCATION_RIGHT  && isAltGraphDown == true && e .getID() == KeyEvent.KEY_RELEASED){
            isAltGraphDown = false;
        }
    }

    /**
     * Only a Left Alt press with AltGr not down sets the flag. Release, macro playback and the
     * popup hotkey clear it.
     */
    private void setLeftAltDownFlag(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ALT && !isAltGraphDown && e.getKeyLocation() == KeyEvent.KEY_LOCATION_LEFT && e.getID() == KeyEvent.KEY_PRESSED) {
            isLeftAltDown = true;
        }
    }

    /**
     * retval[0] says fire and retval[1] is the new armed state. For a table {A,B}: all released
     * arms it; pressing A keeps the armed state; pressing B makes all true, so it fires if armed
     * and disarms. Releases cannot fire again until both are up. Keys outside the table change
     * nothing but still re-evaluate.
     */
    private boolean[] handleKey(Hashtable ht, Short keyNo, int type, boolean bState) {
        boolean[] retval = new boolean[2];
        retval[0] = false;
        retval[1] = bState;
        if(ht == null || ht.isEmpty()) {return retval;}

        switch(type) {
            case KeyEvent.KEY_PRESSED:
                    if(ht.containsKey(keyNo)) {
                        ht.put(keyNo,new Boolean(true));
                    }
                    break;
            case KeyEvent.KEY_RELEASED:
                    if(ht.containsKey(keyNo)) {
                        ht.put(keyNo,new Boolean(false));
                    }
                    break;
            default:
        }
        // Hashtable.contains tests values, not keys, so this asks whether every combination key is
        // pressed.
        if(!ht.contains(new Boolean(false))) {
            if(debug) logger.println("Sync: all keys pressed");
            if(bState) {
                retval[0] = true;
                retval[1] = false;
            }
        }
        if(!ht.contains(new Boolean(true))) {
            retval[1] = true;
        }
        return retval;

    }

    /**
     * Fires the mouse handler's sync once per full combination press and stores the new armed
     * state.
     */
    public void handleMouseSyncKey(Short keyNo,int type) {
        boolean[] tmp = handleKey(hashMouseSync,keyNo,type,bMouseSyncCombo);
        if(tmp[0]) {
            mouseHandler.handleMouseSyncKey();
        }
        bMouseSyncCombo = tmp[1];
    }


    /**
     * Same combination logic as mouse sync, but it toggles the console's window mode.
     */
    public void handleFullScreenKey(Short keyNo,int type) {
        boolean[] tmp = handleKey(hashFullScreen,keyNo,type,bFullScreenCombo);
        if(tmp[0]) {
            aServerConsoleComponent.changeWindowMode();
        }
        bFullScreenCombo = tmp[1];

    }
    /**
     * Tokens are whitespace-separated hexadecimal numbers: "1d 38" adds 29 and 56, each starting
     * released. A bad token throws ParseException carrying the whole string at offset 0, with
     * earlier tokens already added. A null string leaves the table unchanged.
     */
    private void initKeys(Hashtable ht, String keyNos) throws ParseException {
        if(keyNos == null) {
            return;
        }

        int keyNo;
        StringTokenizer tokenizer = new StringTokenizer(keyNos);
        while (tokenizer.hasMoreTokens()) {
          try {
            keyNo = Integer.parseInt(tokenizer.nextToken(), 16);
            if (debug) logger.println("Sync: parsed keyNo: " + keyNo);
            ht.put(new Short((short) keyNo),new Boolean(false));
          }
          catch (NumberFormatException nfe) {
            throw new ParseException(keyNos, 0);
          }
        }
    }
    /**
     * Needs a handler; an IOException from the switch is logged and not rethrown.
     */
    public void switchKvmPort(short portno) {

        RRCLogger.log(300, 4, "switchKvmPort Started");
        if ( rcHandler == null ) {
            RRCLogger.log(300, 4, "RCHandler is null, returning");
            return;
        }
        try {
            rcHandler.writeKvmSwitchEvent(portno);
        } catch (IOException e) {
            logger.println(T.__("Console: Kvm port switch error:")+" "+e.getMessage());
            RRCLogger.log(300, 4, e, "Kvm port switch error");
        }
        LoggerMediator.log("switchKvmPort Finished");
    }

    /**
     * With num starting at 1, the first run sets the hint and the second clears it, repaints and
     * cancels both the task and its timer, which ends the timer thread.
     */
    class FlashMessage extends TimerTask {
        int num = 1;
        Timer timer;
        CydavikPropertyResourceBundle bundle = CydavikResourceBundle
                .getResourceBundle(rrcScreenContext.getLocale());
        public FlashMessage() {

        }

        public void run() {
            if (num > 0) {
                String optionMenuString = bundle.getString("Optiondialog.KeyboardShortcutMenuHotkey");
                setPopupMessage(optionMenuString + " : Ctrl+Alt+" + RRCScreenContext.getKvmPopupKey());
                --num;
            } else {
                setPopupMessage(null);
                cancel();
                timer.cancel();
                repaint();
            }
        }
    }



	/**
	 * Gives callers this panel as its AWT component.
	 */
	public Component getCompoment() {
		return this;
	}

    public IServerConsoleComponent getServerConsoleComponent() {
       return aServerConsoleComponent;
    }

    public boolean isSingleMouseMode() {
        return this.singleMouseMode;
    }

    public void setSingleMouseMode(boolean singleMouseMode) {
        this.singleMouseMode = singleMouseMode;
    }


    /**
     * Delegates to the console component; used when mapping mouse coordinates.
     */
    public Dimension getViewportSize() {
        return aServerConsoleComponent.getViewportSize();
    }

    public boolean isScale() {
        return this.scale;
    }

    public void setScale(boolean scale) {
        this.scale = scale;
    }

    /**
     * Requires a renderer to be set.
     */
    public void setSmoothing(int smoothingLevel) {
        this.rcRenderer.setSmoothingLevel(smoothingLevel);
    }

    public String getPopupMessage() {
        return this.popupMessage;
    }

    public void setPopupMessage(String popupMessage) {
        this.popupMessage = popupMessage;
    }

    /**
     * Both the flag and actual focus ownership are needed, so setInFocus alone cannot enable input
     * forwarding.
     */
    public boolean isInFocus() {
        return (this.inFocus && isFocusOwner());
    }

    public void setInFocus(boolean focus) {
       this.inFocus=focus;
    }

    public KeyTranslator getKeyTranslator() {
        return keyTranslator;
    }

    /**
     * Redirected to requestFocusInWindow, which only moves focus within an already focused window.
     */
    public void requestFocus() {
         super.requestFocusInWindow();

    }

}
