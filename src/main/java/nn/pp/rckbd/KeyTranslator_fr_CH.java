/*
 * Swiss-French translator that registers a two-entry key-code table and then a character table,
 * with no platform-specific variant.
 */
package nn.pp.rckbd;

import java.util.Locale;

/**
 * Swiss-French keyboard layout driver
 */

public class KeyTranslator_fr_CH extends KeyTranslator {

	/**
	 * Entries are grouped by target code, with char literals and numeric character values mixed in
	 * one group.
	 */
	private static int[][] chartable = {

			{ 65533, 0 }, // U+FFFD replacement character
			{ 65533, 0 },

			{ '\'', 11 }, { '?', 11 }, { 65533, 11 },

			{ '^', 12 },
			{ '`', 12 },
			{ '~', 12 },

			{ 232, 25 }, { 252, 25 }, { '[', 25 },

			{ 65533, 26 },
			{ '!', 26 }, { ']', 26 },

			{ 233, 38 }, { 246, 38 },

			{ 224, 39 }, { 228, 39 }, { '{', 39 },

			{ '$', 40 }, { 65533, 40 }, { '}', 40 },

			{ '<', 42 }, { '>', 42 },
			{ '\\', 42 },

			{ '-', 52 }, { '_', 52 },
	};

	/**
	 * These two pairs also open the Swiss-German and Hungarian key-code tables and appear in the
	 * Slovenian one.
	 */
	private static int[][] codetable = { { 89, 43 }, { 90, 20 }
	};

	/** Create new translator.
	 */
	public KeyTranslator_fr_CH() {
		addKeyTranslation(codetable);
		addCharTranslation(chartable);
	} // constructor

	public Locale getLocale() {
		return new Locale("fr", "CH");
	}
} // class KeyTranslator_fr_CH
