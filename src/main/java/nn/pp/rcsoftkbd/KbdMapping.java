package nn.pp.rcsoftkbd;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.util.Hashtable;

import nn.pp.rckbd.KeyTranslator;

/**
 * Labels of the soft keyboard's keys for one locale, read off the KeyTranslator of that locale:
 * a key shows the characters and the letter or digit key codes the translator turns into its
 * key number; failing those, the characters of the other key codes it turns into it; failing
 * those, the name of a key code (KeyEvent.getKeyText), as the US translator names the key if it
 * does. With Shift held letters show in upper case, without it in lower case.
 * <p>
 * KbdFactory.getKbdMapping loads the mapping of a locale by name: KbdMapping_de for de_DE. A
 * locale without a mapping of its own falls back to the mapping of its language, else to this
 * class, the US mapping.
 * </p>
 */
public class KbdMapping {

    /**
     * Key numbers of the left and right Shift key, the modifiers this mapping has labels for.
     */
    private static final Short SHIFT = new Short((short) 41);
    private static final Short RIGHTSHIFT = new Short((short) 53);

    /**
     * Text KeyEvent.getKeyText starts with for a key code it has no name for.
     */
    private static final String UNKNOWN = Toolkit.getProperty("AWT.unknown", "Unknown");

    /**
     * AWT key codes that stand for one character other than a letter or digit, with the
     * character.
     */
    private static final int[][] keychartable = {
            { KeyEvent.VK_COMMA, ',' }, { KeyEvent.VK_MINUS, '-' }, { KeyEvent.VK_PERIOD, '.' },
            { KeyEvent.VK_SLASH, '/' }, { KeyEvent.VK_SEMICOLON, ';' }, { KeyEvent.VK_EQUALS, '=' },
            { KeyEvent.VK_OPEN_BRACKET, '[' }, { KeyEvent.VK_BACK_SLASH, '\\' },
            { KeyEvent.VK_CLOSE_BRACKET, ']' }, { KeyEvent.VK_BACK_QUOTE, '`' },
            { KeyEvent.VK_QUOTE, '\'' }, { KeyEvent.VK_AMPERSAND, '&' }, { KeyEvent.VK_ASTERISK, '*' },
            { KeyEvent.VK_QUOTEDBL, '"' }, { KeyEvent.VK_LESS, '<' }, { KeyEvent.VK_GREATER, '>' },
            { KeyEvent.VK_BRACELEFT, '{' }, { KeyEvent.VK_BRACERIGHT, '}' }, { KeyEvent.VK_AT, '@' },
            { KeyEvent.VK_COLON, ':' }, { KeyEvent.VK_CIRCUMFLEX, '^' }, { KeyEvent.VK_DOLLAR, '$' },
            { KeyEvent.VK_EURO_SIGN, 0x20ac }, { KeyEvent.VK_EXCLAMATION_MARK, '!' },
            { KeyEvent.VK_INVERTED_EXCLAMATION_MARK, 0xa1 }, { KeyEvent.VK_LEFT_PARENTHESIS, '(' },
            { KeyEvent.VK_NUMBER_SIGN, '#' }, { KeyEvent.VK_PLUS, '+' },
            { KeyEvent.VK_RIGHT_PARENTHESIS, ')' }, { KeyEvent.VK_UNDERSCORE, '_' } };

    private KeyTranslator translator;

    /**
     * Key number to the characters and letter or digit key codes of the key (String), built on
     * first use.
     */
    private Hashtable chars = null;

    /**
     * Key number to the characters of the other key codes of the key (String).
     */
    private Hashtable keychars = null;

    /**
     * Key number to the name of a key code of the key (String).
     */
    private Hashtable names = null;

    public KbdMapping() {
        this(new KeyTranslator());
    }

    protected KbdMapping(KeyTranslator translator) {
        this.translator = translator;
    }

    /**
     * @return whether the labels change while the modifier key is held
     */
    public boolean hasMapping(Short modifier) {
        return SHIFT.equals(modifier) || RIGHTSHIFT.equals(modifier);
    }

