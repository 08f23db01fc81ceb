package nn.pp.rc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;

import org.junit.jupiter.api.Test;

import standin.DeviceRun;

/** P1/C1-C2: the application logs in, shows the device's screen and types on it. */
class RemoteConsoleApplicationTest {

    @Test
    void logsInShowsTheScreenAndSendsKeys() throws Exception {
        try (DeviceRun device = new DeviceRun()) {
            ServerConsoleFrame frame = Consoles.start(device, "-username", "admin", "-password", "secret");
            device.await("login MD5, user 'admin', connection flags 0x0: accepted");
            device.await("sent full update 800x600");
            Consoles.type(frame, KeyEvent.VK_A, 'a');
            device.await("key press   29");
            device.await("key release 29");
            Consoles.close(frame);
            device.await("disconnected");
        }
    }

    @Test
    void sessionIdLoginOn0121() throws Exception {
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
            for (int i = 0; i < 100 && !panel.stateline.getText().contains("Auth Ack"); i++) Thread.sleep(100);
            assertTrue(panel.stateline.getText().contains("unable to connect! Protocol error: no Auth Ack"),
                panel.stateline.getText());
            frame.dispose();
        }
    }
}
