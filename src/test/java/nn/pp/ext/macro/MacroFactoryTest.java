/*
 * Checks that macro edits stay in the parser until saveKeyboardMacro writes them to
 * java.util.prefs, in list order. stored reads the store the way a later start would, with child
 * nodes sorted by number. The cleanup after each test deletes every macro and saves, so the next
 * test starts with an empty store.
 */
package nn.pp.ext.macro;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The macro store as the program uses it (java.util.prefs, a test root set in the pom). */
public class MacroFactoryTest {

    /**
     * One parser from the singleton, shared by all tests, which is why the store is emptied after
     * each test.
     */
    private static final IMacroParser parser = MacroFactory.getInstance().getMacroParser();

    private static Macro macro(String name, String sequence, int hotKey) {
        Macro m = new Macro();
        m.setName(name);
        m.setSequence(sequence);
        m.setHotKey(hotKey);
        return m;
    }

    /** The macros in the store, as the next start reads them: "name|sequence|hotKey". */
    public static List<String> stored() throws Exception {
        Preferences store = Preferences.userRoot().node("/nn/pp/ext/macro/keyboardMacros");
        String[] children = store.childrenNames();
        // Child names are numbers; sorting them as numbers keeps 10 after 2, which a text sort
        // would not.
        Arrays.sort(children, (a, b) -> Integer.parseInt(a) - Integer.parseInt(b));
        List<String> result = new ArrayList<>();
        for (String c : children) {
            Preferences n = store.node(c);
            // A missing entry shows as null, or -1 for the hot key.
            result.add(n.get("name", null) + "|" + n.get("sequence", null) + "|" + n.getInt("hotKey", -1));
        }
        return result;
    }

    @AfterEach
    void emptyTheStore() throws Exception {
        for (Object m : parser.getKeyboardMacros()) parser.deleteKeyboardMacro((IMacro) m);
        parser.saveKeyboardMacro();
    }

    @Test
    void updateFindsTheMacroByItsOldNameAndSaveWritesTheMacrosInTheirOrder() throws Exception {
        parser.createKeyboardMacro(macro("A", "p 57&&r 57", -1));
        parser.createKeyboardMacro(macro("B", "p 58&&r 58", 3));
        parser.createKeyboardMacro(macro("C", "p 59&&r 59", -1));
        // A2 replaces the macro found by the old name A and keeps its place before C.
        parser.updateKeyboardMacro(macro("A2", "p 60&&r 60", 1), "A");
        // Only the name matches B here, yet B is still deleted, as the saved list shows.
        parser.deleteKeyboardMacro(macro("B", "", -1));
        assertEquals(List.of(), stored(), "nothing is stored before saving");

        parser.saveKeyboardMacro();
        assertEquals(List.of("A2|p 60&&r 60|1", "C|p 59&&r 59|-1"), stored());
    }
}
