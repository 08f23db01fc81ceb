/*
 * Label that works as a menu button. It takes a popup menu's title as its own text, clears the
 * menu's label, and shows the popup just below itself when pressed. While the pointer is over it,
 * paint draws a raised border, and update erases that border before repainting. A shared listener
 * attached to every item clears the highlight once an item is chosen.
 */
package nn.pp.rc;

import java.awt.CheckboxMenuItem;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public class MenuLabel extends Label implements MouseListener, MouseMotionListener {

	private boolean over = false;
	private PopupMenu menu;

	public MenuLabel(PopupMenu menu) {
		super(menu.getLabel(), Label.CENTER);
		// the label shows the title instead of the popup
		menu.setLabel("");
		this.menu = menu;
		registerActionListener(this.menu, new MenuListener());
		// PopupMenu.show needs its origin inside the hierarchy of the popup's parent, so the label
		// becomes that parent.
		add(this.menu);
		setBackground(SystemColor.control);
		addMouseListener(this);
		addMouseMotionListener(this);
	}

	private void registerActionListener(Menu menu, MenuListener listener) {
		int nitems = menu.getItemCount();
		for (int ii = 0; ii < nitems; ii++) {
			MenuItem imenu = menu.getItem(ii);
			// Submenus are walked recursively, so items at any depth get the listener. Checkbox
			// items report toggles as item events, so they get the item listener.
			if (imenu instanceof Menu) {
				registerActionListener((Menu) imenu, listener);
			} else if (imenu instanceof CheckboxMenuItem) {
				((CheckboxMenuItem) imenu).addItemListener(listener);
			} else {
				imenu.addActionListener(listener);
			}
		}
	}

	public void paint(Graphics g) {
		super.paint(g);
		if (over) {
			// Lines include both end points, so a 60x20 label gets a border at x 0 to 59 and y 0
			// to 19. Highlight on the top and left and shadow on the bottom and right give the
			// raised look.
			int clipx = getSize().width - 1;
			int clipy = getSize().height - 1;

			// draw bounding box
			g.setColor(SystemColor.controlHighlight);
			g.drawLine(0, 0, clipx, 0);
			g.drawLine(0, 0, 0, clipy);
			g.setColor(SystemColor.controlShadow);
			g.drawLine(0, clipy, clipx, clipy);
			g.drawLine(clipx, 0, clipx, clipy);
		}
	}

	public void update(Graphics g) {
		// clear bounding box
		g.setColor(SystemColor.control);
		// Redraws the outline in the background colour, which erases a border left from the hover
		// state.
		g.drawRect(0, 0, getSize().width - 1, getSize().height - 1);
		paint(g);
	}

	public void mouseEntered(MouseEvent mevent) {
		over = true;
		repaint();
	}

	public void mouseExited(MouseEvent mevent) {
		over = false;
		repaint();
	}

	public void mousePressed(MouseEvent mevent) {
		Label l = (Label) mevent.getSource();
		// Using y = height opens the popup at the label's bottom edge; for a 20-pixel label that
		// is (0, 20).
		menu.show(l, 0, l.getSize().height);
	}

	// unused events
	public void mouseReleased(MouseEvent mevent) {
	}

	public void mouseClicked(MouseEvent mevent) {
	}

	public void mouseDragged(MouseEvent mevent) {
	}

	public void mouseMoved(MouseEvent mevent) {
	}

	class MenuListener implements ActionListener, ItemListener {
		public void actionPerformed(ActionEvent event) {
			over = false;
			repaint();
		}

		public void itemStateChanged(ItemEvent event) {
			over = false;
			repaint();
		}
	}

}
