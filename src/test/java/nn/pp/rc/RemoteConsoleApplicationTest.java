/*
 * Starts the console application through Consoles against a device process from DeviceRun, and
 * checks each step in the lines the device prints. These steps are login, the first full screen
 * update, keys, mouse moves and sync, the local keyboard mapping, session-ID login and a refused
 * password. Each test blocks on a device line before its next action, so an action starts only
 * once the device has logged the step before it. Each test closes or disposes its frame before the
 * device process is destroyed at the end of its try block.
 */
package nn.pp.rc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.Menu;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import standin.DeviceRun;

/** The console application logs in, shows the device's screen, takes keys and the mouse. */
class RemoteConsoleApplicationTest {

    @Test
    void logsInShowsTheScreenAndSendsKeys() throws Exception {
        try (DeviceRun device = new DeviceRun()) {
            ServerConsoleFrame frame = Consoles.start(device, "-username", "admin", "-password", "secret");
            // The line carries the MD5 method, the user and the connection flags, so the login's
            // content is checked and not only that it succeeded.
            device.await("login MD5, user 'admin', connection flags 0x0: accepted");
            device.await("sent full update 800x600");
            Consoles.type(frame, KeyEvent.VK_A, 'a');
            // Both the press and the release of the number the device logs for the typed a must
            // arrive.
            device.await("key press   29");
            device.await("key release 29");
            // Options > Local Keyboard: its list holds "sun" beside the locales
            ServerConsolePanelBase panel = Consoles.connected(frame);
            // Choosing "sun" makes the console send it to the device as the user property
            // localkbd_mapping.
            Consoles.choose(panel, "Local Keyboard", "sun");
            device.await("user property localkbd_mapping=sun");
            Menu local = (Menu) Consoles.item(panel, "Local Keyboard");
            // Only the "sun" entry may be checked and every other entry of the menu must be
            // unchecked, so the menu acts as a single choice.
            for (int i = 0; i < local.getItemCount(); i++)
                assertEquals(local.getItem(i).getLabel().equals("sun"), ((CheckboxMenuItem) local.getItem(i)).getState());
            // A key typed after the mapping change still has to reach the device; its release is
            // logged as 47.
            Consoles.type(frame, KeyEvent.VK_B, 'b');
            device.await("key release 47");
            Consoles.close(frame);
            // Closing the frame must end the device connection, which the device logs as
            // disconnected.
            device.await("disconnected");
        }
    }

    @Test
    void aDanishBarIsTheAcuteKeyNotBackspace() throws Exception {
        try (DeviceRun device = new DeviceRun()) {
            ServerConsoleFrame frame = Consoles.start(device, "-username", "admin", "-password", "secret",
                "-localkbd_mapping", "da_DK");
            device.await("sent full update 800x600");
            // VK_UNDEFINED leaves only the character '|' to go by, so the da_DK mapping decides
            // which key is sent.
            Consoles.type(frame, KeyEvent.VK_UNDEFINED, '|');
            device.await("key release 12");   // 13 is Backspace
            Consoles.close(frame);
        }
    }

    @Test
    void mouseMovesAndSyncReachTheDevice() throws Exception {
        try (DeviceRun device = new DeviceRun()) {
            ServerConsoleFrame frame = Consoles.start(device, "-username", "admin", "-password", "secret",
                "-USE_IIP", "yes");
            device.await("sent full update 800x600");
            Component canvas = Consoles.panel(frame).console;
            // A move to (120, 80) on the console canvas with no button held.
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0,
                120, 80, 0, false));
            // The pattern accepts any coordinates, so only a pointer report without buttons is
            // required.
            device.await(Pattern.compile("pointer \\d+,\\d+ buttons 0"));
            ServerConsolePanelBase panel = Consoles.panel(frame);
            // The panel's own actionPerformed is called with the mouse-sync button as the event
            // source, the same path a click on it takes.
            panel.actionPerformed(new ActionEvent(panel.btnMouseSync, ActionEvent.ACTION_PERFORMED, ""));
            device.await("mouse sync, mode 0");
            Consoles.close(frame);
        }
    }

    @Test
    void sessionIdLoginOn0121() throws Exception {
        // The device runs as version 01.21 with session S3SS10N, and the client passes only that
        // session ID, with no username or password.
        try (DeviceRun device = new DeviceRun("-version", "01.21", "-session", "S3SS10N")) {
            ServerConsoleFrame frame = Consoles.start(device, "-SESSION_ID", "S3SS10N");
            device.await("accepted");
            device.await("sent full update");
            Consoles.close(frame);
        }
    }

    @Test
    void aWrongPasswordEndsInTheProtocolsMessage() throws Exception {
        try (DeviceRun device = new DeviceRun()) {
            ServerConsoleFrame frame = Consoles.start(device, "-username", "admin", "-password", "wrong");
            device.await("REJECTED");
            ServerConsolePanelBase panel = Consoles.panel(frame);
            // The status line is polled up to 100 times, every 100 ms, so for about 10 s. The
            // message may appear after the device has logged the rejection.
            for (int i = 0; i < 100 && !panel.stateline.getText().contains("unable to connect"); i++) Thread.sleep(100);
            assertTrue(panel.stateline.getText().contains("unable to connect! Protocol error: no Auth Ack"),
                panel.stateline.getText());
            // The message must be visible, not only set.
            assertTrue(panel.stateline.isShowing());
            frame.dispose();
        }
    }
}
