/*
 * Sets up a console panel variant that leaves out the local cursor and hotkey menus and collapses
 * its controls into one row. That row is a single west control panel placed at the top, with the
 * status bar at the bottom. All other panel getters return null, and logger redirection, layout
 * adjustment and the state message are fixed by constant overrides.
 */
package nn.pp.rc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Panel;

public class ServerConsolePanel_lara_belkin extends ServerConsolePanelBase {

    public ServerConsolePanel_lara_belkin(){
    	super();
    }
   protected void populateMenu() {
        addMonitorModeMenu();
        addExclusiveAccessMenu();
        addScreenshotMenu();
        addInterpolationMenu();
        addScalingMenu();
        addMouseHandlingMenu(false);
        addChatMenu();
        addVideoSettings();
        addVideoRefresh();
        addSoftKbdMenu();
        addHardKbdMenu();
        
        showEncodingMenu=true;
    }

    protected void populateStdBtnPane(){
        addDrvRedirButton(0, BorderLayout.EAST);
        addAAButton(1, BorderLayout.WEST);
        addMouseSyncButton(1, BorderLayout.CENTER);
        addMouseModeButton(1, BorderLayout.EAST);
    }

    /**
     * Builds the one FlowLayout row in left-to-right order: the menu, a label for each non-empty
     * hotkey menu, the AA button, and then the mouse buttons only when bneedmouse is set. Both
     * hotkey fields must hold HotkeyMenu instances, or the casts throw ClassCastException.
     */
    protected Component getCtrlPanelWest() {
    	Panel p= new Panel(new FlowLayout());
    	p.add(menu);
    	if(!((HotkeyMenu) hotkey_menu).isEmpty()) p.add(new MenuLabel(hotkey_menu));
    	if(!((HotkeyMenu) kvmkey_menu).isEmpty()) p.add(new MenuLabel(kvmkey_menu));
    	p.add(btnAA);
    	if(bneedmouse){ p.add(btnMouseMode); p.add(btnMouseSync);}
		return p;
	}
    
    /**
     * Returning null from these region getters leaves the west control panel as the only control
     * content this variant supplies.
     */
    protected Component getCtrlPanelCenter() {return null;}
    protected Component getCtrlPanelSouth() {return null;}
    
    protected Component getMenuPanelWest() {return null;}
    protected Component getMenuPanelCenter() {return null;}
    protected Component getMenuPanelEast() {return null;}

    protected void placeCtrlPane() { add(ctrlpane, BorderLayout.NORTH);}
    protected void placeStatusBar() {add(statusbar, BorderLayout.SOUTH);}

    /**
     * Colours the control pane gray after it has been built, which requires ctrlpane to be
     * non-null here.
     */
    protected void adjustGUIArbitrarily() {
    	ctrlpane.setBackground(Color.gray);
	}
    
    protected boolean redirectLogger(){return true;}
    
    public void adjustLayout(){}
	public boolean displayStateMsg() {return false;}

	/**
	 * Returns the translated prompt for the case where no mouse hotkey is defined yet.
	 */
	protected String get_hotkey_settings_string(){return new String(T.__("Please define a mouse hotkey in \"User Console\" Settings."));}

	protected void populatePanes(){
		stdbtnpanecontent[0]=new Panel(new BorderLayout());
		stdbtnpanecontent[1]=new Panel(new BorderLayout());
	}

    /**
     * The flag is inverted first so that the image index and the frame call both see the new
     * state. The parent must be a ServerConsoleFrame.
     */
    protected void switchDriveRedirection() {
        showDriveRedirection=!showDriveRedirection;
        btnDrvRedir.setImageIndex(showDriveRedirection?7:6);
        ((ServerConsoleFrame)getParent()).showDriveRedirection(showDriveRedirection);
    }
}
