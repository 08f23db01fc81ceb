/*
 * Displays a remote console framebuffer and turns local AWT mouse, key, focus and resize events
 * into traffic for a remote console session. Input is ignored until setRCHandler supplies the
 * handler, which also provides the renderer that paint draws with; cleanup drops those references
 * again, after which processEvent ignores everything. Key events pass through a fixed chain: AltGr
 * and left-Alt tracking, Ctrl+Alt shortcuts and macros, numpad and layout special keys,
 * per-platform make/break keys, and finally the key translator. The translator's key number also
 * feeds the mouse-sync and full-screen hot-key tables before going to the KeyEventHandler. Scaling
 * state (scaleX, scaleY, is100pc, scaleToFit) decides the component size reported to the console
 * panel.
 */
package nn.pp.rc;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import nn.pp.ext.ExtensionFactory;
import nn.pp.ext.macro.IMacro;
import nn.pp.ext.macro.IMacroHelper;
import nn.pp.ext.macro.MacroException;
import nn.pp.ext.macro.MacroFactory;
import nn.pp.ext.pref.IApplicationPreferences;
import nn.pp.rckbd.KbdFactory;
import nn.pp.rckbd.KeyEventHandler;
import nn.pp.rckbd.KeyTranslator;
import nn.pp.rckbd.KeyTranslator_ja;
import nn.pp.rckbd.KeyTranslator_ko_KR;

public class RCCanvasPanel extends Panel implements ContentScalingInfo, IRCCanvas
{
	/**
	 * Key code checked only while the translator is the Korean one; such keys are sent as a press
	 * and a release together.
	 */
	private static final int	HANJA	= 0x107;

	RCRenderer rdr;
	ServerConsolePanelBase scp;
	PrintStream logger;
	/**
	 * Null until setRCHandler; while it is null, processEvent drops every event and toString
	 * reports no connection.
	 */
	RCHandler rchandler;
	KeyEventHandler keyevth;
	KeyTranslator keytrans;
	MouseHandler mhandler;

	Locale locale;
	
	/**
	 * Mouse-sync hot keys: key number mapped to whether that key is currently held, filled by
	 * initKeys with every entry false.
	 */
	Hashtable hashMouseSync;
	/**
	 * True while the mouse-sync combo is armed; handleKey clears it when the combo fires and sets
	 * it again once every key is released, so holding the keys fires only once.
	 */
	boolean bMouseSyncCombo;

	/**
	 * Same held-state table and armed flag as the mouse-sync pair, for the full-screen toggle.
	 */
	Hashtable hashFullScreen;
	boolean bFullScreenCombo;

	int syncState;
	String[] synckeycodes;
	/**
	 * Updated by switchKvmPort only after the switch event was written.
	 */
	int currentKvmPort = 0;

	/**
	 * Unscaled framebuffer size; scaled_fb_size is this times scaleX and scaleY, truncated to
	 * ints.
	 */
	Dimension fbsize;

        Dimension scaled_fb_size;
        double scaleX = 1.0, scaleY = 1.0;
        /**
         * True when the scale is treated as exactly 1:1; paint then asks the renderer to scale
         * only if scale mode is on.
         */
        boolean is100pc = true;
        /**
         * When set, the scale follows the console panel's blank area and is recomputed on every
         * resize.
         */
        boolean scaleToFit = false;
	boolean interpol = false;

	boolean debug = false;
	boolean monitorMode;
	
	private boolean scaleMode=false;
	private ExitKeyPainter messagePainter = new ExitKeyPainter();
	private MouseEvent lastAdjustedEvent = null;
	/**
	 * Ticks ExitKeyPainter; showContextMenuKVMKey replaces it with a fresh timer each time the
	 * exit hint is shown.
	 */
	private GenericTimer messagePainterTimer= new GenericTimer(1000, messagePainter, scp);
	private IMacroHelper macroHelper = null;
	private boolean singleMouseMode = false;
	private String popupMessage = null;
	private boolean altReleased = false;
	private boolean ctrlReleased = false;
	/**
	 * Static, so one macro hot-key table is shared by every canvas; keys are key codes as strings,
	 * values are macro sequences.
	 */
	private static HashMap shortcutSequenceMap;
	/**
	 * Set on a left-side Alt press while AltGr is not down; gates macro shortcuts and the
	 * single-mouse exit key. Cleared after a macro plays, by the exit key's release, and by the
	 * full-screen release tracking.
	 */
	private boolean isLeftAltDown = false;
	/**
	 * Tracks a right-side Ctrl+Alt press so AltGr chords are not taken for Ctrl+Alt shortcuts.
	 */
	private boolean isAltGraphDown = false;
	int buttonmask = 0;
	
