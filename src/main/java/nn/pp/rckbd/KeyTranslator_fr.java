/*
 * French translator that picks one of two key-code tables by platform and then always registers
 * the same character table. On Linux only the shorter table is registered, so the letter remaps,
 * the ',' and ';' pairs and the pairs for 151, 513 and 517 take no part there.
 */
package nn.pp.rckbd;

import java.util.Locale;

/**
 * French keyboard layout driver
 */

public class KeyTranslator_fr extends KeyTranslator {
	private static int[][] chartable = { { 178, 0 },

	{ '~', 2 }, { 233, 2 },

	{ '#', 3 },

	{ '{', 4 },

	{ '[', 5 },

	{ '`', 7 }, { 232, 7 },

	{ '_', 8 }, { '\\', 8 },

	{ '^', 9 }, { 231, 9 },

	{ '@', 10 }, { 224, 10 },

	{ ')', 11 }, { 176, 11 }, { ']', 11 },

	{ '}', 12 },

	{ '^', 25 }, { 168, 25 },

	{ '$', 26 }, { 163, 26 }, { 164, 26 },

	{ 249, 39 }, { '%', 39 },

	{ '<', 42 }, { '>', 42 }
	};

	private static int[][] codetable = { { 'Q', 29 }, { 'W', 43 },

			{ 'A', 15 }, { 'Z', 16 },

			{ 'M', 38 },

			{ 150, 1 }, { 152, 3 }, { 222, 4 }, { 519, 5 }, { 45, 6 }, { 523, 8 }, { 151, 40 },

			{ ',', 49 }, { ';', 50 }, { 513, 51 }, { 517, 52 }
	};
	// used instead of codetable on Linux
	private static int[][] Linuxcodetable = { { 150, 1 }, { 152, 3 }, { 222, 4 }, { 519, 5 }, { 45, 6 }, { 523, 8 } };

	/** Create new translator.
	 */
	public KeyTranslator_fr() {
		if (nn.pp.rc.Util.isLinux()) {
			addKeyTranslation(Linuxcodetable);
		} else {
			addKeyTranslation(codetable);
		}
		addCharTranslation(chartable);
	} // constructor

	public Locale getLocale() {
		// Locale upper-cases the country, so this equals fr_FR.
		return new Locale("fr", "Fr");
	}
} // class KeyTranslator_fr
