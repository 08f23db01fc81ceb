/*
 * Console panel variant for the digital GUI. It builds a full menu, puts drive redirection, mouse
 * sync and mouse mode buttons in two button panes, and toggles drive redirection through the
 * parent frame.
 */
package nn.pp.rc;

import java.awt.BorderLayout;
import java.awt.Panel;

//GUI extensions for the digital gui
public class ServerConsolePanel_digital extends ServerConsolePanelBase
{
	protected void populateMenu()
	{
		addMonitorModeMenu();		
		addExclusiveAccessMenu();
		addScreenshotMenu();
		addInterpolationMenu();
		addScalingMenu();
		addMouseHandlingMenu(false);		
		addLocalCursorMenu();			
		addChatMenu();			
		// Video settings go in the menu only when vs_type_full is false, the same condition
		// adjustGUIArbitrarily uses for its extra button.
		if (!vs_type_full) 
			addVideoSettings();
		addSoftKbdMenu();
		addHardKbdMenu();
		addHotkeyMenu();
	}

	protected void populateStdBtnPane()
	{
		addDrvRedirButton(0, BorderLayout.EAST);
		addMouseSyncButton(1, BorderLayout.CENTER);
		addMouseModeButton(1, BorderLayout.EAST);		
	}
	protected void adjustGUIArbitrarily()	
	{
		if(!vs_type_full)
		{
			// Fills the WEST slot of pane 1, next to the mouse sync (CENTER) and mouse mode (EAST)
			// buttons.
			addAAButton(1,BorderLayout.WEST);
		}
	}
	protected void populatePanes()
	{
		stdbtnpanecontent[0] = new Panel(new BorderLayout());
		stdbtnpanecontent[1] = new Panel(new BorderLayout());
	}

	protected void switchDriveRedirection()
	{
		showDriveRedirection = !showDriveRedirection;
		// Image 7 marks the panel as shown and 6 as hidden; getParent must be the
		// ServerConsoleFrame that owns this panel.
		btnDrvRedir.setImageIndex(showDriveRedirection ? 7 : 6);
		((ServerConsoleFrame)getParent()).showDriveRedirection(showDriveRedirection);
	}
}
