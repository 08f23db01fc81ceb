/*
 * Drives the soft keyboard through the Options menu of a console connected to a pc109 device: it
 * shows the keyboard, clicks keys by grid cell, changes the mapping and hides it. The clicks are
 * checked against the device's key lines in order, and the mapping against the label the keyboard
 * gives key 25. choose and click do their AWT work through invokeAndWait, so each returns only
 * after its events have been handled on the event thread.
 */
package nn.pp.rc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import nn.pp.rckbd.KeyDef;
import nn.pp.rckbd.SoftKbd;
import standin.DeviceRun;

/** Options > Soft Keyboard > Show, clicking keys, Mapping and Hide, on a pc109 device. */
class SoftKeyboardTest {

    @Test
    void showClickMapAndHide() throws Exception {
        try (DeviceRun device = new DeviceRun("-layout", "pc109")) {
            ServerConsoleFrame frame = Consoles.start(device, "-username", "admin", "-password", "secret");
            device.await("sent full update");
            ServerConsolePanelBase panel = Consoles.panel(frame);
            // optionmenu may still be null when the screen has arrived, so it is polled up to 100
            // times, every 100 ms.
            for (int i = 0; i < 100 && panel.optionmenu == null; i++) Thread.sleep(100);

            choose(panel, true, "Soft Keyboard", "Show");
            Window win = panel.getSoftkbdwin();
            assertTrue(win.isShowing());
            // The window takes the focus when shown, and the console lets go of all keys as it loses it.
            for (int i = 0; i < 50 && !win.isFocused(); i++) Thread.sleep(100);
            // An empty task returns only after every event queued before it, focus changes
            // included, has run.
            EventQueue.invokeAndWait(() -> { });
            // The soft keyboard is the window's first component.
            Component kbd = win.getComponent(0);

            click(kbd, 3, 3); // a, where pc109 has it
            click(kbd, 0, 4); // Shift, held for the next key
            // The Shift clicked before stays down, so this a falls between press 41 and release 41
            // in the list below.
            click(kbd, 3, 3);
            click(kbd, 0, 5); // Ctrl, Alt, Delete
            click(kbd, 2, 5);
            click(kbd, 17, 2);
            // Release 54 is the last key line expected, so the whole chord has arrived when it
            // appears.
            device.await("key release 54");
            // The filter keeps only the key lines, and the regex turns "... key press   29" into
            // "press 29". Ctrl, Alt and Delete are pressed in click order as 54, 55 and 78, and
            // released in reverse order.
            assertEquals(List.of("press 29", "release 29", "press 41", "press 29", "release 29", "release 41",
                "press 54", "press 55", "press 78", "release 78", "release 55", "release 54"),
                device.lines().stream().filter(l -> l.contains("] key "))
                    .map(l -> l.replaceAll(".*] key (\\w+) +", "$1 ")).collect(Collectors.toList()));

            // Key 25 is labelled "[" with the starting mapping, and "ü" once the German mapping
            // below is chosen.
            assertEquals("[", ((SoftKbd) kbd).getKeyString(new Short((short) 25), KeyDef.SHORTNOP));
            // The mapping entry is looked up by the locale's display name.
            choose(panel, true, "Soft Keyboard", "Mapping", Locale.GERMANY.getDisplayName());
            device.await("user property softkbd_mapping=de_DE");
            assertEquals("ü", ((SoftKbd) kbd).getKeyString(new Short((short) 25), KeyDef.SHORTNOP));

            choose(panel, false, "Soft Keyboard", "Show");
            // Deselecting Show hides the window and clears the panel's reference to it.
            assertNull(panel.getSoftkbdwin());
            assertTrue(!win.isShowing());
            Consoles.close(frame);
        }
    }

    /** Chooses the menu item under Options, as its user would. */
    private static void choose(ServerConsolePanelBase panel, boolean state, String... path) throws Exception {
        // item starts at the Options menu and each label moves it one level down, the last
        // matching entry winning. The final cast therefore needs the full path to exist.
        MenuItem item = panel.optionmenu;
        for (String label : path) {
            Menu menu = (Menu) item;
            for (int i = 0; i < menu.getItemCount(); i++) {
                if (menu.getItem(i).getLabel().equals(label)) item = menu.getItem(i);
            }
        }
        CheckboxMenuItem cb = (CheckboxMenuItem) item;
        // setState fires no ItemEvent by itself, so the event is dispatched by hand, on the event
        // thread, to reach the menu's listeners.
        EventQueue.invokeAndWait(() -> {
            cb.setState(state);
            cb.dispatchEvent(new ItemEvent(cb, ItemEvent.ITEM_STATE_CHANGED, cb,
                state ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
        });
    }

    /** Presses and lets go the mouse button on the grid cell (x, y) of the 24 cells wide pc109 keyboard. */
    private static void click(Component kbd, int x, int y) throws Exception {
        // The width is split into 24 square cells with one pixel left over, and px and py aim at a
        // cell's centre. For example, a width of 481 gives cells of 20 pixels, and cell (3, 3) is
        // hit at (70, 70).
        int cell = (kbd.getWidth() - 1) / 24, px = x * cell + cell / 2, py = y * cell + cell / 2;
        EventQueue.invokeAndWait(() -> {
            long now = System.currentTimeMillis();
            // The press and the release share one timestamp, making a single click.
            kbd.dispatchEvent(new MouseEvent(kbd, MouseEvent.MOUSE_PRESSED, now, 0, px, py, 1, false));
            kbd.dispatchEvent(new MouseEvent(kbd, MouseEvent.MOUSE_RELEASED, now, 0, px, py, 1, false));
        });
    }
}
