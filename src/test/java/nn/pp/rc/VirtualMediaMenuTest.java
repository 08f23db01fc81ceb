/*
 * Opens a KX2 console through an AppletHost's page script and drives its Virtual Media menu
 * against a device started with -msp 01.04. One test mounts an ISO image built in a temporary
 * folder and disconnects it. It is then refused an empty path, and mounts and unmounts the
 * device's remote image. The other test is refused a file that is no ISO, and then sees the device
 * end a mounted session. Waiting goes through Media.await and the device's lines, and the texts
 * returned by Media.answer are compared with the messages expected.
 */
package nn.pp.rc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nn.pp.drvredir.Media;
import nn.pp.drvredir.VirtualMediaImagePanel;
import standin.AppletHost;
import standin.DeviceRun;

/** The KX2 console's Virtual Media menu, with an ISO image over MSP and a remote image over RFB. */
class VirtualMediaMenuTest {
    /**
     * The message expected after every successful mount, of an ISO image or of the remote image.
     */
    static final String CONNECTED = "Virtual Media connection successfully established.";
    /**
     * JUnit creates this folder for each test and removes it afterwards.
     */
    @TempDir
    Path dir;
    private AppletHost host;

    /** The KX2 console of port 1, opened by the page in JAC mode. */
    private ServerConsolePanel_KX2_cydavik open(DeviceRun device) throws Exception {
        // PRODUCT_TYPE=kx2 makes the console a KX2 panel, which open casts to, and InFrame=yes
        // opens it in its own window.
        host = new AppletHost(new String[] {"HOST=127.0.0.1", "PORT=" + device.port, "username=admin",
            "password=secret", "PRODUCT_TYPE=kx2", "InFrame=yes"});
        host.show();
        // The script line connects port 1, so the loader is later looked up under key 1.
        host.pageScript(new BufferedReader(new StringReader("connect 1 Server1 VM ccc\n")));
        // The device reports its drives before the panel is looked for.
        device.await("virtual media: drives [1, 4]");
        // Until the loader for port 1 exists and has its panel, the lambda gives null and
        // Media.await keeps waiting.
        ServerConsolePanel_KX2_cydavik panel = (ServerConsolePanel_KX2_cydavik) Media.await(() -> {
            RemoteConsoleLoader loader = (RemoteConsoleLoader) host.applet.getLoaderList().get(Integer.valueOf(1));
            return loader == null ? null : loader.getScPanel();
        }, "the KX2 console");
        // Only an existing, enabled Virtual Media menu is used.
        Media.await(() -> panel.getMenuVirtual() != null && panel.getMenuVirtual().isEnabled(), "Virtual Media enabled");
        return panel;
    }

    /** Virtual Media > Connect CD-ROM/ISO Image ... (or Disconnect ...). */
    private static void cdIsoItem(ServerConsolePanel_KX2_cydavik panel) {
        // invokeLater returns at once, so the test can go on and answer whatever the item opens.
        EventQueue.invokeLater(() -> panel.actionPerformed(
            new ActionEvent(panel.getMiVMDcdIso(), ActionEvent.ACTION_PERFORMED, "")));
    }

    /** Opens the dialog and connects the ISO image path typed into it. */
    private static void connectIso(ServerConsolePanel_KX2_cydavik panel, String path) throws Exception {
        cdIsoItem(panel);
        // Waits until the image panel exists and is showing.
        VirtualMediaImagePanel vm = Media.await(() -> panel.getVirtualMediaImagePanel() != null
            && panel.getVirtualMediaImagePanel().isShowing() ? panel.getVirtualMediaImagePanel() : null, "the dialog");
        // The path goes into the first enabled text field, searched depth-first.
        EventQueue.invokeAndWait(() -> firstEnabledTextField(vm).setText(path));
        Media.click(Media.button(vm, "Connect"));
    }

