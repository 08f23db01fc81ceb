/*
 * A popup menu of USB profiles, filled in three steps: clearList empties it, addProfile adds each
 * entry, and makeMenu then appends the 'Other Profiles' submenu, a separator and the help item.
 * Profiles added after makeMenu would land below help. Every show calls the panel's buildMenu
 * first.
 */
package nn.pp.rc;

import java.awt.Component;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class UsbProfileMenu extends PopupMenu {

	private final ServerConsolePanelBase sc;
	private PopupMenu others = new PopupMenu(T.__("Other Profiles"));
	private MenuItem help = new MenuItem(T.__("Help on USB Profiles"));

	public UsbProfileMenu(String label, ServerConsolePanelBase sc) {
		super(label);
		this.sc = sc;
		help.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				UsbProfileHelpDialog usbProfileHelpDialog = new UsbProfileHelpDialog(UsbProfileMenu.this.sc.getScframe(),
						UsbProfileMenu.this.sc);
				usbProfileHelpDialog.setLocationRelativeTo(UsbProfileMenu.this.sc.getScframe());
				usbProfileHelpDialog.show();
			}
		});
	}

	public void clearList() {
		removeAll();
		others.removeAll();
		others.setEnabled(true);
	}

	public void addProfile(UsbProfileListEntry profileListEntry, boolean topLevel) {
		UsbProfileMenuItem item = new UsbProfileMenuItem(profileListEntry.getName(), profileListEntry.getId(), sc, topLevel);
		if (topLevel) {
			// Inserting at index 0 puts each top-level entry above the ones added before it, so
			// several of them end up in reverse order. topLevel also sets the item's initial check
			// state.
			insert(item, 0);
			return;
		}

		if (profileListEntry.isSelected()) {
			add(item);
		} else {
			others.add(item);
		}
	}

	public void makeMenu() {
		add(others);
		// An empty submenu is shown disabled; clearList enables it again.
		if (others.getItemCount() <= 0) {
			try {
				others.setEnabled(false);
			} catch (NullPointerException npe) {
			}
		}
		addSeparator();
		add(help);
	}

	public void show(Component origin, int x, int y) {
		sc.buildMenu();
		super.show(origin, x, y);
	}
}
