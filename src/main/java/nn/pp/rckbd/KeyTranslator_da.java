/*
 * Adds a Danish character table and a code table chosen by operating system on top of the base
 * KeyTranslator mapping, and reports da_DK as its locale.
 */
package nn.pp.rckbd;

import java.util.Locale;

import nn.pp.rc.Util;

public class KeyTranslator_da extends KeyTranslator {
    private static int[][] chartable = {
            { 167, 0 },
            { 189, 0 },
            { 124, 12 },

            { 229, 25 },
            { 197, 25 },
            { 248, 39 },
            { 216, 39 },
            { 230, 38 },
            { 198, 38 } };

    private static int[][] codetable = {
            { 521, 11 },

            { 129, 12 },

            { 92, 42 },
            { 135, 26 },
            { 222, 40 },
            { 153, 42 },
            { 45, 52 } };

    /**
     * Example: code 222 gives 40 outside Linux, but 39 on Linux, where this table repeats the base
     * entry.
     */
    private static int[][] Linuxcodetable = {
            { 92, 40 },
            { 222, 39 },
            { 153, 42 } };

    public KeyTranslator_da() {
        super();

        if (Util.isLinux()) {
            addKeyTranslation(Linuxcodetable);
        } else {
            addKeyTranslation(codetable);
        }

        addCharTranslation(chartable);
    }

    public Locale getLocale() {
        return new Locale("da", "DK");
    }
}