	/**
	 * Only the keyboard layout, hot keys and macro helper are set up here. Hot-key parse errors
	 * are logged, not thrown, so a bad entry leaves only the keys parsed before it in the table.
	 */
	public RCCanvasPanel(ServerConsolePanelBase scp, Locale locale, PrintStream logger, int width, int height, boolean monitorMode,
			KeyEventHandler keyevth, String mouseSyncKeys, String fullScreenKeys)
	{
		super();
		long eventMask = 0x2003C;
		this.logger = logger;
		this.monitorMode = monitorMode;
		this.keyevth = keyevth;
		this.scp = scp;
		this.locale = locale;
		try
		{
			// Turns off input method handling for this component; any failure here is ignored.
			enableInputMethods(false);
		}
		catch (Throwable t)
		{
			// ignored
		}
		// The translator depends on both the layout name and the locale; setKbdLocale repeats this
		// lookup.
		keytrans = KbdFactory.getInstance().getKeyTranslator(keyevth.getActualLayout().getName(), locale);
		fbsize = new Dimension(width, height);
		// Both fields share one Dimension object until the first setScaledDimension.
		scaled_fb_size = fbsize;
		// Turns on delivery of the event kinds in eventMask, so processEvent receives them without
		// registered listeners.
		enableEvents(eventMask);
		try {
			initMouseSync(mouseSyncKeys);
		} catch (ParseException pe) {
			logger.println(T.__("Console: Mousesync hotkey error:")+" "+pe);
		}
		try {
			initFullScreen(fullScreenKeys);
		} catch (ParseException pe) {
			logger.println(T.__("Console: Fullscreen hotkey error:")+" "+pe);
		}
		try {
			// If no macro helper is obtained, macroHelper stays null and sendMacroKeyCode skips
			// every macro key.
			macroHelper = MacroFactory.getInstance().getMacroHelper(null);
		} catch (MacroException e) {
			logger.println(e.getMessage());
			if (debug)
				LoggerMediator.DEFAULT_STREAM.println(e);
		}
		// Created by the first canvas only and reused by later ones.
		if (shortcutSequenceMap == null)
			shortcutSequenceMap = new HashMap();
	}

	/**
	 * Brings the canvas alive (input / output processing) 
	 */
	public void setRCHandler(RCHandler rchandler)
	{
		// Unregisters the previous handler first so a replaced handler stops receiving keyboard
		// callbacks. The new handler must not be null because its renderer is fetched next. The
		// stored interpolation flag and the panel's scaling strategy are pushed to that renderer.
		if (this.rchandler != null)
			keyevth.removeKeyboardListener(this.rchandler);
		this.rchandler = rchandler;
		keyevth.addKeyboardListener(this.rchandler);
		rdr = rchandler.getRenderer();
		rdr.setInterpol(interpol);
		rdr.setScalingStrategy(scp.getScalingStrategy());
	}
	
	/**
	 * Sets the renderer without bringing it alive
	 */
	public void setRCRenderer(RCRenderer rdr)
	{
		// Paint can use this renderer, but input stays ignored until a handler is set.
		this.rdr = rdr;
	}
	
	public void setMouseHandler(MouseHandler mhandler)
	{
		this.mhandler = mhandler;
	}

	/**
	 * Skips AWT's default background clear and goes straight to paint.
	 */
	public void update(Graphics g)
	{
		paint(g);
	}
	
	public void paint(Graphics g)
	{
		// Scaling is requested whenever the scale is not 1:1 or scale mode is on; the target is
		// the current scaled size.
		if (rdr != null) rdr.paint(g, !is100pc || isScaleMode(), scaled_fb_size);
	}

	/**
	 * Afterwards paint and processEvent return at once because rdr and rchandler are null; methods
	 * that use scp, logger or keyevth must not be called.
	 */
	public void cleanup()
	{
		// crude memmeaters
		scp = null;
		rchandler = null;
		rdr = null;
		logger = null;
		mhandler = null;
		keyevth = null;
	}

	public String toString()
	{
		if (rchandler==null) {
			return T.__("Console not connected");
		} else {
			// This text is also the log line written by adjustSize.
			return  MessageFormat.format(
				T.__("Console({0}): Desktop size is {1} x {2}"),
				new Object[] { rchandler, new Integer(fbsize.width), new Integer(fbsize.height)});
		}
	}

  /**
   * Preferred and minimum sizes both report the scaled framebuffer, so layout keeps the canvas at
   * exactly that size.
   */
  public Dimension getPreferredSize() {
    return scaled_fb_size;
  }

  public Dimension getMinimumSize() {
    return scaled_fb_size;
  }

	public void setKbdLocale(Locale locale)
	{
		this.locale = locale;
		keytrans = KbdFactory.getInstance().getKeyTranslator(keyevth.getActualLayout().getName(),locale);
	}