    private static TextField firstEnabledTextField(Container c) {
        // Depth-first: a container is taken as soon as an enabled text field lies somewhere inside
        // it.
        for (Component k : c.getComponents()) {
            if (k instanceof TextField && k.isEnabled()) return (TextField) k;
            if (k instanceof Container && firstEnabledTextField((Container) k) != null) return firstEnabledTextField((Container) k);
        }
        return null;
    }

    @AfterEach
    void closeHost() {
        Consoles.closeHost(host);
    }

    @Test
    void anIsoImageAndARemoteImageAreMountedAndDisconnected() throws Exception {
        File iso = Media.iso(dir.toFile(), "TESTDISC");
        try (DeviceRun device = new DeviceRun("-msp", "01.04")) {
            ServerConsolePanel_KX2_cydavik panel = open(device);
            connectIso(panel, iso.getPath());
            // The device's line states how the client offered the image: drive, type, access,
            // sector count and size, and session.
            device.await("MSP connection request: drive 0, CD-ROM, read-only, 18 sectors of 2048 bytes, RFB session");
            device.await("volume 'TESTDISC'");
            assertEquals(CONNECTED, Media.answer("OK"));
            // After a mount, the same item reads Disconnect followed by the image's file name, in
            // lower case here.
            assertEquals("Disconnect testdisc.iso", panel.getMiVMDcdIso().getLabel());
            cdIsoItem(panel);
            // Yes confirms the disconnect, and the device then logs that the client quit.
            assertTrue(Media.answer("Yes").endsWith("Do you want to disconnect?"));
            device.await("MSP quit from the client: user cancelled");
            assertTrue(Media.answer("OK").startsWith("Disconnecting Virtual Media successful."));

            connectIso(panel, ""); // no path: refused; the remote image after it is still unmounted
            assertEquals("Please select an ISO file to Mount", Media.answer("OK"));
            VirtualMediaImagePanel vm = panel.getVirtualMediaImagePanel();
            Checkbox remote = vm.getIsoImageRadioButton();
            EventQueue.invokeAndWait(() -> {
                // setState fires no event, so itemStateChanged is called directly on the event
                // thread to switch the panel to the remote image.
                remote.setState(true);
                vm.itemStateChanged(new ItemEvent(remote, ItemEvent.ITEM_STATE_CHANGED, remote, ItemEvent.SELECTED));
            });
            Media.click(Media.button(vm, "Connect"));
            // The device's line names the remote path it mounted on drive 0.
            device.await("virtual media mount fileserver:/isos/install.iso on drive 0: done");
            assertEquals(CONNECTED, Media.answer("OK"));
            cdIsoItem(panel);
            Media.answer("Yes");
            device.await("virtual media unmount fileserver:/isos/install.iso on drive 0: done");
            Media.answer("OK");
        }
    }

    @Test
    void aFileThatIsNoIsoIsRefusedAndTheDeviceEndingTheSessionIsShown() throws Exception {
        // A plain text file, which the client must refuse as no ISO.
        File junk = dir.resolve("notes.txt").toFile();
        Files.writeString(junk.toPath(), "not an image");
        try (DeviceRun device = new DeviceRun("-msp", "01.04", "-vmeject", "2")) {
            ServerConsolePanel_KX2_cydavik panel = open(device);
            connectIso(panel, junk.getPath());
            assertEquals("The file you selected is not a valid ISO file.", Media.answer("OK"));
            // With no MSP line at all, the refusal happened in the client before the device was
            // asked.
            assertFalse(device.lines().stream().anyMatch(l -> l.contains("MSP")), "the device was not asked");

            connectIso(panel, Media.iso(dir.toFile(), "TESTDISC").getPath());
            assertEquals(CONNECTED, Media.answer("OK"));
            // After the successful mount the device ends the session, shown as a second message,
            // and the device still logs the client's quit.
            assertEquals("Disconnected by the device!", Media.answer("OK"));
            device.await("MSP quit from the client: user cancelled");
        }
    }
}
