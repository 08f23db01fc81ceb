package com.util.kbd;

import java.util.Locale;

/**
 * Locales of the keyboard types that java.util.Locale has no constant for. nn.pp.rc.Util maps
 * them to and from the stored keyboard type numbers 6 to 12 and 14, and KbdFactory finds the key
 * translator of each by its string form: nl_BE loads KeyTranslator_nl_BE, sl_SI falls back to
 * KeyTranslator_sl, and so on.
 */
public final class KeyHIDValue {

	/** Belgian keyboard; nl_BE is the locale whose translator is the Belgian one. */
	public static final Locale BELGIUM = new Locale("nl", "BE");

	public static final Locale NORWAY = new Locale("no", "NO");

	public static final Locale DENMARK = new Locale("da", "DK");

	public static final Locale SWEDEN = new Locale("sv", "SE");

	public static final Locale SWITZERLAND_GERMAN = new Locale("de", "CH");

	public static final Locale HUNGARY = new Locale("hu", "HU");

	public static final Locale SPAIN = new Locale("es", "ES");

	public static final Locale SLOVENIA = new Locale("sl", "SI");

	private KeyHIDValue() {
		// constants only
	}
}
