/*
 * Norwegian translator that picks one of two key-code tables by platform and always adds the same
 * character table.
 */
package nn.pp.rckbd;

import java.util.Locale;

/**
 * Norwegian keyboard layout driver
 */

public class KeyTranslator_no extends KeyTranslator {
	private static int[][] chartable = { { 167, 0 }, { 124, 0 },

	{ 229, 25 }, { 197, 25 },

	{ 248, 38 }, { 216, 38 },

	{ 230, 39 }, { 198, 39 }

	};

	private static int[][] codetable = { { 521, 11 }, { 92, 12 }, { 135, 26 }, { 222, 40 }, { 153, 42 },

			{ '-', 52 }
	};

	/**
	 * On Linux 92 maps to 40 and 222 to 39, where the other table maps them to 12 and 40; 153
	 * keeps target 42.
	 */
	private static int[][] Linuxcodetable = { { 92, 40 }, { 222, 39 }, { 153, 42 }

	};

	/** Create new translator.
	 */
	public KeyTranslator_no() {
		if (nn.pp.rc.Util.isLinux()) {
			addKeyTranslation(Linuxcodetable);
		} else {
			addKeyTranslation(codetable);
		}
		addCharTranslation(chartable);
	} // constructor

	public Locale getLocale() {
		return new Locale("no", "NO");
	}
} // class KeyTranslator_no
