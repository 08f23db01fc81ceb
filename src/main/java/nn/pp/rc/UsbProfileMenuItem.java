/*
 * A checkbox menu entry that carries a profile id; choosing it sends that id over the panel's
 * connection instead of changing its own check mark.
 */
package nn.pp.rc;

import java.awt.CheckboxMenuItem;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;

public class UsbProfileMenuItem extends CheckboxMenuItem 
	implements ItemListener {

	public int id;

	ServerConsolePanelBase sc;

	public UsbProfileMenuItem(String text, int id, 
			ServerConsolePanelBase sc, boolean state) {
		
		super(text, state);
		this.id = id;
		this.sc = sc;
		addItemListener(this);
	}

	public void itemStateChanged(ItemEvent e) {
		// AWT has already toggled the state, so flipping it back keeps the check mark as
		// constructed.
		setState(!getState());
		try {
			sc.currentRFBHandler.rfbProto.writeUsbProfileSelect(id);
		} catch (IOException ex) {
			LoggerMediator.DEFAULT_STREAM.println(ex);
		}
	}
}
