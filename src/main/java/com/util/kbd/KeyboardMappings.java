package com.util.kbd;

import java.util.Locale;

import nn.pp.ext.macro.IMacroHelper;
import nn.pp.ext.macro.MacroException;
import nn.pp.ext.macro.MacroFactory;

import com.cydavik.tools.resources.CydavikPropertyResourceBundle;

/**
 * The keys a keyboard macro is written with ("p N" and "r N", N the number of the key): the key
 * table of the stored macros (nn.pp.ext.macro), with the key names of the bundle's locale.
 */
public class KeyboardMappings {

	private final IMacroHelper helper;

	private final Locale locale;

	public KeyboardMappings(CydavikPropertyResourceBundle bundle) {
		locale = bundle.getLocale();
		IMacroHelper h = null;
		try {
			h = MacroFactory.getInstance().getMacroHelper(locale);
		} catch (MacroException e) {
			// no key table: every key number is unknown
		}
		helper = h;
	}

	/**
	 * @return the key with that number, or null if there is none
	 */
	public KeyboardKey getItem(int keyNumber) {
		String name = (helper != null) ? helper.getKeyName(keyNumber) : null;
		return (name != null) ? new KeyboardKey(name, keyNumber) : null;
	}
}
