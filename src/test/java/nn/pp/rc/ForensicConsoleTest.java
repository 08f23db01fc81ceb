/*
 * Runs forensic consoles and session replays against the test device, checking both the device's
 * log and what the forensic panel shows. Each test starts consoles with Consoles.start and gets
 * the panel through forensicPanel, then polls with until: awaitEvent waits for text in the panel's
 * event list, and label waits for a status label. find walks the component tree depth first and
 * backs every lookup, and click sends an action event straight to a labelled button.
 */
package nn.pp.rc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Label;
import java.awt.List;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

import standin.DeviceRun;

/** The forensic console (nn.pp.sara.SasForensicPanel) and session replay against the stand-in device. */
class ForensicConsoleTest {

    @Test
    void forensicConsolesShowTheDevicesSasEventsFilteredByTheirKeyboardChoice() throws Exception {
        try (DeviceRun device = new DeviceRun()) {
            ServerConsoleFrame full = Consoles.start(device, "-username", "admin", "-password", "secret",
                "-FORENSIC_CONSOLE", "yes");
            ForensicPanel fullPanel = forensicPanel(full);
            // The first console sees its own login marked as this console before the second one
            // starts, so the later events can be told apart by console number.
            awaitEvent(fullPanel, "(this console)");
            ServerConsoleFrame noKbd = Consoles.start(device, "-username", "admin", "-password", "secret",
                "-FORENSIC_CONSOLE", "yes", "-FORENSIC_NOKBD", "yes");
            ForensicPanel noKbdPanel = forensicPanel(noKbd);
            awaitEvent(fullPanel, "Login: admin from 127.0.0.1");
            awaitEvent(noKbdPanel, "(this console)");
            // Only the second console, started with FORENSIC_NOKBD, types a key; the device logs
            // it and the first console's panel lists it as an event of console 2.
            Consoles.type(noKbd, KeyEvent.VK_A, 'a');
            device.await("c2] key press   29");
            awaitEvent(fullPanel, "[2]  Key 29");
            Component canvas = Consoles.panel(noKbd).console;
            // A mouse move on the canvas yields a Mouse event, which lets the next check show that
            // the no-keyboard panel receives events yet lists no Key entry.
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, 50, 60, 0, false));
            awaitEvent(noKbdPanel, "Mouse at");
            assertFalse(Arrays.stream(find(noKbdPanel, List.class, l -> true).getItems()).anyMatch(s -> s.contains("Key")));
            Consoles.close(noKbd);
            // Closing the second console produces its logout in the first console's panel.
            awaitEvent(fullPanel, "[2]  Logout");
            ImageButton button = Consoles.panel(full).btnForensic; // hides and shows the panel
            // The button must be showing before it takes the mouse release that toggles the panel.
            until(button::isShowing, "the forensic button");
            button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 5, 5, 1, false));
            until(() -> !fullPanel.isShowing(), "the panel hidden");
            Consoles.close(full);
        }
    }

    @Test
    void aReplaysControlsReachTheDeviceAndItsStateComesBack() throws Exception {
        try (DeviceRun device = new DeviceRun()) {
            ServerConsoleFrame frame = Consoles.start(device, "-username", "admin", "-password", "secret",
                "-REPLAY_SESSION", "42");
            // The device logs the session number it received, here the 42 passed as
            // REPLAY_SESSION.
            device.await("replay parameters: recorded session 42");
            ForensicPanel panel = forensicPanel(frame);
            until(() -> label(panel, "Recorded: KVM stand-in") != null, "the session information");
            until(() -> label(panel, "Playing") != null, "the player state");
            click(panel, "Pause");
            device.await("replay pause");
            until(() -> label(panel, "Paused") != null, "the paused state");
            Choice speed = find(panel, Choice.class, c -> true);
            // Choice.select does not notify item listeners, so the test dispatches the ItemEvent
            // itself to make the console send the new speed.
            speed.select("200%");
            speed.dispatchEvent(new ItemEvent(speed, ItemEvent.ITEM_STATE_CHANGED, "200%", ItemEvent.SELECTED));
            device.await("replay speed 200%");
            Scrollbar position = find(panel, Scrollbar.class, s -> true);
            // The scrollbar's value 30 is expected to show as 0:30 of the two-minute recording
            // once the device confirms the seek.
            position.dispatchEvent(new AdjustmentEvent(position, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED,
                AdjustmentEvent.TRACK, 30));
            device.await("replay seek to");
            until(() -> label(panel, "0:30 / 2:00") != null, "the position after the seek");
            click(panel, "Stop");
            // Stop is expected both to change the state label and to move the position back to
            // 0:00.
            until(() -> label(panel, "Stopped") != null && label(panel, "0:00 / 2:00") != null, "the stopped state");
            Consoles.close(frame);
        }
    }

    @Test
    void aReplayWithCimAndTimesOn0121Plays() throws Exception {
        try (DeviceRun device = new DeviceRun("-version", "01.21")) {
            // The current time is cut to whole seconds and moved back two hours: 10,000,500 ms
            // becomes 10,000,000 and then 2,800,000. The window is 60000 ms long, and both ends
            // are multiplied by 1000 before being passed.
            long start = System.currentTimeMillis() / 1000 * 1000 - 7200000;
            ServerConsoleFrame frame = Consoles.start(device, "-username", "admin", "-password", "secret",
                "-REPLAY_START", String.valueOf(start * 1000), "-REPLAY_END", String.valueOf((start + 60000) * 1000),
                "-REPLAY_CIM", "7");
            device.await("replay parameters: CIM 7");
            ForensicPanel panel = forensicPanel(frame);
            // The login comes from the recorded session, not from this test's own console.
            awaitEvent(panel, "Login: operator from 192.0.2.15");
            Consoles.close(frame);
        }
    }

    @Test
    void aReplayWithoutItsParametersEndsInTheCodesMessage() throws Exception {
        // The device is told to expect a replay while the console gets no replay parameters, so
        // the connection ends with the message checked below.
        try (DeviceRun device = new DeviceRun("-replay", "yes")) {
            ServerConsoleFrame frame = Consoles.start(device, "-username", "admin", "-password", "secret");
            device.await("no replay parameters");
            ServerConsolePanelBase panel = Consoles.panel(frame);
            until(() -> panel.stateline.getText().contains("No replay parameters found!"), "the message");
            // With no replay parameters no forensic panel is made.
            assertTrue(panel.forensicPanel == null);
            frame.dispose();
        }
    }

    private static ForensicPanel forensicPanel(ServerConsoleFrame frame) {
        ServerConsolePanelBase panel = Consoles.panel(frame);
        // The panel is made after the connection, so the field is polled rather than read at once.
        until(() -> panel.forensicPanel != null, "a forensic panel");
        // The class is checked by name only.
        assertTrue(panel.forensicPanel.getClass().getName().equals("nn.pp.sara.SasForensicPanel"));
        return panel.forensicPanel;
    }

    private static void awaitEvent(ForensicPanel panel, String text) {
        // The event list is looked up once, before polling, so it must already exist; if find
        // returns null, the first poll throws at once instead of waiting.
        List events = find(panel, List.class, l -> true);
        until(() -> Arrays.stream(events.getItems()).anyMatch(s -> s.contains(text)), "event '" + text + "'");
    }

    private static void click(ForensicPanel panel, String label) {
        Button b = find(panel, Button.class, x -> x.getLabel().equals(label));
        // The event is dispatched on the calling thread, with the button's label as the action
        // command.
        b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, label));
    }

    private static Label label(ForensicPanel panel, String text) {
        // Returns null while no label contains the text, which lets callers use it as the
        // condition for until.
        return find(panel, Label.class, l -> l.getText().contains(text));
    }

    /** The first component of the type in the container's tree that matches, or null. */
    private static <T extends Component> T find(Container c, Class<T> type, Predicate<T> match) {
        // A child is tested before its own children, so a matching container wins over matches
        // inside it.
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && match.test(type.cast(child))) return type.cast(child);
            if (child instanceof Container) {
                T found = find((Container) child, type, match);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void until(BooleanSupplier condition, String what) {
        // 200 polls 100 ms apart give the condition about 20 seconds.
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure rather than being swallowed.
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("never saw " + what);
    }
}
