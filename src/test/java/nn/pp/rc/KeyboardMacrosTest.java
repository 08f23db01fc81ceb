/*
 * Tests the keyboard macro manager, the macro editor and the hot keys of one KX2 console, checking
 * what the device logs and what the parser stores. The device, applet host, console panel and
 * parser are static and shared by all tests; after each test, closeDialogsAndForgetMacros disposes
 * every dialog and empties the macro list, both in storage and on the console, so no test depends
 * on another's macros. Buttons and menu items are worked through Consoles.activate, so a modal
 * dialog they open is already up on return. Key results are read with keys, which counts only
 * device lines after a mark taken before the action.
 */
package nn.pp.rc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import nn.pp.ext.ExtensionFactory;
import nn.pp.ext.macro.IMacro;
import nn.pp.ext.macro.IMacroParser;
import nn.pp.ext.macro.Macro;
import nn.pp.ext.macro.MacroFactory;
import nn.pp.ext.macro.MacroFactoryTest;
import standin.AppletHost;
import standin.DeviceRun;

/**
 * Keyboard macros of the KX2 console, run from its menu and the canvas (JAC mode through the
 * applet host, against a stand-in device with the pc109 layout, which has the Korean and Japanese
 * keys). The macros are stored under the test prefs root the pom sets.
 */
class KeyboardMacrosTest {
    private static DeviceRun device;
    private static AppletHost host;
    private static ServerConsolePanelBase panel;
    /**
     * Obtained once from the factory's instance; tests create and delete macros through it
     * directly, without the dialogs.
     */
    private static final IMacroParser parser = MacroFactory.getInstance().getMacroParser();

    @BeforeAll
    static void openConsole() throws Exception {
        device = new DeviceRun("-layout", "pc109");
        // InFrame=yes and the KX2 product type are passed as applet parameters to the host.
        host = new AppletHost(new String[] {"HOST=127.0.0.1", "PORT=" + device.port, "username=admin",
            "password=secret", "PRODUCT_TYPE=KX2", "InFrame=yes"});
        host.show();
        // The console on port 1, channel Server1, is the one every test but the keyboard type test
        // uses.
        panel = connect(1, "Server1");
    }

    @AfterAll
    static void closeConsole() {
        // The applet is ended before the device is closed, so the console does not outlive its
        // device.
        Consoles.closeHost(host);
        device.close();
    }

