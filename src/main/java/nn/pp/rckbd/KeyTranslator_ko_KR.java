/*
 * Korean translator that registers only two key-code pairs, with targets 115 and 116, and no
 * character table.
 */
package nn.pp.rckbd;

import java.util.Locale;

/**
 * Korean keyboard layout driver
 */

public class KeyTranslator_ko_KR extends KeyTranslator {

	private static int[][] codetable = { { 262, 115 }, { 263, 116 } };

	public KeyTranslator_ko_KR() {
		addKeyTranslation(codetable);
	} // constructor

	public Locale getLocale() {
		return new Locale("ko", "KR");
	}
} // class KeyTranslator_ko_KR
