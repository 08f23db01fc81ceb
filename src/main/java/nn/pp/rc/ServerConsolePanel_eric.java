/*
 * Sets up one console panel variant by choosing which menus and standard buttons it shows.
 * populateMenu adds its menus in a fixed order and then sets showEncodingMenu. populatePanes fills
 * both button pane slots. populateStdBtnPane places the drive redirection, mouse sync and mouse
 * mode buttons in slot 1.
 */
package nn.pp.rc;

import java.awt.BorderLayout;
import java.awt.Panel;

public class ServerConsolePanel_eric extends ServerConsolePanelBase {
	
	public ServerConsolePanel_eric() {
    	super();
    }
	
    protected void populateMenu() {
        addMonitorModeMenu();
        addExclusiveAccessMenu();
        addScreenshotMenu();
        addInterpolationMenu();
        addScalingMenu();
        addMouseHandlingMenu(false);
        addLocalCursorMenu();
        addChatMenu();
        addSoftKbdMenu();
        addHardKbdMenu();
        addHotkeyMenu();
        
        showEncodingMenu=true;
    }
    
    protected void populateStdBtnPane(){
        addDrvRedirButton(1, BorderLayout.WEST);
        addMouseSyncButton(1, BorderLayout.CENTER);
        addMouseModeButton(1, BorderLayout.EAST);
    }

	/**
	 * The fixed value 320 is returned unchanged and does not depend on which buttons were added.
	 */
	protected int getMaxButtonPaneSize() {
		return 320;
	}
	
	protected void populatePanes(){
		// Each slot gets its own BorderLayout panel, so it can hold one component in each of the
		// WEST, CENTER and EAST regions used above.
		stdbtnpanecontent[0]=new Panel(new BorderLayout());
		stdbtnpanecontent[1]=new Panel(new BorderLayout());
	}
	
    /**
     * Flips the flag, picks one of two button images from the new value, and passes that value to
     * the parent frame. The parent must be a ServerConsoleFrame, or the cast throws
     * ClassCastException.
     */
    protected void switchDriveRedirection() {
        showDriveRedirection=!showDriveRedirection;
        btnDrvRedir.setImageIndex(showDriveRedirection?7:6);
        ((ServerConsoleFrame)getParent()).showDriveRedirection(showDriveRedirection);
    }
}
