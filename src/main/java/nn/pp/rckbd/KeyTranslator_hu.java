/*
 * Hungarian translator that registers a four-entry key-code table and then a character table,
 * without any platform check.
 */
package nn.pp.rckbd;

import java.util.Locale;

/**
 * Hungarian keyboard layout driver
 */

public class KeyTranslator_hu extends KeyTranslator {

	private static int[][] chartable = { { '~', 1 },

	{ '`', 7 }, { 246, 10 }, { 214, 10 },

	{ 252, 11 }, { 220, 11 },

	{ 243, 12 }, { 211, 12 },

	{ 337, 25 }, { 336, 25 },

	{ 247, 25 },

	{ 250, 26 }, { 218, 26 },

	{ 215, 26 },

	{ 233, 38 }, { 201, 38 }, { '$', 38 },

	{ 225, 39 }, { 193, 39 },

	{ 223, 39 },

	{ 369, 40 }, { 368, 40 },

	{ 164, 40 },

	{ 237, 42 }, { 205, 42 },

	{ '<', 42 } };

	/**
	 * Starts with the same two pairs as the Swiss tables; '0' and '-' are char literals whose char
	 * values serve as key codes.
	 */
	private static int[][] codetable = { { 89, 43 }, { 90, 20 }

	,

	{ '0', 0 },

	{ '-', 52 }

	};

	/** Create new translator.
	 */
	public KeyTranslator_hu() {
		addKeyTranslation(codetable);
		addCharTranslation(chartable);
	} // constructor

	public Locale getLocale() {
		return new Locale("hu", "HU");
	}
} // class KeyTranslator_hu
