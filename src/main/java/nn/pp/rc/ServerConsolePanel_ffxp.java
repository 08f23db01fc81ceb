/*
 * Sets up a console panel variant that adds video settings and video refresh to the common menu
 * list. It puts the drive redirection button alone in slot 0 and the AA, mouse sync and mouse mode
 * buttons across slot 1. It also shifts the state message position left.
 */
package nn.pp.rc;

import java.awt.BorderLayout;
import java.awt.Panel;

public class ServerConsolePanel_ffxp extends ServerConsolePanelBase {
    
    protected void populateMenu() {
        addMonitorModeMenu();
        addExclusiveAccessMenu();
        addScreenshotMenu();
        addInterpolationMenu();
        addScalingMenu();
        addMouseHandlingMenu(false);
        addLocalCursorMenu();
        addChatMenu();
        addVideoSettings();
        addVideoRefresh();
        addSoftKbdMenu();
        addHardKbdMenu();
        addHotkeyMenu();
        
        showEncodingMenu=true;
    }
    
    protected void populateStdBtnPane(){
        addDrvRedirButton(0, BorderLayout.EAST);
        addAAButton(1, BorderLayout.WEST);
        addMouseSyncButton(1, BorderLayout.CENTER);
        addMouseModeButton(1, BorderLayout.EAST);
    }

	/**
	 * Subtracts a fixed 10 from the incoming x, so a message at x=100 is placed at 90.
	 */
	public int adjustStateMsgPos(int x){return x-10;}
	
	protected void populatePanes(){
		stdbtnpanecontent[0]=new Panel(new BorderLayout());
		stdbtnpanecontent[1]=new Panel(new BorderLayout());
	}
	
    /**
     * The new flag value drives both the button image and the call to the parent frame. A parent
     * that is not a ServerConsoleFrame makes the cast throw ClassCastException.
     */
    protected void switchDriveRedirection() {
        showDriveRedirection=!showDriveRedirection;
        btnDrvRedir.setImageIndex(showDriveRedirection?7:6);
        ((ServerConsoleFrame)getParent()).showDriveRedirection(showDriveRedirection);
    }
}
