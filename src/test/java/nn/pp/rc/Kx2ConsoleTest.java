package nn.pp.rc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Button;
import java.awt.CheckboxMenuItem;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.WindowEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nn.pp.ext.ExtensionFactory;
import nn.pp.ext.pref.IApplicationPreferences;
import standin.AppletHost;
import standin.DeviceRun;

/**
 * The KX2 console of JAC mode through the applet host against a stand-in device of
 * the KX2 family (-kx2 yes), driven through its menus, toolbar and page script; and the CC launch.
 */
class Kx2ConsoleTest {
    /**
     * Shared by all tests; its logged lines are what line(), count() and keys() search, always
     * from a mark onward.
     */
    private static DeviceRun device;
    private static AppletHost host;
    /**
     * The console of port 1, connected once in openConsole; tests that connect further ports get
     * their own panels from connect().
     */
    private static ServerConsolePanel_KX2_cydavik panel;

    /**
     * Static, so one directory serves the class; only the CC launch test writes its key and trust
     * stores here.
     */
    @TempDir
    static Path dir;

    /**
     * The preferences are set before the console opens so that it starts from known values. The
     * hotkeys set here are the ones later asserted in dialog texts, for example Ctrl+Alt+O in the
     * single-mouse message.
     */
    @BeforeAll
    static void openConsole() throws Exception {
        IApplicationPreferences prefs = ExtensionFactory.getInstance().getApplicationPreferences();
        prefs.setKeyboardType(0);   // the defaults, whatever other tests stored
        prefs.setKeyboardMenuHotkey("Ctrl+Alt+M");
        prefs.setSingleMouseExitHotkey("Ctrl+Alt+O");
        device = new DeviceRun("-kx2", "yes");
        host = new AppletHost(new String[] {"HOST=127.0.0.1", "PORT=" + device.port, "username=admin",
            "password=secret", "PRODUCT_TYPE=kx2", "InFrame=yes", "USE_IIP=yes"});
        host.show();
        // Returns only once the port-1 console's title names Server1; see connect().
        panel = connect(1, "Server1");
        // Waits for the first full 800x600 screen, which the resolution checks of the Connection
        // Info dialog rely on.
        device.await("sent full update 800x600");
    }

    @AfterAll
    static void closeConsole() {
        // The host is closed before the device it is connected to.
        Consoles.closeHost(host);
        device.close();
    }

