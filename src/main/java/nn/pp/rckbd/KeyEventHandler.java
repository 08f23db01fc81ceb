/*
 * Turns presses and releases from a hardware keyboard and an optional on-screen soft keyboard into
 * KeyboardEvent objects for registered listeners, using the key definitions of the current
 * KbdLayout. Hardware events enter through handleHardKbdEvent or handleHardKbdEventForMPC, which
 * track held and typed keys and then call pressed and released. Those calls may hold back a key 54
 * press in case a 55 or 57 press follows. internalPressed and released keep the table of held
 * modifiers, and setClicked builds each event code and notifies the listeners and the soft
 * keyboard. All state changes in pressed, internalPressed, released and the timer run under one
 * static lock.
 */
package nn.pp.rckbd;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;

import nn.pp.rc.GenericTimer;
import nn.pp.rc.Util;

public class KeyEventHandler {

    /**
     * Static, so every handler instance and its timer callback serialize on this single lock.
     */
    private static final Object classLock = new Object();
    
    private SoftKbd softkbd = null;
    /**
     * Key numbers held on the hardware keyboard, in press order; used to tell a first press from
     * auto-repeat and to detect a release that had no press.
     */
    private Vector hardkbd = new Vector();
    /**
     * Key numbers that produced a KEY_TYPED event, so that the KEY_RELEASED which follows can be
     * swallowed.
     */
    private TreeSet typedKey = new TreeSet();
   
    /**
     * Maps each held modifier's key number to ModifierOptions (its KeyDef and the source that
     * pressed it), and is handed to KeyDef.getKeyCode for every emitted code.
     */
    private Hashtable lastmodifiers;
    private Hashtable keydefs;
    private KbdLayout currentLayout = null;
    /**
     * Count of emitted codes 54 or 58 currently down, kept by setClicked; with both keys held it
     * is 2.
     */
    private int ctrl_counter = 0;
    /**
     * Scratch variable reused by the enumeration loops in released, setSoftKbdModifier and
     * getKeyString.
     */
    private Short modifierKey = new Short((short) 0);
    private Vector keyboardlisteners = new Vector();
    
    private GenericTimer timer;
    /**
     * True from a held-back hardware press of key 54 until the timer sends it or a 55/57 press
     * absorbs it.
     */
    private boolean ctrlPending;
    /**
     * Set when a pending 54 press was merged into a 57 press; while it is set, the 54 release is
     * dropped and the 55/57 release is sent as 57.
     */
    private boolean altgrFlag = false;
    
    /**
     * Sources are compared with equals, so any Boolean false counts as the hardware keyboard and
     * any true as the soft keyboard.
     */
    public static final Boolean KEYBOARD = new Boolean(false);
    public static final Boolean SOFTKEYBOARD = new Boolean(true);    

    public KeyEventHandler(KbdLayout layout) {
        super();
        lastmodifiers = new Hashtable(3);
        keydefs = new Hashtable();
        init(layout);
    }

