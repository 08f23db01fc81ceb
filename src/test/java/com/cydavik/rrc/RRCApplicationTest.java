/*
 * Drives the desktop client end to end against a device process run through DeviceRun. The
 * one-time setup generates an EC key pair with keytool, makes the JVM's HTTPS connections trust
 * it, and seeds user preferences, a device profile and a keyboard macro. It then starts the device
 * on a free XML port and calls RRCApplication.main, keeping the new MainScreenMediator frame. The
 * tests share that window, device and Robot: they select ports in the navigator tree, click
 * Commands menu items on the event dispatch thread, and check the status label and the lines the
 * device prints. The teardown closes the window, waits for the device to report the disconnect,
 * and restores what the setup changed; one test instead launches the client in a second JVM and
 * checks how it exits.
 */
package com.cydavik.rrc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydavik.rrc.ui.MainScreenMediator;
import com.cydavik.rrc.ui.RRCScreenContext;
import com.cydavik.rrc.ui.panes.DeviceView;
import com.cydavik.rrc.ui.rfbbridge.RCCanvasJPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elmetia.utils.RRCLogger;

import nn.pp.ext.macro.IMacroParser;
import nn.pp.ext.macro.Macro;
import nn.pp.ext.macro.MacroFactory;
import nn.pp.rc.LoggerMediator;

import standin.DeviceRun;

/**
 * The desktop client started as its user starts it, against the stand-in device with
 * its XML port; the commands run from the Commands menu (and the on-screen menu) of its window.
 */
class RRCApplicationTest {

    /**
     * Static, so every test shares one directory; it holds the keystore, the failed start's output
     * and the second JVM's preferences root.
     */
    @TempDir
    static Path dir;
    static DeviceRun device;
    static MainScreenMediator window;
    static Robot robot;
    /**
     * Kept so stop can put the JVM-wide default back once all tests have run.
     */
    static SSLSocketFactory defaultFactory;

    static final Preferences APP_PREFS = Preferences.userRoot().node("/nn/pp/ext/pref");
    static final Preferences PROFILE = Preferences.userRoot().node("/com/cydavik/rrc/data/devices/127.0.0.1");
    /**
     * Only these application keys are saved and restored; the PROFILE node is removed whole in
     * stop.
     */
    static final String[] PREF_KEYS = {"KeyboardMenuHotkey", "LogSize", "LogBackupIndex"};
    /**
     * saved[i] belongs to PREF_KEYS[i]; null means the key was absent before the run, so stop
     * removes it instead of writing it back.
     */
    static final String[] saved = new String[PREF_KEYS.length];
    /**
     * The view test finds the macro's menu item by this text.
     */
    static final String MACRO = "rrc test macro";