	public void setMonitorMode(boolean mon)
	{
		this.monitorMode = mon;
		// Forwarded to the protocol only when connected; otherwise only the field changes.
		if (rchandler!=null)
		{
			rchandler.proto.setMonitorMode(mon);
		}
	}

	/**
	 * Nothing happens when the size is unchanged, unless force is set. With scale-to-fit, the
	 * scale is recomputed from the panel's blank area and no size change is reported; otherwise
	 * the new scaled size goes to the panel directly.
	 */
	public void adjustSize(Dimension fbsize, boolean force)
	{
		if (force || fbsize.width != this.fbsize.width
		    || fbsize.height != this.fbsize.height)
		{
			this.fbsize = fbsize;
			if (rdr != null) rdr.setRenderSize(this.fbsize);
			if (scaleToFit) {
                setScaleToFit(scp.getBlankSize());
            } else {
                Dimension d= setScaledDimension(fbsize.width, fbsize.height);
                scp.canvasSizeChanged(d);
            }
            logger.println(this);
		}
	}

	/** ask the canvas to reconsider its size */
	public void forceAdjustSize()
	{
		// Reuses the current size with force, so the renderer size and scale are recomputed.
		adjustSize(fbsize,true);
	}

	public void setInterpol(boolean f)
	{
		interpol = f;
		// Needs a renderer; the flag is kept so setRCHandler can apply it to a later renderer.
		rdr.setInterpol(f);
	}

  public void setScale(double scaleX, double scaleY) {
		// Factors within 5% of 1 on both axes snap to exactly 1.0, so 0.97 x 1.02 renders
		// unscaled.
		if (scaleX > 0.95 && scaleX < 1.05 && scaleY > 0.95 && scaleY < 1.05) {
            // Already 1:1: returns before resizing, so repeated calls near 1.0 do nothing.
            if (is100pc) return;
            is100pc = true;
			this.scaleY = this.scaleX = 1.0;
		} else {
            is100pc = false;
            this.scaleX = scaleX;
            this.scaleY = scaleY;		
		}
        // Example: 1024 x 768 at 0.5 gives 512 x 384; fractions truncate, so 0.333 x 1024 gives
        // 340.
        Dimension d=setScaledDimension(fbsize.width, fbsize.height);
        // Under scale-to-fit the canvas follows the panel's blank area, so the panel is not told
        // about the new size.
        if (!scaleToFit) {
            scp.canvasSizeChanged(d);
        }
   }

  public Point2D.Double getScale() {
    return new Point2D.Double(scaleX, scaleY);
  }

  public void setScaleToFit(boolean scaleToFit) {
    // An unchanged flag returns early, so the resize work is not repeated.
    if (scaleToFit == this.scaleToFit) return;
    this.scaleToFit = scaleToFit;
    if (this.scaleToFit) {
      setScaleToFit(scp.getBlankSize());
    } else {
      // Leaving scale-to-fit resets to 1:1; if the scale already is 1:1, setScale returns without
      // resizing.
      setScale(1.0, 1.0);
    }
  }

  /**
   * Each axis scales on its own, so the aspect ratio is not kept: 1920 x 1080 into a 960 x 600
   * area gives 0.5 x 0.556.
   */
  private void setScaleToFit(Dimension d) {
    setScale((double) d.width / (double) fbsize.width,
             (double) d.height / (double) fbsize.height);
  }

	private Dimension setScaledDimension(int w, int h)
	{
        scaled_fb_size = new Dimension((int)(scaleX * w), (int)(scaleY * h));
		setSize(scaled_fb_size);
		return scaled_fb_size;
	}

