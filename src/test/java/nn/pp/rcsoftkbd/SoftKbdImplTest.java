/*
 * Checks how a soft keyboard from KbdFactory ties into a KeyEventHandler built for pc104. Its
 * labels reach the handler only while its window is displayable, and they follow the local Shift.
 * Setting a layout by name rebuilds both the handler and the keyboard.
 */
package nn.pp.rcsoftkbd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import nn.pp.rckbd.KbdFactory;
import nn.pp.rckbd.KeyEventHandler;
import nn.pp.rckbd.SoftKbd;

/** The soft keyboard's hold on the KeyEventHandler, and its layout. */
class SoftKbdImplTest {

    private static final Short A = new Short((short) 29);

    private static KeyEventHandler handler() {
        return new KeyEventHandler(KbdFactory.getInstance().getKbdLayout("pc104"));
    }

    @Test
    void takesTheHandlersKeysWhileItsWindowIsDisplayable() {
        KeyEventHandler keh = handler();
        // Before the window is displayable, the handler has no label for key A.
        SoftKbd kbd = KbdFactory.getInstance().getSoftKbd(keh, Locale.US, "", true);
        assertNull(keh.getKeyString(A));
        Frame owner = new Frame();
        Window win = kbd.getAsWindow(owner);
        // addNotify makes the window displayable without showing it, which is enough for the
        // keyboard to take the handler's keys.
        win.addNotify();
        assertEquals("a", keh.getKeyString(A));
        // A local Shift press, given to the handler as hardware key 41, turns the label upper
        // case.
        keh.handleHardKbdEvent(new Short((short) 41), KeyEvent.KEY_PRESSED); // the local Shift
        assertEquals("A", keh.getKeyString(A));

        win.setVisible(true);
        win.dispatchEvent(new WindowEvent(win, WindowEvent.WINDOW_CLOSING));
        assertFalse(win.isVisible());
        // Closing only hides the window, which stays displayable, so the handler keeps both the
        // labels and the held Shift.
        assertEquals("A", keh.getKeyString(A));
        win.dispose();
        // Disposing makes the window undisplayable, and the keyboard's labels leave the handler
        // with it.
        assertNull(keh.getKeyString(A));
        owner.dispose();
    }

    @Test
    void aLayoutByNameReinitialisesTheHandler() {
        KeyEventHandler keh = handler();
        SoftKbdImpl kbd = (SoftKbdImpl) KbdFactory.getInstance().getSoftKbd(keh, Locale.US, "", true);
        int width = kbd.getPreferredSize().width;
        kbd.setLayout("pc109");
        // The layout is set by the name "pc109", but the handler's layout reports its name as
        // "109pc".
        assertEquals("109pc", keh.getActualLayout().getName());
        // A wider preferred size shows the keyboard's own key layout changed as well.
        assertTrue(kbd.getPreferredSize().width > width);
    }
}
