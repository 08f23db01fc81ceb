package nn.pp.rcsoftkbd;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

import nn.pp.rc.T;
import nn.pp.rckbd.KbdFactory;
import nn.pp.rckbd.KbdLayout;
import nn.pp.rckbd.KeyDef;
import nn.pp.rckbd.KeyEventHandler;
import nn.pp.rckbd.SoftKbd;

/**
 * The soft keyboard: draws the keys of page 0 of the KeyEventHandler's layout, each at its
 * grid position and size, labelled by the KbdMapping of the chosen locale. A key pressed with
 * the mouse goes to the KeyEventHandler as a soft keyboard press, and as a release when the
 * button is let go; the handler keeps a modifier clicked this way held until the next key is
 * released. Keys the handler sends, from either keyboard, are drawn pressed while they are down.
 * <p>
 * KbdFactory.getSoftKbd creates it by name. It takes the handler's keys while its window is
 * displayable (from show to dispose).
 * </p>
 */
public class SoftKbdImpl extends Component implements SoftKbd, MouseListener {

    /**
     * Size of a grid cell in pixels.
     */
    private static final int CELL = 38;

    private KeyEventHandler keh;
    private KbdLayout layout;
    private KbdMapping mapping;
    private Locale mappingLocale;
    private boolean opaque;

    /**
     * The modifier whose labels are shown, KeyDef.SHORTNOP for none.
     */
    private Short modifier = KeyDef.SHORTNOP;

    /**
     * Key numbers of the keys drawn pressed.
     */
    private Hashtable clicked = new Hashtable();

    /**
     * The key pressed with the mouse, until the button is let go.
     */
    private KeyDef mousekey = null;

    private Dialog window = null;

    /**
     * Fonts of the labels, largest first.
     */
    private Font[] fonts = { new Font("Dialog", Font.PLAIN, 10), new Font("Dialog", Font.PLAIN, 9),
            new Font("Dialog", Font.PLAIN, 8), new Font("Dialog", Font.PLAIN, 7) };

    /**
     * The layout shown is the one the handler sends the keys through; layoutName is not needed
     * for it.
     */
    public void init(KeyEventHandler h, Locale mapping, String layoutName, boolean opaque)
            throws Exception {
        keh = h;
        this.opaque = opaque;
        layout = h.getActualLayout();
        setMapping(mapping);
        addMouseListener(this);
        setFocusable(false);
    }

    /**
     * Reinitialises the handler with the named layout, as the console does without a soft
     * keyboard, and shows it.
     */
    public void setLayout(String layoutName) {
        keh.init(KbdFactory.getInstance().getKbdLayout(layoutName));
        setLayout(keh.getActualLayout());
    }

    public void setLayout(KbdLayout layout) {
        if (this.layout != layout) {
            this.layout = layout;
            clicked.clear();
            setMapping(mappingLocale);
            if (window != null) {
                window.pack();
            }
        }
    }

    /**
     * Labels the keys from the mapping KbdFactory finds for the locale and the layout.
     */
    public void setMapping(Locale mapping) {
        mappingLocale = mapping;
        this.mapping = (KbdMapping) KbdFactory.getInstance().getKbdMapping(layout.getName(), mapping);
        repaint();
    }

