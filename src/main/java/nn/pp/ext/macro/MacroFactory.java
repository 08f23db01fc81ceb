package nn.pp.ext.macro;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Hands out the macro parser and the macro helper. There is one parser for the whole program, so
 * every console works on the same macros.
 */
public class MacroFactory {

	private static final MacroFactory instance = new MacroFactory();

	private final IMacroParser parser = new PreferencesMacroParser();
	private final IMacroHelper helper = new KeyTableHelper();

	private MacroFactory() {
	}

	public static MacroFactory getInstance() {
		return instance;
	}

	/**
	 * @return the macro parser; never null, the same object on every call
	 */
	public IMacroParser getMacroParser() {
		return parser;
	}

	/**
	 * @param locale the locale of the key names wanted, or null for the default; there is one
	 *            set of names (English) for every locale so far
	 * @return the macro helper; never null
	 * @throws MacroException if no helper can be had (not the case with the built-in key table)
	 */
	public IMacroHelper getMacroHelper(Locale locale) throws MacroException {
		return helper;
	}

	/**
	 * Keeps the macros with java.util.prefs, in the user tree under the node
	 * /nn/pp/ext/macro/keyboardMacros. Each macro is a child node named by its position ("0",
	 * "1", ...) holding the keys "name", "sequence" and "hotKey", so a reader finds a macro by
	 * looking for its name among the children in the order of their numbers.
	 */
	private static class PreferencesMacroParser implements IMacroParser {

		private static final String NODE = "keyboardMacros";
		private static final String NAME = "name";
		private static final String SEQUENCE = "sequence";
		private static final String HOT_KEY = "hotKey";

		/** The macros (Macro) in memory, or null until they are read from the store. */
		private List macros = null;

		private Preferences getStore() {
			return Preferences.userNodeForPackage(MacroFactory.class).node(NODE);
		}

		/**
		 * Reads the macros on first use. A child without a name is skipped; a failed read is
		 * tried again on the next call.
		 */
		private List getMacros() throws MacroException {
			if (macros == null) {
				List read = new ArrayList();
				try {
					Preferences store = getStore();
					String[] children = store.childrenNames();
					int[] positions = new int[children.length];
					int count = 0;
					for (int i = 0; i < children.length; i++) {
						try {
							positions[count] = Integer.parseInt(children[i]);
							count++;
						} catch (NumberFormatException e) {
							// not a macro node
						}
					}
					Arrays.sort(positions, 0, count);
					for (int i = 0; i < count; i++) {
						Preferences node = store.node(String.valueOf(positions[i]));
						String name = node.get(NAME, null);
						if (name == null || name.length() == 0) {
							continue;
						}
						Macro macro = new Macro();
						macro.setName(name);
						macro.setSequence(node.get(SEQUENCE, ""));
						macro.setHotKey(node.getInt(HOT_KEY, -1));
						read.add(macro);
					}
				} catch (BackingStoreException e) {
					throw new MacroException("Unable to read keyboard macros: " + e.getMessage(), e);
				}
				macros = read;
			}
			return macros;
		}

		/**
		 * @return the position of the macro with exactly this name, or -1
		 */
		private int indexOf(String name) throws MacroException {
			List list = getMacros();
			for (int i = 0; i < list.size(); i++) {
				if (((IMacro) list.get(i)).getName().equals(name)) {
					return i;
				}
			}
			return -1;
		}

		private static Macro copyOf(IMacro macro) {
			Macro copy = new Macro();
			copy.setName(macro.getName());
			copy.setSequence(macro.getSequence());
			copy.setHotKey(macro.getHotKey());
			return copy;
		}

		/**
		 * Checks a macro before it is stored: it needs a name that is not blank, as a reader
		 * finds a macro by its name.
		 */
		private static void check(IMacro macro) throws MacroException {
			String name = macro.getName();
			if (name == null || name.trim().length() == 0) {
				throw new MacroException("A keyboard macro must have a name");
			}
		}

		public synchronized List getKeyboardMacros() throws MacroException {
			List list = getMacros();
			List result = new ArrayList(list.size());
			for (int i = 0; i < list.size(); i++) {
				result.add(copyOf((IMacro) list.get(i)));
			}
			return result;
		}

		public synchronized IMacro getKeyboardMacro(String name) throws MacroException {
			int index = indexOf(name);
			if (index < 0) {
				return null;
			}
			return copyOf((IMacro) getMacros().get(index));
		}

		public synchronized void createKeyboardMacro(IMacro macro) throws MacroException {
			check(macro);
			getMacros().add(copyOf(macro));
		}

