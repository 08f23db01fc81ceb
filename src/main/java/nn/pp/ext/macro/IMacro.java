package nn.pp.ext.macro;

/**
 * A keyboard macro: a name, a key sequence and an optional hot key.
 */
public interface IMacro {

	public String getName();

	/**
	 * @return the keys to send, as "p N" (press) and "r N" (release) steps joined by "&&", e.g.
	 *         "p 0&&p 2&&p 16&&r 16&&r 2&&r 0"; N is an index into the key table of IMacroHelper
	 */
	public String getSequence();

	/**
	 * @return the digit N of the Ctrl+Alt+N shortcut, 0 to 9, or -1 for none
	 */
	public int getHotKey();
}
