package nn.pp.rc;

import java.awt.event.MouseEvent;

/**
 * Mouse handler for java 1.4.
 */
public class J14MouseBtnMaskHandler {

	/**
	 * Provides a mouse button mask handling for java 1.4.
	 * Toggles the bit of the event's button in the given mask.
	 */
	public int processMouseBtnEvent(MouseEvent evt, int btn) {

		int rbtn = 0;

		int defaultbtn1 = 1;
		int defaultbtn2 = 2;
		int defaultbtn3 = 4;
		// Buttons 1 to 3 map to bits 1, 2 and 4. Any other button gives 0 and leaves the mask
		// unchanged.
		switch (evt.getButton()) {
			case MouseEvent.BUTTON1:
				rbtn = defaultbtn1;
				break;
			case MouseEvent.BUTTON2:
				rbtn = defaultbtn2;
				break;
			case MouseEvent.BUTTON3:
				rbtn = defaultbtn3;
				break;
		}

		// Toggles the bit, so a press sets it and the next event of the same button clears it.
		// Example: mask 1 plus BUTTON3 gives 5; BUTTON1 again gives 4.
		if ((btn & rbtn) == 0) {
			btn = btn | rbtn;
		} else {
			btn = btn & ~rbtn;
		}
		return btn;
	}
}