		public synchronized void updateKeyboardMacro(IMacro macro, String oldName) throws MacroException {
			String name = (oldName != null) ? oldName : macro.getName();
			int index = indexOf(name);
			if (index < 0) {
				throw new MacroException("There is no keyboard macro named \"" + name + "\"");
			}
			check(macro);
			getMacros().set(index, copyOf(macro));
		}

		public synchronized void deleteKeyboardMacro(IMacro macro) throws MacroException {
			int index = indexOf(macro.getName());
			if (index < 0) {
				throw new MacroException("There is no keyboard macro named \"" + macro.getName() + "\"");
			}
			getMacros().remove(index);
		}

		public synchronized void saveKeyboardMacro() throws MacroException {
			List list = getMacros();
			try {
				Preferences store = getStore();
				String[] children = store.childrenNames();
				for (int i = 0; i < children.length; i++) {
					store.node(children[i]).removeNode();
				}
				for (int i = 0; i < list.size(); i++) {
					IMacro macro = (IMacro) list.get(i);
					Preferences node = store.node(String.valueOf(i));
					node.put(NAME, macro.getName());
					node.put(SEQUENCE, macro.getSequence());
					node.putInt(HOT_KEY, macro.getHotKey());
				}
				store.flush();
			} catch (BackingStoreException e) {
				throw new MacroException("Unable to save keyboard macros: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * The key table. The index ranges follow the key categories of the macro dialog
	 * (nn.pp.rc.MacroConfigPanel): 0-8 shift modifiers, 9-18 (with 19-28 and 40) non-graphic
	 * keys, 19-28 direction keys, 29-44 key pad, 45-56 F1-F12, 57-82 letters, 83-92 numbers (1 to
	 * 9, then 0), 93-103 symbols, 104-111 and 116 Japanese keys, 112-113 special functions,
	 * 114-115 Korean keys. Names must stay unique, and no name may end in a space followed by
	 * another name, since the dialog finds the release of a key by the end of its entry.
	 * <p>
	 * The key codes are those the keyboard translators (nn.pp.rckbd.KeyTranslator and its locale
	 * subclasses) map to key numbers; a macro key is translated as a left-located key, so the
	 * right-hand Ctrl and Shift use the codes those tables keep for them. Keys that type a
	 * character carry it, so that a translator that knows the character finds the key of its
	 * layout; the others carry none. The values are the same for every locale: the translator of
	 * the locale does the mapping, and a key its layout lacks (the Japanese and Korean keys
	 * elsewhere) translates to no key number.
	 */
	private static class KeyTableHelper implements IMacroHelper {

		private static final char NONE = KeyEvent.CHAR_UNDEFINED;

		/** Code of the right Shift key in the keyboard translators' tables. */
		private static final int RIGHT_SHIFT = 272;
		/** Code of the right Ctrl key in the keyboard translators' tables. */
		private static final int RIGHT_CTRL = 273;
		/** Keypad Enter: VK_ENTER with bit 0x100, as KeyEventHandler.getNumpadKeys makes it. */
		private static final int KEYPAD_ENTER = KeyEvent.VK_ENTER | 0x100;
		/** Korean keys, as KeyTranslator_ko_KR maps them. */
		private static final int HANGUL = KeyEvent.VK_KANA_LOCK;
		private static final int HANJA = KeyEvent.VK_INPUT_METHOD_ON_OFF;

		private static final Key[] TABLE = {
			// 0-8 shift modifiers
			new Key("Left Ctrl", KeyEvent.VK_CONTROL, NONE),
			new Key("Right Ctrl", RIGHT_CTRL, NONE),
			new Key("Left Alt", KeyEvent.VK_ALT, NONE),
			new Key("Right Alt", KeyEvent.VK_ALT_GRAPH, NONE),
			new Key("Left Shift", KeyEvent.VK_SHIFT, NONE),
			new Key("Right Shift", RIGHT_SHIFT, NONE),
			new Key("Windows", KeyEvent.VK_WINDOWS, NONE),
			new Key("Caps Lock", KeyEvent.VK_CAPS_LOCK, NONE),
			new Key("Num Lock", KeyEvent.VK_NUM_LOCK, NONE),
			// 9-18 non-graphic keys
			new Key("Escape", KeyEvent.VK_ESCAPE, NONE),
			new Key("Tab", KeyEvent.VK_TAB, NONE),
			new Key("Backspace", KeyEvent.VK_BACK_SPACE, NONE),
			new Key("Enter", KeyEvent.VK_ENTER, NONE),
			new Key("Space", KeyEvent.VK_SPACE, NONE),
			new Key("Print Screen", KeyEvent.VK_PRINTSCREEN, NONE),
			new Key("Scroll Lock", KeyEvent.VK_SCROLL_LOCK, NONE),
			new Key("Delete", KeyEvent.VK_DELETE, NONE),
			new Key("Pause", KeyEvent.VK_PAUSE, NONE),
			new Key("Context Menu", KeyEvent.VK_CONTEXT_MENU, NONE),
			// 19-28 direction keys; Clear is key pad 5 with Num Lock off
			new Key("Insert", KeyEvent.VK_INSERT, NONE),
			new Key("Home", KeyEvent.VK_HOME, NONE),
			new Key("End", KeyEvent.VK_END, NONE),
			new Key("Page Up", KeyEvent.VK_PAGE_UP, NONE),
			new Key("Page Down", KeyEvent.VK_PAGE_DOWN, NONE),
			new Key("Up Arrow", KeyEvent.VK_UP, NONE),
			new Key("Down Arrow", KeyEvent.VK_DOWN, NONE),
			new Key("Left Arrow", KeyEvent.VK_LEFT, NONE),
			new Key("Right Arrow", KeyEvent.VK_RIGHT, NONE),
			new Key("Clear", KeyEvent.VK_NUMPAD5, NONE),
			// 29-44 key pad
			new Key("Keypad0", KeyEvent.VK_NUMPAD0, NONE),
			new Key("Keypad1", KeyEvent.VK_NUMPAD1, NONE),
			new Key("Keypad2", KeyEvent.VK_NUMPAD2, NONE),
			new Key("Keypad3", KeyEvent.VK_NUMPAD3, NONE),
			new Key("Keypad4", KeyEvent.VK_NUMPAD4, NONE),
			new Key("Keypad5", KeyEvent.VK_NUMPAD5, NONE),
			new Key("Keypad6", KeyEvent.VK_NUMPAD6, NONE),
			new Key("Keypad7", KeyEvent.VK_NUMPAD7, NONE),
			new Key("Keypad8", KeyEvent.VK_NUMPAD8, NONE),
			new Key("Keypad9", KeyEvent.VK_NUMPAD9, NONE),
			new Key("Keypad.", KeyEvent.VK_DECIMAL, NONE),
			new Key("KeypadEnter", KEYPAD_ENTER, NONE),
			new Key("Keypad+", KeyEvent.VK_ADD, NONE),
			new Key("Keypad-", KeyEvent.VK_SUBTRACT, NONE),
			new Key("Keypad*", KeyEvent.VK_MULTIPLY, NONE),
			new Key("Keypad/", KeyEvent.VK_DIVIDE, NONE),
			// 45-56 F1-F12
			new Key("F1", KeyEvent.VK_F1, NONE),
			new Key("F2", KeyEvent.VK_F2, NONE),
			new Key("F3", KeyEvent.VK_F3, NONE),
			new Key("F4", KeyEvent.VK_F4, NONE),
			new Key("F5", KeyEvent.VK_F5, NONE),
			new Key("F6", KeyEvent.VK_F6, NONE),
			new Key("F7", KeyEvent.VK_F7, NONE),
			new Key("F8", KeyEvent.VK_F8, NONE),
			new Key("F9", KeyEvent.VK_F9, NONE),
			new Key("F10", KeyEvent.VK_F10, NONE),
			new Key("F11", KeyEvent.VK_F11, NONE),
			new Key("F12", KeyEvent.VK_F12, NONE),
			// 57-82 letters
			new Key("A", KeyEvent.VK_A, 'a'),
			new Key("B", KeyEvent.VK_B, 'b'),
			new Key("C", KeyEvent.VK_C, 'c'),
			new Key("D", KeyEvent.VK_D, 'd'),
			new Key("E", KeyEvent.VK_E, 'e'),
			new Key("F", KeyEvent.VK_F, 'f'),
			new Key("G", KeyEvent.VK_G, 'g'),
			new Key("H", KeyEvent.VK_H, 'h'),
			new Key("I", KeyEvent.VK_I, 'i'),
			new Key("J", KeyEvent.VK_J, 'j'),
			new Key("K", KeyEvent.VK_K, 'k'),
			new Key("L", KeyEvent.VK_L, 'l'),
			new Key("M", KeyEvent.VK_M, 'm'),
			new Key("N", KeyEvent.VK_N, 'n'),
			new Key("O", KeyEvent.VK_O, 'o'),
			new Key("P", KeyEvent.VK_P, 'p'),
			new Key("Q", KeyEvent.VK_Q, 'q'),
			new Key("R", KeyEvent.VK_R, 'r'),
			new Key("S", KeyEvent.VK_S, 's'),
			new Key("T", KeyEvent.VK_T, 't'),
			new Key("U", KeyEvent.VK_U, 'u'),
			new Key("V", KeyEvent.VK_V, 'v'),
			new Key("W", KeyEvent.VK_W, 'w'),
			new Key("X", KeyEvent.VK_X, 'x'),
			new Key("Y", KeyEvent.VK_Y, 'y'),
			new Key("Z", KeyEvent.VK_Z, 'z'),
			// 83-92 numbers, in the order of the keyboard row
			new Key("1", KeyEvent.VK_1, '1'),
			new Key("2", KeyEvent.VK_2, '2'),
			new Key("3", KeyEvent.VK_3, '3'),
			new Key("4", KeyEvent.VK_4, '4'),
			new Key("5", KeyEvent.VK_5, '5'),
			new Key("6", KeyEvent.VK_6, '6'),
			new Key("7", KeyEvent.VK_7, '7'),
			new Key("8", KeyEvent.VK_8, '8'),
			new Key("9", KeyEvent.VK_9, '9'),
			new Key("0", KeyEvent.VK_0, '0'),
			// 93-103 symbols, the unshifted ones of the US keyboard
			new Key("`", KeyEvent.VK_BACK_QUOTE, '`'),
			new Key("-", KeyEvent.VK_MINUS, '-'),
			new Key("=", KeyEvent.VK_EQUALS, '='),
			new Key("[", KeyEvent.VK_OPEN_BRACKET, '['),
			new Key("]", KeyEvent.VK_CLOSE_BRACKET, ']'),
			new Key("\\", KeyEvent.VK_BACK_SLASH, '\\'),
			new Key(";", KeyEvent.VK_SEMICOLON, ';'),
			new Key("'", KeyEvent.VK_QUOTE, '\''),
			new Key(",", KeyEvent.VK_COMMA, ','),
			new Key(".", KeyEvent.VK_PERIOD, '.'),
			new Key("/", KeyEvent.VK_SLASH, '/'),
			// 104-111 Japanese keys, with the codes of KeyTranslator_ja; Hankaku/Zenkaku is
			// the key left of 1, which every table maps from VK_BACK_QUOTE
			new Key("Hankaku/Zenkaku", KeyEvent.VK_BACK_QUOTE, NONE),
			new Key("Muhenkan", KeyEvent.VK_NONCONVERT, NONE),
			new Key("Henkan", KeyEvent.VK_CONVERT, NONE),
			new Key("Katakana/Hiragana", KeyEvent.VK_HIRAGANA, NONE),
			new Key("Yen", KeyEvent.VK_BACK_SLASH, NONE),
			new Key("@", KeyEvent.VK_AT, NONE),
			new Key(":", KeyEvent.VK_COLON, NONE),
			new Key("^", KeyEvent.VK_CIRCUMFLEX, NONE),
			// 112-113 special functions: the second legends of the Print Screen and Pause keys,
			// which press those keys
			new Key("SysRq", KeyEvent.VK_PRINTSCREEN, NONE),
			new Key("Break", KeyEvent.VK_PAUSE, NONE),
			// 114-115 Korean keys
			new Key("Hanja", HANJA, NONE),
			new Key("Hangul", HANGUL, NONE),
			// 116 Japanese Ro; KeyTranslator_ja finds it by its shifted character
			new Key("Ro", KeyEvent.VK_BACK_SLASH, '_')
		};

		private static Key getKey(int index) {
			if (index < 0 || index >= TABLE.length) {
				return null;
			}
			return TABLE[index];
		}

		public String getKeyName(int index) {
			Key key = getKey(index);
			return (key != null) ? key.name : null;
		}

		public int getVKCode(short index, Locale locale) {
			Key key = getKey(index);
			return (key != null) ? key.vk : KeyEvent.VK_UNDEFINED;
		}

		public char getKeyChar(short index, Locale locale) {
			Key key = getKey(index);
			return (key != null) ? key.ch : NONE;
		}
	}

	/**
	 * One row of the key table.
	 */
	private static class Key {
		final String name;
		final int vk;
		final char ch;

		Key(String name, int vk, char ch) {
			this.name = name;
			this.vk = vk;
			this.ch = ch;
		}
	}
}
