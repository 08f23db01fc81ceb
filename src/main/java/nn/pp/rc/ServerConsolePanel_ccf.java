/*
 * Console panel variant for the ccf GUI. Its menu offers screenshot, scaling, interpolation and
 * soft keyboard entries, and it adds no standard buttons.
 */
package nn.pp.rc;

import java.awt.BorderLayout;
import java.awt.Panel;

//GUI extensions for the ccf
public class ServerConsolePanel_ccf extends ServerConsolePanelBase
{
	protected void populateMenu()
	{
		addScreenshotMenu();
		addScalingMenu();
		addInterpolationMenu();
		showEncodingMenu = false;
		showHotkeys = false;
		showSoftKbdMenu = false;
		addSoftKbdMenu();
	}
	protected void populateStdBtnPane()
	{
	}
	public int adjustStateMsgPos(int xpos)
	{
		// Shifts the state message 10 pixels left; for example 200 becomes 190.
		return xpos - 10;
	}

	protected void LoadROButton(boolean ro){}
	protected void LoadWLButton(){}
	protected void LoadSMButton(){}

	protected void populatePanes()
	{
		stdbtnpanecontent[0] = new Panel(new BorderLayout());
		stdbtnpanecontent[1] = new Panel(new BorderLayout());
	}

	protected void switchDriveRedirection()
	{
		showDriveRedirection = !showDriveRedirection;
		// Image 7 shows the active state and 6 the inactive one; the parent must be a
		// ServerConsoleFrame, or the cast throws.
		btnDrvRedir.setImageIndex(showDriveRedirection ? 7 : 6);
		((ServerConsoleFrame)getParent()).showDriveRedirection(showDriveRedirection);
	}
}
