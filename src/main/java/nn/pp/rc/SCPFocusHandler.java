package nn.pp.rc;

import java.awt.Component;

/**
 * Handles the input focus for the server console panel.
 */
abstract class SCPFocusHandler
{	
	/**
	 * @param child Component that gets the input focus
	 */
	protected abstract void handleFocus(Component child);
}
