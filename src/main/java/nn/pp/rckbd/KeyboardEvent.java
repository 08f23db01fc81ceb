package nn.pp.rckbd;

/**
 * Keyboard event holding a scancode and its press flag.
 */

public class KeyboardEvent {
	/** Key scancode and press info */
	public int keycode;

	public static final boolean PRESSED = true;

	public static final boolean RELEASED = false;

	/**
	 * Bit 15. For example 32768 | 28 = 32796 marks scancode 28 as pressed.
	 */
	public static final int KEY_PRESSED = 32768;

	/**
	 * Keeps the low 15 bits: 32796 & KEY_MASK = 28.
	 */
	public static final int KEY_MASK = 32767;

	/** Create new keyboard event
	 * @param keycode scancode + press info (bit 15)
	 */
	KeyboardEvent(int keycode) {
		this.keycode = keycode;
	}
}
