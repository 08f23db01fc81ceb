package nn.pp.ext.macro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The macro parser's rules and its store (java.util.prefs, a test root set in the pom). */
class MacroFactoryTest {

    /** A parser as a new start of the program has it: it reads the store on first use. */
    private static IMacroParser newParser() throws Exception {
        Constructor<?> c = Class.forName("nn.pp.ext.macro.MacroFactory$PreferencesMacroParser").getDeclaredConstructor();
        c.setAccessible(true);
        return (IMacroParser) c.newInstance();
    }

    private static Macro macro(String name, String sequence, int hotKey) {
        Macro m = new Macro();
        m.setName(name);
        m.setSequence(sequence);
        m.setHotKey(hotKey);
        return m;
    }

    private static List<String> describe(IMacroParser parser) throws MacroException {
        List<String> result = new ArrayList<>();
        for (Object o : parser.getKeyboardMacros()) {
            IMacro m = (IMacro) o;
            result.add(m.getName() + "|" + m.getSequence() + "|" + m.getHotKey());
        }
        return result;
    }

    @AfterEach
    void emptyTheStore() throws Exception {
        IMacroParser parser = newParser();
        for (Object m : parser.getKeyboardMacros()) parser.deleteKeyboardMacro((IMacro) m);
        parser.saveKeyboardMacro();
    }

    @Test
    void createRefusesMacrosBreakingTheRules() throws Exception {
        IMacroParser parser = newParser();
        parser.createKeyboardMacro(macro("Ctrl Alt Del", "p 0&&p 2&&p 16&&r 16&&r 2&&r 0", 1));

        assertThrows(MacroException.class, () -> parser.createKeyboardMacro(macro(" ", "p 57&&r 57", -1)));
        assertThrows(MacroException.class, () -> parser.createKeyboardMacro(macro("Ctrl Alt Del", "p 57&&r 57", -1)));
        assertThrows(MacroException.class, () -> parser.createKeyboardMacro(macro("Other", "p 57&&r 57", 1)));
        assertThrows(MacroException.class, () -> parser.createKeyboardMacro(macro("Other", "p 57&&r 57", 10)));
        assertThrows(MacroException.class, () -> parser.createKeyboardMacro(macro("Other", "", -1)));
        assertThrows(MacroException.class, () -> parser.createKeyboardMacro(macro("Other", "p 57&&x 57", -1)));
        assertThrows(MacroException.class, () -> parser.createKeyboardMacro(macro("Other", "p 117&&r 117", -1)));
        assertEquals(List.of("Ctrl Alt Del|p 0&&p 2&&p 16&&r 16&&r 2&&r 0|1"), describe(parser));
    }

    @Test
    void updateFindsTheMacroByItsOldNameAndDeleteByItsName() throws Exception {
        IMacroParser parser = newParser();
        parser.createKeyboardMacro(macro("A", "p 57&&r 57", 1));
        parser.createKeyboardMacro(macro("B", "p 58&&r 58", 2));

        parser.updateKeyboardMacro(macro("A2", "p 59&&r 59", 1), "A");
        assertThrows(MacroException.class, () -> parser.updateKeyboardMacro(macro("B", "p 59&&r 59", -1), "A2"));
        assertThrows(MacroException.class, () -> parser.updateKeyboardMacro(macro("C", "p 59&&r 59", -1), "A"));
        assertEquals(List.of("A2|p 59&&r 59|1", "B|p 58&&r 58|2"), describe(parser));

        assertThrows(MacroException.class, () -> parser.deleteKeyboardMacro(macro("A", "", -1)));
        parser.deleteKeyboardMacro(macro("A2", "", -1));
        assertEquals(List.of("B|p 58&&r 58|2"), describe(parser));
    }

    @Test
    void savedMacrosAreThereAtTheNextStartInTheirOrder() throws Exception {
        IMacroParser parser = newParser();
        parser.createKeyboardMacro(macro("A", "p 57&&r 57", -1));
        parser.createKeyboardMacro(macro("B", "p 58&&r 58", 3));
        parser.createKeyboardMacro(macro("C", "p 59&&r 59", -1));
        assertEquals(List.of(), describe(newParser()), "nothing is stored before saving");
        parser.saveKeyboardMacro();
        assertEquals(List.of("A|p 57&&r 57|-1", "B|p 58&&r 58|3", "C|p 59&&r 59|-1"), describe(newParser()));

        parser.deleteKeyboardMacro(macro("A", "", -1));
        parser.saveKeyboardMacro();
        assertEquals(List.of("B|p 58&&r 58|3", "C|p 59&&r 59|-1"), describe(newParser()));
    }
}
