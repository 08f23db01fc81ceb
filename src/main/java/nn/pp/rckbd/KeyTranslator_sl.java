/*
 * Slovenian translator that registers its key-code table and then its character table, with no
 * platform-specific variant.
 */
package nn.pp.rckbd;

import java.util.Locale;

/**
 * Slovenian keyboard layout driver
 */

public class KeyTranslator_sl extends KeyTranslator {

	private static int[][] chartable = { { 353, 25 }, { 352, 25 }, { 247, 25 },

	{ 273, 26 }, { 272, 26 }, { 215, 26 },

	{ 269, 38 }, { 268, 38 }, { 263, 39 }, { 262, 39 }, { 223, 39 }, { 382, 40 }, { 381, 40},

	{ 164, 40 }

	};

	/**
	 * Holds the same 89 and 90 pairs as the Swiss and Hungarian tables, plus '-' as a char literal
	 * key code.
	 */
	private static int[][] codetable = { { 139, 0 }, { 222, 11 }, { 521, 12 }

	, { 90, 20 }, { 153, 42 }, { 89, 43 }, { '-', 52 }

	};

	/** Create new translator.
	 */
	public KeyTranslator_sl() {
		addKeyTranslation(codetable);
		addCharTranslation(chartable);
	} // constructor

	public Locale getLocale() {
		return new Locale("sl", "SI");
	}
} // class KeyTranslator_sl
