/*
 * Spanish translator that registers its key-code table, then its character table, and on Linux an
 * extra character table of two entries, both mapped to target 42.
 */
package nn.pp.rckbd;

import java.util.Locale;

/**
 * Spanish keyboard layout driver
 */

public class KeyTranslator_es extends KeyTranslator {
	private static int[][] linuxChartableSupplement = { { '<', 42 }, { '>', 42 } // added on Linux only
	,
	};

	private static int[][] chartable = { { 186, 0 }, { 170, 0 }, { '\\', 0 }

	,

	{ 241, 38 }, { 209, 38 },

	{ 231, 40 }, { 199, 40 }, { '}', 40 }, { 28, 40 }

	};

	/**
	 * Numeric key codes are mixed with a char literal here; '-' is stored as its char value.
	 */
	private static int[][] codetable = { { 222, 11 }, { 518, 12 },

			{ 128, 25 }, { 521, 26 }, { 129, 39 }, { 153, 42 }, { '-', 52 }
	};

	/** Create new translator.
	 */
	public KeyTranslator_es() {
		addKeyTranslation(codetable);
		addCharTranslation(chartable);
		if (nn.pp.rc.Util.isLinux())
			addCharTranslation(linuxChartableSupplement);
	} // constructor

	public Locale getLocale() {
		return new Locale("es", "ES");
	}
} // class KeyTranslator_es