    /**
     * @param modifier a modifier key number, or KeyDef.SHORTNOP for none
     * @return the label of the key, or null when the translator has nothing for it
     */
    public synchronized String getKeyString(Short keynr, Short modifier) {
        if (chars == null) {
            createLabels();
        }
        String s = (String) chars.get(keynr);
        if (s == null) {
            s = (String) keychars.get(keynr);
        }
        if (s == null) {
            return (String) names.get(keynr);
        }
        boolean shift = hasMapping(modifier);
        StringBuffer label = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            String c = String.valueOf(shift ? Character.toUpperCase(s.charAt(i))
                    : Character.toLowerCase(s.charAt(i)));
            if (label.indexOf(c) < 0) {
                label.append(c);
            }
        }
        return label.toString();
    }

    /**
     * Asks the US translator and then this mapping's for every key code, and this mapping's for
     * every character, as if typed. The right-hand modifiers come from the key codes at the right
     * key location.
     */
    private void createLabels() {
        chars = new Hashtable();
        keychars = new Hashtable();
        names = new Hashtable();

        addKeyCodes(new KeyTranslator(), false);
        addKeyCodes(translator, true);

        for (int c = ' '; c < 0xfffd; c++) {
            // control characters label no key
            if (c < 0x7f || c >= 0xa0) {
                add(chars, translator.translateKeyEvent(KeyEvent.VK_UNDEFINED, (char) c,
                        KeyEvent.KEY_LOCATION_STANDARD), (char) c);
            }
        }
    }

    /**
     * Adds the names of the key codes the translator knows, for keys without a name yet, and
     * with withChars also their characters. The lowest key code names a key.
     */
    private void addKeyCodes(KeyTranslator trans, boolean withChars) {
        for (int loc = 0; loc < 2; loc++) {
            for (int vk = 1; vk <= 0xffff; vk++) {
                Short keynr = trans.translateKeyEvent(vk, KeyEvent.CHAR_UNDEFINED,
                        loc == 0 ? KeyEvent.KEY_LOCATION_STANDARD : KeyEvent.KEY_LOCATION_RIGHT);
                if (keynr == null) {
                    continue;
                }
                if (vk >= '0' && vk <= '9' || vk >= 'A' && vk <= 'Z') {
                    if (withChars) {
                        add(chars, keynr, (char) vk);
                    }
                } else if (getKeyChar(vk) != 0) {
                    if (withChars) {
                        add(keychars, keynr, getKeyChar(vk));
                    }
                } else if (!names.containsKey(keynr)) {
                    String text = getKeyText(vk);
                    if (text != null) {
                        names.put(keynr, text);
                    }
                }
            }
        }
    }

    private static void add(Hashtable table, Short keynr, char c) {
        if (keynr != null) {
            String s = (String) table.get(keynr);
            if (s == null) {
                table.put(keynr, String.valueOf(c));
            } else if (s.indexOf(c) < 0) {
                table.put(keynr, s + c);
            }
        }
    }

    /**
     * @return the character the key code stands for, or 0
     */
    private static char getKeyChar(int vk) {
        for (int i = 0; i < keychartable.length; i++) {
            if (keychartable[i][0] == vk) {
                return (char) keychartable[i][1];
            }
        }
        return 0;
    }

    /**
     * @return the name of the key code, or null for a dead key and for a code without a name
     */
    private static String getKeyText(int vk) {
        if (vk >= KeyEvent.VK_DEAD_GRAVE && vk <= KeyEvent.VK_DEAD_SEMIVOICED_SOUND) {
            return null;
        }
        String text = KeyEvent.getKeyText(vk);
        if (text.startsWith(UNKNOWN)) {
            // a key code with bit 0x100 set stands for the numpad or right-hand key of the
            // code below it (see KeyEventHandler.getNumpadKeys)
            if (vk > 0x100 && vk < 0x200) {
                return getKeyText(vk & 0xff);
            }
            return null;
        }
        return text;
    }
}
