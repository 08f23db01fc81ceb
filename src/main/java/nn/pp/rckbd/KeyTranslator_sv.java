/*
 * Swedish translator that picks a key-code table by platform and always adds one character table.
 */
package nn.pp.rckbd;

import java.util.Locale;

/**
 * Swedish keyboard layout driver
 */

public class KeyTranslator_sv extends KeyTranslator {
	private static int[][] chartable = { { 167, 0 }, { 189, 0 }, { 124, 42 }, { 229, 25 }, { 197, 25 }, { 228, 39 }, { 196, 39 }, { 246, 38 }, { 214, 38 }

	};

	private static int[][] codetable = { { 521, 11 }, { 92, 11 }, { 129, 12 }, { 135, 26 }, { 222, 40 }, { 153, 42 },

			{ '-', 52 }
	};

	/**
	 * Same three pairs as the Norwegian Linux table; the other table instead sends 92 to 11 and
	 * 222 to 40.
	 */
	private static int[][] Linuxcodetable = { { 92, 40 }, { 222, 39 }, { 153, 42 }

	};

	/** Create new translator.
	 */
	public KeyTranslator_sv() {
		if (nn.pp.rc.Util.isLinux())
			addKeyTranslation(Linuxcodetable);
		else
			addKeyTranslation(codetable);
		addCharTranslation(chartable);
	} // constructor

	public Locale getLocale() {
		// Locale upper-cases the country, so this is sv_SE.
		return new Locale("sv", "se");
	}
} // class KeyTranslator_sv
