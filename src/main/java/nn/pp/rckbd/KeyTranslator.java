/*
 * Supplies the base table from AWT key codes to the program's key numbers through
 * addKeyTranslation and reports en_US as its locale. Subclass constructors call this one first and
 * register their own tables afterwards. The lookup table is filled in registration order, so a
 * later table overrides any code listed here.
 */
package nn.pp.rckbd;

import java.util.Locale;

/**
 * Several codes share one number: 92 and 220 both give 40, and 104 and 224 both give 87.
 * VK_CONTROL (17) gives 54 and VK_ALT (18) gives 55, which KeyTranslatorBase turns into 58 and 57
 * for right-side keys. The KbdLayout_sun rows cover key numbers 117 to 131.
 */
public class KeyTranslator extends KeyTranslatorBase {

    // { AWT key code, key number }
    private static int[][] codetable = {
            { 192, 0 }, { 49, 1 }, { 50, 2 }, { 51, 3 }, { 52, 4 }, { 53, 5 },
            { 54, 6 }, { 55, 7 }, { 56, 8 }, { 57, 9 }, { 48, 10 }, { 45, 11 },
            { 61, 12 }, { 8, 13 }, { 9, 14 }, { 81, 15 }, { 87, 16 }, { 69, 17 },
            { 82, 18 }, { 84, 19 }, { 89, 20 }, { 85, 21 }, { 73, 22 },
            { 79, 23 }, { 80, 24 }, { 91, 25 }, { 93, 26 }, { 10, 27 },

            { 20, 28 }, { 65, 29 }, { 83, 30 }, { 68, 31 }, { 70, 32 },
            { 71, 33 }, { 72, 34 }, { 74, 35 }, { 75, 36 }, { 76, 37 },
            { 59, 38 }, { 222, 39 }, { 92, 40 },

            { 16, 41 }, { 90, 43 }, { 88, 44 }, { 67, 45 }, { 86, 46 },
            { 66, 47 }, { 78, 48 }, { 77, 49 }, { 44, 50 }, { 46, 51 },
            { 47, 52 },

            { 17, 54 },

            { 18, 55 }, { 32, 56 }, { 65406, 57 },

            { 27, 59 }, { 112, 60 }, { 113, 61 }, { 114, 62 }, { 115, 63 },
            { 116, 64 }, { 117, 65 }, { 118, 66 }, { 119, 67 }, { 120, 68 },
            { 121, 69 }, { 122, 70 }, { 123, 71 }, { 154, 72 }, { 145, 73 },
            { 19, 74 }, { 3, 129 }, { 155, 75 }, { 36, 76 }, { 33, 77 },
            { 127, 78 }, { 35, 79 },

            { 34, 80 }, { 38, 81 }, { 37, 82 }, { 40, 83 }, { 39, 84 },

            { 224, 87 }, { 226, 91 }, { 225, 96 }, { 227, 93 },

            { 144, 85 },

            { 103, 86 }, { 104, 87 }, { 105, 88 }, { 107, 89 }, { 111, 90 },

            { 100, 91 }, { 101, 92 }, { 102, 93 }, { 106, 94 },

            { 97, 95 }, { 98, 96 }, { 99, 97 }, { 266, 98 }, { 109, 99 },
            { 96, 100 }, { 110, 101 },

            { 317, 132 }, { 157, 105 }, { 524, 105 }, { 525, 106 },
            { 156, 129 },

            { 65482, 127 }, { 65488, 123 }, { 65483, 119 }, { 65485, 121 },
            { 65487, 122 }, { 65489, 120 }, { 65312, 106 },

            { 220, 40 }, { 219, 25 }, { 221, 26 }, { 186, 38 }, { 188, 50 },
            { 190, 51 }, { 191, 52 }, { 187, 12 }, { 189, 11 },

            { KbdLayout_sun.SUN_KEY_STOP.intValue(), 117 },
            { KbdLayout_sun.SUN_KEY_AGAIN.intValue(), 118 },
            { KbdLayout_sun.SUN_KEY_UNDO.intValue(), 119 },
            { KbdLayout_sun.SUN_KEY_CUT.intValue(), 120 },
            { KbdLayout_sun.SUN_KEY_COPY.intValue(), 121 },
            { KbdLayout_sun.SUN_KEY_PASTE.intValue(), 122 },
            { KbdLayout_sun.SUN_KEY_FIND.intValue(), 123 },
            { KbdLayout_sun.SUN_KEY_MUTE.intValue(), 124 },
            { KbdLayout_sun.SUN_KEY_VOLUMEUP.intValue(), 125 },
            { KbdLayout_sun.SUN_KEY_VOLUMEDOWN.intValue(), 126 },
            { KbdLayout_sun.SUN_KEY_PROPS.intValue(), 127 },
            { KbdLayout_sun.SUN_KEY_FRONT.intValue(), 128 },
            { KbdLayout_sun.SUN_KEY_HELP.intValue(), 129 },
            { KbdLayout_sun.SUN_KEY_COMPOSE.intValue(), 130 },
            { KbdLayout_sun.SUN_KEY_OPEN.intValue(), 131 },

            { 128, 0 }, { 129, 39 }, { 272, 53 }, { 273, 58 } };

    public KeyTranslator() {
        super();
        // The table is only queued here and is read at the first translation, so tables that
        // subclasses add after this call still take effect.
        addKeyTranslation(codetable);
    }

    public Locale getLocale() {
        return new Locale("en", "US");
    }
}
