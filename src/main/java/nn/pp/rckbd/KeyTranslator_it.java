/*
 * Italian translator that registers its key-code table, then its character table, and on Linux an
 * additional character table.
 */
package nn.pp.rckbd;

import java.util.Locale;

/**
 * Italian keyboard layout driver
 */

public class KeyTranslator_it extends KeyTranslator {

	/**
	 * Adds eight characters for targets 12, 25, 38, 39 and 40, the same targets the main character
	 * table uses.
	 */
	private static int[][] linuxChartableSupplement = { // added on Linux only
			{ 204, 12 },
			{ '~', 12 }, { 200, 25 }, { 201, 25 },

			{ 210, 38 }, { 199, 38 }, { 192, 39 },
			{ 217, 40 }
	};

	private static int[][] chartable = { { 236, 12 }, { '^', 12 }, { 27, 12 },

	{ 232, 25 }, { 233, 25 }, { '[', 25 }, { '{', 25 },

	{ 242, 38 }, { 231, 38 }, { '@', 38 },

	{ 224, 39 }, { 176, 39 }, { '#', 39 },

	{ 249, 40 }, { 167, 40 }, { 28, 40 } };

	/**
	 * '\\' and '-' are char literals, so their char values act as key codes beside the numeric
	 * ones.
	 */
	private static int[][] codetable = { { '\\', 0 }, { 222, 11 }, { 521, 26 },

	{ 153, 42 }, { '-', 52 }

	};

	/** Create new translator.
	 */
	public KeyTranslator_it() {
		addKeyTranslation(codetable);
		addCharTranslation(chartable);
		if (nn.pp.rc.Util.isLinux())
			addCharTranslation(linuxChartableSupplement);
	} // constructor

	public Locale getLocale() {
		return new Locale("it", "IT");
	}
} // class KeyTranslator_it