	/**
	 * Handles every enabled event itself rather than through listeners; exceptions are printed so
	 * event dispatch carries on.
	 */
	public void processEvent(AWTEvent evt)
	{
		// Without a handler even resize events are dropped.
		if (rchandler == null) {
			return;
        }
        
        if (debug && evt instanceof KeyEvent) {
			logger.println(evt);
        }
		
		try {
			int id = evt.getID();
			if (evt instanceof ComponentEvent && id == ComponentEvent.COMPONENT_RESIZED)
			{
				// The event source is taken to be the console panel; this is how scale-to-fit
				// follows window resizes.
				if (scaleToFit)
					setScaleToFit(((ServerConsolePanelBase)evt.getSource()).getBlankSize());
			}
			if (evt instanceof FocusEvent && id == FocusEvent.FOCUS_LOST)
			{
				ToolTip.stopCurrentToolTip();
			}
			// Mouse events never reach the key logic below.
			if (evt instanceof MouseEvent){
				// Mouse clicks are caught but ignored here
				if (id == MouseEvent.MOUSE_CLICKED) return;
				handleMouseEvent((MouseEvent)evt);
                return;
            } 

			if (!( evt instanceof KeyEvent)){
				// Any focus event, gained or lost, releases every held key through the key
				// handler.
				if (evt instanceof FocusEvent)
					keyevth.releaseAllKeys();
                return;
            }
            
            KeyEvent keyEvent = (KeyEvent) evt;

            // These flags must be updated before the combo checks, which read them.
            setAltGraphDownFlag(keyEvent);
            setLeftAltDownFlag(keyEvent);
            
            // Traffic toggle, macro shortcuts, the full-screen exit key and the single-mouse exit
            // key come first; when one claims the event it is not sent on.
            if (handleCtrlAltCombos(keyEvent)) {
                return;
            }

            // Numpad keys get their code remapped before the layout and translator see them.
            if (keyEvent.getKeyLocation() == KeyEvent.KEY_LOCATION_NUMPAD) {
                keyEvent.setKeyCode(KeyEventHandler.getNumpadKeys(keyEvent.getKeyCode()));
            }
            
            // A non-null result means the layout handles this key itself: zero swallows the key,
            // any other value is sent as a special key.
            Short special = keyevth.getActualLayout().translateSpecialKey(keyEvent);
            if (special != null) {
                if (special.intValue() != 0) {
                    keyevth.sendSunSpecialKey(special, keyEvent, keytrans);
                }
                return;
            }

			// In these three cases the press event and the release event each send their own
			// press-and-release pair, and the hot-key tables are not consulted.
			if (keyEvent.getKeyCode() == HANJA && keytrans instanceof KeyTranslator_ko_KR)
			{//Send make then break for Hanja key
				pressAndReleaseKey(keyEvent);
				LoggerMediator.logDebug("Sending Both Make/Break for Hanja");
			}
			else if ( Util.isSun() && ( keyEvent.getKeyCode() == KeyEvent.VK_CAPS_LOCK ||  keyEvent.getKeyCode() == KeyEvent.VK_NUM_LOCK )) 
			{//Send make then break for Caps-Lock and Num-Lock keys, only for sun 
				pressAndReleaseKey(keyEvent);
				LoggerMediator.logDebug("Sending Both Make/Break for Sun");
			}
			else if ( Util.isMac() && ( keyEvent.getKeyCode() == KeyEvent.VK_CAPS_LOCK )) 
			{//Send make then break for Caps-Lock key, only for mac 
				pressAndReleaseKey(keyEvent);
				LoggerMediator.logDebug("Sending Both Make/Break for Mac");
			}
			else
			{//Translate the key event, send to server and process mouse sync etc hot key options
				// The panel's virtual Num Lock state affects the translation.
				Short keyNumber = keytrans.translateKeyEvent(keyEvent, scp.VirtualNumLock);
	
				if (null != keyNumber)
				{
					if (debug)System.out.println("Key Translator "+ keytrans.getLocale()+" found key number: "+keyNumber);
	
					// Look for mouse sync hotkeys.
					handleMouseSyncKey(keyNumber, id);					
					// Look for full screen switch hotkeys.
					handleFullScreenKey(keyNumber, id);
	
					// The hot-key tables saw the key number above, but the key is still sent.
					// Japanese key numbers at or above 0x6c, and zero, are sent once as a typed
					// event on press; their releases send nothing.
					if ( keytrans instanceof KeyTranslator_ja && ( keyNumber.intValue() >= 0x6c || keyNumber.intValue() == 0 ))
					{
						if (id == KeyEvent.KEY_PRESSED)
						{ //Only a single typed event is sent for these japanese keys
							keyevth.handleHardKbdEvent( keyNumber, KeyEvent.KEY_TYPED );
						}
					}
					else
					{// Let the KeyEventHandler process the key event
						keyevth.handleHardKbdEventForMPC(keyNumber, id);
					}
					// Consumed only when a key number was found.
					keyEvent.consume();
				} else {
					if (KeyEvent.KEY_TYPED != id) {
						System.out.println("ERROR: no key number found for "+evt);
                    }
                }
            }
        } catch (Exception e) {
			LoggerMediator.DEFAULT_STREAM.println(e);
		}
    }

    /**
     * Cleared by the full-screen release tracking, after a macro plays, or by the single-mouse
     * exit key, not by this method.
     */
    private void setLeftAltDownFlag(KeyEvent keyEvent) {
        if (keyEvent.getKeyCode() == KeyEvent.VK_ALT && !isAltGraphDown && keyEvent.getKeyLocation() == KeyEvent.KEY_LOCATION_LEFT && keyEvent.getID() == KeyEvent.KEY_PRESSED) {
            isLeftAltDown = true;
        }
    }

