package com.cydavik.rrc.ui;

import java.awt.Component;
import java.awt.Window;

import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;

import nn.pp.rc.JVMVersionInfo;
import nn.pp.rc.Util;

/**
 * Sun's JVM 1.4 on Windows has a bug of showing tooltip on the underneath frame when the 
 * top frame is not activated. Fixed this by customizing the tooltip PopupFactory.
 */

public class CydavikToolTipManager {
	private static CydavikToolTipManager sm_instance;
	private static boolean needsPopupFactoryFix = false;
	
	static {
		if (Util.isWindows()) {
			JVMVersionInfo jvmVersionInfo = JVMVersionInfo.getJVMVersionInfo();
			// The flag is set only for a 1.4 JVM on Windows.
			needsPopupFactoryFix = jvmVersionInfo.getMinorVersion() == 4 && jvmVersionInfo.getMajorVersion() == 1;
		}
	}
	
	
	public static synchronized CydavikToolTipManager getInstance() {
		if (sm_instance == null) {
			sm_instance = new CydavikToolTipManager();
		}
		return sm_instance;
	}
	

	public boolean customizeToolTip() {
		if (needsPopupFactoryFix) {
			// Replaces the process-wide shared factory, so every popup goes through this check.
			PopupFactory.setSharedInstance(new CydavikPopupFactory());
			return true;
		}
		return false;
	}
	
	
	private class CydavikPopupFactory extends PopupFactory {

		CydavikPopup popup = new CydavikPopup();
		
		public Popup getPopup(Component owner, Component contents, int x, int y) throws IllegalArgumentException {
			//If the top frame not activated, won't show the popup.
			Window window = SwingUtilities.windowForComponent(owner);
			if (window != null && !window.isFocused()) {
				// Hands back one shared popup whose show and hide do nothing, so a popup for an
				// unfocused window is silently dropped; owners with no window still get a real
				// popup.
				return popup;
			}
			return super.getPopup(owner, contents, x, y);
		}
		
		private class CydavikPopup extends Popup {
			public void hide() {
				
			}
			
			public void show() {
				
			}
		}
		
	}
}