    @BeforeAll
    static void start() throws Exception {
        Path keystore = dir.resolve("device.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", "device", "-keyalg", "EC", "-dname", "CN=standin-device", "-validity", "2",
            "-keystore", keystore.toString(), "-storepass", "secret123").redirectErrorStream(true).start();
        // Draining keytool's merged output before waitFor keeps the child from blocking on a full
        // pipe.
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        // trusts the device's certificate as -Djavax.net.ssl.trustStore does for a run; set on the
        // connections, as this Java VM's default SSL context may have been made before
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // KeyStore.getInstance(File, char[]) detects the store type, and the key pair's
        // self-signed certificate becomes the only trusted entry.
        trust.init(KeyStore.getInstance(keystore.toFile(), "secret123".toCharArray()));
        SSLContext ssl = SSLContext.getInstance("TLS");
        // With null key managers the client sends no certificate of its own.
        ssl.init(null, trust.getTrustManagers(), null);
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

        LoggerMediator.startLoggerThread(); // in case an applet test of this Java VM ended it
        // the popup key and logger settings the start imports, and an old device profile to migrate
        for (int i = 0; i < PREF_KEYS.length; i++) saved[i] = APP_PREFS.get(PREF_KEYS[i], null);
        // The first test expects these to come back as the popup key "K", a log size of 2048 and a
        // backup index of 3.
        APP_PREFS.put("KeyboardMenuHotkey", "Ctrl+Alt+K");
        APP_PREFS.putLong("LogSize", 2048);
        APP_PREFS.putInt("LogBackupIndex", 3);
        // The first test expects the start to change findBy from 1 to 2 and to add a dnsName
        // entry.
        PROFILE.put("name", "localhost");
        PROFILE.putInt("findBy", 1);
        // Flushed so the profile is in the backing store before the client starts and reads it.
        PROFILE.flush();
        IMacroParser macros = MacroFactory.getInstance().getMacroParser();
        // Removes a macro of this name left from an earlier run before creating it again.
        if (macros.getKeyboardMacro(MACRO) != null) macros.deleteKeyboardMacro(macros.getKeyboardMacro(MACRO));
        Macro macro = new Macro();
        macro.setName(MACRO);
        macro.setSequence("p 57&&r 57"); // A
        macro.setHotKey(-1);
        macros.createKeyboardMacro(macro);
        macros.saveKeyboardMacro();

        int xmlPort;
        // Port 0 lets the system pick a free port; the socket is closed so the device can bind
        // that number.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            xmlPort = s.getLocalPort();
        }
        device = new DeviceRun("-xmlport", String.valueOf(xmlPort), "-keystore", keystore.toString(),
            "-storepass", "secret123");
        // Blocks until the device says it serves XML requests, so the client's first request has a
        // listener.
        device.await("XML requests (HTTPS) on port " + xmlPort);
        // Frames already open before the start, for example from other tests in this JVM, are
        // excluded; if several new MainScreenMediator frames appear, the last in getFrames order
        // wins.
        List<Frame> before = Arrays.asList(Frame.getFrames());
        RRCApplication.main(new String[] {"-HOST", "127.0.0.1", "-PORT", String.valueOf(device.port),
            "-XMLPORT", String.valueOf(xmlPort), "-username", "admin", "-password", "secret"});
        for (Frame f : Frame.getFrames()) {
            if (f instanceof MainScreenMediator && !before.contains(f)) window = (MainScreenMediator) f;
        }
        assertTrue(window != null, "no window");
        robot = new Robot();
    }

    @AfterAll
    static void stop() throws Exception {
        if (window != null) {
            // Sends WINDOW_CLOSING on the event thread, as closing the window by hand does; the
            // device then prints "disconnected".
            SwingUtilities.invokeAndWait(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
            device.await("disconnected");
        }
        if (device != null) device.close();
        for (int i = 0; i < PREF_KEYS.length; i++) {
            if (saved[i] == null) APP_PREFS.remove(PREF_KEYS[i]);
            else APP_PREFS.put(PREF_KEYS[i], saved[i]);
        }
        PROFILE.removeNode();
        IMacroParser macros = MacroFactory.getInstance().getMacroParser();
        macros.deleteKeyboardMacro(macros.getKeyboardMacro(MACRO));
        macros.saveKeyboardMacro();
        // The logger limits are set to fixed values here, not to values read before the run.
        RRCLogger.setMaxSize(1024);
        RRCLogger.setMaxBackupIndex(10);
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
    }

    @Test
    void startsWithThePreferencesAndTheDevicesPorts() throws Exception {
        assertEquals("K", RRCScreenContext.getKvmPopupKey());
        assertEquals(2048, RRCLogger.getMaxSize());
        assertEquals(3, RRCLogger.getMaxBackupIndex());
        assertEquals(2, PROFILE.getInt("findBy", 0)); // resolved by DNS, not by the provider
        assertEquals("localhost", PROFILE.get("dnsName", null));
        // Waits for the client's port list request, so the tree is filled before its rows are
        // read.
        device.await("<Ports><List/></Ports>");
        JTree tree = find(window, JTree.class);
        assertEquals("[KVM stand-in, Target 1, Target 2 (virtual media), Serial 1, Target 4, Target 5 (no outlet)]",
            onEdt(() -> {
                List<String> rows = new ArrayList<>();
                for (int i = 0; i < tree.getRowCount(); i++) rows.add(tree.getPathForRow(i).getLastPathComponent().toString());
                return rows.toString();
            }));
    }

    @Test
    void aKvmPortsViewShowsTheScreenTakesKeysAndMouseAndScales() throws Exception {
        select("Target 1");
        device.await("client init: channel 0, flags 0x1, target 1, port id '1'");
        device.await("sent full update 800x600");
        RCCanvasJPanel canvas = find(window, RCCanvasJPanel.class);
        Thread.sleep(500);
        click(canvas, 10, 10); // takes the focus
        click(canvas, 100, 100);
        device.await("pointer 100,100 buttons 1");
        // Lines the device has printed so far; awaitAfter looks only past this mark, so key lines
        // from earlier tests can't satisfy the wait.
        int mark = device.lines().size();
        robot.keyPress(KeyEvent.VK_A);
        robot.keyRelease(KeyEvent.VK_A);
        awaitAfter(mark, "key release 29");
        // the CS toolbar's scaling: 50% maps the mouse to twice the distance
        SwingUtilities.invokeAndWait(() -> find(window, JComboBox.class).setSelectedIndex(1));
        click(canvas, 100, 100);
        device.await("pointer 200,200 buttons 1");
        // Fit, in a view larger than the remote screen: the canvas's centre is the screen's
        SwingUtilities.invokeAndWait(() -> find(window, JComboBox.class).setSelectedIndex(3));
        Dimension fit = onEdt(canvas::getSize);
        assertTrue(fit.width > 800 && fit.height > 600, fit.toString());
        click(canvas, fit.width / 2, fit.height / 2);
        // Either neighbouring coordinate is accepted, leaving room for rounding when the centre is
        // mapped back through the scale.
        device.await(Pattern.compile("pointer (399|400),(299|300) buttons 1"));
        // Puts the first scaling choice back so later clicks map one to one again.
        SwingUtilities.invokeAndWait(() -> find(window, JComboBox.class).setSelectedIndex(0));
        // the KVM menu hotkey imported from the preferences opens the on-screen menu
        DeviceView view = find(window, DeviceView.class);
        // Ctrl+Alt+K is the hotkey written to the preferences in start.
        robot.keyPress(KeyEvent.VK_CONTROL);
        robot.keyPress(KeyEvent.VK_ALT);
        robot.keyPress(KeyEvent.VK_K);
        robot.keyRelease(KeyEvent.VK_K);
        robot.keyRelease(KeyEvent.VK_ALT);
        robot.keyRelease(KeyEvent.VK_CONTROL);
        // Polls up to 50 times 100 ms, 5 s, for the menu to appear.
        for (int i = 0; i < 50 && !view.isContextMenuKVMVisible(); i++) Thread.sleep(100);
        assertTrue(view.isContextMenuKVMVisible());
        // Hides the menu so later tests start without it open.
        SwingUtilities.invokeAndWait(() -> view.setContextMenuKVMVisible(false));
    }

    @Test
    void powerCommandsReachTheDeviceAndAnUnknownOutletGivesTheCommandsMessage() throws Exception {
        select("Target 1");
        assertEquals("doPowerOffCommand: done", run("doPowerOffCommand"));
        device.await("<Power><Off>T1</Off></Power> from");
        select("Target 4");
        // The status line carries the device's error code and message after "failed:".
        assertEquals("doPowerCycleCommand: failed: [-1]: Power cycle of port Target 4 failed.", run("doPowerCycleCommand"));
        device.await("<Power><Cycle>T4</Cycle></Power> from");
        select("Serial 1");
        assertTrue(item("doPowerCycleCommand").isEnabled());
        select("Target 5 (no outlet)");
        assertFalse(item("doPowerOffCommand").isEnabled());
    }

    @Test
    void viewCommandsOnAConnectedKvmPort() throws Exception {
        select("Target 1");
        device.await("sent full update 800x600");
        DeviceView view = find(window, DeviceView.class);
        // Polls up to 5 s for the refresh command to become enabled; if it never does, run's
        // enabled check fails later.
        for (int i = 0; i < 50 && !item("doRefreshScreenCommand").isEnabled(); i++) Thread.sleep(100);
        // the on-screen menu: exit runs from the on-screen menu itself
        assertFalse(item("doExitOnscreenMenuCommand").isEnabled());
        assertEquals("doEnterOnscreenMenuCommand: done", run("doEnterOnscreenMenuCommand"));
        assertTrue(view.isContextMenuKVMVisible());
        // The item is taken from the popup that is open now, not from the Commands menu.
        JMenuItem exit = onScreenItem("doExitOnscreenMenuCommand");
        assertTrue(exit.isEnabled());
        SwingUtilities.invokeAndWait(exit::doClick);
        assertFalse(view.isContextMenuKVMVisible());
        // refresh and a stored macro by name
        int mark = device.lines().size();
        assertEquals("doRefreshScreenCommand: done", run("doRefreshScreenCommand"));
        awaitAfter(mark, "video refresh");
        // The macro command's item is a submenu with one item per stored macro.
        JMenu macros = (JMenu) item("doRunKeyboardMacroCommand");
        JMenuItem macro = onEdt(() -> {
            for (Component c : macros.getMenuComponents()) {
                if (((JMenuItem) c).getText().equals(MACRO)) return (JMenuItem) c;
            }
            return null;
        });
        mark = device.lines().size();
        SwingUtilities.invokeAndWait(macro::doClick);
        assertEquals("doRunKeyboardMacroCommand: done", status());
        // Both waits start from the same mark, so they check that the lines appeared but not their
        // order.
        awaitAfter(mark, "key release 58");
        awaitAfter(mark, "key press   29");
        // virtual media and the LDAP key: not executable here, as coded
        assertFalse(item("showVirtualMediaLocalPanelCommand").isEnabled());
        assertFalse(item("showUpdateLDAPKeyCommand").isEnabled());
        assertEquals("showKeyboardMacrosCommand: done", run("showKeyboardMacrosCommand"));
    }

    @Test
    void navigatorSerialPortAndToolbarCommands() throws Exception {
        // Counts earlier list requests, so the assertion below needs exactly one new request from
        // the refresh.
        int lists = (int) device.lines().stream().filter(l -> l.contains("<Ports><List/></Ports>")).count();
        assertEquals("doRefreshNavigatorCommand: done", run("doRefreshNavigatorCommand"));
        assertEquals(lists + 1, device.lines().stream().filter(l -> l.contains("<Ports><List/></Ports>")).count());
        // a serial port opens once; the KX2 variant differs only in its key
        select("Serial 1");
        assertTrue(item("showKX2G2SerialPortCommand").isEnabled());
        // Once the serial port is open, both serial commands, including the one just run, are
        // disabled.
        assertEquals("showKX2SerialPortCommand: done", run("showKX2SerialPortCommand"));
        assertFalse(item("showSerialPortCommand").isEnabled());
        assertFalse(item("showKX2G2SerialPortCommand").isEnabled());
        // the CS toolbar shown and hidden
        JToolBar toolbar = find(window, JToolBar.class);
        // The toolbar starts visible; the first run hides it and the second shows it again.
        assertEquals("showCSToolbarCommand: done", run("showCSToolbarCommand"));
        assertFalse(toolbar.isVisible());
        run("showCSToolbarCommand");
        assertTrue(toolbar.isVisible());
    }

    // ------------------------------------------------------------------ helpers

    /** The item of the on-screen menu that is shown now. */
    static JMenuItem onScreenItem(String key) throws Exception {
        // The first element of the selected path must be the open popup; if nothing is selected
        // the index throws, and onEdt rethrows that in the test thread.
        return onEdt(() -> {
            MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
            for (Component c : ((JPopupMenu) path[0]).getComponents()) {
                if (((JMenuItem) c).getText().equals(key)) return (JMenuItem) c;
            }
            throw new AssertionError("no on-screen menu item " + key);
        });
    }

    /** Waits (at most 20 s) for a line with the text that the device prints after the mark. */
    @Test
    void aStartThatFailsSaysWhyAndEnds() throws Exception {
        // The port is released at once, so nothing listens on it when the client sends its XML
        // request.
        int closedPort;
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        Path out = dir.resolve("failed-start.txt");
        // A separate JVM lets the client exit without ending the test run; its preferences root
        // points into the temp directory, and its merged output goes to a file.
        Process start = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "-Djava.util.prefs.userRoot=" + dir.resolve("prefs"), "-cp", System.getProperty("java.class.path"),
            "com.cydavik.rrc.RRCApplication", "-HOST", "127.0.0.1", "-PORT", String.valueOf(device.port),
            "-XMLPORT", String.valueOf(closedPort), "-username", "admin", "-password", "secret")
            .redirectErrorStream(true).redirectOutput(out.toFile()).start();
        // waitFor returns false if the process still runs after 30 s.
        assertTrue(start.waitFor(30, TimeUnit.SECONDS), "the Java VM still runs");
        assertEquals(1, start.exitValue());
        // The file's whole text becomes the failure message, so the reason shows if the check
        // fails.
        assertTrue(Files.readString(out).contains("No reply from device 127.0.0.1"), Files.readString(out));
    }

    static void awaitAfter(int mark, String text) throws InterruptedException {
        // Polls up to 200 times 100 ms, 20 s; on timeout every device line goes into the error to
        // show what arrived.
        for (int i = 0; i < 200; i++) {
            List<String> lines = device.lines();
            if (lines.subList(mark, lines.size()).stream().anyMatch(l -> l.contains(text))) return;
            Thread.sleep(100);
        }
        throw new AssertionError("device never printed " + text + " after line " + mark + ":\n"
            + String.join("\n", device.lines()));
    }

    /**
     * Every row whose text matches is selected in turn, so the last match wins; with no match the
     * selection is left as it was, without an error.
     */
    static void select(String port) throws Exception {
        JTree tree = find(window, JTree.class);
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < tree.getRowCount(); i++) {
                if (tree.getPathForRow(i).getLastPathComponent().toString().equals(port)) tree.setSelectionRow(i);
            }
        });
    }

    /** The menu item of the command, as the Commands menu shows it when opened now. */
    static JMenuItem item(String key) throws Exception {
        return onEdt(() -> {
            // Selecting and then deselecting menu 0 fires its menu listeners as opening it does,
            // so the items' enabled state is current; every component of that menu must be a
            // JMenuItem for the cast.
            JMenu menu = window.getJMenuBar().getMenu(0);
            menu.setSelected(true);
            menu.setSelected(false);
            for (Component c : menu.getMenuComponents()) {
                if (((JMenuItem) c).getText().equals(key)) return (JMenuItem) c;
            }
            throw new AssertionError("no menu item " + key);
        });
    }

    /** Runs the command from the menu and returns the status line. */
    static String run(String key) throws Exception {
        JMenuItem item = item(key);
        // Checks that the item is enabled before clicking, so a disabled command fails here with
        // its key in the message.
        assertTrue(item.isEnabled(), key + " is disabled");
        SwingUtilities.invokeAndWait(item::doClick);
        // Read after invokeAndWait returns, so it sees the status text the command set while it
        // ran on the event thread.
        return status();
    }

    static String status() throws Exception {
        // The status line is the showing JLabel named "status"; the result is null if none is
        // showing.
        return onEdt(() -> {
            for (JLabel l : findAll(window, JLabel.class)) {
                if ("status".equals(l.getName())) return l.getText();
            }
            return null;
        });
    }

    static void click(Component c, int x, int y) throws Exception {
        Point p = onEdt(c::getLocationOnScreen);
        robot.mouseMove(p.x + x, p.y + y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        // Gives the event thread 300 ms to handle the press and release before the test goes on.
        Thread.sleep(300);
    }

    static <T> T onEdt(Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        // Exceptions from call are stored and rethrown in the caller's thread; an Error such as
        // AssertionError isn't caught here and reaches the caller wrapped in
        // InvocationTargetException from invokeAndWait.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null) throw error.get();
        return result.get();
    }

    /**
     * Returns the first match of findAll's depth-first order, parents before their children.
     */
    static <T> T find(Container root, Class<T> type) {
        List<T> all = findAll(root, type);
        if (all.isEmpty()) throw new AssertionError("no " + type.getSimpleName());
        return all.get(0);
    }

    static <T> List<T> findAll(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            // Only showing components count, but the search still goes into every container,
            // including ones that are not showing.
            if (type.isInstance(c) && c.isShowing()) found.add(type.cast(c));
            if (c instanceof Container) found.addAll(findAll((Container) c, type));
        }
        return found;
    }
}
