package com.util.kbd;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import elmetia.utils.RRCLogger;

/**
 * Reads one of the stored keyboard macros by its name. The macros are those of the macro manager
 * (nn.pp.ext.macro.MacroFactory): in the user preferences under /nn/pp/ext/macro/keyboardMacros,
 * one child node per macro named by its position ("0", "1", ...) with the keys "name",
 * "sequence" and "hotKey".
 */
public class KeyboardMacrosPreferences {

	private static final String NODE = "/nn/pp/ext/macro/keyboardMacros";

	private String macroSequence = null;

	/**
	 * Reads the first stored macro (in the order of the positions) with exactly this name; if
	 * there is none, or the store can't be read, the sequence stays null.
	 */
	public void importPreferences(String name) {
		macroSequence = null;
		try {
			Preferences store = Preferences.userRoot();
			if (name == null || !store.nodeExists(NODE)) {
				return;
			}
			store = store.node(NODE);
			String[] children = store.childrenNames();
			int found = Integer.MAX_VALUE;
			for (int i = 0; i < children.length; i++) {
				int position;
				try {
					position = Integer.parseInt(children[i]);
				} catch (NumberFormatException e) {
					continue; // not a macro node
				}
				Preferences node = store.node(children[i]);
				if (position < found && name.equals(node.get("name", null))) {
					found = position;
					macroSequence = node.get("sequence", null);
				}
			}
		} catch (BackingStoreException e) {
			RRCLogger.log(300, 512, e, "Unable to read keyboard macro " + name);
		}
	}

	/**
	 * @return the key sequence of the macro ("p N&&r N..."), or null if it was not found
	 */
	public String getMacroSequence() {
		return macroSequence;
	}
}
