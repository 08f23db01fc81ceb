package nn.pp.rc;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.DeviceRun;

/**
 * Test helper: starts the console application against a stand-in device, finds its window,
 * types into it and closes it.
 */
final class Consoles {
    private Consoles() {
    }

    /** Runs RemoteConsoleApplication.main with HOST/PORT of the device and the given parameters. */
    static ServerConsoleFrame start(DeviceRun device, String... params) {
        List<Frame> before = Arrays.asList(Frame.getFrames());
        List<String> args = new ArrayList<>(List.of("-HOST", "127.0.0.1", "-PORT", String.valueOf(device.port)));
        args.addAll(List.of(params));
        RemoteConsoleApplication.main(args.toArray(new String[0]));
        for (Frame f : Frame.getFrames()) {
            if (f instanceof ServerConsoleFrame && !before.contains(f)) return (ServerConsoleFrame) f;
        }
        throw new AssertionError("no console window");
    }

    /** The console panel the frame shows. */
    static ServerConsolePanelBase panel(ServerConsoleFrame frame) {
        return (ServerConsolePanelBase) frame.getComponent(0);
    }

    /** Types the key on the console's canvas, as the AWT hands it a press and a release. */
    static void type(ServerConsoleFrame frame, int keyCode, char keyChar) {
        Component canvas = panel(frame).console;
        long now = System.currentTimeMillis();
        canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, now, 0, keyCode, keyChar));
        canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_RELEASED, now, 0, keyCode, keyChar));
    }

    /** Closes the window as its user would. */
    static void close(ServerConsoleFrame frame) {
        frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
    }
}
