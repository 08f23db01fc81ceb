/*
 * Shows a text tip as a pale yellow canvas laid over the owner's enclosing container after the
 * pointer rests on the owner for DELAY milliseconds. A mouse listener on the owner starts a delay
 * timer on enter and stops it on exit or press; losing focus stops whichever tip is current.
 * addToolTip runs on the timer thread, switches the container to a null layout and inserts the tip
 * at index 0; removeToolTip removes index 0 and restores the saved layout. The static
 * currentToolTip records the most recently started tip, so stopCurrentToolTip can hide it from
 * anywhere.
 */
package nn.pp.rc;

import java.applet.Applet;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.LayoutManager;
import java.awt.Panel;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Timer;
import java.util.TimerTask;

public class ToolTip extends Canvas {

    protected String tip;
    protected Component owner;
    protected static ToolTip currentToolTip;
    private Container mainContainer;
    private LayoutManager mainLayout;
    /**
     * Non-null from startToolTip until stopToolTip; addToolTip returns at once when it is null, so
     * a show that was cancelled never appears.
     */
    protected Timer delayTimer = null;
    protected TimerTask delayTimerTask = null;
    private final int DELAY = 500;
    private boolean shown;
    private final int VERTICAL_OFFSET = 10;
    private final int HORIZONTAL_ENLARGE = 10;

    public ToolTip(String tip, Component owner) {
        this.tip = tip;
        this.owner = owner;
        owner.addMouseListener(new MAdapter());
        owner.addFocusListener(new FAdapter());
        setBackground(new Color(255, 255, 220));
    }

    public void setTip(String tip) {

        // A null or empty tip hides the tooltip instead of being stored.
        if (tip != null && !"".equals(tip)) {
            this.tip = tip;
            if (shown) {
                repaint();
            }
        } else {
            stopToolTip();
            repaint();
        }
    }

    public void paint(Graphics g) {
        if (tip != null && !"".equals(tip)) {
            // Draws a one-pixel border, with the text baseline 3 pixels above the bottom edge.
            g.drawRect(0, 0, getSize().width - 1, getSize().height - 1);
            g.drawString(tip, 3, getSize().height - 3);
        }
    }

    private void addToolTip() {
        synchronized (this) {
            // Runs under the same lock as the null assignment in stopToolTip, so a stop either
            // happens first and this returns, or waits until the tip is added and then removes it.
            if (delayTimer == null || shown) {
                return;
            }
            findMainContainer();
            // A null layout lets the setLocation below take effect; findMainContainer saved the
            // old layout for removeToolTip.
            mainContainer.setLayout(null);

            FontMetrics fm = getFontMetrics(owner.getFont());
            // Sized from the owner's font: text width plus 10 by one line height.
            setSize(fm.stringWidth(tip) + HORIZONTAL_ENLARGE, fm.getHeight());

            int containerStartX = mainContainer.getLocationOnScreen().x;
            int containerStartY = mainContainer.getLocationOnScreen().y;
            int containerWidth = mainContainer.getSize().width;
            int containerHeight = mainContainer.getSize().height;

            int ownerStartX = owner.getLocationOnScreen().x;
            int ownerStartY = owner.getLocationOnScreen().y;
            int ownerWidth = owner.getSize().width;
            int ownerHeight = owner.getSize().height;

            int currentWidth = getSize().width;
            int currentHeight = getSize().height;

            // Starts at the owner's horizontal middle and is clamped to the right edge: an owner
            // at x 100 with width 40 gives 120; in a container 200 wide with a tip 90 wide the
            // limit is 110, so x becomes 110.
            int x = ownerStartX - containerStartX;
            x += (ownerWidth / 2); // Begin tooltip at the middle of component

            if (x > containerWidth - currentWidth) {
                x = containerWidth - currentWidth;
            }

            // Goes 10 pixels below the owner, or above it if it would pass the bottom: an owner at
            // y 180 with height 20 gives 210; with a container height of 200 and a tip height of
            // 15 the limit is 185, so y becomes 180 - 15 - 10 = 155.
            int y = ownerStartY - containerStartY;
            y += (ownerHeight + VERTICAL_OFFSET);

            if (y > containerHeight - currentHeight) {
                y = (ownerStartY - containerStartY - currentHeight - VERTICAL_OFFSET);
            }

            setLocation(x, y);
            // Index 0 puts the tip in front of its siblings, and removeToolTip removes whatever is
            // at index 0.
            mainContainer.add(this, 0);
            mainContainer.validate();
            repaint();
            shown = true;
        }
    }

    private void removeToolTip() {
        synchronized (this) {
            if (shown) {
                mainContainer.remove(0);
                mainContainer.setLayout(mainLayout);
                mainContainer.validate();
            }
            // Reset even when nothing was shown, so a later show is not blocked.
            shown = false;
        }
    }

    /**
     * Walks up to an Applet or window, or stops at the first Panel above the immediate parent.
     */
    private void findMainContainer() {
        Container parent = owner.getParent();

        while (true) {
            if (parent instanceof java.applet.Applet || parent instanceof java.awt.Window) {
                mainContainer = parent;
                break;
            }
            parent = parent.getParent();

            if (parent instanceof java.awt.Panel) {
                mainContainer = parent;
                break;
            }
        }

        // Saved so removeToolTip can put the original layout back after the null layout.
        mainLayout = mainContainer.getLayout();
    }

    /**
     * currentToolTip is updated even when a timer is already pending, but no second timer is
     * started.
     */
    private void startToolTip() {
        currentToolTip = this;
        if (delayTimer != null) {
            return;
        }

        // Each java.util.Timer runs its own thread; the cancel in stopToolTip ends it.
        delayTimer = new Timer();
        delayTimer.schedule(new TimerTask() {
            public void run() {
                addToolTip();
            }
        }, DELAY);
    }

    private void stopToolTip() {
        currentToolTip = null;
        synchronized (this) {
            if (delayTimer != null) {
                delayTimer.cancel();
                delayTimer = null;
            }
        }
        removeToolTip();
    }

    public static void stopCurrentToolTip() {
        if (currentToolTip != null) {
            currentToolTip.stopToolTip();
        }
    }

    class MAdapter extends MouseAdapter {

        public void mouseEntered(MouseEvent evt) {
            startToolTip();
        }

        public void mouseExited(MouseEvent evt) {
            stopToolTip();
        }

        public void mousePressed(MouseEvent evt) {
            stopToolTip();
        }
    }

    class FAdapter extends FocusAdapter {

        /**
         * Stops the current tip, which may belong to a different owner than this one.
         */
        public void focusLost(FocusEvent evt) {
            if (currentToolTip != null) {
                currentToolTip.stopToolTip();
            }
        }
    }
}