    /**
     * Returns true when the event must go no further.
     */
    private boolean handleCtrlAltCombos(KeyEvent keyEvent) {
        // The traffic toggle fires on release of Ctrl+Alt+Page Up and lets the event continue.
        handleTrafficKey(keyEvent);
        if (handleMacroShortcut(keyEvent)) {
            keyEvent.consume();
            return true;
        }

        // Release tracking in showContextMenuKVMKey runs only in full-screen mode, so the exit
        // hint never appears outside it.
        if (scp.isFullScreenMode() && showContextMenuKVMKey(keyEvent)) {
            //if context menu key is pressed in full screen exit full screen mode and have to reset these
            //since we are not sending release of ctrl/alt keys just states of the flags
            isAltGraphDown = false;
            isLeftAltDown = false;
            keyEvent.consume();
            return true;
        }

        if (handleMouseSyncKey(keyEvent))
            return true;

        return false;
    }

    /**
     * Translates without the virtual Num Lock state, unlike the main path.
     */
    private void pressAndReleaseKey(KeyEvent keyEvent) {
        Short keyNumber = keytrans.translateKeyEvent(keyEvent);
		keyevth.handleHardKbdEvent( keyNumber, KeyEvent.KEY_PRESSED );
		keyevth.handleHardKbdEvent( keyNumber, KeyEvent.KEY_RELEASED );
    }

    private void handleTrafficKey(KeyEvent keyEvent) {
        if (keyEvent.getID() == KeyEvent.KEY_RELEASED && keyEvent.isControlDown() && keyEvent.isAltDown() && keyEvent.getKeyCode() == KeyEvent.VK_PAGE_UP) {
			scp.toggleTraffic();
        }
    }

    /**
     * Rebuilds the shared table from scratch: null or empty input leaves it empty. Macros with a
     * negative hot key get no entry, and two hot keys that map to the same key code keep only the
     * later macro.
     */
    public void updateMacros(List macros) {
        shortcutSequenceMap.clear();
        if (macros != null && macros.size() > 0)
            for (int i = 0; i < macros.size(); i++) {
                IMacro currentMacro = (IMacro) macros.get(i);
                if (currentMacro.getHotKey() >= 0) {
                    // Takes the first character of the hot key's text form and turns it into a key
                    // code, the form handleMacroShortcut looks up.
                    final char keyChar = new StringBuffer().append("").append(currentMacro.getHotKey()).toString().charAt(0);
                    shortcutSequenceMap.put(String.valueOf(Util.getKeyCode(keyChar)), currentMacro.getSequence());
                }
            }
        LoggerMediator.logDebug("Map updated to: " + shortcutSequenceMap);
    }
    
    /**
     * Needs Ctrl plus a left Alt recorded by setLeftAltDownFlag, so AltGr chords do not match; a
     * hit plays the macro and returns true whatever processMacro returns.
     */
    private boolean handleMacroShortcut(KeyEvent keyEvent) {
        if (keyEvent.isControlDown() && isLeftAltDown) {
            int keyCode = keyEvent.getKeyCode();
            if (shortcutSequenceMap != null && shortcutSequenceMap.size() > 0) {
                LoggerMediator.logDebug("Checking Macro Shortcut for key code -> " + keyCode);

                if (shortcutSequenceMap.get(String.valueOf(keyCode)) != null) {

                    LoggerMediator.logDebug("Macro Shortcut Found: " + shortcutSequenceMap.get(String.valueOf(keyCode)));

                    processMacro((String) shortcutSequenceMap.get(String.valueOf(keyCode)));
                    return true;
                } else {
                    LoggerMediator.logDebug("Macro Shortcut not found for key code: " + keyCode);
                    LoggerMediator.logDebug("Macro Shortcut Map: " + shortcutSequenceMap);
                }
            }
        }
        return false;
    }

    /**
     * Returns true only for the Ctrl+Alt full-screen exit key; the first half tracks Ctrl and left
     * Alt releases to show a hint naming the keyboard-menu hot key.
     */
    private boolean showContextMenuKVMKey(KeyEvent keyEvent) {
        // Any other event between the two releases clears both flags, so the hint appears only
        // when the Ctrl and left Alt releases arrive back to back, in either order.
        if (isLeftAltDown && keyEvent.getKeyCode() == KeyEvent.VK_ALT && keyEvent.getID() == KeyEvent.KEY_RELEASED) {
            altReleased = true;
            isLeftAltDown = false;
        } else if (ctrlReleased) {
            //after user is already informed to press the hot key, reset to false
            ctrlReleased = false;
            altReleased = false;
        } else if (keyEvent.getKeyCode() == KeyEvent.VK_CONTROL && keyEvent.getID() == KeyEvent.KEY_RELEASED) {
            ctrlReleased = true;
        } else if (altReleased) {
            //after exit full screen hot key is released ctrl release key is not recognized in full screen mode 
            //so need to reset this flag
            ctrlReleased = false;
            altReleased = false;
        }
        // Skipped while a hint timer runs; both flags reset whether or not preferences exist.
        if (altReleased && ctrlReleased && !messagePainterTimer.isRunning()) {
            IApplicationPreferences pref = ExtensionFactory.getInstance().getApplicationPreferences();
            if (pref != null) {
                messagePainter.setExitKey(pref.getKeyboardMenuHotkey());
                setPopupMessage(T.__("Please press ") + pref.getKeyboardMenuHotkey() + T.__(" to exit full screen mode") );
                repaint();
                // A new timer per hint; the painter keeps its tick count across timers.
                messagePainterTimer= new GenericTimer(1000, messagePainter, scp);
                messagePainterTimer.start();
            }
            altReleased = false;
            ctrlReleased = false;

        }
        // AltGr chords are excluded, so right Alt plus the exit key goes on to normal handling.
        boolean ctrl_alt_shortCut = keyEvent.isControlDown() && keyEvent.isAltDown()
                && !isAltGraphDown && keyEvent.getKeyCode() == scp.getFullScreenExitKeycode();
        if (ctrl_alt_shortCut) {
            if (keyEvent.getID() == KeyEvent.KEY_PRESSED) {
                keyEvent.consume();//Avoid sending pressed event to server
            }
            else if (keyEvent.getID() == KeyEvent.KEY_RELEASED) {
                // The press was consumed; the release calls setTargetScreenResolution(false), and
                // the caller keeps it from being sent.
                scp.setTargetScreenResolution(false);
            }
        }
        return ctrl_alt_shortCut;
    }

