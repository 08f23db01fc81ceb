package com.util.kbd;

import java.awt.event.KeyEvent;
import java.util.Locale;

import nn.pp.ext.macro.MacroException;
import nn.pp.ext.macro.MacroFactory;

/**
 * Keyboard helpers of the macro keys.
 */
public class KeyboardUtil {

	/**
	 * @param keyCode the number of a key of the macro key table (KeyboardKey.getKeyCode)
	 * @return the AWT virtual key code that key has on a keyboard of the locale, or
	 *         KeyEvent.VK_UNDEFINED
	 */
	public static int getVKCodeForMPC(int keyCode, Locale locale) {
		try {
			return MacroFactory.getInstance().getMacroHelper(locale).getVKCode((short) keyCode, locale);
		} catch (MacroException e) {
			return KeyEvent.VK_UNDEFINED;
		}
	}
}