    /**
     * Rebuilds the key number to KeyDef table only when a different layout object is passed, then
     * resets held modifiers and hands the layout to the soft keyboard. The delay timer is
     * recreated on every call.
     */
    public void init(KbdLayout layout) {

        if (currentLayout != layout) {
            currentLayout = layout;
            KeyDef[] keys = layout.getKeyDefs();
            keydefs.clear();

            for (int i = 0; i < keys.length; i++) {
                keydefs.put(new Short(keys[i].keynr), keys[i]);
            }
            resetAllModifiers();

            if (softkbd != null) {
                softkbd.setLayout(layout);
            }
        }

        // One-shot timer with a delay of 30 (GenericTimer units); when no 55/57 press arrived in
        // time, it finally sends the held-back 54 press.
        timer = new GenericTimer(30, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                synchronized (classLock) {
                    if (ctrlPending) {
                        ctrlPending = false;
                        internalPressed(new Short((short) 54), KEYBOARD);
                    } 
                }       
            }
        });
        timer.setRepeats(false);
        
    }

    public void addSoftKbdSupport(SoftKbd kbd) {
        softkbd = kbd;
    }

    public void removeSoftKbdSupport() {
        softkbd = null;
    }

    /**
     * For a hardware 54 press, starts the timer and returns without emitting. A hardware 55 or 57
     * press that arrives while 54 is pending replaces both with one 57 press and sets altgrFlag,
     * so 54 then 55 within the delay emits only 57. Further 55/57 presses while altgrFlag is set
     * are dropped.
     */
    public void pressed(Short keynr, Boolean fromkeyboard) {
        
        synchronized (classLock) {
            
            // If the timer is already running, a repeated 54 press skips this branch and is sent
            // through directly.
            if (keynr.intValue() == 54 && fromkeyboard.equals(KEYBOARD) && !timer.isRunning()) {
                timer.start();
                ctrlPending = true;
                
                return;
    
            } else if ((keynr.intValue() == 55 || keynr.intValue() == 57)  && fromkeyboard.equals(KEYBOARD)) {
                
                if (ctrlPending) {
                    keynr = new Short((short) 57);
                    timer.stop();
                    ctrlPending = false;
                    altgrFlag = true;
                } else if (altgrFlag) {
                    return;
                }
            } 
    
            internalPressed(keynr, fromkeyboard);
        }
    }
    
    /**
     * Ignores key numbers the layout does not define. A first modifier press is recorded with its
     * source and then emitted. A second press while the modifier is still recorded is handled
     * entirely in the modifier branch, which returns.
     */
    public void internalPressed(Short keynr, Boolean fromkeyboard) {
        synchronized (classLock) {
            
    
            KeyDef keydef = (KeyDef) keydefs.get(keynr);
    
            if (keydef == null) {
                return;
            }
            
            if (keydef.isModifier()) {
               
                
                //beim modifiern wird die herkunft des druckes unterschieden
                ModifierOptions mod;
                if (null != (mod = (ModifierOptions) lastmodifiers.get(keynr))) {
                    //modifier - fall
                    
                    if (fromkeyboard.equals(KEYBOARD)) {
                        // A repeated hardware press resends the press and marks the modifier as
                        // hardware-held; a permanent modifier is also dropped from the table,
                        // which toggles it off.
                        mod.source = fromkeyboard;
                        setClicked(keynr, true);
    
                        if (keydef.isPermanentModifier()) {
                            lastmodifiers.remove(keynr);
                        }
    
                    } else {
                        // A second soft-keyboard click toggles the modifier off: a permanent one
                        // is sent pressed once more, a non-permanent one is sent released, and
                        // both leave the table.
                        if (keydef.isPermanentModifier()) {
                            setClicked(keynr, true);
                        } else {
                        	setClicked(keynr, false);
                        }
    
                        lastmodifiers.remove(keynr);
                        
                        if (softkbd != null) {
                        	setSoftKbdModifier();
                        }
                    }
    
                    return;
    
                } else {
    
                    lastmodifiers.put(keynr, new ModifierOptions((KeyDef) keydefs
                            .get(keynr), fromkeyboard));
    
                    if (softkbd != null) {
                        setSoftKbdModifier();
                    }
                }
            }
            //trigger key event
            setClicked(keynr, true);
        }
    }

    /**
     * Emits a release for a known key number. Afterwards every non-permanent modifier latched from
     * the soft keyboard is released, so a soft modifier covers only the next key the user
     * releases.
     */
    public void released(Short keynr, Boolean fromkeyboard) {

        
        synchronized (classLock) {


            // Completes the merge done in pressed: the held-back 54 has no release to send, and
            // the 55/57 release becomes a 57 release.
            if (keynr.intValue() == 54 && altgrFlag && fromkeyboard.equals(KEYBOARD)) {
            	return;
            } else if ((keynr.intValue() == 55  || keynr.intValue() == 57)  && altgrFlag && fromkeyboard.equals(KEYBOARD)) {
                keynr = new Short((short) 57);
                altgrFlag = false;
            }
            
            KeyDef keydef = (KeyDef) keydefs.get(keynr);
    
            if (keydef == null) {
                return;
            }
    
            // Permanent modifiers stay in lastmodifiers after their release, so they stay in
            // effect until they are pressed again.
            if (keydef.isModifier() && !keydef.isPermanentModifier()) {
    
                // A soft-keyboard release leaves a non-permanent modifier latched and emits
                // nothing.
                if (fromkeyboard.equals(SOFTKEYBOARD)) {
                    return;
                }
    
                lastmodifiers.remove(keynr);
            }
    
            setClicked(keynr, false);
    
            Enumeration keys = lastmodifiers.keys();
            while (keys.hasMoreElements()) {
    
                modifierKey = (Short) keys.nextElement();
                ModifierOptions mod = (ModifierOptions) lastmodifiers.get(modifierKey);
    
                if (!mod.keydef.isPermanentModifier()) {
    
                    if (mod.source.equals(SOFTKEYBOARD)) {
                        setClicked(modifierKey, false);
                        lastmodifiers.remove(modifierKey);
                    }
                }
    
            }
    
            if (softkbd != null) {
                setSoftKbdModifier();
            }
        }
    }

    /**
     * For SUN_KEY_STOP, sends a release of the key translated from VK_PAUSE, then the stop press,
     * a press and release of the key translated from VK_A, and the stop release. For any other
     * key, releases the keys translated from left Ctrl, right Ctrl and left Alt, then releases
     * keynr through handleHardKbdEvent, which first synthesizes a press if the key was not held.
     * The translator ignores the KeyEvent id, so the type passed to each handle call alone decides
     * press or release.
     */
    public void sendSunSpecialKey(Short keynr, KeyEvent e, KeyTranslator trans) {
        if (keynr.equals(KbdLayout_sun.SUN_KEY_STOP)) {
            handleHardKbdEventForMPC(trans.translateKeyEvent(new KeyEvent(e
                    .getComponent(), KeyEvent.KEY_RELEASED, e.getWhen(), e
                    .getModifiers(), KeyEvent.VK_PAUSE, KeyEvent.CHAR_UNDEFINED)),
                    KeyEvent.KEY_RELEASED);
            handleHardKbdEventForMPC(keynr, KeyEvent.KEY_PRESSED);
            handleHardKbdEventForMPC(trans.translateKeyEvent(new KeyEvent(e
                    .getComponent(), KeyEvent.KEY_RELEASED, e.getWhen(), e
                    .getModifiers(), KeyEvent.VK_A,
                    KeyEvent.CHAR_UNDEFINED)), KeyEvent.KEY_PRESSED);
            handleHardKbdEventForMPC(trans.translateKeyEvent(new KeyEvent(e
                    .getComponent(), KeyEvent.KEY_RELEASED, e.getWhen(), e
                    .getModifiers(), KeyEvent.VK_A,
                    KeyEvent.CHAR_UNDEFINED)), KeyEvent.KEY_RELEASED);
            handleHardKbdEventForMPC(keynr, KeyEvent.KEY_RELEASED);
        } else {
            handleHardKbdEventForMPC(trans.translateKeyEvent(new KeyEvent(e
                    .getComponent(), KeyEvent.KEY_RELEASED, e.getWhen(), e
                    .getModifiers(), KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED,
                    KeyEvent.KEY_LOCATION_LEFT)), KeyEvent.KEY_RELEASED);
            handleHardKbdEventForMPC(trans.translateKeyEvent(new KeyEvent(e
                    .getComponent(), KeyEvent.KEY_RELEASED, e.getWhen(), e
                    .getModifiers(), KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED,
                    KeyEvent.KEY_LOCATION_RIGHT)), KeyEvent.KEY_RELEASED);
            handleHardKbdEventForMPC(trans.translateKeyEvent(new KeyEvent(e
                    .getComponent(), KeyEvent.KEY_RELEASED, e.getWhen(), e
                    .getModifiers(), KeyEvent.VK_ALT,
                    KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_LEFT)),
                    KeyEvent.KEY_RELEASED);
            handleHardKbdEvent(keynr, KeyEvent.KEY_RELEASED);
        }
    }

    public void handleHardKbdEvent(Short keynr, int eventtype) {
        switch (eventtype) {
        case KeyEvent.KEY_TYPED:
            caseKeyTyped(keynr);
            break;
        case KeyEvent.KEY_PRESSED:
            caseKeyPressed(keynr);
            break;
        case KeyEvent.KEY_RELEASED:
            caseKeyReleased(keynr);
            break;
        }
    }

    /**
     * A first press is recorded and sent. A repeat of a key already held is resent only for
     * non-modifier keys, so auto-repeat of a modifier emits nothing.
     */
    private void caseKeyPressed(Short keynr) {

        if (typedKey.contains(keynr)) {
            typedKey.remove(keynr);
        }

        if (!hardkbd.contains(keynr)) {
            hardkbd.addElement(keynr);
            pressed(keynr, KEYBOARD);
        } else {
            KeyDef kd = (KeyDef) keydefs.get(keynr);
            if (kd != null && !kd.isModifier() && !kd.isPermanentModifier()) {
                pressed(keynr, KEYBOARD);
            }
        }
    }

    /**
     * Swallows the release of a key marked as typed, because caseKeyTyped already released it. A
     * release with no recorded press gets a synthesized press first, so listeners always see a
     * pair.
     */
    private void caseKeyReleased(Short keynr) {

        if (typedKey.contains(keynr)) {
            typedKey.remove(keynr);
            return;
        }

        int i;
        if ((i = hardkbd.indexOf(keynr)) >= 0) {
            hardkbd.removeElementAt(i);
        } else {
            pressed(keynr, KEYBOARD);
        }

        released(keynr, KEYBOARD);
    }

    /**
     * Sends a full press and release for a typed key, pressing it only if it is not already held,
     * and marks the key so that the real KEY_RELEASED is swallowed.
     */
    private void caseKeyTyped(Short keynr) {

        if (!typedKey.contains(keynr)) {
            typedKey.add(keynr);
        }

        int i;
        if ((i = hardkbd.indexOf(keynr)) >= 0) {
            hardkbd.removeElementAt(i);
        } else {
            pressed(keynr, KEYBOARD);
        }
        released(keynr, KEYBOARD);
    }

    /**
     * Remaps navigation codes to numpad codes and returns unlisted codes unchanged. VK_ENTER gets
     * bit 0x100 set, giving 266, which the base KeyTranslator table maps to key number 98. On Mac,
     * VK_EQUALS becomes 317 (key number 132) and VK_CLEAR becomes 144 (key number 85).
     */
    public static int getNumpadKeys(int code) {

        switch (code) {
        case KeyEvent.VK_CLEAR:
            if (Util.isMac()) {
                code = 144;
            } else {
                code = KeyEvent.VK_NUMPAD5;
            }
            break;

        case KeyEvent.VK_DELETE:
            code = KeyEvent.VK_DECIMAL;
            break;

        case KeyEvent.VK_ENTER:
            code = KeyEvent.VK_ENTER | 0x100;
            break;

        case KeyEvent.VK_INSERT:
            code = KeyEvent.VK_NUMPAD0;
            break;
        case KeyEvent.VK_UP:
            code = KeyEvent.VK_NUMPAD8;
            break;
        case KeyEvent.VK_DOWN:
            code = KeyEvent.VK_NUMPAD2;
            break;
        case KeyEvent.VK_LEFT:
            code = KeyEvent.VK_NUMPAD4;
            break;
        case KeyEvent.VK_RIGHT:
            code = KeyEvent.VK_NUMPAD6;
            break;
        case KeyEvent.VK_PAGE_UP:
            code = KeyEvent.VK_NUMPAD9;
            break;
        case KeyEvent.VK_PAGE_DOWN:
            code = KeyEvent.VK_NUMPAD3;
            break;
        case KeyEvent.VK_HOME:
            code = KeyEvent.VK_NUMPAD7;
            break;
        case KeyEvent.VK_END:
            code = KeyEvent.VK_NUMPAD1;
            break;
        case KeyEvent.VK_EQUALS:
        	if (Util.isMac()) {
                code = KeyEvent.VK_EQUALS | 0x100;
            } else {
            	code = KeyEvent.VK_SUBTRACT;
            }
        }
        
        return code;
    }

    /**
     * Same dispatch as handleHardKbdEvent, except that releases go through caseKeyReleasedForMPC,
     * which never synthesizes a missing press.
     */
    public void handleHardKbdEventForMPC(Short keynr, int eventtype) {
        printDebug(keynr, eventtype);
        switch (eventtype) {
        case KeyEvent.KEY_TYPED:
            caseKeyTyped(keynr);
            break;
        case KeyEvent.KEY_PRESSED:
            caseKeyPressed(keynr);
            break;
        case KeyEvent.KEY_RELEASED:
            caseKeyReleasedForMPC(keynr);
            break;
        }
    }

    private void printDebug(Short aKey, int eventtype) {

        String event = eventtype == KeyEvent.KEY_PRESSED ? "PRESSED"
                : "RELEASED";
        String key = aKey.toString();

        switch (aKey.shortValue()) {
        case 54:
            key = "LCtrl";
            break;
        case 55:
            key = "LAlt";
            break;
        case 58:
            key = "RCtrl";
        }
    }
    
    /**
     * Removes the key from hardkbd before the typed check, so even a swallowed release leaves the
     * held list current; a release with no recorded press is sent on its own.
     */
    private void caseKeyReleasedForMPC(Short keynr) {
        int i;

        
        if ((i = hardkbd.indexOf(keynr)) >= 0) {
            hardkbd.removeElementAt(i);
        }

        if (typedKey.contains(keynr)) {
            typedKey.remove(keynr);
            return;
        }

        released(keynr, KEYBOARD);
    }
    
	/**
	 * Releases each held hardware key in press order, clears the list, then releases non-permanent
	 * modifiers while permanent ones stay latched. released does not modify hardkbd, so the index
	 * loop is stable.
	 */
	public void releaseAllKeys() {
		
    	for(int i = 0; i< hardkbd.size(); i++) {
    		released((Short) hardkbd.elementAt(i), KEYBOARD);
    	}
    	
    	hardkbd.removeAllElements();
    	
		resetModifiers((byte) 1);
	}    

    /**
     * keynr must be present in keydefs; the result also depends on the held modifiers, the
     * direction and the Ctrl count.
     */
    private int getKeyCode(Short keynr, boolean down) {
        return ((KeyDef) keydefs.get(keynr)).getKeyCode(lastmodifiers, down,
                ctrl_counter);
    }

    /**
     * The single place that emits: it computes the code, updates ctrl_counter, notifies listeners
     * in registration order, then mirrors the key state on the soft keyboard.
     */
    private void setClicked(Short keynr, boolean down) {

        // The Ctrl count compares codes with bit 15 and above masked off, so 54 or 58 with those
        // bits set still counts.
        int keycode = getKeyCode(keynr, down);

        //count pressed Ctrl keys (left 54, right 58)
        if ((keycode & 0x7fff) == 54
                || (keycode & 0x7fff) == 58) {
            if (down) {
                ctrl_counter++;
            } else {
                ctrl_counter--;
            }
        }

        KeyboardEvent evt = new KeyboardEvent(keycode);

        fireKeyboardEvent(evt);

        if (softkbd != null) {
            softkbd.setClicked(keynr, down);
        }
    }

    private void fireKeyboardEvent(KeyboardEvent evt) {
        for (int i = 0; i < keyboardlisteners.size(); i++) {
            ((KeyboardListener) keyboardlisteners.elementAt(i)).fired(evt);
        }
    }

    public KbdLayout getActualLayout() {
        return currentLayout;
    }

    /**
     * Releases non-permanent modifiers, then cancels the permanent ones, leaving lastmodifiers
     * empty.
     */
    public void resetAllModifiers() {
        resetModifiers((byte) 1);
        resetModifiers((byte) 3);
    }

    //NOTICE: resetTyp 1 =andere
    //resetTyp 3= permanente
    private void resetModifiers(byte resetTyp) {

        Enumeration en = lastmodifiers.keys();

        while (en.hasMoreElements()) {
            Short s = (Short) en.nextElement();
            KeyDef def = (KeyDef) keydefs.get(s);

            if (def.isPermanentModifier()) {
                if (resetTyp == 3) {
                    // A permanent modifier is cancelled by one more press and release, the same as
                    // pressing it again by hand.
                    setClicked(s, true);
                    setClicked(s, false);
                    lastmodifiers.remove(s);
                }
            } else {
                if (resetTyp == 1) {
                    setClicked(s, false);
                    lastmodifiers.remove(s);
                }
            }
        }

        if (softkbd != null) {
            setSoftKbdModifier();
        }

    }

    /**
     * Resets the soft keyboard to SHORTNOP, then passes each held modifier it has a mapping for to
     * changeModifier, in Hashtable enumeration order.
     */
    private void setSoftKbdModifier() {

        softkbd.changeModifier(KeyDef.SHORTNOP);

        if (!lastmodifiers.isEmpty()) {
            Enumeration en = lastmodifiers.keys();

            while (en.hasMoreElements()) {
                modifierKey = (Short) en.nextElement();

                if (softkbd.hasMapping(modifierKey)) {
                    softkbd.changeModifier(modifierKey);
                }
            }
        }
    }

    /**
     * Returns null without a soft keyboard. Otherwise it starts from the unmodified label, and
     * each held, mapped modifier with a non-null label replaces it, so with several modifiers the
     * last one enumerated wins.
     */
    public String getKeyString(Short keynr) {

        if (softkbd == null) {
            return null;
        }

        String retval = null;
        String test = softkbd.getKeyString(keynr, KeyDef.SHORTNOP);

        if (test != null) {
            retval = test;
        }

        if (!lastmodifiers.isEmpty()) {

            Enumeration en = lastmodifiers.keys();

            while (en.hasMoreElements()) {
                modifierKey = (Short) en.nextElement();

                if (softkbd.hasMapping(modifierKey)) {
                    test = softkbd.getKeyString(keynr, modifierKey);
                    if (test != null) {
                        retval = test;
                    }
                }
            }
        }

        return retval;
    }

    /**
     * Registration locks this instance, not classLock.
     */
    public synchronized void addKeyboardListener(KeyboardListener l) {
        keyboardlisteners.addElement(l);
    }

    public synchronized void removeKeyboardListener(KeyboardListener l) {
        keyboardlisteners.removeElement(l);
    }
}
