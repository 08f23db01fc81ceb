package nn.pp.rcsoftkbd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;

import org.junit.jupiter.api.Test;

import nn.pp.rckbd.KbdFactory;
import nn.pp.rckbd.KeyDef;

/** The labels KbdFactory.getKbdMapping gives the soft keyboard. */
class KbdMappingTest {

    private static final Short SHIFT = new Short((short) 41);

    private static KbdMapping mapping(Locale locale) {
        return (KbdMapping) KbdFactory.getInstance().getKbdMapping("104pc", locale);
    }

    private static String label(KbdMapping m, int keynr) {
        return m.getKeyString(new Short((short) keynr), KeyDef.SHORTNOP);
    }

    @Test
    void aLocaleWithoutItsOwnMappingGetsItsLanguagesElseTheUsOne() {
        assertEquals(KbdMapping_de.class, mapping(new Locale("de", "AT")).getClass());
        assertEquals(KbdMapping_fr.class, mapping(new Locale("fr", "BE")).getClass());
        assertEquals(KbdMapping.class, mapping(new Locale("pt", "PT")).getClass());
    }

    @Test
    void labelsComeFromTheTranslatorsCharactersThenKeyCodes() {
        KbdMapping us = mapping(Locale.US), de = mapping(Locale.GERMANY);
        assertEquals("a", label(us, 29));
        assertEquals("A", us.getKeyString(new Short((short) 29), SHIFT));
        assertTrue(us.hasMapping(new Short((short) 53)));
        assertFalse(us.hasMapping(new Short((short) 54)));
        assertEquals("=", label(us, 12));          // a key code standing for a character
        assertEquals("`´", label(de, 12));         // the character table wins over it
        assertEquals("Ü", de.getKeyString(new Short((short) 25), SHIFT));
        assertEquals("Caps Lock", label(us, 28));  // a key without characters is named
        assertEquals("Enter", label(us, 98));      // the numpad Enter code (0x100 | VK_ENTER)
        assertEquals("Shift", label(us, 53));
        assertEquals("Alt Graph", label(de, 57));  // the US name comes first
        assertNull(label(us, 112));                // pc109's yen key: nothing in the US tables
    }
}
