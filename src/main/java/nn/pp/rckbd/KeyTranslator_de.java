/*
 * Adds a German character table and one of three code tables, chosen by JVM vendor and operating
 * system, on top of the base KeyTranslator mapping, and reports de_DE as its locale. Because later
 * tables override earlier ones, the entries for codes 89 and 90 swap the base results 20 and 43.
 */
package nn.pp.rckbd;

import java.awt.event.KeyEvent;
import java.util.Locale;

import nn.pp.rc.Util;

public class KeyTranslator_de extends KeyTranslator {

    private static int[][] chartable = {
            { 63, 11 },
            { 92, 11 },
            { 246, 38 },
            { 214, 38 },
            { 228, 39 },
            { 196, 39 },
            { 252, 25 },
            { 220, 25 },
            { 223, 11 },
            { 180, 12 },
            { 96, 12 } };

    private static int[][] codetable = {
            { 89, 43 },
            { 90, 20 },
            { 45, 52 },
            { 520, 40 },
            { 130, 0 },
            { 514, 0 },
            { 129, 12 },
            { 153, 42 },
            { 92, 40 },
            { 93, 26 },
            { 61, 12 },
            { 47, 52 },
            { 521, 26 },
            { 21, 57 },
            { 187, 12 } };

    private static int[][] codetable_ms = {
            { 89, 43 },
            { 90, 20 },
            { 45, 52 },
            { 520, 40 },
            { 220, 0 },
            { 219, 11 },
            { 221, 12 },
            { 187, 26 },
            { 191, 40 },
            { 226, 42 },
            { 189, 52 },
            { 186, 25 } };

    public KeyTranslator_de() {
        super();
        // The vendor check runs first, so a java.vendor starting with Microsoft selects
        // codetable_ms even on Linux.
        if (System.getProperty("java.vendor").startsWith("Microsoft")) {
            addKeyTranslation(codetable_ms);
        } else if (Util.isLinux()){
            // let the Y and Z keys be "as they should be"
            // so remove those entries from the codetable
            int[][] shorter_table = new int[codetable.length - 2][2];
            // shorter_table is sized for dropping exactly one VK_Y row and one VK_Z row, so
            // codetable must hold each of those codes once. The kept rows are shared with
            // codetable, not copied, and without the two rows codes 89 and 90 fall back to the
            // base results 20 and 43.
            int counter = 0;
            for (int k = 0; k < codetable.length; k++) {
                switch (codetable[k][0]) {
                case KeyEvent.VK_Y:
                case KeyEvent.VK_Z:
                    break;

                default:
                    shorter_table[counter] = codetable[k];
                    counter++;
                    break;
                }
            }
            addKeyTranslation(shorter_table);
        } else {
            addKeyTranslation(codetable);
        }
        // Added on every branch, so character matches override whichever code table was chosen.
        addCharTranslation(chartable);
    }

    public Locale getLocale() {
        return new Locale("de", "DE");
    }
}
