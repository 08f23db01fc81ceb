/*
 * Drives the remote console end to end against a device started by DeviceRun. Each test starts a
 * ServerConsoleFrame through Consoles with the admin credentials plus its own parameters and waits
 * for the connection. It then works Options items, buttons, hotkeys and dialogs, and checks the
 * outcome two ways: in the lines the device prints and in the console's own state (renderer image,
 * check marks, components, cursor). The polling helpers retry every 50 ms up to 200 times, so a
 * wait fails after about ten seconds with a message naming what never happened. Every window is
 * disposed after each test, because several tests find their frames and dialogs by scanning all
 * open windows.
 */
package nn.pp.rc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.DisplayMode;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Menu;
import java.awt.Scrollbar;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.DeviceRun;

/**
 * The lara console's Options items, buttons and hotkeys against the stand-in device, started as
 * the application (the log file through the applet).
 */
class LaraConsoleTest {
    /**
     * Compared with pixel values whose alpha byte has been masked off, as pixel() returns them.
     */
    private static final int RED = 0xFF0000, YELLOW = 0xFFFF00; // the device's colour bars at x 550 and 150

    @AfterEach
    void closeWindows() {
        // Leftover frames or dialogs would be picked up by later tests that search
        // Window.getWindows() or Frame.getFrames(), such as the chat and log pane tests.
        for (Window w : Window.getWindows()) w.dispose();
    }

    /**
     * The credentials come first and the test's own parameters are appended, so every console logs
     * in the same way.
     */
    private static ServerConsoleFrame start(DeviceRun device, String... params) {
        List<String> args = new ArrayList<>(List.of("-username", "admin", "-password", "secret"));
        args.addAll(List.of(params));
        return Consoles.start(device, args.toArray(new String[0]));
    }

    /** The keys the device received, as "press 29", "release 29", ... */
    private static List<String> keys(DeviceRun device) {
        // A device line such as "... ] key release  55" becomes "release 55": the regex drops
        // everything up to the action word and the spaces after it, then puts back a single space.
        // Lines of other kinds are filtered out first.
        return device.lines().stream().filter(l -> l.contains("] key "))
            .map(l -> l.replaceAll(".*] key (\\w+) +", "$1 ")).collect(Collectors.toList());
    }

    /** Waits for a line with the text among the lines the device printed from index mark on. */
    private static void awaitAfter(DeviceRun device, int mark, String text) throws InterruptedException {
        // Skipping the first mark lines keeps an earlier, matching line from satisfying the wait,
        // such as one from a previous pixel format change.
        waitFor(() -> device.lines().stream().skip(mark).anyMatch(l -> l.contains(text)), "device: " + text);
    }

