/*
 * Japanese translator that chooses a key-code table by the JVM vendor string, registers a
 * two-entry character table in either case, and overrides event translation for one key. The
 * override takes the base result first and replaces it only for VK_ALPHANUMERIC.
 */
package nn.pp.rckbd;

import java.awt.event.KeyEvent;
import java.util.Locale;

public class KeyTranslator_ja extends KeyTranslator {
	private static int chartable[][] = { { '_', 114 },

	{ '|', 112 }
	};

	private static int codetable[][] = {

			{ 28, 109 }, { 29, 108 },

			{ 241, 110 }, { 242, 110 },

			{ 243, 0 }, { 244, 0 },

			{ 245, 110 },

			{ 512, 25 }, { 513, 39 }, { 514, 12 },

			{ 91, 26 },

			{ 92, 112 },

			{ 93, 40 },

			{ 348, 114 },

	};

	private static int codetable_ms[][] = { { 220, 112 },

	{ 222, 12 }, { 192, 25 },

	{ 219, 26 },

	{ 187, 38 },

	{ 186, 39 },

	{ 221, 40 },

	{ 226, 112 },

	};

	public KeyTranslator_ja() {

		// the Java vendor decides which key code table applies
		String vendor = System.getProperty("java.vendor");

		// A vendor starting with "Microsoft" gets codetable_ms; any other vendor gets the default
		// table.
		if (vendor.startsWith("Microsoft")) {
			addKeyTranslation(codetable_ms);
		} else {
			addKeyTranslation(codetable);
		}

		addCharTranslation(chartable);

	} // constructor

	@Override
	public Short translateKeyEvent(KeyEvent event) {
		Short sht = super.translateKeyEvent(event);
		// alphanumeric key: press and release map to different scancodes
		if (event.getKeyCode() == KeyEvent.VK_ALPHANUMERIC)
		{
			// Press yields 28 and release yields 110; any other event ID, such as KEY_TYPED, keeps
			// the base result.
			if (event.getID() == KeyEvent.KEY_PRESSED) {
				sht = new Short((short) 28);
			} else if (event.getID() == KeyEvent.KEY_RELEASED) {
				sht = new Short((short) 110);
			}
		}
		return sht;
	}

	public Locale getLocale() {
		return new Locale("ja", "JP");
	}
} // class KeyTranslator_ja
