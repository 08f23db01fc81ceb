/*
 * Starts a console with drive redirection turned on, opens its drive redirection panel, serves an
 * ISO image through it, and follows the device's log through the MSP connection, a sector read and
 * the client's quit after Disconnect.
 */
package nn.pp.rc;

import java.awt.Button;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nn.pp.drvredir.Media;
import standin.DeviceRun;

/** The drive redirection button shows the panel, which serves an ISO image to the device over MSP. */
class DriveRedirectionTest {

    @Test
    void anIsoImageIsServedToTheDeviceUntilDisconnected(@TempDir Path dir) throws Exception {
        File iso = Media.iso(dir.toFile(), "TESTDISC");
        try (DeviceRun device = new DeviceRun()) {
            ServerConsoleFrame frame = Consoles.start(device, "-username", "admin", "-password", "secret",
                "-DRIVE_REDIRECTION", "yes");
            device.await("sent full update");
            ServerConsolePanelBase panel = Consoles.panel(frame);
            // The handler is called on the event thread with the redirection button as the event's
            // source, which opens the panel as a press of that button would.
            EventQueue.invokeLater(() -> panel.actionPerformed(
                new ActionEvent(panel.btnDrvRedir, ActionEvent.ACTION_PERFORMED, "")));
            Button connect = Media.await(() -> Media.button(frame, "Connect"), "the drive redirection panel");
            Media.click(connect);
            Media.choose(iso);
            device.await("MSP connection request: drive 0, CD-ROM, read-only, 18 sectors of 2048 bytes");
            // Sector 16 is where an ISO 9660 image keeps its first volume descriptor, so this read
            // shows the device reached the image made at the start with the label TESTDISC.
            device.await("MSP read sector 16 (2048 bytes): ISO 9660 volume descriptor type 1, volume 'TESTDISC'");
            Button disconnect = Media.button(frame, "Disconnect");
            Media.await(disconnect::isEnabled, "Disconnect enabled");
            Media.click(disconnect);
            device.await("MSP quit from the client: user cancelled");
            Consoles.close(frame);
        }
    }
}