    /**
     * The condition is checked once before any sleep, so a condition that already holds costs no
     * delay; after that, 200 tries of 50 ms give about ten seconds.
     */
    private static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 200 && !met; i++, met = condition.getAsBoolean()) Thread.sleep(50);
        assertTrue(met, "never: " + what);
    }

    /** The colour of the remote screen's pixel as the console's renderer holds it. */
    private static int pixel(ServerConsolePanelBase panel, int x, int y) {
        // Reads the renderer's image, not the screen, so the check works whether or not the canvas
        // is visible or scaled.
        Image img = ((RFBRenderer) panel.console.rdr).getImage();
        // Returns -1 while there is no image yet, which never equals a 24-bit colour, so
        // awaitPixel keeps waiting.
        return img == null ? -1 : ((VolatileImage) img).getSnapshot().getRGB(x, y) & 0xFFFFFF;
    }

    private static void awaitPixel(ServerConsolePanelBase panel, int x, int y, int rgb) throws InterruptedException {
        // What is seen counts: while the depth changes, the picture can go black for a moment.
        int seen = pixel(panel, x, y);
        for (int i = 0; i < 200 && seen != rgb; i++, seen = pixel(panel, x, y)) Thread.sleep(50);
        // Both sides are formatted as six hex digits, so a failure reads, for example, FF0000
        // against 000000.
        assertEquals(String.format("%06X", rgb), String.format("%06X", seen), "pixel " + x + "," + y);
    }

    /**
     * The path must name a checkbox item; a missing item makes getState fail rather than read as
     * unchecked.
     */
    private static boolean checked(ServerConsolePanelBase panel, String... path) {
        return ((CheckboxMenuItem) Consoles.item(panel, path)).getState();
    }

    /** Presses and releases the keys on the canvas in order, then releases them in reverse. */
    private static void combo(ServerConsolePanelBase panel, int... keyCodes) throws Exception {
        // The events go to the canvas, which is where the console listens for keys, including its
        // full-screen combination.
        Component c = panel.console;
        // invokeAndWait returns only after every event has been dispatched, so callers can check
        // the result at once.
        EventQueue.invokeAndWait(() -> {
            long now = System.currentTimeMillis();
            int mods = 0;
            for (int k : keyCodes) {
                // The modifier mask accumulates, so with Control pressed first, F12's press
                // carries CTRL_DOWN_MASK. The releases all carry the final mask.
                mods |= k == KeyEvent.VK_CONTROL ? KeyEvent.CTRL_DOWN_MASK : 0;
                c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, now, mods, k, KeyEvent.CHAR_UNDEFINED,
                    KeyEvent.KEY_LOCATION_LEFT));
            }
            for (int i = keyCodes.length - 1; i >= 0; i--) {
                c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_RELEASED, now, mods, keyCodes[i], KeyEvent.CHAR_UNDEFINED,
                    KeyEvent.KEY_LOCATION_LEFT));
            }
        });
    }

    // Hotkeys --------------------------------------------------------------------------------

    @Test
    void hotkeyButtonsAndMenusSendTheirKeysAndSwitchPorts() throws Exception {
        try (DeviceRun device = new DeviceRun()) {
            // An empty hotkeyname labels the item with the hotkey text alone; with the name M1 the
            // menu shows "M1 (a then b)". A code of "kvm 2" switches the KVM port instead of
            // sending keys.
            ServerConsolePanelBase panel = Consoles.connected(start(device,
                "-hotkey_0", "Alt+Tab", "-hotkeycode_0", "37 0e", "-hotkeyname_0", "",
                "-hotkey_1", "a then b", "-hotkeycode_1", "1d f1 f2 1e", "-hotkeyname_1", "M1",
                "-hotkey_2", "Port 2", "-hotkeycode_2", "kvm 2", "-hotkeyname_2", "", "-hotkeypause", "200"));
            Consoles.press(Consoles.button(panel.buttonpane, "Alt+Tab"));
            // Waiting for the last key of each hotkey keeps the sequences from interleaving, so
            // the list compared at the end has a fixed order.
            device.await("key release 55");
            Consoles.choose(panel, "Hotkeys", "M1 (a then b)");
            device.await("key release 30");
            Consoles.choose(panel, "KVM keys", "Port 2");
            device.await("KVM port switch to 2");
            Consoles.press(Consoles.button(panel.buttonpane, "Port 2"));
            // The menu item and the button each cause one switch, so two lines are expected.
            waitFor(() -> device.lines().stream().filter(l -> l.contains("KVM port switch to 2")).count() == 2,
                "second port switch");
            // The codes reach the device as hex values: 37 and 0e arrive as 55 and 14, and the
            // second hotkey yields 29 pressed and released before 30. The KVM switches add no key
            // lines.
            assertEquals(List.of("press 55", "press 14", "release 14", "release 55",
                "press 29", "release 29", "press 30", "release 30"), keys(device));
        }
    }

    @Test
    void aConfirmHotkeyAsksFirstAndABadDefinitionIsLeftOut() throws Exception {
        try (DeviceRun device = new DeviceRun()) {
            // The "confirm " prefix is not part of the label, but it makes the console ask first.
            // "zz" is not hex, so the whole Bad definition gets no button and no menu item.
            ServerConsolePanelBase panel = Consoles.connected(start(device,
                "-hotkey_0", "confirm Ctrl+Alt+Del", "-hotkeycode_0", "36 37 4e", "-hotkeyname_0", "",
                "-hotkey_1", "Bad", "-hotkeycode_1", "36 zz", "-hotkeyname_1", ""));
            assertNull(Consoles.button(panel.buttonpane, "Bad"));
            assertNull(Consoles.item(panel, "Hotkeys", "Bad"));
            Consoles.press(Consoles.button(panel.buttonpane, "Ctrl+Alt+Del"));
            // Cancelling sends nothing: the final list holds the combination only once, from the
            // menu choice that was confirmed.
            Consoles.answer("Cancel");
            Consoles.choose(panel, "Hotkeys", "Ctrl+Alt+Del");
            Consoles.answer("OK");
            device.await("key release 54");
            assertEquals(List.of("press 54", "press 55", "press 78", "release 78", "release 55", "release 54"),
                keys(device));
        }
    }

    // View: scaling and full screen ----------------------------------------------------------

    @Test
    void scalingAndTheReadabilityFilterRedrawTheScreen() throws Exception {
        try (DeviceRun device = new DeviceRun()) {
            ServerConsoleFrame frame = start(device);
            ServerConsolePanelBase panel = Consoles.connected(frame);
            RCCanvasPanel console = panel.console;
            // The first picture is complete before the scale changes.
            awaitPixel(panel, 550, 50, RED);

            Consoles.choose(panel, "Scaling", "50%");
            // 50% of the 800x600 remote screen is 400x300, and 25% below is 200x150.
            awaitSize(console, 400, 300);
            assertNull(panel.buttonpane.getParent()); // the reduced view
            Consoles.choose(panel, "Readability Filter");
            waitFor(() -> ((J14TrueColorRFBRenderer) console.rdr).interpol, "smoothing");
            Consoles.choose(panel, "Scaling", "25%");
            awaitSize(console, 200, 150);

            Consoles.choose(panel, "Scaling", "Scale to fit");
            waitFor(() -> fits(console, panel), "fit");
            // Growing the frame by 200x100 must recompute the fit, not keep the earlier size.
            EventQueue.invokeAndWait(() -> frame.setSize(frame.getWidth() + 200, frame.getHeight() + 100));
            waitFor(() -> fits(console, panel), "fit after resizing");

            Consoles.choose(panel, "Scaling", "100%");
            awaitSize(console, 800, 600);
            // Choosing a fixed scale must clear the Scale to fit check mark, as the items act as
            // one choice.
            waitFor(() -> checked(panel, "Scaling", "100%") && !checked(panel, "Scaling", "Scale to fit"), "100% checked");
            assertSame(panel.ctrlpane, panel.buttonpane.getParent());
        }
    }

    /** Waits for the size the canvas draws the remote screen in. */
    private static void awaitSize(RCCanvasPanel c, int width, int height) throws InterruptedException {
        java.awt.Dimension d = new java.awt.Dimension(width, height);
        for (int i = 0; i < 200 && !c.getPreferredSize().equals(d); i++) Thread.sleep(50);
        assertEquals(d, c.getPreferredSize());
    }

    /** The screen is drawn over the panel's room for it (the scale factors truncate to whole pixels). */
    private static boolean fits(RCCanvasPanel console, ServerConsolePanelBase panel) {
        // Allows the drawn size to fall short of the room by at most one pixel in each direction
        // and never to exceed it. With room 801x601, a drawn 800x600 passes and 799x600 fails.
        java.awt.Dimension room = panel.getBlankSize(), drawn = console.getPreferredSize();
        return room.width - drawn.width <= 1 && room.height - drawn.height <= 1
            && drawn.width <= room.width && drawn.height <= room.height;
    }

    @Test
    void theFullScreenKeysSwitchToFullScreenAndBack() throws Exception {
        // The display is switched to the remote screen's size: a device the size of this screen.
        GraphicsDevice screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        // The device is given this display's current width and height.
        DisplayMode mode = screen.getDisplayMode();
        try (DeviceRun device = new DeviceRun("-width", "" + mode.getWidth(), "-height", "" + mode.getHeight())) {
            ServerConsoleFrame frame = start(device, "-FULLSCREEN_KEYCODE", "36 47"); // Ctrl+F12
            ServerConsolePanelBase panel = Consoles.connected(frame);
            // Waiting for the first full update means the picture exists before full screen is
            // requested.
            device.await("sent full update");
            combo(panel, KeyEvent.VK_CONTROL, KeyEvent.VK_F12);
            // Checked without waiting, since combo returns only after the key events have been
            // handled.
            assertTrue(panel.isFullScreenMode());
            assertSame(panel.fullFrame, screen.getFullScreenWindow());
            assertSame(panel.fullFrame, panel.console.getParent());
            assertFalse(frame.isVisible());

            combo(panel, KeyEvent.VK_CONTROL, KeyEvent.VK_F12);
            assertFalse(panel.isFullScreenMode());
            assertNull(screen.getFullScreenWindow());
            assertTrue(frame.isVisible());
            assertTrue(panel.console.isShowing());
        }
    }

    // Access: monitor only and exclusive access ----------------------------------------------

    @Test
    void monitorOnlyAndExclusiveAccessChangeWhatIsSentAndShown() throws Exception {
        try (DeviceRun device = new DeviceRun()) {
            // MONITOR_MODE yes starts the console in monitor-only mode with its item checked, and
            // EXCLUSIVE_PERM off leaves Exclusive Access unchecked. Hotkey B sends code 30.
            ServerConsoleFrame frame = start(device, "-MONITOR_MODE", "yes", "-EXCLUSIVE_PERM", "off",
                "-hotkey_0", "B", "-hotkeycode_0", "30", "-hotkeyname_0", "");
            ServerConsolePanelBase panel = Consoles.connected(frame);
            assertTrue(checked(panel, "Monitor Only"));
            // Neither the typed s nor the B hotkey may reach the device while monitor mode is on.
            Consoles.type(frame, KeyEvent.VK_S, 's');
            Consoles.press(Consoles.button(panel.buttonpane, "B"));
            Consoles.choose(panel, "Monitor Only");
            waitFor(() -> !checked(panel, "Monitor Only"), "monitor mode off");
            EventQueue.invokeAndWait(() -> { }); // the item's event handled too
            // Typing a is what the device later reports as 29, so the list holding only that pair
            // shows the earlier input was dropped.
            Consoles.type(frame, KeyEvent.VK_A, 'a');
            device.await("key release 29");
            assertEquals(List.of("press 29", "release 29"), keys(device)); // nothing from monitor mode

            assertFalse(checked(panel, "Exclusive Access"));
            Consoles.choose(panel, "Exclusive Access");
            // Turning exclusive access on is reported twice by the device, as a stored user
            // property and as the mode it sends back; turning it off mirrors both.
            device.await("user property exclusive=on");
            device.await("sent exclusive_mode=active");
            Consoles.choose(panel, "Exclusive Access");
            device.await("user property exclusive=off");
            device.await("sent exclusive_mode=inactive");
            waitFor(() -> !checked(panel, "Exclusive Access"), "exclusive access off");
        }
    }

    @Test
    void stickyModesHaveNoItemsAndHoldFromTheStart() throws Exception {
        try (DeviceRun device = new DeviceRun()) {
            // With both modes sticky, the modes hold from the connection on, and the menu offers
            // no way to leave them.
            ServerConsoleFrame frame = start(device, "-MONITOR_MODE", "sticky", "-EXCLUSIVE_PERM", "sticky");
            ServerConsolePanelBase panel = Consoles.connected(frame);
            device.await("user property exclusive=on");
            assertNull(Consoles.item(panel, "Monitor Only"));
            assertNull(Consoles.item(panel, "Exclusive Access"));
            Consoles.type(frame, KeyEvent.VK_A, 'a');
            // The refresh is asked after the typing, so once the device reports it, the empty key
            // list is read after the typed key had its turn.
            Consoles.choose(panel, "Refresh Video");
            device.await("video refresh");
            assertEquals(List.of(), keys(device));
        }
    }

    // Video settings -------------------------------------------------------------------------

    /** Moves the slider as its user would. */
    private static void slide(Scrollbar s, int value) {
        // Scrollbar.setValue does not notify adjustment listeners, so the event is dispatched by
        // hand on the event thread, as a drag would produce it.
        EventQueue.invokeLater(() -> {
            s.setValue(value);
            s.dispatchEvent(new AdjustmentEvent(s, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, value));
        });
    }

    @Test
    void videoSettingsDialogRefreshAndAutoAdjust() throws Exception {
        try (DeviceRun device = new DeviceRun()) {
            // The advanced permission opens every slider, including clock and phase, and shows the
            // reset buttons.
            ServerConsolePanelBase panel = Consoles.connected(start(device, "-VS_PERM_ADV", "yes"));
            Consoles.choose(panel, "Video Settings...");
            device.await("video settings request 1 (dialog opened)");
            VideoSettingsFrame vs = panel.vsframe;
            Scrollbar red = (Scrollbar) vs.getPanel(VideoSettingsFrame.VSBrightnessRed).getAdjustmentSource();
            Scrollbar clock = (Scrollbar) vs.getPanel(VideoSettingsFrame.VSClock).getAdjustmentSource();
            // The sliders are filled from the device's reply, so they are polled until they hold
            // its values.
            waitFor(() -> red.isEnabled() && red.getValue() == 64 && clock.getValue() == 1056, "the device's values");

            slide(red, 70);
            device.await("video settings event: brightness red = 70");
            Consoles.click(vs.saveBtn);
            device.await("video settings event: save");
            slide(red, 90);
            device.await("video settings event: brightness red = 90");
            // Cancel sends undo, and the slider returns to 70, the value last saved, not to 90.
            Consoles.click(vs.cancelBtn);
            device.await("video settings event: undo");
            waitFor(() -> red.getValue() == 70, "the saved value back");
            assertTrue(vs.resetPortBtn.isShowing());
            // The port reset and the reset-all buttons must carry different labels.
            assertFalse(vs.resetPortBtn.getLabel().equals(vs.resetAllBtn.getLabel()));
            Consoles.click(vs.resetPortBtn);
            // Resetting the port asks for confirmation first; afterwards the slider returns to 64,
            // the value the device first reported.
            Consoles.answer("OK");
            device.await("video settings event: reset port");
            waitFor(() -> red.getValue() == 64, "the factory value back");

            // Choosing the item while the dialog is open closes it, which the device sees as the
            // second request.
            Consoles.choose(panel, "Video Settings...");
            device.await("video settings request 2 (dialog closed)");
            Consoles.choose(panel, "Refresh Video");
            device.await("video refresh");
            Consoles.click(panel.btnAA);
            device.await("video settings event: auto adjust");
        }
    }

    @Test
    void videoSettingsFollowThePermissions() throws Exception {
        try (DeviceRun device = new DeviceRun()) {
            ServerConsoleFrame frame = start(device);
            // Without either video permission the item exists but is disabled. The frame is closed
            // before the same device takes a second console.
            assertFalse(Consoles.item(Consoles.connected(frame), "Video Settings...").isEnabled());
            Consoles.close(frame);

            ServerConsolePanelBase panel = Consoles.connected(start(device, "-VS_PERM_STD", "yes"));
            Consoles.choose(panel, "Video Settings...");
            device.await("video settings request 1 (dialog opened)");
            VideoSettingsFrame vs = panel.vsframe;
            Scrollbar red = (Scrollbar) vs.getPanel(VideoSettingsFrame.VSBrightnessRed).getAdjustmentSource();
            Scrollbar clock = (Scrollbar) vs.getPanel(VideoSettingsFrame.VSClock).getAdjustmentSource();
            waitFor(() -> red.isEnabled() && clock.getValue() == 1056, "the device's values");
            // The standard permission opens the colour sliders and Save/Cancel but not clock,
            // phase or any reset.
            assertFalse(clock.isEnabled()); // clock and phase need the advanced permission
            assertTrue(vs.saveBtn.isEnabled() && vs.cancelBtn.isEnabled());
            assertFalse(vs.resetCurBtn.isEnabled() || vs.resetPortBtn.isEnabled() || vs.resetAllBtn.isEnabled());
        }
    }

    // Encoding -------------------------------------------------------------------------------

    /**
     * Chooses the item under Encoding and waits until the console has sent the change: a choice
     * made before it has is lost, as the console clears its flag after sending.
     */
    private static void encoding(DeviceRun device, ServerConsolePanelBase panel, String sent, String... path)
            throws InterruptedException {
        // Prefixes Encoding so callers give only the path below it.
        List<String> item = new ArrayList<>(List.of("Encoding"));
        item.addAll(List.of(path));
        Consoles.choose(panel, item.toArray(new String[0]));
        device.await(sent);
        // The next choice is made only after the flag is cleared, so it cannot be dropped by the
        // earlier send.
        waitFor(() -> !panel.currentRFBHandler.pendingFormatChange, "the change sent");
    }

    @Test
    void encodingChoicesReachTheDeviceAndTheScreenKeepsDrawing() throws Exception {
        try (DeviceRun device = new DeviceRun()) {
            ServerConsolePanelBase panel = Consoles.connected(start(device));
            awaitPixel(panel, 550, 50, RED);
            encoding(device, panel, "set encodings [7080, 0, 0, 0] -> device sends LRLE 0x80 subencoding 7",
                "Color Depth", "4 Bit - Grayscale");
            // In 4-bit greyscale, the red bar turns grey, with its red channel below 0x80.
            waitFor(() -> (pixel(panel, 550, 50) >> 16) < 0x80, "red as a dark grey");
            encoding(device, panel, "set encodings [7980, 0, 0, 0]", "Compression", "9 - best");
            encoding(device, panel, "set encodings [6980, 0, 0, 0] -> device sends LRLE 0x80 subencoding 6", "Lossy");
            encoding(device, panel, "set encodings [1080, 0, 0, 0] -> device sends LRLE 0x80 subencoding 1",
                "Predefined", "LAN Hicolor");
            awaitPixel(panel, 550, 50, RED);
            assertFalse(checked(panel, "Encoding", "Lossy"));
            assertTrue(checked(panel, "Encoding", "Color Depth", "16 Bit Hicolor"));
        }
    }

    @Test
    void theEightBitPathDrawsAndTheDepthSwitchesBothWays() throws Exception {
        try (DeviceRun device = new DeviceRun()) {
            // HWENC no makes the console ask for the 8 bpp format the device reports next.
            ServerConsoleFrame frame = start(device, "-HWENC", "no");
            ServerConsolePanelBase panel = Consoles.connected(frame);
            device.await("set pixel format 8 bpp depth 8 little-endian true colour max 7/7/3 shift 0/3/6");
            awaitPixel(panel, 550, 50, RED);
            awaitPixel(panel, 150, 50, YELLOW);
            assertTrue(panel.console.rdr instanceof ByteColorRFBRenderer);

            // Lines printed before this point come from the 8-bit start and must not satisfy the
            // waits below.
            int mark = device.lines().size();
            // Per its own note, Compression 0 moves the session to 16 bit with hextile, which
            // changes the renderer class.
            Consoles.choose(panel, "Encoding", "Compression", "0 - none"); // 16 bit, hextile
            awaitAfter(device, mark, "set pixel format 16 bpp");
            awaitAfter(device, mark, "sent full update 800x600, hextile");
            waitFor(() -> panel.console.rdr instanceof TrueColorRFBRenderer, "the 16 bit renderer");
            awaitPixel(panel, 798, 598, 0x212021); // the key area's 202020 in 16 bit: the whole update drawn
            Thread.sleep(1000); // a pause, as its user makes: the updates already asked for come in the old depth
            mark = device.lines().size();
            Consoles.choose(panel, "Encoding", "Color Depth", "8 Bit - 256 Colors");
            awaitAfter(device, mark, "set encodings [8005, 0, 0, 0] -> device sends hextile");
            awaitAfter(device, mark, "set pixel format 8 bpp");
            // Switching back to 8 bit must replace the renderer again and keep drawing the bars.
            waitFor(() -> panel.console.rdr instanceof ByteColorRFBRenderer, "the 8 bit renderer");
            awaitPixel(panel, 150, 50, YELLOW);
            Consoles.type(frame, KeyEvent.VK_A, 'a'); // the session goes on
            device.await("key release 29");
            awaitPixel(panel, 550, 50, RED);
        }
    }

    @Test
    void aScreenWhoseWidthIsNoMultipleOf16IsDrawnInStraightRows() throws Exception {
        // The same screen is sent once raw and once hextile, since the two encodings take separate
        // drawing paths.
        for (String encoding : List.of("raw", "hextile")) {
            try (DeviceRun device = new DeviceRun("-width", "808", "-encoding", encoding)) {
                ServerConsolePanelBase panel = Consoles.connected(start(device));
                device.await("sent full update 808x600, " + encoding);
                // 808 is no multiple of 16: 808 / 16 is 50.5, and the image width rounds up to 51
                // × 16 = 816. Stepping rows by 816 would shift each row and move the bars.
                awaitPixel(panel, 550, 150, RED);   // rows stepped by 808, not by the image's 816
                awaitPixel(panel, 150, 150, YELLOW);
            }
        }
    }

    // Screenshot -----------------------------------------------------------------------------

    @Test
    void screenshotPutsTheRemoteScreenOnTheClipboard() throws Exception {
        try (DeviceRun device = new DeviceRun()) {
            ServerConsolePanelBase panel = Consoles.connected(start(device));
            awaitPixel(panel, 550, 50, RED);
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            // Setting text first means an image flavour can only come from the screenshot.
            clipboard.setContents(new StringSelection("before"), null);
            Consoles.choose(panel, "Screenshot to clipboard");
            waitFor(() -> clipboard.isDataFlavorAvailable(DataFlavor.imageFlavor), "an image on the clipboard");
            Image img = (Image) clipboard.getData(DataFlavor.imageFlavor);
            // The clipboard image is drawn into a TYPE_INT_RGB buffer so its pixels can be read
            // with getRGB.
            BufferedImage copy = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_RGB);
            copy.getGraphics().drawImage(img, 0, 0, null);
            assertEquals(800, copy.getWidth());
            assertEquals(600, copy.getHeight());
            assertEquals(RED, copy.getRGB(550, 50) & 0xFFFFFF);
            assertEquals(YELLOW, copy.getRGB(150, 50) & 0xFFFFFF);
        }
    }

    // Local cursor ---------------------------------------------------------------------------

    @Test
    void localCursorListsTheCursorsAndSetsTheChosenOne() throws Exception {
        try (DeviceRun device = new DeviceRun()) {
            ServerConsolePanelBase panel = Consoles.connected(start(device, "-LOCAL_CURSOR", "Crosshair"));
            Menu menu = (Menu) Consoles.item(panel, "Local Cursor");
            // A set makes the check independent of the menu's item order.
            Set<String> names = new java.util.HashSet<>();
            for (int i = 0; i < menu.getItemCount(); i++) names.add(menu.getItem(i).getLabel());
            assertEquals(Set.of("Default", "Crosshair", "Pixel", "Transparent", "Big"), names);
            assertTrue(checked(panel, "Local Cursor", "Crosshair"));
            // The LOCAL_CURSOR parameter sets both the check mark and the canvas cursor from the
            // start.
            assertEquals(Cursor.CROSSHAIR_CURSOR, panel.console.getCursor().getType());

            Consoles.choose(panel, "Local Cursor", "Big");
            device.await("user property local_cursor=Big");
            // The Big cursor is a custom cursor, so it is recognised by its name rather than a
            // predefined type.
            waitFor(() -> "Big".equals(panel.console.getCursor().getName()), "the Big cursor");
            assertFalse(checked(panel, "Local Cursor", "Crosshair"));
            Consoles.choose(panel, "Local Cursor", "Default");
            device.await("user property local_cursor=Default");
            waitFor(() -> panel.console.getCursor().getType() == Cursor.DEFAULT_CURSOR, "the default cursor");
        }
    }

    // Chat -----------------------------------------------------------------------------------

    private static <T extends Component> T find(java.awt.Container c, Class<T> type) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) return type.cast(k);
            T t = k instanceof java.awt.Container ? find((java.awt.Container) k, type) : null;
            if (t != null) return t;
        }
        return null;
    }

    @Test
    void chatSendsALineAndShowsTheDevicesLines() throws Exception {
        try (DeviceRun device = new DeviceRun()) {
            ServerConsolePanelBase panel = Consoles.connected(start(device));
            Consoles.choose(panel, "Chat Window");
            // A one-slot array lets the lambda hand the dialog found back out; the last showing
            // dialog whose title ends in " Chat" wins.
            Dialog[] chat = new Dialog[1];
            waitFor(() -> {
                for (Window w : Window.getWindows())
                    if (w instanceof Dialog && w.isShowing() && ((Dialog) w).getTitle().endsWith(" Chat")) chat[0] = (Dialog) w;
                return chat[0] != null;
            }, "the chat window");
            TextField line = find(chat[0], TextField.class);
            TextArea area = find(chat[0], TextArea.class);
            for (String text : new String[] {"hello", "second line"}) {
                // Setting the text and firing the action mirrors a user who types a line and
                // presses Enter.
                EventQueue.invokeLater(() -> {
                    line.setText(text);
                    line.dispatchEvent(new ActionEvent(line, ActionEvent.ACTION_PERFORMED, text));
                });
                // Each line is awaited both at the device and in the text area before the next is
                // sent.
                device.await("=> " + text);
                waitFor(() -> area.getText().contains("=> " + text + "\n"), "the device's line");
            }
            EventQueue.invokeAndWait(() -> { }); // the line is cleared after the send, as the answer may already be in
            assertEquals("", line.getText());
            // The area's first text comes from the device.
            assertTrue(area.getText().startsWith("device: "));

            // The same item closes the window when it is open.
            Consoles.choose(panel, "Chat Window");
            waitFor(() -> !chat[0].isShowing(), "the chat window closed");
        }
    }

    // Traffic, status line and log -----------------------------------------------------------

    @Test
    void trafficLabelAndStatusLine() throws Exception {
        try (DeviceRun device = new DeviceRun()) {
            ServerConsolePanelBase panel = Consoles.connected(start(device));
            device.await("sent full update");
            // Accepts text such as " Fps: 25 In: 12 KB/s Out: 3 B/s", with B/s or KB/s on either
            // rate.
            waitFor(() -> panel.trafficlabel.getText().matches(" Fps: \\d+ In: \\d+ K?B/s Out: \\d+ K?B/s"),
                "traffic: " + panel.trafficlabel.getText());
            waitFor(() -> panel.stateline.getText().equals("Console(): Desktop size is 800 x 600"), "status line");
        }
    }

    @Test
    void theLogPaneShowsTheLastLineAndItsHistory() throws Exception {
        try (DeviceRun device = new DeviceRun()) {
            // As a program that embeds the console starts it with a log pane.
            RemoteConsoleApplication app = new RemoteConsoleApplication(new String[] {"-HOST", "127.0.0.1",
                "-PORT", String.valueOf(device.port), "-username", "admin", "-password", "secret"});
            // Frames that existed before start are recorded, so the new ServerConsoleFrame can be
            // told apart.
            List<Frame> before = List.of(Frame.getFrames());
            MyFrame parent = new MyFrame();
            parent.add(app.getRemoteConsole(0, "", "", false, true), BorderLayout.CENTER);
            app.runRemoteConsole(true);
            ServerConsoleFrame frame = null;
            for (Frame f : Frame.getFrames()) if (f instanceof ServerConsoleFrame && !before.contains(f)) frame = (ServerConsoleFrame) f;
            ServerConsolePanelBase panel = Consoles.connected(frame);
            Logger log = panel.logpane;
            waitFor(() -> log.stateline.getText().equals("Console(): Desktop size is 800 x 600"),
                "the last line: '" + log.stateline.getText() + "'");
            // A click count of 2 makes this a double click on the status line, which opens the
            // history window.
            EventQueue.invokeAndWait(() -> log.stateline.dispatchEvent(new MouseEvent(log.stateline,
                MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 2, 2, 2, false, MouseEvent.BUTTON1)));
            waitFor(() -> log.details.isShowing(), "the history window");
            TextArea history = find(log.details, TextArea.class);
            // The history keeps earlier lines, with the connect line among them, and ends with the
            // same last line the status line shows.
            assertTrue(history.getText().contains("RFB: connected successfully to 127.0.0.1:" + device.port + "\n"));
            assertTrue(history.getText().endsWith("Console(): Desktop size is 800 x 600\n"));
        }
    }

    @Test
    void theAppletLogsToAFileWhenThePreferencesSaySo(@TempDir Path home) throws Exception {
        // The preferences file sits where Java's file-based user preferences on Unix look under
        // user.home, with EnableLogging set to true.
        Path prefs = home.resolve(".java/.userPrefs/nn/pp/ext/pref/prefs.xml");
        Files.createDirectories(prefs.getParent());
        Files.writeString(prefs, "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n"
            + "<!DOCTYPE map SYSTEM \"http://java.sun.com/dtd/preferences.dtd\">\n"
            + "<map MAP_XML_VERSION=\"1.0\"><entry key=\"EnableLogging\" value=\"true\"/></map>\n");
        try (DeviceRun device = new DeviceRun()) {
            // A separate JVM is started so the temporary user.home applies from its start; its
            // output is written to out.txt in the temporary directory.
            Process applet = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "standin.AppletHost",
                "HOST=127.0.0.1", "PORT=" + device.port, "username=admin", "password=secret", "InFrame=yes")
                .redirectErrorStream(true).redirectOutput(home.resolve("out.txt").toFile()).start();
            try {
                device.await("sent full update");
                File log = home.resolve("jac.log").toFile();
                // The file is polled until it holds the line written at the end of the loader's
                // doInit.
                waitFor(() -> log.exists() && read(log).contains(":nn.pp.rc.RemoteConsoleLoader:End of doInit"),
                    "the log file");
            } finally {
                // The child process is destroyed and awaited whether or not the log line appeared,
                // so the device can close.
                applet.destroy();
                applet.waitFor();
            }
        }
    }

    private static String read(File f) {
        try {
            // An unreadable or absent file reads as empty, so the caller's wait simply polls
            // again.
            return Files.readString(f.toPath());
        } catch (java.io.IOException e) {
            return "";
        }
    }

    // Slips mended on these paths -----------------------------------------------------------------

    @Test
    void theOptionsLabelOpensItsPopup() throws Exception {
        try (DeviceRun device = new DeviceRun()) {
            ServerConsolePanelBase panel = Consoles.connected(start(device));
            Component label = panel.menu;
            waitFor(label::isShowing, "the Options label");
            device.await("sent full update");
            java.awt.Point at = label.getLocationOnScreen();
            // A 40-pixel strip directly under the label, the same width as the label, is compared
            // before and after the press.
            java.awt.Rectangle below = new java.awt.Rectangle(at.x, at.y + label.getHeight(), label.getWidth(), 40);
            java.awt.Robot robot = new java.awt.Robot();
            int[] before = robot.createScreenCapture(below).getRGB(0, 0, below.width, below.height, null, 0, below.width);
            EventQueue.invokeAndWait(() -> label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_PRESSED,
                System.currentTimeMillis(), 0, 2, 2, 1, false, MouseEvent.BUTTON1)));
            // Uses real screen captures through Robot, so a shown display is needed; any change in
            // the strip counts as the popup.
            waitFor(() -> !java.util.Arrays.equals(before, robot.createScreenCapture(below)
                .getRGB(0, 0, below.width, below.height, null, 0, below.width)), "the popup below the label");
        }
    }

    @Test
    void theSingleMouseModeItemSwitchesToTheSingleMouse() throws Exception {
        try (DeviceRun device = new DeviceRun()) {
            // USE_IIP yes offers the Mouse Mode submenu.
            ServerConsolePanelBase panel = Consoles.connected(start(device, "-USE_IIP", "yes"));
            Consoles.choose(panel, "Mouse Handling", "Mouse Mode", "Single Mouse Mode");
            device.await("user property exclusive_mouse=yes");
            // Single mouse mode installs the relative mouse handler, and double mouse mode brings
            // back the absolute one; each time the other item is unchecked.
            waitFor(() -> panel.console.mhandler instanceof MouseHandlerRelative, "the relative mouse");
            assertFalse(checked(panel, "Mouse Handling", "Mouse Mode", "Double Mouse Mode"));
            Consoles.choose(panel, "Mouse Handling", "Mouse Mode", "Double Mouse Mode");
            device.await("user property exclusive_mouse=no");
            waitFor(() -> panel.console.mhandler instanceof MouseHandlerAbsolute, "the absolute mouse");
            assertFalse(checked(panel, "Mouse Handling", "Mouse Mode", "Single Mouse Mode"));
        }
    }

    @Test
    void onlyAQuitNotificationClosesTheConsole() throws Exception {
        try (DeviceRun device = new DeviceRun()) {
            ServerConsoleFrame frame = start(device);
            ServerConsolePanelBase panel = Consoles.connected(frame);
            // After a warning, the frame must stay open for the full second and keep sending keys.
            panel.notify(new NotificationImpl((byte) 0, RFBproto.PP_WARN_RFB_NO_PERM)); // a warning
            Thread.sleep(1000);
            assertTrue(frame.isDisplayable());
            Consoles.type(frame, KeyEvent.VK_A, 'a');
            device.await("key release 29");
            // Only this notification disconnects the session and disposes the frame.
            panel.notify(new NotificationImpl((byte) 1, RFBproto.RFBExclAccess)); // quit
            device.await("disconnected");
            waitFor(() -> !frame.isDisplayable(), "the console closed");
        }
    }
}