    @AfterEach
    void closeDialogs() throws Exception {
        // Runs on the event thread and hides every dialog, so the next test's lookups by type
        // through visible() and dialog() find only the windows that test opens.
        EventQueue.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) if (w instanceof Dialog) w.setVisible(false);
        });
    }

    @Test
    void connectionPropertiesInfoWithCopyAndExit() throws Exception {
        // Lines logged before this mark are ignored by line(), so output from earlier tests cannot
        // satisfy the checks below.
        int mark = mark();
        Consoles.activate(item(panel, "Connection", "Properties..."));
        Dialog properties = dialog(PropertiesDialog.class);
        // Choice 1 is the colour depth and choice 0 the connection speed, as the asserts after the
        // reopen show.
        select(Consoles.component(properties, Choice.class, 1), "4-bit Gray");
        Consoles.activate(Consoles.button(properties, "OK"));
        line(mark, "device sends LRLE 0x80 subencoding 7");   // the 4-bit grey LRLE the colour depth asks for
        assertFalse(properties.isVisible());
        // reopened after Cancel, the dialog shows the applied speed, not the one left unapplied
        Consoles.activate(item(panel, "Connection", "Properties..."));
        // Apply stores 1 Mb, the 56 Kb choice made after it is dropped by Cancel, and the third
        // opening must still show 1 Mb.
        select(Consoles.component(properties, Choice.class, 0), "1 Mb (Fast DSL/T1)");
        Consoles.activate(Consoles.button(properties, "Apply"));
        select(Consoles.component(properties, Choice.class, 0), "56 Kb (ISP Modem)");
        Consoles.activate(Consoles.button(properties, "Cancel"));
        Consoles.activate(item(panel, "Connection", "Properties..."));
        assertEquals("1 Mb (Fast DSL/T1)", Consoles.component(properties, Choice.class, 0).getSelectedItem());
        assertEquals("4-bit Gray", Consoles.component(properties, Choice.class, 1).getSelectedItem());
        Consoles.activate(Consoles.button(properties, "Cancel"));

        Consoles.activate(item(panel, "Connection", "Connection Info..."));
        // More than one dialog is an OptionDialog (the Options dialog is one too), so the
        // Connection Info window is picked by its first component, a ConnectionInfoPanel.
        Dialog info = Consoles.await("Connection Info", () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof OptionDialog && w.isVisible() && ((OptionDialog) w).getComponentCount() > 0
                        && ((OptionDialog) w).getComponent(0) instanceof ConnectionInfoPanel) {
                    return (Dialog) w;
                }
            }
            return null;
        });
        // the resolution comes with the device's video settings, which opening the dialog asks for
        Consoles.await("the resolution", () -> texts(info).contains("800") ? "" : null);
        // The copied text is numbered "N : name : value" lines, so the asserts pin both the order
        // and the values, such as the port number and 800 by 600.
        Consoles.activate(Consoles.button(info, "Copy to Clipboard"));
        String copied = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        assertTrue(copied.startsWith("1 : Device Name : KVM stand-in\n2 : IP Address : 127.0.0.1\n3 : Port : "
            + device.port + "\n"), copied);
        assertTrue(copied.contains("\n8 : Horizontal Resolution : 800\n9 : Vertical Resolution : 600\n"), copied);
        Consoles.activate(Consoles.button(info, "Close"));

        // A second console on port 5. Exiting it must release only port 5: getUsedPorts goes from
        // holding a "5_" entry back to just "1_1 ".
        ServerConsolePanel_KX2_cydavik second = connect(5, "Server5");
        Consoles.activate(item(second, "Connection", "Exit"));
        Consoles.await("port 5 closed", () -> host.applet.getUsedPorts().contains("5_") ? null : "");   // jacDisconnected
        assertEquals("1_1 ", host.applet.getUsedPorts());
    }

    @Test
    void usbProfileMenuShowsTheDevicesListAndSelectsAProfile() throws Exception {
        // The popup is read from the menu label by reflection, since that is all the menu bar
        // exposes.
        PopupMenu usb = menu(panel, "USB Profile");
        EventQueue.invokeAndWait(panel::buildMenu);   // as showing the menu does
        // A trailing "*" marks the checked (active) profile. Index 3 is the Other Profiles submenu
        // that the next lines open.
        assertEquals(List.of("Generic*", "Linux", "Mac OS-X (10.4.9 and later)", "Other Profiles", "-",
            "Help on USB Profiles"), labels(usb));
        Menu others = (Menu) usb.getItem(3);
        assertEquals(List.of("BIOS Server Board A 2.1", "Troubleshooting 1"), labels(others));

        int mark = mark();
        // Checks Troubleshooting 1 in the submenu. The device logs the select under its own
        // profile number.
        check((CheckboxMenuItem) others.getItem(1), true);
        line(mark, "USB profile select 5");
        assertFalse(((CheckboxMenuItem) others.getItem(1)).getState());   // only the device's list marks it
        // the device warns that the active profile is not the preferred one, naming both
        assertEquals("[0x11070002]: The currently active profile, (Troubleshooting 1) is different\n"
            + "than the designated preferred profile\n (Generic) for this target.", answer("OK"));
        // After the switch the active profile comes first, so Other Profiles moves to index 4 and
        // no longer lists Troubleshooting 1.
        EventQueue.invokeAndWait(panel::buildMenu);
        assertEquals(List.of("Troubleshooting 1*", "Generic", "Linux", "Mac OS-X (10.4.9 and later)",
            "Other Profiles", "-", "Help on USB Profiles"), labels(usb));
        assertEquals(List.of("BIOS Server Board A 2.1"), labels((Menu) usb.getItem(4)));

        mark = mark();
        // Item 1 is Generic now, the designated preferred profile.
        check((CheckboxMenuItem) usb.getItem(1), true);   // back to the preferred one: no warning
        line(mark, "USB profile select 1");
        line(mark, "USB profiles of the port: Generic (active)");
        // The absence of a dialog cannot be awaited, so the test gives the console 300 ms to show
        // one before checking that none is visible.
        Thread.sleep(300);
        assertNull(visible(ConfirmDialog.class), "a warning for the preferred profile");

        // The last item, after the separator, is the help entry.
        Consoles.activate(usb.getItem(usb.getItemCount() - 1));
        Dialog help = dialog(UsbProfileHelpDialog.class);
        // The label is matched exactly, trailing space included.
        Consoles.activate(Consoles.button(help, "OK "));
        assertFalse(help.isVisible());
    }

    @Test
    void keyboardMenuSendsCtrlAltDeleteAndTheCimOptionsKeys() throws Exception {
        int mark = mark();
        Consoles.activate(item(panel, "Keyboard", "Send Ctrl+Alt+Delete"));
        // keys() drops any releases logged before the first press. The presses and releases come
        // in mirrored order: the last key pressed is released first.
        assertEquals(List.of("press 54", "press 55", "press 78", "release 78", "release 55", "release 54"),
            keys(mark, 6, "54|55|78"));
        mark = mark();
        Consoles.activate(item(panel, "Keyboard", "Set CIM Keyboard/Mouse Options"));   // left Ctrl + Num Lock
        assertEquals(List.of("press 54", "press 85", "release 85", "release 54"), keys(mark, 4, "54|85"));
        // Each activation of the CIM options item flips the Num Lock LED that the device reports:
        // off after the first, on after the second.
        line(mark, "sent numlockled=off");
        Consoles.activate(item(panel, "Keyboard", "Set CIM Keyboard/Mouse Options"));
        line(mark, "sent numlockled=on");
    }

    @Test
    void videoMenuRefreshesAutoSensesCalibratesAndSetsTheVideo() throws Exception {
        int mark = mark();
        Consoles.activate(item(panel, "Video", "Refresh Screen"));
        line(mark, "video refresh");
        Consoles.activate(item(panel, "Video", "Auto-sense Video Settings"));
        line(mark, "video settings event: auto adjust");
        Consoles.activate(item(panel, "Video", "Calibrate Color"));   // offered as the device's capabilities say
        line(mark, "video settings event: colour calibration");

        // Video Settings is a check box item, and checking it opens the settings window that
        // getVsframe returns.
        check((CheckboxMenuItem) item(panel, "Video", "Video Settings..."), true);
        Dialog settings = (Dialog) panel.getVsframe().getAsWindow();
        Consoles.await("Video Settings", () -> settings.isVisible() ? "" : null);
        line(mark, "video settings request 1");
        // The clock label is only filled once the device answers the settings request. Apply stays
        // disabled until something is changed.
        Consoles.await("the device's clock value", () -> texts(settings).stream().anyMatch(t -> t.trim().equals("1056")) ? "" : null);
        assertFalse(Consoles.button(settings, "Apply").isEnabled());
        Checkbox best = null;
        // The check box is found by its label among every component in the window.
        for (Component c : Consoles.all(settings)) {
            if (c instanceof Checkbox && "Best possible video mode".equals(((Checkbox) c).getLabel())) best = (Checkbox) c;
        }
        check(best, true);
        // Each change is sent to the device at once as a settings event, and it also enables
        // Apply.
        line(mark, "video settings event: auto auto-adjust = 1");
        assertTrue(Consoles.button(settings, "Apply").isEnabled());
        // OK sends a save event and closes the window.
        Consoles.activate(Consoles.button(settings, "OK"));
        line(mark, "video settings event: save");
        assertFalse(settings.isVisible());
    }

    @Test
    void mouseMenuSynchronizesSwitchesModesAndSingleCursor() throws Exception {
        int mark = mark();
        Consoles.activate(item(panel, "Mouse", "Synchronize Mouse"));
        line(mark, "mouse sync, mode 1");

        CheckboxMenuItem absolute = (CheckboxMenuItem) item(panel, "Mouse", "Absolute");
        CheckboxMenuItem intelligent = (CheckboxMenuItem) item(panel, "Mouse", "Intelligent");
        CheckboxMenuItem standard = (CheckboxMenuItem) item(panel, "Mouse", "Standard");
        assertTrue(absolute.isEnabled() && intelligent.isEnabled() && standard.isEnabled());   // the device supports all
        // Intelligent is sent as the relative USB type plus mode auto, as global properties of
        // port 1.
        check(intelligent, true);
        line(mark, "global property unit._e_.0.port._e_.1.mouse.usb_type=relative");
        line(mark, "global property unit._e_.0.port._e_.1.mouse.mode=auto");
        line(mark, "sent current_mouse_mode=auto");
        check(absolute, true);
        line(mark, "mouse.usb_type=absolute");
        line(mark, "sent current_mouse_mode=absolute");
        // An empty invokeAndWait returns only after every event queued before it has been handled,
        // so the states read next reflect the mode change.
        EventQueue.invokeAndWait(() -> { });
        // Only one mode stays checked: checking Absolute unchecks Intelligent.
        assertEquals(List.of(true, false, false), List.of(absolute.getState(), intelligent.getState(), standard.getState()));
        // In Absolute mode both Single Mouse Cursor and Synchronize Mouse are disabled; the
        // Standard (direct) mode checked next enables the single cursor again.
        assertFalse(item(panel, "Mouse", "Single Mouse Cursor").isEnabled() || item(panel, "Mouse", "Synchronize Mouse").isEnabled());
        check(standard, true);
        line(mark, "sent current_mouse_mode=direct");
        EventQueue.invokeAndWait(() -> { });
        assertTrue(item(panel, "Mouse", "Single Mouse Cursor").isEnabled());

        mark = mark();
        check((CheckboxMenuItem) item(panel, "Mouse", "Single Mouse Cursor"), true);
        Dialog single = dialog(SingleMouseMessageDialog.class);
        // The message names the single-mouse exit hotkey from the preferences, which openConsole
        // set to Ctrl+Alt+O.
        assertTrue(texts(single).contains("Ctrl+Alt+O"), texts(single).toString());   // the exit hotkey
        Consoles.activate(Consoles.button(single, "Cancel"));
        assertFalse(panel.console.isSingleMouseMode());
        check((CheckboxMenuItem) item(panel, "Mouse", "Single Mouse Cursor"), true);
        Consoles.activate(Consoles.button(dialog(SingleMouseMessageDialog.class), "OK"));
        // count() waits for the first matching line and then 500 ms more, so a second line would
        // be counted. The count of exactly 1 shows that only OK sent the property.
        assertEquals(1, count(mark, "user property exclusive_mouse=yes"));   // Cancel sent nothing
        assertTrue(panel.console.isSingleMouseMode());
        // The toolbar's mouse-mode button, fired directly on the event thread, leaves single-mouse
        // mode and sends exclusive_mouse=no.
        onEdt(() -> panel.actionPerformed(new ActionEvent(panel.btnMouseModeKX, ActionEvent.ACTION_PERFORMED, "")));
        line(mark, "user property exclusive_mouse=no");
        assertFalse(panel.console.isSingleMouseMode());
    }

    @Test
    void toolsOptionsSavesTheKeyboardTypeAndRefusesEqualHotkeys() throws Exception {
        // Preferences outlive the test, so the finally block resets the two values this test
        // changes.
        IApplicationPreferences prefs = ExtensionFactory.getInstance().getApplicationPreferences();
        try {
            int mark = mark();
            Consoles.activate(item(panel, "Tools", "Options..."));
            // The Options window is found by its OptionsPanel content, the same way the Connection
            // Info test picks its dialog.
            Dialog options = Consoles.await("Options", () -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof OptionDialog && w.isVisible() && ((OptionDialog) w).getComponentCount() > 0
                            && ((OptionDialog) w).getComponent(0) instanceof OptionsPanel) {
                        return (Dialog) w;
                    }
                }
                return null;
            });
            // Choice 0 is the keyboard layout, choice 1 the exit hotkey of the target-resolution
            // mode and choice 2 the single-mouse exit hotkey.
            select(Consoles.component(options, Choice.class, 0), "German (Germany)");
            assertEquals("Ctrl+Alt+M", Consoles.component(options, Choice.class, 1).getSelectedItem());
            // Setting the single-mouse hotkey equal to choice 1 must be refused when OK is
            // pressed.
            select(Consoles.component(options, Choice.class, 2), "Ctrl+Alt+M");
            Consoles.activate(Consoles.button(options, "OK"));
            // The refusal leaves the dialog open and keeps the stored hotkey unchanged.
            assertTrue(answer("OK").startsWith("Exit key combination for \"Target Screen Resolution Mode\" and"));
            assertTrue(options.isVisible());
            assertEquals("Ctrl+Alt+O", prefs.getSingleMouseExitHotkey());

            // A hotkey distinct from choice 1 is accepted, and OK now closes the dialog.
            select(Consoles.component(options, Choice.class, 2), "Ctrl+Alt+P");
            Consoles.activate(Consoles.button(options, "OK"));
            assertFalse(options.isVisible());
            line(mark, "user property localkbd_mapping=de");   // sent once, by the first OK
            // The stored keyboard type for German (Germany) is 3, as this assert expects.
            assertEquals(3, prefs.getKeyboardType());
            assertEquals("Ctrl+Alt+P", prefs.getSingleMouseExitHotkey());

            // closed with the window's close box, the dialog opens again with its options
            Consoles.activate(item(panel, "Tools", "Options..."));
            Dialog again = dialog(OptionDialog.class);
            // The close event is posted with invokeLater so this thread is not blocked while the
            // dialog handles it. The next line waits for the window to hide.
            EventQueue.invokeLater(() -> again.dispatchEvent(new WindowEvent(again, WindowEvent.WINDOW_CLOSING)));
            Consoles.await("Options closed", () -> again.isVisible() ? null : "");
            Consoles.activate(item(panel, "Tools", "Options..."));
            Dialog third = dialog(OptionDialog.class);
            // A dialog reopened after the close box still shows the saved layout.
            assertEquals("German (Germany)", Consoles.component(third, Choice.class, 0).getSelectedItem());
            Consoles.activate(Consoles.button(third, "Cancel"));
        } finally {
            // Restores the values openConsole set, even when an assert above has failed.
            prefs.setKeyboardType(0);
            prefs.setSingleMouseExitHotkey("Ctrl+Alt+O");
        }
    }

    @Test
    void viewToolbarScalingFullScreenAboutAndTheLockKeyTray() throws Exception {
        CheckboxMenuItem toolbar = (CheckboxMenuItem) item(panel, "View", "View ToolBar");
        // stdbtnpanecontent[0] is the toolbar pane; menu() reads the menu labels from
        // stdbtnpanecontent[1].
        check(toolbar, false);
        assertFalse(panel.stdbtnpanecontent[0].isShowing());
        check(toolbar, true);
        assertTrue(panel.stdbtnpanecontent[0].isShowing());
        int mark = mark();
        // The toolbar's refresh button sends the same video refresh as the Video menu item.
        onEdt(() -> panel.actionPerformed(new ActionEvent(panel.refreshScreenButtonKX, ActionEvent.ACTION_PERFORMED, "")));
        line(mark, "video refresh");

        // Both events carry state true, yet scale mode turns on and then off, so each item event
        // toggles the mode instead of reading the state.
        check((CheckboxMenuItem) item(panel, "View", "Scaling"), true);
        assertTrue(panel.console.isScaleMode());
        check((CheckboxMenuItem) item(panel, "View", "Scaling"), true);
        assertFalse(panel.console.isScaleMode());

        // Entering target resolution first asks for confirmation and names the exit hotkey. Cancel
        // keeps window mode, and the second try is answered with OK.
        check((CheckboxMenuItem) item(panel, "View", "Target Screen Resolution"), true);
        assertTrue(answer("Cancel").contains("Please press Ctrl+Alt+M to switch back to normal mode."));
        assertFalse(panel.isFullScreenMode());
        check((CheckboxMenuItem) item(panel, "View", "Target Screen Resolution"), true);
        answer("OK");
        assertTrue(panel.isFullScreenMode());
        Consoles.typeCtrlLeftAlt(panel.console, KeyEvent.VK_M, 'm');   // the exit hotkey of the Options
        Consoles.await("window mode", () -> panel.isFullScreenMode() ? null : "");

        Consoles.activate(item(panel, "Help", "About Cydavik Virtual KVM Client..."));
        Dialog about = dialog(AboutDialog.class);
        Consoles.activate(Consoles.button(about, "OK "));

        mark = mark();
        // Caps Lock is typed on the console frame. The device answers with the LED state, and only
        // then does the tray show "CAP".
        onEdt(() -> Consoles.type((ServerConsoleFrame) panel.getScframe(), KeyEvent.VK_CAPS_LOCK, KeyEvent.CHAR_UNDEFINED));
        line(mark, "sent capslockled=on");
        Consoles.await("CAP in the tray", () -> trayLabels().contains("CAP") ? "" : null);
        // The tray lists Caps, Num and Scroll Lock in that order. Num Lock is on at this point and
        // Scroll Lock is blank.
        assertEquals(List.of("CAP", "NUM", ""), trayLabels());
        // A second press turns the LED off, and "CAP" leaves the tray.
        onEdt(() -> Consoles.type((ServerConsoleFrame) panel.getScframe(), KeyEvent.VK_CAPS_LOCK, KeyEvent.CHAR_UNDEFINED));
        Consoles.await("CAP off", () -> trayLabels().contains("CAP") ? null : "");
    }

    @Test
    void pageCallbacksFollowTwoPortsTheKeyboardBroadcastASwitchAndADisconnect() throws Exception {
        // Ports 1, 2 and 3 are open now, and each shows in getUsedPorts as "N_1 ", as the regex
        // expects.
        connect(2, "Server2");
        ServerConsolePanel_KX2_cydavik third = connect(3, "Server3");
        assertTrue(host.applet.getUsedPorts().matches("(\\d_1 ){3}"), host.applet.getUsedPorts());   // jacConnected
        int mark = mark();
        // The keyboard command is broadcast: one mapping message for each of the three open
        // consoles.
        page("keyboard de_DE");
        assertEquals(3, count(mark, "user property localkbd_mapping=de_DE"));

        // The console of port 3 switches to port 4 on channel Server4. Port 3 leaves the used
        // list, and the frame title follows the new channel.
        page("switch 3 4 Server4 VM ccc");
        line(mark, "KVM port switch to 4");
        Consoles.await("port 4 in use", () -> host.applet.getUsedPorts().contains("4_1") ? "" : null);   // jacSwitched
        assertFalse(host.applet.getUsedPorts().contains("3_"));
        assertEquals("Server4 - Virtual KVM Client", third.getScframe().getTitle());

        // Two commands in one script. Once both are handled, only port 1 is left in use.
        page("disconnect 2\ndisconnect 4");
        Consoles.await("ports 2 and 4 closed", () -> host.applet.getUsedPorts().equals("1_1 ") ? "" : null);   // jacDisconnected
    }

    @Test
    void ccLaunchFetchesTheParametersOverHttpsAndLogsInWithTheSession() throws Exception {
        // The CC launch uses the fixed port 443, so the test is skipped where that port cannot be
        // bound.
        assumeTrue(canListenOn443(), "the CC launch's HTTPS port 443 can't be had here");
        Path keystore = dir.resolve("device.p12"), truststore = dir.resolve("trust.p12"), cert = dir.resolve("device.cer");
        keytool("-genkeypair", "-alias", "device", "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-validity", "2",
            "-keystore", keystore.toString(), "-storepass", "secret123");
        keytool("-exportcert", "-alias", "device", "-keystore", keystore.toString(), "-storepass", "secret123",
            "-file", cert.toString());
        keytool("-importcert", "-noprompt", "-alias", "device", "-file", cert.toString(), "-keystore",
            truststore.toString(), "-storepass", "trust123");
        // the run names the trust store: the RFB connector reads the properties, HttpsURLConnection
        // its default factory (made once a JVM, so it is set here as well)
        SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The trust store properties are set for the RFB connector, and the socket factory below
        // is set for HttpsURLConnection.
        System.setProperty("javax.net.ssl.trustStore", truststore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "trust123");
        HttpsURLConnection.setDefaultSSLSocketFactory(trusting(truststore));
        // Each host started is collected here so the finally block stops it even if an await
        // fails.
        List<AppletHost> hosts = new ArrayList<>();
        // The CC device listens with TLS on 443 and knows session 7 with key ab12.
        try (DeviceRun cc = new DeviceRun("-sslport", "443", "-keystore", keystore.toString(), "-storepass", "secret123",
                "-ccsession", "7:ab12")) {
            // With the right key the host fetches its parameters over HTTPS, then logs in with the
            // session and gets the first full screen.
            hosts.add(ccHost("ab12"));
            cc.await("HTTPS GET /appletparams (session id 7): 200 OK");
            cc.await("login RDM session, user 'super', connection flags 0x0: accepted");
            cc.await("client init: channel 0, flags 0x0, target 0, port id '1'");
            cc.await("sent full update 800x600");

            // a key the device does not know gets no parameters, so the session is not forced to TLS
            hosts.add(ccHost("wrong"));
            // A wrong key gets 403, and the TLS handshake that follows fails. The device still
            // logs exactly one login, the one from the first host.
            cc.await("HTTPS GET /appletparams (session id 7): 403 Forbidden");
            cc.await(Pattern.compile("TLS handshake with .* failed"));
            assertEquals(1, cc.lines().stream().filter(l -> l.contains("login RDM")).count());
        } finally {
            for (AppletHost h : hosts) {
                // Each CC host's applet is stopped and destroyed, so none of them is left running.
                h.applet.stop();
                h.applet.destroy();
            }
            LoggerMediator.startLoggerThread();   // destroy ended the logger the JAC applet still uses
            // Restores the previous factory and clears the properties, so later code sees the JVM
            // defaults.
            HttpsURLConnection.setDefaultSSLSocketFactory(before);
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }

    // --- the console as its user reaches it

    private static ServerConsolePanel_KX2_cydavik connect(int port, String channel) throws Exception {
        // Sends a connect command through the page script, then waits for the console that the
        // host's loader list holds for the port.
        page("connect " + port + " " + channel + " VM ccc");
        // the KX2 console names the channel in its title once it is connected
        return Consoles.await(channel + " console", () -> {
            // The loader list is keyed by the port as an Integer. The supplier returns null until
            // the loader, its frame and a title starting with the channel name all exist.
            RemoteConsoleLoader loader = (RemoteConsoleLoader) host.applet.getLoaderList().get(Integer.valueOf(port));
            return loader != null && loader.scframe != null && loader.scframe.getTitle().startsWith(channel + " - ")
                ? (ServerConsolePanel_KX2_cydavik) loader.getScPanel() : null;
        });
    }

    private static void page(String commands) throws IOException {
        // The appended newline ends the last command, so a multi-line script such as "disconnect
        // 2\ndisconnect 4" is read as two full lines.
        host.pageScript(new BufferedReader(new StringReader(commands + "\n")));
    }

    private static AppletHost ccHost(String key) throws IOException {
        // The connection parameter carries the session id, the key and one VM port named Server1.
        // PORT and SSLPORT both point at 443, where the CC device listens.
        AppletHost h = new AppletHost(new String[] {"connection=<connection HostName=\"127.0.0.1\" TCPPort=\"443\""
            + " SessionID=\"7\" SessionKey=\"" + key + "\" ID=\"1\" Access=\"control\" VirtualMedia=\"read-write\">"
            + "<CSC_Info><Port Type=\"VM\"><Name>Server1</Name></Port></CSC_Info></connection>",
            "PORT=443", "SSLPORT=443", "InFrame=yes"});
        h.show();
        return h;
    }

    /** The popup of the menu label with the title, as the console's menu bar shows it. */
    private static PopupMenu menu(ServerConsolePanelBase p, String title) {
        // stdbtnpanecontent[1] holds the menu labels. Each label keeps its popup in a private
        // field named "menu", read here by reflection.
        for (Component c : p.stdbtnpanecontent[1].getComponents()) {
            if (c instanceof MenuLabel && title.equals(((MenuLabel) c).getText())) {
                try {
                    Field f = MenuLabel.class.getDeclaredField("menu");
                    f.setAccessible(true);
                    return (PopupMenu) f.get(c);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no menu " + title);
    }

    private static MenuItem item(ServerConsolePanelBase p, String title, String label) {
        Menu m = menu(p, title);
        // Looks only at the popup's own items, so items inside a submenu such as Other Profiles
        // are not found here.
        for (int i = 0; i < m.getItemCount(); i++) if (label.equals(m.getItem(i).getLabel())) return m.getItem(i);
        throw new AssertionError("no item " + label + " in " + labels(m));
    }

    /** The items' labels; a checked item ends in "*", a separator is "-". */
    private static List<String> labels(Menu m) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < m.getItemCount(); i++) {
            MenuItem it = m.getItem(i);
            // A separator's label is "-". Only a checked CheckboxMenuItem gets the "*".
            result.add(it.getLabel() + (it instanceof CheckboxMenuItem && ((CheckboxMenuItem) it).getState() ? "*" : ""));
        }
        return result;
    }


    /** Checks or unchecks a check box (menu item) as a click does. */
    private static void check(Object box, boolean state) throws Exception {
        // AWT does not fire an ItemEvent when the state is set from code, so one is dispatched by
        // hand. invokeLater is used because a handler may open a modal dialog, which would keep
        // invokeAndWait of the handler from returning. The empty invokeAndWait still returns,
        // since a modal dialog keeps handling queued events.
        EventQueue.invokeLater(() -> {
            if (box instanceof Checkbox) {
                ((Checkbox) box).setState(state);
                ((Checkbox) box).dispatchEvent(new ItemEvent((Checkbox) box, ItemEvent.ITEM_STATE_CHANGED, box,
                    state ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
            } else {
                CheckboxMenuItem item = (CheckboxMenuItem) box;
                item.setState(state);
                item.dispatchEvent(new ItemEvent(item, ItemEvent.ITEM_STATE_CHANGED, item.getLabel(),
                    state ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
            }
        });
        EventQueue.invokeAndWait(() -> { });
    }

    private static void select(Choice choice, String item) throws Exception {
        // Choice.select fires no ItemEvent, so one is dispatched on the event thread as a user's
        // pick would.
        EventQueue.invokeAndWait(() -> {
            choice.select(item);
            choice.dispatchEvent(new ItemEvent(choice, ItemEvent.ITEM_STATE_CHANGED, item, ItemEvent.SELECTED));
        });
    }

    private static void onEdt(Runnable r) throws Exception {
        EventQueue.invokeAndWait(r);
    }


    /** The labels of the lock-key tray: Caps, Num and Scroll Lock, blank while off. */
    private static List<String> trayLabels() {
        List<String> result = new ArrayList<>();
        try {
            // The three tray buttons are private fields of the panel. Their text is the private
            // "label" field of ImageButton, read by reflection.
            for (String name : new String[] {"btnCapsLock", "btnNumLock", "btnScrollLock"}) {
                Field button = ServerConsolePanel_KX2_cydavik.class.getDeclaredField(name);
                button.setAccessible(true);
                Field label = ImageButton.class.getDeclaredField("label");
                label.setAccessible(true);
                result.add((String) label.get(button.get(panel)));
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return result;
    }

    /** The open dialog of the type. */
    private static Dialog dialog(Class<?> type) {
        // Waits under the class's simple name until a visible dialog of that type exists, and
        // returns it.
        return Consoles.await(type.getSimpleName(), () -> visible(type));
    }

    private static Dialog visible(Class<?> type) {
        // Takes the first visible dialog of the type in Window.getWindows order, so two open
        // dialogs of one type would be ambiguous.
        for (Window w : Window.getWindows()) if (w instanceof Dialog && type.isInstance(w) && w.isVisible()) return (Dialog) w;
        return null;
    }

    /** Answers the open message dialog with the button and returns its message. */
    private static String answer(String buttonLabel) throws Exception {
        Dialog d = dialog(ConfirmDialog.class);
        // The labels are read before the button is pressed, while the dialog is still showing
        // them.
        String text = String.join("\n", texts(d));
        Consoles.activate(Consoles.button(d, buttonLabel));
        return text;
    }

    // --- what the device received

    private static int mark() {
        // The current count of device lines. Checks after an action search from this index onward.
        return device.lines().size();
    }

    /** Waits for a line of the device after line mark that contains the text. */
    private static String line(int mark, String text) {
        return Consoles.await(text, () -> {
            List<String> all = device.lines();
            // Returns the first matching line after the mark. Earlier lines never match, even if
            // they contain the text.
            for (String l : all.subList(mark, all.size())) if (l.contains(text)) return l;
            return null;
        });
    }

    private static int count(int mark, String text) throws InterruptedException {
        // Waits for at least one match, then gives 500 ms more so that late duplicates are counted
        // too.
        Consoles.await(text, () -> count0(mark, text) >= 1 ? "" : null);
        Thread.sleep(500);
        return count0(mark, text);
    }

    private static int count0(int mark, String text) {
        List<String> all = device.lines();
        return (int) all.subList(mark, all.size()).stream().filter(l -> l.contains(text)).count();
    }

    /**
     * The first n key messages of the numbers (a regex) after line mark, as "press N"/"release N",
     * from the first press on (a macro first releases the modifiers it may find held).
     */
    private static List<String> keys(int mark, int n, String numbers) {
        // The numbers are anchored to the line end, so, for example, "54|85" matches "[c1] key
        // press 85" but not a key number that only starts with 85.
        Pattern p = Pattern.compile("\\[c1\\] key (press|release)\\s+(" + numbers + ")$");
        return Consoles.await(n + " keys", () -> {
            List<String> all = device.lines(), found = new ArrayList<>();
            for (String l : all.subList(mark, all.size())) {
                Matcher m = p.matcher(l);
                // Skips releases until the first press, then takes every match in order.
                if (m.find() && (!found.isEmpty() || m.group(1).equals("press"))) found.add(m.group(1) + " " + m.group(2));
            }
            // Once n messages are found, it returns only the first n; any later key messages are
            // ignored.
            return found.size() >= n ? found.subList(0, n) : null;
        });
    }

    // --- small helpers

    private static boolean canListenOn443() {
        // Binding and closing a socket at once tests whether 443 can be opened in this run.
        try (ServerSocket s = new ServerSocket(443)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void keytool(String... args) throws Exception {
        // Uses the keytool of the running JDK.
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool"));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The merged output is drained so keytool cannot block on a full pipe. A nonzero exit
        // fails the test, naming the arguments.
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor(), "keytool " + String.join(" ", args));
    }

    private static SSLSocketFactory trusting(Path truststore) throws Exception {
        // Builds a TLS socket factory that trusts only the certificates in the PKCS12 trust store.
        // The context gets no key managers, so the client presents no certificate of its own.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(truststore.toFile())) {
            ks.load(in, "trust123".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        return ctx.getSocketFactory();
    }

    private static List<String> texts(Container c) {
        List<String> result = new ArrayList<>();
        // Only Label texts are collected, from the components Consoles.all returns for the
        // container.
        for (Component child : Consoles.all(c)) if (child instanceof Label) result.add(((Label) child).getText());
        return result;
    }
}
