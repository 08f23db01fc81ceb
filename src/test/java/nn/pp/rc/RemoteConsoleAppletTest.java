/*
 * Starts the applet in an AppletHost against a device process and checks where the console
 * appears: embedded in the applet, or in its own window with InFrame=yes. It also checks how a
 * parameter error reported after startup is shown. Each test builds its host through host(), which
 * adds the address, port and login, and the after-each hook closes it.
 */
package nn.pp.rc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Label;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.AppletHost;
import standin.DeviceRun;

/** The applet in its host, embedded and in a frame; a parameter it lacks is shown in it. */
class RemoteConsoleAppletTest {
    /**
     * Kept in a field so the after-each hook can close the host even when a test fails.
     */
    private AppletHost host;

    private AppletHost host(DeviceRun device, String... params) throws Exception {
        // The first four slots hold the address and login settings. The caller's name=value
        // parameters follow from index 4, so one extra parameter gives an array of length 5.
        String[] args = new String[params.length + 4];
        args[0] = "HOST=127.0.0.1";
        args[1] = "PORT=" + device.port;
        args[2] = "username=admin";
        args[3] = "password=secret";
        System.arraycopy(params, 0, args, 4, params.length);
        host = new AppletHost(args);
        host.show();
        return host;
    }

    @AfterEach
    void closeHost() {
        Consoles.closeHost(host);
    }

    @Test
    void embeddedShowsTheScreenInThePage() throws Exception {
        try (DeviceRun device = new DeviceRun()) {
            host(device);
            // The device prints this once it has sent a full 800x600 screen, so the console is
            // connected before the layout is checked.
            device.await("sent full update 800x600");
            assertTrue(host.applet.getComponent(0) instanceof RemoteConsoleLoader);
        }
    }

    @Test
    void inFrameOpensTheConsoleWindow() throws Exception {
        try (DeviceRun device = new DeviceRun()) {
            host(device, "InFrame=yes");
            device.await("sent full update 800x600");
            // With InFrame=yes the console goes to a window of its own, so the applet itself holds
            // no component.
            assertEquals(0, host.applet.getComponentCount());
        }
    }

    @Test
    void aMissingParameterIsShownInTheApplet() throws Exception {
        try (DeviceRun device = new DeviceRun()) {
            host(device);
            device.await("sent full update 800x600");
            // as the loader reports a parameter it lacks, to the applet already shown
            Thread loader = new Thread(() -> host.applet.parameterError("No authentication parameters found"));
            loader.start();
            // Waits at most 20 s, the same limit DeviceRun.await uses.
            loader.join(20000);
            // The error label is expected as the applet's last component.
            Label label = (Label) host.applet.getComponent(host.applet.getComponentCount() - 1);
            assertEquals("Fatal Error: No authentication parameters found", label.getText());
            // A positive size shows the label was laid out and not only added. On failure the
            // message names the label and the applet.
            assertTrue(label.getWidth() > 0 && label.getHeight() > 0, label + " in " + host.applet);
        }
    }
}
