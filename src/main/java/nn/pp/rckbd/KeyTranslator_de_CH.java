/*
 * Swiss-German translator whose constructor registers a key-code table and a character table
 * through inherited methods, then on Linux a further character table. Each pair gives a source
 * value first and the target code second.
 */
package nn.pp.rckbd;

import java.util.Locale;

/**
 * Swiss-German keyboard layout driver
 */

public class KeyTranslator_de_CH extends KeyTranslator {
	private static int[][] linuxChartableSupplement = { // added on Linux only
			{ 168, 26 }, { 33, 26 }, { 93, 26 } };

	private static int[][] chartable = { { 167, 0 }, { 176, 0 },

			{ 232, 25 }, { 252, 25 }, { 200, 25 }, { 220, 25 }, { 91, 25 }, { 233, 38 }, { 246, 38 }, { 201, 38 }, { 214, 38 },

			{ 224, 39 }, { 228, 39 }, { 192, 39 }, { 196, 39 }, { 123, 39 } };

	private static int[][] codetable = { { 89, 43 }, { 90, 20 }, { 222, 11 }, { 130, 12 }, { 135, 26 }, { 515, 40 }, { 153, 42 }, { 45, 52 } };

	/** Create new translator.
	 */
	public KeyTranslator_de_CH() {
		addKeyTranslation(codetable);
		addCharTranslation(chartable);
		// The supplement is added after the main character table, so on Linux both sets of pairs
		// are registered.
		if (nn.pp.rc.Util.isLinux())
			addCharTranslation(linuxChartableSupplement);
	} // constructor

	public Locale getLocale() {
		return new Locale("de", "CH");
	}
} // class KeyTranslator_de_CH
