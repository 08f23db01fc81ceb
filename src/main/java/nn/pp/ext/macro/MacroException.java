package nn.pp.ext.macro;

/**
 * Thrown when keyboard macros cannot be read, stored or changed.
 */
public class MacroException extends Exception {

	public MacroException(String message) {
		super(message);
	}

	public MacroException(String message, Throwable cause) {
		super(message, cause);
	}
}
