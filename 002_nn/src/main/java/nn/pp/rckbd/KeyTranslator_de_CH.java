/*
 * Supplies Swiss German keyboard tables to the base translator: the constructor registers a code
 * table and a character-to-key-code table, and getLocale reports the de_CH locale.
 */
package nn.pp.rckbd;

import java.util.Locale;

public class KeyTranslator_de_CH extends KeyTranslator {

    /* pairs of { character, key code } */
    private static int chartable[][] = { { 0xfffd, 0 }, { 0xfffd, 0 },
	{ 0x27, 11 }, { 0x3f, 11 }, { 0xfffd, 11 }, { 0x5e, 12 },
	{ 0x60, 12 }, { 0x7e, 12 },
	{ 0xe8, 25 }, { 0xfc, 25 }, { 0x5b, 25 },
	{ 0xfffd, 26 }, { 0x21, 26 }, { 0x5d, 26 },
	{ 0xe9, 38 }, { 0xf6, 38 }, { 0xe0, 39 },
	{ 0xe4, 39 }, { 0x7b, 39 },
	{ 0x24, 40 },
	{ 0xfffd, 40 }, { 0x7d, 40 }, { 0x3c, 42 }, { 0x3e, 42 }, { 0x5c, 42 },
	{ 0x2d, 52 }, { 0x5f, 52 }};

    /**
     * Two pairs of integer codes, registered through addKeyTranslation.
     */
    private static int codetable[][] = { { 89, 43 }, { 90, 20 } };

    public KeyTranslator_de_CH() {
        addKeyTranslation(codetable);
        addCharTranslation(chartable);
    }

    public Locale getLocale() {
        // A new Locale object is built on every call.
        return new Locale("de", "CH");
    }
}