    /**
     * AltGr appears as a right-side key pressed with Ctrl and Alt both set; any right-side key
     * release clears it.
     */
    private void setAltGraphDownFlag(KeyEvent keyEvent) {
        if (keyEvent.isControlDown() && keyEvent.isAltDown() && keyEvent.getKeyLocation() == KeyEvent.KEY_LOCATION_RIGHT && keyEvent.getID() == KeyEvent.KEY_PRESSED) {
            //Key is identified as alt-graph key Right Alt - Java Defn
            isAltGraphDown = true;
        } else if (keyEvent.getKeyLocation() == KeyEvent.KEY_LOCATION_RIGHT && isAltGraphDown && keyEvent.getID() == KeyEvent.KEY_RELEASED){
            //key location = RIGHT_ALT -> AltGR key
            isAltGraphDown = false;
        }
    }

	/**
	 * For that panel type outside single-mouse mode, canvas coordinates are mapped to framebuffer
	 * coordinates from render size, viewport and visible area; a null mapping drops the event.
	 */
	protected void handleMouseEvent(MouseEvent m) {
	    if (!isSingleMouseMode() && scp instanceof ServerConsolePanel_KX2_cydavik) { 
	        MouseEvent adjustedMouseEvent = Util.getAdjustedMouseEvent(m, rdr.getRenderSize(),
	            getViewportSize(), getVisibleRect(), isScaleMode(), true);
	        if (adjustedMouseEvent != null) {
	            mhandler.handleMouseEvent(adjustedMouseEvent);
	            lastAdjustedEvent = adjustedMouseEvent;
	        }
	        else {
	            // On exit, a release at the last mapped position is sent, so a button held while
	            // leaving does not stay pressed remotely.
	            if (m.getID() == MouseEvent.MOUSE_EXITED && lastAdjustedEvent != null) {
	                mhandler.handleMouseEvent(new MouseEvent((Component) m.getSource(), MouseEvent.MOUSE_RELEASED, m.getWhen(),
	                    m.getModifiers(), lastAdjustedEvent.getX(), lastAdjustedEvent.getY(), 1, false));
	            }
	        }
	    }
	    else {
	        mhandler.handleMouseEvent(m);
	    }
    } 
		
	
	/**
	 * Returns {fire, armed}. With keys A and B and armed true: pressing A then B marks both held,
	 * so it fires and disarms; releasing A stays disarmed while B is held; releasing B re-arms.
	 * Keys outside the table and typed events change nothing, and an empty table returns {false,
	 * bCombo}.
	 */
	private boolean[] handleKey(Hashtable hash, Short keyNo, int id, boolean bCombo) {
		boolean[] rc = new boolean[2];
		rc[0] = false;
		rc[1] = bCombo;
		Short key;

		if (hash != null && !hash.isEmpty()) {
			switch (id) {
				case KeyEvent.KEY_PRESSED:
					key = keyNo;
					if (hash.containsKey(key))
						hash.put(key, new Boolean(true));
					break;
				case KeyEvent.KEY_RELEASED:
					key = keyNo;
					if (hash.containsKey(key))
						hash.put(key, new Boolean(false));
					break;
				case KeyEvent.KEY_TYPED:
					break;
			}
			// Hashtable.contains checks values, not keys.
			if (!hash.contains(new Boolean(false))){
				if (debug) System.out.println("Sync: all keys pressed");
				if (bCombo) { 
					rc[0] = true;
					rc[1] = false;
				}
			}
			if (!hash.contains(new Boolean(true))){
				rc[1] = true;
			}
		}
		return rc;
	}
	
