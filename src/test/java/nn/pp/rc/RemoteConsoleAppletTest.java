package nn.pp.rc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.AppletHost;
import standin.DeviceRun;

/** P2: the applet in its host, embedded, in a frame and in JAC mode with the KX2 console. */
class RemoteConsoleAppletTest {
    private AppletHost host;

    private AppletHost host(DeviceRun device, String... params) throws Exception {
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

    private static void page(AppletHost host, String commands) throws Exception {
        host.pageScript(new BufferedReader(new StringReader(commands)));
    }

    private static void awaitUsedPorts(AppletHost host, String ports) throws InterruptedException {
        for (int i = 0; i < 100 && !host.applet.getUsedPorts().equals(ports); i++) Thread.sleep(100);
        assertEquals(ports, host.applet.getUsedPorts());
    }

    @AfterEach
    void closeHost() {
        Consoles.closeHost(host);
    }

    @Test
    void embeddedShowsTheScreenInThePage() throws Exception {
        try (DeviceRun device = new DeviceRun()) {
            host(device);
            device.await("sent full update 800x600");
            assertTrue(host.applet.getComponent(0) instanceof RemoteConsoleLoader);
        }
    }

    @Test
    void inFrameOpensTheConsoleWindow() throws Exception {
        try (DeviceRun device = new DeviceRun()) {
            host(device, "InFrame=yes");
            device.await("sent full update 800x600");
            assertEquals(0, host.applet.getComponentCount());
        }
    }

    @Test
    void jacModeOpensAndSwitchesKx2Consoles() throws Exception {
        try (DeviceRun device = new DeviceRun()) {
            host(device, "PRODUCT_TYPE=KX2", "InFrame=yes");
            page(host, "connect 1 Server1 VM ccc\n");
            device.await("sent full update 800x600");
            awaitUsedPorts(host, "1_1 ");
            RemoteConsoleLoader loader = (RemoteConsoleLoader) host.applet.getLoaderList().get(Integer.valueOf(1));
            assertTrue(loader.getScPanel() instanceof ServerConsolePanel_KX2_cydavik);

            page(host, "switch 1 2 Server2 VM ccc\n");
            device.await("KVM port switch to 2");
            awaitUsedPorts(host, "2_1 ");
        }
    }
}
