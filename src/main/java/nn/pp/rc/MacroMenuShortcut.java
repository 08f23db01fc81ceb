/*
 * Menu shortcut whose text reads "Ctrl+Alt+" plus the key's name, or a run of blanks when dummy is
 * set.
 */
package nn.pp.rc;

import java.awt.MenuShortcut;
import java.awt.event.KeyEvent;

class MacroMenuShortcut extends MenuShortcut {
	private boolean dummy = false;
	private int key;

	public MacroMenuShortcut(int key) {
		this(key, false);
	}

	public MacroMenuShortcut(int key, boolean dummy) {
		// The superclass always gets this fixed key and the shift flag. The key argument is used
		// only by toString.
		super(9, true);
		this.dummy = dummy;
		this.key = key;
	}

	public String toString() {
		if (dummy) {
			return "                       ";
		} else {
			return "Ctrl+Alt+" + KeyEvent.getKeyText(key);
		}
	}

}
