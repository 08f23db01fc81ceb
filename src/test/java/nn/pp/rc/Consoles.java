package nn.pp.rc;

import java.util.function.Supplier;
import java.awt.Button;
import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuComponent;
import java.awt.MenuItem;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.AppletHost;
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

    /** Waits until the console is connected: its menus and buttons are made and its canvas is alive. */
    static ServerConsolePanelBase connected(ServerConsoleFrame frame) throws InterruptedException {
        ServerConsolePanelBase panel = panel(frame);
        for (int i = 0; i < 200 && panel.console.rchandler == null; i++) Thread.sleep(50);
        return panel;
    }

    /** The item at the path of labels under the Options popup, or null. */
    static MenuItem item(ServerConsolePanelBase panel, String... path) {
        MenuItem item = panel.optionmenu;
        for (String label : path) {
            MenuItem found = null;
            for (int i = 0; item instanceof Menu && i < ((Menu) item).getItemCount(); i++) {
                if (((Menu) item).getItem(i).getLabel().equals(label)) found = ((Menu) item).getItem(i);
            }
            item = found;
        }
        return item;
    }

    /**
     * Chooses the item under Options as its user would (a check box item changes its state), on
     * the event thread; returns at once, so a modal dialog the item opens can be answered.
     */
    static void choose(ServerConsolePanelBase panel, String... path) {
        MenuItem item = item(panel, path);
        if (item == null) throw new AssertionError("no item " + List.of(path));
        EventQueue.invokeLater(() -> {
            if (item instanceof CheckboxMenuItem) {
                CheckboxMenuItem cb = (CheckboxMenuItem) item;
                cb.setState(!cb.getState());
                cb.dispatchEvent(new ItemEvent(cb, ItemEvent.ITEM_STATE_CHANGED, cb,
                    cb.getState() ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
            } else {
                item.dispatchEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getActionCommand()));
            }
        });
    }

    /** Presses the button as its user would, on the event thread; returns at once. */
    static void press(Button button) {
        EventQueue.invokeLater(() -> button.dispatchEvent(
            new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getActionCommand())));
    }

    /** Clicks the component with the mouse as its user would, on the event thread; returns at once. */
    static void click(Component c) {
        EventQueue.invokeLater(() -> {
            long now = System.currentTimeMillis();
            for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED})
                c.dispatchEvent(new MouseEvent(c, id, now, 0, 2, 2, 1, false, MouseEvent.BUTTON1));
        });
    }

    /** Waits (at most 10 s) for a showing dialog with the button, and presses it. */
    static void answer(String buttonLabel) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                Button b = w instanceof ConfirmDialog && w.isShowing() ? button(w, buttonLabel) : null;
                if (b != null) {
                    press(b);
                    for (int j = 0; j < 200 && w.isShowing(); j++) Thread.sleep(50);
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog with " + buttonLabel);
    }

    /** The button with the label anywhere in the container, or null. */
    static Button button(Container container, String label) {
        for (Component c : container.getComponents()) {
            if (c instanceof Button && ((Button) c).getLabel().equals(label)) return (Button) c;
            Button b = c instanceof Container ? button((Container) c, label) : null;
            if (b != null) return b;
        }
        return null;
    }

    /** Closes the window as its user would. */
    static void close(ServerConsoleFrame frame) {
        frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
    }

    /** Every component in the container, depth first. */
    static List<Component> all(Container c) {
        List<Component> result = new ArrayList<>();
        for (Component child : c.getComponents()) {
            result.add(child);
            if (child instanceof Container) result.addAll(all((Container) child));
        }
        return result;
    }

    /** The index-th component of the type, in the order they were added. */
    static <T> T component(Container c, Class<T> type, int index) {
        List<T> found = new ArrayList<>();
        for (Component child : all(c)) if (type.isInstance(child)) found.add(type.cast(child));
        return found.get(index);
    }

    /** Waits (at most 10 s) until the probe gives a value, and returns it. */
    static <T> T await(String what, Supplier<T> probe) {
        for (int i = 0; i < 200; i++) {
            T value = probe.get();
            if (value != null) return value;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no " + what);
    }

    /**
     * Ends the applet as its host does, and closes the host's frame. The applet's destroy disposes
     * its console frames on a thread of its own; disposing them here as well could lose one of the
     * two disposals (each waits for the AWT thread). It also ends the logger, which the programs
     * that later tests start still use.
     */
    static void closeHost(AppletHost host) {
        host.applet.stop();
        host.applet.destroy();
        for (Frame f : Frame.getFrames()) if (!(f instanceof ServerConsoleFrame)) f.dispose();
        LoggerMediator.startLoggerThread();
    }

    /** Activates the button or menu item as its user does; a modal dialog it opens is open on return. */
    static void activate(Object source) throws Exception {
        String command = source instanceof Button ? ((Button) source).getActionCommand() : ((MenuItem) source).getActionCommand();
        ActionEvent e = new ActionEvent(source, ActionEvent.ACTION_PERFORMED, command);
        EventQueue.invokeLater(() -> {
            if (source instanceof Component) ((Component) source).dispatchEvent(e);
            else ((MenuComponent) source).dispatchEvent(e);
        });
        EventQueue.invokeAndWait(() -> { });
    }

    /** Types the key on the console's canvas with Ctrl and left Alt held, on the event thread. */
    static void typeCtrlLeftAlt(Component c, int keyCode, char keyChar) throws Exception {
        long now = System.currentTimeMillis();
        int ctrl = KeyEvent.CTRL_DOWN_MASK, both = KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK;
        EventQueue.invokeAndWait(() -> {
            c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, now, ctrl, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_LEFT));
            c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, now, both, KeyEvent.VK_ALT, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_LEFT));
            c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, now, both, keyCode, keyChar, KeyEvent.KEY_LOCATION_STANDARD));
            c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_RELEASED, now, both, keyCode, keyChar, KeyEvent.KEY_LOCATION_STANDARD));
            c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_RELEASED, now, ctrl, KeyEvent.VK_ALT, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_LEFT));
            c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_RELEASED, now, 0, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_LEFT));
        });
    }
}
