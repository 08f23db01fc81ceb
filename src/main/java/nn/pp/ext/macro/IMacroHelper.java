package nn.pp.ext.macro;

import java.util.Locale;

/**
 * The key table of keyboard macros. A key sequence names keys by their index in this table (see
 * IMacro.getSequence()); the helper gives the name shown for each index, and the Java key code and
 * character that a key event for that key carries, for the keyboard translator of a locale to
 * turn into the key number sent to the target.
 */
public interface IMacroHelper {

	/**
	 * @return the name of the key, unique in the table, or null for an index outside it
	 */
	public String getKeyName(int index);

	/**
	 * @return the java.awt.event.KeyEvent key code of the key, or KeyEvent.VK_UNDEFINED for an
	 *         index outside the table
	 */
	public int getVKCode(short index, Locale locale);

	/**
	 * @return the character the key types, or KeyEvent.CHAR_UNDEFINED for a key that types none
	 *         and for an index outside the table
	 */
	public char getKeyChar(short index, Locale locale);
}
