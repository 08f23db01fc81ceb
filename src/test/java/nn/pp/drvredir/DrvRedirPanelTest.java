/*
 * Drives the redirection panel as a user would, against a DeviceRun. show points an RFBProfile at
 * the device's port with a given number of drives, puts the panel in a visible frame and opens it.
 * connect presses a row's Connect button and types a file into the file dialog through Media, and
 * awaitStatus polls the row's status label. Each test then checks the panel's status text and the
 * MSP lines in the device's log; the frame is disposed after each test.
 */
package nn.pp.drvredir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Container;
import java.awt.Frame;
import java.awt.Label;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nn.pp.rc.RFBProfile;
import standin.DeviceRun;

/** The drive redirection panel's refusals and ends: what the user is told, what the device sees. */
class DrvRedirPanelTest {
    @TempDir
    Path dir;
    /**
     * Kept so that dispose can close the window even when a test fails.
     */
    private Frame frame;

    /** The panel in a frame, as the console frame shows it, for the device's drives. */
    private DrvRedirPanel show(DeviceRun device, int drives) throws Exception {
        RFBProfile p = new RFBProfile();
        p.setRemoteHost("127.0.0.1");
        p.primaryPort = device.port;
        // The number of drive rows; one test asks for 3 so that its third row has no drive on the
        // device.
        p.driveRedirectionNoDrives = drives;
        p.username = "admin";
        p.password = "secret";
        DrvRedirPanel panel = new DrvRedirPanel(new URL("https://127.0.0.1"), p);
        frame = new Frame();
        frame.add(panel);
        frame.pack();
        frame.setVisible(true);
        // Opened only after the frame is visible.
        panel.open(frame);
        return panel;
    }

    /** Connect in the row (1, 2, ...) with the file. */
    private static void connect(DrvRedirPanel panel, int row, File f) throws Exception {
        // Row n is the panel's component n-1.
        Media.click(Media.button((Container) panel.getComponent(row - 1), "Connect"));
        Media.choose(f);
    }

    /** Waits until the status line of the row shows the text. */
    private static void awaitStatus(DrvRedirPanel panel, int row, String text) {
        // The status label is the row's second component.
        Label status = (Label) ((Container) panel.getComponent(row - 1)).getComponent(1);
        // The failure message is built once before waiting, so it shows the status as it was when
        // the wait began, not when it timed out.
        Media.await(() -> status.getText().equals(text) ? text : null, "'" + text + "', status is '" + status.getText() + "'");
    }

    @AfterEach
    void dispose() {
        if (frame != null) frame.dispose();
    }

    @Test
    void aFileThatIsNoImageIsRefusedWithTheCodesMessage() throws Exception {
        File junk = dir.resolve("notes.txt").toFile();
        Files.writeString(junk.toPath(), "not an image");
        try (DeviceRun device = new DeviceRun()) {
            DrvRedirPanel panel = show(device, 1);
            connect(panel, 1, junk);
            // A non-image file brings up a message before any MSP exchange; answer presses OK and
            // returns the message text.
            assertEquals("The file you selected is not a valid image file.", Media.answer("OK"));
            awaitStatus(panel, 1, "Invalid file selected");
            // The device logged no MSP line, so the file was refused before the device was asked.
            assertFalse(device.lines().stream().anyMatch(l -> l.contains("MSP")), "the device was not asked");
        }
    }

    @Test
    void theDeviceEndingTheRedirectionIsShownAndTheSlotIsFreed() throws Exception {
        File iso = Media.iso(dir.toFile(), "TESTDISC");
        // With -vmeject 1 the device ends the redirection, and the row's status reports it.
        try (DeviceRun device = new DeviceRun("-vmeject", "1")) {
            DrvRedirPanel panel = show(device, 1);
            connect(panel, 1, iso);
            awaitStatus(panel, 1, "Disconnected by the device!");
            device.await("MSP quit from the client");
            // Sector 16 holds the primary volume descriptor that Media.iso writes, so reading it
            // shows the second connect reached the device.
            connect(panel, 1, iso); // the device's drive and the panel's row can be used again
            device.await("MSP read sector 16");
        }
    }

    @Test
    void aDriveTheDeviceDoesNotHaveIsRefused() throws Exception {
        try (DeviceRun device = new DeviceRun()) {
            DrvRedirPanel panel = show(device, 3);
            connect(panel, 3, Media.iso(dir.toFile(), "TESTDISC"));
            awaitStatus(panel, 3, "Mass storage index not available.");
            // The device numbers drives from 0, so the third row asks for drive 2.
            device.await("MSP drive 2: no such drive, refused");
        }
    }

    @Test
    void version13NeedsTheConsoleComponentTheLaraPanelHasNot() throws Exception {
        // The device announces MSP 01.04, which the panel reports as an incompatible version.
        try (DeviceRun device = new DeviceRun("-msp", "01.04")) {
            DrvRedirPanel panel = show(device, 1);
            connect(panel, 1, Media.iso(dir.toFile(), "TESTDISC"));
            awaitStatus(panel, 1, "Incompatible protocol version");
        }
    }
}