    /**
     * The window is a dialog of the component's frame; closing it hides it.
     */
    public Window getAsWindow(Component parent) {
        if (window == null) {
            while (!(parent instanceof Frame) && null != (parent = parent.getParent()));
            window = new Dialog((Frame) parent, T.__("Soft Keyboard"), false);
            window.add(this);
            window.setResizable(false);
            window.pack();
            window.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent evt) {
                    window.setVisible(false);
                }
            });
        }
        return window;
    }

    public void setClicked(Short keynr, boolean down) {
        if (down) {
            clicked.put(keynr, keynr);
        } else {
            clicked.remove(keynr);
        }
        repaint();
    }

    public void changeModifier(Short keynr) {
        modifier = keynr;
        repaint();
    }

    public boolean hasMapping(Short keynr) {
        return mapping.hasMapping(keynr);
    }

    public String getKeyString(Short keynr, Short modifierKeynr) {
        return mapping.getKeyString(keynr, modifierKeynr);
    }

    public void addNotify() {
        super.addNotify();
        keh.addSoftKbdSupport(this);
    }

    public void removeNotify() {
        keh.removeSoftKbdSupport();
        super.removeNotify();
    }

    public boolean isOpaque() {
        return opaque;
    }

    public Dimension getPreferredSize() {
        KeyDef[] keys = layout.getKeyDefs();
        int w = 0, h = 0;
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].page == 0) {
                w = Math.max(w, (keys[i].pos_x + keys[i].size_x) * CELL);
                h = Math.max(h, (keys[i].pos_y + keys[i].size_y) * CELL);
            }
        }
        return new Dimension(w + 1, h + 1);
    }

    public void paint(Graphics g) {
        if (opaque) {
            g.setColor(SystemColor.control);
            g.fillRect(0, 0, getSize().width, getSize().height);
        }
        KeyDef[] keys = layout.getKeyDefs();
        for (int i = 0; i < keys.length; i++) {
            KeyDef kd = keys[i];
            if (kd.page != 0) {
                continue;
            }
            Short keynr = new Short(kd.keynr);
            boolean down = clicked.containsKey(keynr);
            int x = kd.pos_x * CELL + 1, y = kd.pos_y * CELL + 1;
            int w = kd.size_x * CELL - 2, h = kd.size_y * CELL - 2;
            g.setColor(down ? SystemColor.controlShadow : SystemColor.controlHighlight);
            g.fillRect(x, y, w, h);
            g.setColor(SystemColor.controlShadow);
            g.draw3DRect(x, y, w - 1, h - 1, !down);

            // one line for each word of the label, centred on the key, in the largest font in
            // which the words fit the key
            String label = mapping.getKeyString(keynr, modifier);
            if (label != null) {
                int f = 0;
                while (f < fonts.length - 1 && !fits(g.getFontMetrics(fonts[f]), label, w - 2)) {
                    f++;
                }
                FontMetrics fm = g.getFontMetrics(fonts[f]);
                Graphics kg = g.create(x + 1, y + 1, w - 2, h - 2);
                kg.setFont(fonts[f]);
                kg.setColor(SystemColor.controlText);
                StringTokenizer st = new StringTokenizer(label, " ");
                int lines = st.countTokens();
                int ly = (h - 2 - lines * fm.getHeight()) / 2 + fm.getAscent();
                while (st.hasMoreTokens()) {
                    String word = st.nextToken();
                    kg.drawString(word, (w - 2 - fm.stringWidth(word)) / 2, ly);
                    ly += fm.getHeight();
                }
                kg.dispose();
            }
        }
    }

    private boolean fits(FontMetrics fm, String label, int width) {
        StringTokenizer st = new StringTokenizer(label, " ");
        while (st.hasMoreTokens()) {
            if (fm.stringWidth(st.nextToken()) > width) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the key of page 0 at the point, the last of the layout where keys overlap
     */
    private KeyDef getKeyAt(int px, int py) {
        KeyDef[] keys = layout.getKeyDefs();
        for (int i = keys.length - 1; i >= 0; i--) {
            KeyDef kd = keys[i];
            if (kd.page == 0 && px >= kd.pos_x * CELL && px < (kd.pos_x + kd.size_x) * CELL
                    && py >= kd.pos_y * CELL && py < (kd.pos_y + kd.size_y) * CELL) {
                return kd;
            }
        }
        return null;
    }

    public void mousePressed(MouseEvent e) {
        mousekey = getKeyAt(e.getX(), e.getY());
        if (mousekey != null) {
            keh.pressed(new Short(mousekey.keynr), KeyEventHandler.SOFTKEYBOARD);
        }
    }

    public void mouseReleased(MouseEvent e) {
        if (mousekey != null) {
            keh.released(new Short(mousekey.keynr), KeyEventHandler.SOFTKEYBOARD);
            mousekey = null;
        }
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }
}
