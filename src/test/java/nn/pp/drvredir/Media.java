package nn.pp.drvredir;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Label;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import nn.pp.rc.ConfirmDialog;

/**
 * Test helper for virtual media: makes an ISO image, clicks buttons and answers the file
 * dialog and message dialogs the way a user does.
 */
public final class Media {
    static {
        // the AWT's own file dialog, whose fields a test can fill (the GTK one has none)
        System.setProperty("sun.awt.disableGtkFileDialogs", "true");
    }

    private Media() {
    }

    /** Writes a small ISO 9660 image (18 sectors: primary volume descriptor at 16, terminator at 17). */
    public static File iso(File dir, String volume) throws IOException {
        byte[] img = new byte[18 * 2048];
        int pvd = 16 * 2048, end = 17 * 2048;
        img[pvd] = 1;
        img[end] = (byte) 255;
        for (int at : new int[] {pvd, end}) {
            System.arraycopy("CD001".getBytes(StandardCharsets.US_ASCII), 0, img, at + 1, 5);
            img[at + 6] = 1;
        }
        byte[] name = String.format("%-32s", volume).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(name, 0, img, pvd + 40, 32);
        img[pvd + 80] = 18;     // volume space size, little- then big-endian
        img[pvd + 87] = 18;
        img[pvd + 129] = 8;     // logical block size 2048, little- then big-endian
        img[pvd + 130] = 8;
        File f = new File(dir, volume.toLowerCase() + ".iso");
        Files.write(f.toPath(), img);
        return f;
    }

    /** Clicks the button: its action event, sent from the event thread. */
    public static void click(Button b) {
        EventQueue.invokeLater(() -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getActionCommand())));
    }

    /** The first button with this label in the container. */
    public static Button button(Container c, String label) {
        for (Component k : c.getComponents()) {
            if (k instanceof Button && label.equals(((Button) k).getLabel())) return (Button) k;
            if (k instanceof Container) {
                Button b = button((Container) k, label);
                if (b != null) return b;
            }
        }
        return null;
    }

    /** Types the file's path as the file name into the file dialog that is open, and presses OK. */
    public static void choose(File f) throws Exception {
        FileDialog d = (FileDialog) await(() -> showing(FileDialog.class), "a file dialog");
        EventQueue.invokeAndWait(() -> {
            TextField name = null; // the dialog's last text field is its file name
            for (Component k : d.getComponents()) if (k instanceof TextField) name = (TextField) k;
            name.setText(f.getAbsolutePath());
        });
        click(button(d, "OK"));
    }

    /** Waits for a message dialog of the console, presses the button and returns the message. */
    public static String answer(String button) {
        ConfirmDialog d = (ConfirmDialog) await(() -> showing(ConfirmDialog.class), "a message");
        List<String> lines = new ArrayList<>();
        for (Component k : d.getComponents()) if (k instanceof Label) lines.add(((Label) k).getText());
        click(button(d, button));
        await(() -> !d.isShowing(), "the message closed");
        return String.join("\n", lines);
    }

    private static Window showing(Class<? extends Window> type) {
        for (Window w : Window.getWindows()) if (type.isInstance(w) && w.isShowing()) return w;
        return null;
    }

    /** Waits (at most 20 s) until the value is there (not null, not false), and returns it. */
    public static <T> T await(Supplier<T> value, String what) {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            T v = value.get();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("never got " + what);
    }
}
