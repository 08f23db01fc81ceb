package nn.pp.rckbd;

import java.awt.event.KeyEvent;

/**
 * <p>
 *  This class holds an abstract key layout. You may extend it
 * to implement a concrete layout.
 * </p>
 */
public abstract class KbdLayout {
	
	/**
	 * The default returns null for every event; subclasses may override it.
	 */
	public Short translateSpecialKey(final KeyEvent theEv) {
		return null;
	}

	public abstract KeyDef[] getKeyDefs();
	
	public abstract String getName();
}