	/**
	 * Only in single-mouse mode with left Alt recorded. The preference must contain a '+' after
	 * its first character; the part after the last '+' names the key, so a setting ending in +M
	 * matches the M key code.
	 */
	public boolean handleMouseSyncKey(KeyEvent e)
	{
	    boolean rc = false;
	    if (!isSingleMouseMode() || !isLeftAltDown) {
	        return false;
	    }

	    IApplicationPreferences pref = ExtensionFactory.getInstance().getApplicationPreferences();
	    String exit_Hotkey = null;
	    
	    if (pref != null) {
	        exit_Hotkey = pref.getSingleMouseExitHotkey();
	    }
	    else  
	        return false;
	    
	    String lastKey = null;
	    if (exit_Hotkey != null && exit_Hotkey.indexOf('+') > 0) {
	        lastKey = exit_Hotkey.substring(exit_Hotkey.lastIndexOf('+') + 1);
	    }
	    else 
	        return false; 

	    if (lastKey == null) {
	        return false;
	    }
	    
	    int keyCode = -1;
	    
	    if (lastKey != null)
	        keyCode = Util.getKeyCode(lastKey);

	    // Press and release of the key are both consumed; only the release leaves single-mouse
	    // mode, resyncs the mouse handler and releases every held key.
	    if (e.getKeyCode() == keyCode) {
            rc = true;
            
	        if (e.getID() == KeyEvent.KEY_RELEASED) {
	            mhandler.handleMouseSyncKey();
	            // Adjust the scaling factor.
	            scp.setMouseDouble();
	            singleMouseMode = false;
	            
	            isLeftAltDown = false;
	            if (mhandler instanceof MouseHandlerRelative) {
	                ((MouseHandlerRelative) mhandler).setCaptureRightAway(false);
	            }
	            keyevth.releaseAllKeys();
	        }           
	        if (rc) {
	            e.consume();//Don't let the individual key go to the server (like M)
	        }
	        
	    }
	    return rc;
	}
	
	/**
	 * Table-driven counterpart on the translated key path: fires when every configured key is
	 * held, then leaves single-mouse mode like the exit-key path, but releases no keys.
	 */
	public void handleMouseSyncKey(Short keyNo, int id){
		boolean[] retValues = handleKey(hashMouseSync, keyNo, id, bMouseSyncCombo);
		if (retValues[0]){
			mhandler.handleMouseSyncKey();
			// Adjust the scaling factor.
			scp.setMouseDouble();
			singleMouseMode=false;
			if (mhandler instanceof MouseHandlerRelative)
			    ((MouseHandlerRelative)mhandler).setCaptureRightAway(false);
		}
		bMouseSyncCombo = retValues[1];
	}
	
	/**
	 * Fires once per full combo press, then waits for every key to be released before it can fire
	 * again.
	 */
	public void handleFullScreenKey(Short keyNo, int id){
		boolean[] retValues = handleKey(hashFullScreen, keyNo, id, bFullScreenCombo);
		if (retValues[0]){
			scp.changeWindowMode();
		}
		bFullScreenCombo = retValues[1];
	}
	
	/**
	 * Tokens are hexadecimal key numbers separated by whitespace, and duplicates collapse into one
	 * entry. A bad token throws, leaving the entries parsed before it in the table.
	 */
	private void initKeys(Hashtable hash, String configString) throws ParseException {
		if (configString == null)
			return;
		StringTokenizer stringTokenizer = new StringTokenizer(configString);
		
		while (stringTokenizer.hasMoreTokens()){
			try {
				int keyNo = Integer.parseInt(stringTokenizer.nextToken(), 16);
				if (debug) System.out.println("Sync: parsed keyNo: "+keyNo);
				hash.put((new Short((short)keyNo)), new Boolean(false));
			} catch (NumberFormatException nfe) {
				throw new ParseException(configString, 0);
			}
		}
	}

	/**
	 * Replaces the table and re-arms the combo; null input leaves an empty table, which handleKey
	 * ignores.
	 */
	public void initMouseSync(String configString) throws ParseException{
		bMouseSyncCombo = true;
		hashMouseSync = new Hashtable();
		initKeys(hashMouseSync, configString);
	}
	
	public void initFullScreen(String configString) throws ParseException{
		bFullScreenCombo = true;
		hashFullScreen = new Hashtable();
		initKeys(hashFullScreen, configString);
	}
	
	public void switchKvmPort(short port) {
		if (rchandler == null) return;
		try {
			rchandler.writeKvmSwitchEvent(port);
			currentKvmPort = port;
		} catch (IOException e) {
			logger.println( T.__("Console: Kvm port switch error:")+" "+e.getMessage());
		}
	}
	
	public Component getCompoment() {
		return this;
	}

