/*
 * Narrows the xp variant by dropping the monitor mode menu from its menu list. It keeps the
 * inherited button placement, message offset and drive redirection toggle.
 */
package nn.pp.rc;

import java.awt.BorderLayout;
import java.awt.Panel;

public class ServerConsolePanel_xp_dlink extends ServerConsolePanel_xp {

    protected void populateMenu() {
        addExclusiveAccessMenu();
        addScreenshotMenu();
        addScalingMenu();
        addMouseHandlingMenu(false);
        addLocalCursorMenu();
        addVideoSettings();
        addVideoRefresh();
        addSoftKbdMenu();
        addHardKbdMenu();
        addHotkeyMenu();
        
        showEncodingMenu=true;
    }

	protected void populatePanes(){
		stdbtnpanecontent[0]=new Panel(new BorderLayout());
		stdbtnpanecontent[1]=new Panel(new BorderLayout());
	}
}
