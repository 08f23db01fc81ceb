package nn.pp.rckbd;

import java.util.Locale;

/**
 * British English keyboard layout driver
 */

public class KeyTranslator_en_GB extends KeyTranslator {
	/**
	 * Pairs of character and value. The replacement character repeats with different values. This
	 * layout registers no key-code table.
	 */
	private static int[][] chartable = { { '`', 0 },
			{ 65533, 0 }, // U+FFFD replacement character
			{ 65533, 0 },

			{ '!', 1 }, { '"', 2 }, { 65533, 3 },
			{ '$', 4 }, { 65533, 4 }, { '%', 5 }, { '^', 6 }, { '&', 7 }, { '(', 9 }, { ')', 10 }, { '_', 11 },

			{ '[', 25 }, { '{', 25 },

			{ '\'', 39 }, { '@', 39 },

			{ '#', 40 }, { '~', 40 },

			{ '\\', 42 }, { '|', 42 } };

	/** Create new translator */
	public KeyTranslator_en_GB() {
		addCharTranslation(chartable);
	} // constructor

	public Locale getLocale() {
		return new Locale("en", "GB");
	}
} // class KeyTranslator_en_GB