	public IServerConsoleComponent getServerConsoleComponent()
	{
		return scp;
	}
	
	public boolean macroMenuActionPerformed(String sequence) {
        return processMacro(sequence);
	}

    /**
     * Tokens are split on '&' and hold a p or r prefix with a decimal key code after the last
     * space, so "p 30&&r 30" presses and releases key 30. A token Short.parseShort rejects throws
     * out of the method. Three fixed key numbers are released first, and the result is false on
     * every completed run.
     */
    private synchronized boolean processMacro(String sequence) {
        Map map = new Hashtable();
		ArrayList pressList = new ArrayList();
		ArrayList releaseList = new ArrayList();
		map.put("p",pressList);
		map.put("r",releaseList);
        StringTokenizer sequenceTokenizer = new StringTokenizer(sequence,"&&");
		if (debug) {
		    logger.println("Releasing L-Alt, L-Ctrl, R-Ctrl");
		}
		keyevth.handleHardKbdEventForMPC(new Short((short)0x36),KeyEvent.KEY_RELEASED);
		keyevth.handleHardKbdEventForMPC(new Short((short)0x37),KeyEvent.KEY_RELEASED);
		keyevth.handleHardKbdEventForMPC(new Short((short)0x3A),KeyEvent.KEY_RELEASED);
		if (debug) {
		    logger.println(sequence);
		}
		while(sequenceTokenizer.hasMoreTokens()){
			String keyCodes =  sequenceTokenizer.nextToken();
			String keyCodeString = keyCodes.substring(keyCodes.lastIndexOf(" ")+1);
			short keyCode = Short.parseShort(keyCodeString);

			if (keyCodes.startsWith("p")) {
			    sendMacroKeyCode(keyCode,KeyEvent.KEY_PRESSED);
			} else if (keyCodes.startsWith("r")) {
			    sendMacroKeyCode(keyCode,KeyEvent.KEY_RELEASED);
			}
		}
		isLeftAltDown = false;
		return false;
    }
    
    /**
     * Maps a macro key code to a virtual-key code and character for the canvas locale, then to a
     * key number through the translator. The 40 ms pause spaces out macro keys; an interrupt is
     * only logged and the key still goes out.
     */
    private synchronized void sendMacroKeyCode(int keyCode, int keyType) {
        if (macroHelper == null) 
            return;
        final int vkCode = macroHelper.getVKCode((short)keyCode, this.locale);
        char keyChar = macroHelper.getKeyChar((short)keyCode, this.locale);
        final Short key = keytrans.translateKeyEvent(vkCode, keyChar,KeyEvent.KEY_LOCATION_LEFT);
        try {
            Thread.sleep(40);
        } catch (InterruptedException e) {
            logger.println(e.getMessage());
            logger.println(e);
        }
        // a key the translator has no number for (e.g. Hangul on a US keyboard) is skipped
        if (key != null)
            keyevth.handleHardKbdEventForMPC(key, keyType);
    }

    /**
     * @see nn.pp.rc.IRCCanvas#getViewportSize()
     */
    public Dimension getViewportSize() {
        return scp.getViewportSize();
    }

    /**
     * @see nn.pp.rc.IRCCanvas#getVisibleRect()
     */
    public Rectangle getVisibleRect() {
        // Mouse coordinate mapping uses the panel's scaling bounds as the visible area.
        return scp.getScalingBounds();
    }

    public String getPopupMessage() {
        return popupMessage;
    }

    public boolean isScaleMode() {
        return scaleMode;
    }

    public void setScaleMode(boolean scaleMode) {
        this.scaleMode = scaleMode;
    }
    
    public boolean isSingleMouseMode(){
    	return singleMouseMode;
    }

    public void setPopupMessage(String popupMessage) {
        this.popupMessage = popupMessage;
    }

    public void setSingleMouseMode(boolean singleMouseMode) {
        this.singleMouseMode = singleMouseMode;
    }
    

    /**
     * Needs a renderer.
     */
    public void setSmoothing(int smoothingLevel) {
        rdr.setSmoothingLevel(smoothingLevel);
    }
    
    /**
     * Timer callback for the full-screen exit hint: redrawn on each of the first five ticks and
     * cleared on the sixth, when the timer stops and the release flags and count reset.
     */
    private class ExitKeyPainter implements ActionListener {
        
        private int count = 0;
        private String exitKey = "";

        public void actionPerformed(ActionEvent e) {
            repaint();

            if (count++ >= 5) {
                setPopupMessage(null);
                repaint();
                messagePainterTimer.stop();
                altReleased = false;
                ctrlReleased = false;
                count = 0;
            }
            else {
                setPopupMessage(T.__("Please press ") + exitKey + T.__(" to exit full screen mode"));
                repaint();
            }
        }

        public void setExitKey(String exitKey) {
            this.exitKey = exitKey;
        }
    }
}
