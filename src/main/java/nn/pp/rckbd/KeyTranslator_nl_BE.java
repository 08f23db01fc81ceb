/*
 * Belgian translator that picks a key-code table by platform and then registers one character
 * table. On Linux the shorter table drops the five letter remaps and the pairs for 222, 45, ',',
 * ';' and '=', keeping nine.
 */
package nn.pp.rckbd;

import java.util.Locale;

/**
 * Belgian keyboard layout driver
 */

public class KeyTranslator_nl_BE extends KeyTranslator {

	private static int[][] chartable = { { 178, 0 }, { 179, 0 },

	{ 163, 40 }, { '`', 40 }, { 181, 40 },

	{ 249, 39 }, { '%', 39 }, { 180, 39 } };

	/**
	 * The first five source values equal the char values of 'Q', 'W', 'A', 'Z' and 'M', with the
	 * same targets as in the French table.
	 */
	private static int[][] codetable = { { 81, 29 }, { 87, 43 }, { 65, 15 }, { 90, 16 }, { 77, 38 }, { 150, 1 }, { 152, 3 }, { 222, 4 }, { 519, 5 }, { 45, 12 }, { 523, 8 }, { 522, 11 }, { 130, 25 }, { 515, 26 },
			{ ',', 49 }, { ';', 50 }, { 513, 51 }, { '=', 52 }, { 153, 42 } };

	private static int[][] Linuxcodetable = { { 150, 1 }, { 152, 3 }, { 519, 5 }, { 523, 8 }, { 522, 11 }, { 130, 25 }, { 515, 26 }, { 513, 51 }, { 153, 42 } };

	/** Create new translator.
	 */
	public KeyTranslator_nl_BE() {
		if (nn.pp.rc.Util.isLinux()) {
			addKeyTranslation(Linuxcodetable);
		} else {
			addKeyTranslation(codetable);
		}
		addCharTranslation(chartable);
	} // constructor

	public Locale getLocale() {
		return new Locale("nl", "be");
	}
} // class KeyTranslator_nl_BE