    @AfterEach
    void closeDialogsAndForgetMacros() throws Exception {
        // Dialogs are disposed on the event thread and waited for, so none is left open when the
        // next test looks for its own.
        EventQueue.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) if (w instanceof Dialog) w.dispose();
        });
        // Each macro is deleted and the empty list is saved, so the stored macros start empty for
        // the next test.
        for (Object m : parser.getKeyboardMacros()) parser.deleteKeyboardMacro((IMacro) m);
        parser.saveKeyboardMacro();
        // The console's canvas is also handed an empty list, so hot keys and menu items from this
        // test go away.
        EventQueue.invokeAndWait(() -> panel.console.updateMacros(new ArrayList()));
    }

    @Test
    void managerAddsRunsModifiesAndRemovesAMacroAndSavesItOnClose() throws Exception {
        ShowMacroPanel manager = openManager(panel);
        Consoles.activate(Consoles.button(manager, "Add"));
        MacroConfigPanel editor = manager.mp;
        // The name field is the editor's first TextField and the hot key choice is its first
        // Choice.
        Consoles.component(editor, TextField.class, 0).setText("Shift A");
        Consoles.component(editor, Choice.class, 0).select("CTRL+ALT+1");
        // Left Shift is pressed around A so the sequence holds four steps, with Shift held the
        // whole time.
        press(editor, "Left Shift");
        press(editor, "A");
        release(editor, "A");
        release(editor, "Left Shift");
        Consoles.activate(Consoles.button(editor, "OK"));
        java.awt.List list = Consoles.component(manager, java.awt.List.class, 0);
        assertEquals(List.of("Shift A"), Arrays.asList(list.getItems()));

        select(list, "Shift A");
        // The device's line count is taken before the run, so keys looks only at messages the run
        // causes.
        int mark = device.lines().size();
        Consoles.activate(Consoles.button(manager, "Run Macro"));
        // The editor's Left Shift and A reach the device as 41 and 29, in the order they were
        // recorded.
        assertEquals(List.of("press 41", "press 29", "release 29", "release 41"), keys(mark, 4, "41|29"));

        Consoles.activate(Consoles.button(manager, "Modify"));
        Consoles.component(manager.mp, TextField.class, 0).setText("Shift A2");
        Consoles.activate(Consoles.button(manager.mp, "OK"));
        assertEquals(List.of("Shift A2"), Arrays.asList(list.getItems()));
        mark = device.lines().size();
        // Modify keeps the selection on the macro it changed, so Run Macro needs no new select.
        Consoles.activate(Consoles.button(manager, "Run Macro"));   // the modified macro stays selected
        assertEquals(List.of("press 41", "press 29", "release 29", "release 41"), keys(mark, 4, "41|29"));
        Consoles.activate(Consoles.button(manager, "Close"));
        // The stored form is name, sequence and hot key joined by bars; the CTRL+ALT+1 choice is
        // stored as 1, and Left Shift and A are stored as 4 and 57.
        assertEquals(List.of("Shift A2|p 4&&p 57&&r 57&&r 4|1"), MacroFactoryTest.stored());

        manager = openManager(panel);
        list = Consoles.component(manager, java.awt.List.class, 0);
        select(list, "Shift A2");
        Consoles.activate(Consoles.button(manager, "Remove"));
        // The confirm dialog is answered Yes; only the first line of its message is compared.
        assertEquals("You have chosen to delete macro \"Shift A2\".", answer("Yes").split("\n")[0]);
        assertEquals(0, list.getItemCount());
        // With the list empty nothing is selected, so none of the buttons that need a selection
        // stays enabled.
        assertFalse(Consoles.button(manager, "Remove").isEnabled() || Consoles.button(manager, "Run Macro").isEnabled()
            || Consoles.button(manager, "Modify").isEnabled());
        Consoles.activate(Consoles.button(manager, "Close"));
        assertEquals(List.of(), MacroFactoryTest.stored());
    }

    @Test
    void menuItemAndCtrlLeftAltDigitRunTheMacroWithThatHotKey() throws Exception {
        // Shift A gets hot key 2, which the Ctrl and left Alt with 2 typed below must run; Hangul
        // A gets -1.
        Macro shiftA = macro("Shift A", "p 4&&p 57&&r 57&&r 4", 2);
        Macro hangulA = macro("Hangul A", "p 115&&r 115&&p 57&&r 57", -1);
        parser.createKeyboardMacro(shiftA);
        parser.createKeyboardMacro(hangulA);
        EventQueue.invokeAndWait(() -> panel.addHotKeys(hangulA));

        // A fresh mark is taken before each action, so the checks stay apart even though the
        // device log keeps growing.
        int mark = device.lines().size();
        Consoles.activate(menuItem(panel, "Shift A"));
        assertEquals(List.of("press 41", "press 29", "release 29", "release 41"), keys(mark, 4, "41|29"));

        mark = device.lines().size();
        Consoles.typeCtrlLeftAlt(panel.console, KeyEvent.VK_2, '2');
        assertEquals(List.of("press 41", "press 29", "release 29", "release 41"), keys(mark, 4, "41|29"));

        // a removed macro's hot key no longer runs it; the US keyboard has no Hangul key, so only
        // the A of "Hangul A" is sent
        parser.deleteKeyboardMacro(shiftA);
        EventQueue.invokeAndWait(() -> panel.removeKeys(shiftA));
        mark = device.lines().size();
        Consoles.typeCtrlLeftAlt(panel.console, KeyEvent.VK_2, '2');
        Consoles.activate(menuItem(panel, "Hangul A"));
        // The filter also takes 41 and 115, so a stray Shift from the removed macro or a Hangul
        // key message would show up in the list and fail the comparison.
        assertEquals(List.of("press 29", "release 29"), keys(mark, 2, "41|29|115"));
        // Deleting the macro also removed its menu item.
        assertNull(menuItem(panel, "Shift A"));
    }

    @Test
    void hangulAndJapanRoMacrosComeWithKeyboardTypes5And1() throws Exception {
        try {
            // Keyboard type 5 is set before connecting, because the new console is expected to
            // offer the Hangul macro and type 1 the Japan Ro macro.
            ExtensionFactory.getInstance().getApplicationPreferences().setKeyboardType(5);
            ServerConsolePanelBase korean = connect(2, "Server2");
            Consoles.await("Hangul macro", () -> menuItem(korean, "Hangul"));
            int mark = device.lines().size();
            Consoles.activate(menuItem(korean, "Hangul"));
            // The Hangul macro reaches the device as a press and a release of key 115.
            assertEquals(List.of("press 115", "release 115"), keys(mark, 2, "115"));

            ExtensionFactory.getInstance().getApplicationPreferences().setKeyboardType(1);
            ServerConsolePanelBase japanese = connect(3, "Server3");
            Consoles.await("Japan Ro macro", () -> menuItem(japanese, "Japan Ro"));
            mark = device.lines().size();
            Consoles.activate(menuItem(japanese, "Japan Ro"));
            assertEquals(List.of("press 114", "release 114"), keys(mark, 2, "114"));
        } finally {
            // The type is set back to 0 and consoles 2 and 3 are disconnected even when a check
            // fails, so later tests find only the first console.
            ExtensionFactory.getInstance().getApplicationPreferences().setKeyboardType(0);
            host.pageScript(new BufferedReader(new StringReader("disconnect 2\ndisconnect 3\n")));
        }
    }

    @Test
    void editorRefusesAMacroWithoutNameSequenceOrReleases() throws Exception {
        ShowMacroPanel manager = openManager(panel);
        Consoles.activate(Consoles.button(manager, "Add"));
        MacroConfigPanel editor = manager.mp;
        Consoles.activate(Consoles.button(editor, "OK"));
        // With the name empty and no keys recorded, the name check comes first.
        assertEquals("The macro must have a name", answer("OK"));

        Consoles.component(editor, TextField.class, 0).setText("X");
        Consoles.activate(Consoles.button(editor, "OK"));
        assertEquals("Empty keyboard macro cannot be saved", answer("OK"));

        press(editor, "A");
        Consoles.activate(Consoles.button(editor, "OK"));
        // A pressed key that is never released keeps the macro from being saved.
        assertEquals("All keys must be released before the macro can be saved", answer("OK"));

        // a blank name passes the dialog's check; the parser refuses it, the console's status
        // line tells why, and the dialog stays open
        release(editor, "A");
        // A is released first so that only the blank name is left to refuse.
        Consoles.component(editor, TextField.class, 0).setText("  ");
        Consoles.activate(Consoles.button(editor, "OK"));
        assertEquals("A keyboard macro must have a name", panel.stateline.getText());
        assertTrue(editor.getMacroDialog().isVisible());
        // Nothing reached the manager's list or the parser.
        assertEquals(0, Consoles.component(manager, java.awt.List.class, 0).getItemCount());
        assertEquals(List.of(), parser.getKeyboardMacros());
    }

    @Test
    void editorOffersOnlyFreeHotKeysAndRefusesATakenName() throws Exception {
        // One takes hot key 1, and Two, with -1, takes none, so only CTRL+ALT+1 should be missing
        // from the choice below.
        parser.createKeyboardMacro(macro("One", "p 57&&r 57", 1));
        parser.createKeyboardMacro(macro("Two", "p 58&&r 58", -1));
        ShowMacroPanel manager = openManager(panel);
        Consoles.activate(Consoles.button(manager, "Add"));
        List<String> offered = items(Consoles.component(manager.mp, Choice.class, 0));
        assertFalse(offered.contains("CTRL+ALT+1"));
        assertTrue(offered.contains("CTRL+ALT+2"));
        Consoles.activate(Consoles.button(manager.mp, "Cancel"));

        select(Consoles.component(manager, java.awt.List.class, 0), "One");
        Consoles.activate(Consoles.button(manager, "Modify"));
        MacroConfigPanel editor = manager.mp;
        // Modify shows the macro's own hot key, although other macros may not take it.
        assertEquals("CTRL+ALT+1", Consoles.component(editor, Choice.class, 0).getSelectedItem());
        Consoles.component(editor, TextField.class, 0).setText("Two");
        Consoles.activate(Consoles.button(editor, "OK"));
        assertEquals("A macro with the same name already exists.", answer("OK").split("\n")[0]);
        // The rename was refused, so both macros keep their names and their order.
        assertEquals(List.of("One", "Two"), names(parser.getKeyboardMacros()));
    }

    @Test
    void editorButtonsWaitForASelection() throws Exception {
        ShowMacroPanel manager = openManager(panel);
        Consoles.activate(Consoles.button(manager, "Add"));
        MacroConfigPanel editor = manager.mp;
        press(editor, "A");
        // The second Choice picks the category of keys the press list shows.
        Choice category = Consoles.component(editor, Choice.class, 1);
        EventQueue.invokeAndWait(() -> {
            category.select("Letters");
            category.dispatchEvent(new ItemEvent(category, ItemEvent.ITEM_STATE_CHANGED, "Letters", ItemEvent.SELECTED));
        });
        // The category change leaves no key selected, and the test expects Press Key to wait until
        // one is picked.
        assertFalse(Consoles.button(editor, "Press Key").isEnabled());

        press(editor, "B");
        // The editor's third List is the recorded sequence; the first two list the keys to press
        // and to release.
        java.awt.List sequence = Consoles.component(editor, java.awt.List.class, 2);
        select(sequence, "PRESS B");
        Consoles.activate(Consoles.button(editor, "Remove"));
        assertEquals(List.of("PRESS A"), Arrays.asList(sequence.getItems()));
        // After the removal no step is selected, so the buttons that move a step are disabled too.
        assertFalse(Consoles.button(editor, "^").isEnabled() || Consoles.button(editor, "v").isEnabled());
    }

    // --- the console as its user reaches it

    private static ServerConsolePanelBase connect(int port, String channel) throws Exception {
        // The host's page script connects the given port to the channel as a page would.
        host.pageScript(new BufferedReader(new StringReader("connect " + port + " " + channel + " VM ccc\n")));
        // the KX2 console names the channel in its title once it is connected
        return Consoles.await(channel + " console", () -> {
            // The applet keeps one loader for each port, so the console for this port is found
            // under that port as an Integer.
            RemoteConsoleLoader loader = (RemoteConsoleLoader) host.applet.getLoaderList().get(Integer.valueOf(port));
            // Returns null until the frame exists and has the connected title, which keeps
            // Consoles.await polling.
            return loader != null && loader.scframe != null && loader.scframe.getTitle().startsWith(channel + " - ")
                ? loader.getScPanel() : null;
        });
    }

    /** An item of the console's Keyboard menu, or null. */
    private static MenuItem menuItem(ServerConsolePanelBase p, String label) {
        try {
            // The Keyboard menu is only in a private field, so it is read by reflection; a null
            // menu gives null, as a missing label does.
            Field f = ServerConsolePanelBase.class.getDeclaredField("keybdMenu");
            f.setAccessible(true);
            Menu menu = (Menu) f.get(p);
            for (int i = 0; menu != null && i < menu.getItemCount(); i++) {
                if (label.equals(menu.getItem(i).getLabel())) return menu.getItem(i);
            }
            return null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Keyboard > Keyboard Macros...: the manager in its dialog. */
    private static ShowMacroPanel openManager(ServerConsolePanelBase p) throws Exception {
        Consoles.activate(menuItem(p, "Keyboard Macros..."));
        return Consoles.await("Keyboard Macros dialog", () -> {
            for (Window w : Window.getWindows()) {
                // The manager is the first component of a visible OptionDialog; other dialogs are
                // passed over.
                if (w instanceof OptionDialog && w.isVisible() && ((OptionDialog) w).getComponentCount() > 0
                        && ((OptionDialog) w).getComponent(0) instanceof ShowMacroPanel) {
                    return (ShowMacroPanel) ((OptionDialog) w).getComponent(0);
                }
            }
            return null;
        });
    }

    private static void select(java.awt.List list, String item) throws Exception {
        int i = Arrays.asList(list.getItems()).indexOf(item);
        // A missing item fails here, naming the list's items, before any event is sent.
        assertTrue(i >= 0, item + " not in " + Arrays.asList(list.getItems()));
        EventQueue.invokeAndWait(() -> {
            list.select(i);
            // List.select does not notify item listeners, so the ItemEvent with the index is
            // dispatched too, all on the event thread, and the call waits until the buttons have
            // reacted.
            list.dispatchEvent(new ItemEvent(list, ItemEvent.ITEM_STATE_CHANGED, Integer.valueOf(i), ItemEvent.SELECTED));
        });
    }

    private static void press(MacroConfigPanel editor, String key) throws Exception {
        // The first List offers the keys to press and the second the keys that can be released.
        select(Consoles.component(editor, java.awt.List.class, 0), key);
        Consoles.activate(Consoles.button(editor, "Press Key"));
    }

    private static void release(MacroConfigPanel editor, String key) throws Exception {
        select(Consoles.component(editor, java.awt.List.class, 1), key);
        Consoles.activate(Consoles.button(editor, "Release Key"));
    }

    /** Answers the open message dialog with the button and returns its message. */
    private static String answer(String buttonLabel) throws Exception {
        ConfirmDialog d = Consoles.await("message dialog", () -> {
            // The first visible ConfirmDialog is taken; a second one open at the same time would
            // not be read.
            for (Window w : Window.getWindows()) if (w instanceof ConfirmDialog && w.isVisible()) return (ConfirmDialog) w;
            return null;
        });
        List<String> lines = new ArrayList<>();
        // The labels are read before the button is pressed, since the dialog may be gone
        // afterwards; each label becomes one line of the returned message.
        for (Component c : Consoles.all(d)) if (c instanceof Label) lines.add(((Label) c).getText());
        Consoles.activate(Consoles.button(d, buttonLabel));
        return String.join("\n", lines);
    }

    /** Ctrl and left Alt held while the key is typed on the canvas. */

    // --- what the device received and what is stored

    /**
     * Waits for count key messages of the given key numbers (a regex alternation) that the device
     * printed after line mark, and returns them as "press N" / "release N", in order.
     */
    private static List<String> keys(int mark, int count, String numbers) {
        // The pattern is anchored at the line's end, so "41|29" finds "press 29" in a line ending
        // in "] key press   29" but nothing in a line ending in 291; the spaces before the number
        // may be any run of whitespace.
        Pattern p = Pattern.compile("\\] key (press|release)\\s+(" + numbers + ")$");
        return Consoles.await(count + " keys " + numbers, () -> {
            List<String> all = device.lines(), found = new ArrayList<>();
            for (String line : all.subList(mark, all.size())) {
                Matcher m = p.matcher(line);
                if (m.find()) found.add(m.group(1) + " " + m.group(2));
            }
            // Null keeps Consoles.await polling until there are enough messages; everything found
            // is returned, so extra matching messages make the caller's equality check fail.
            return found.size() >= count ? found : null;
        });
    }

    // --- small helpers

    private static Macro macro(String name, String sequence, int hotKey) {
        // Builds a macro without the editor, in the sequence form the parser stores.
        Macro m = new Macro();
        m.setName(name);
        m.setSequence(sequence);
        m.setHotKey(hotKey);
        return m;
    }

    /**
     * Names are kept in the order the parser returns its macros.
     */
    private static List<String> names(java.util.List macros) {
        List<String> result = new ArrayList<>();
        for (Object m : macros) result.add(((IMacro) m).getName());
        return result;
    }

    private static List<String> items(Choice c) {
        List<String> result = new ArrayList<>();
        // Returns the choice's entries in their shown order.
        for (int i = 0; i < c.getItemCount(); i++) result.add(c.getItem(i));
        return result;
    }
}
