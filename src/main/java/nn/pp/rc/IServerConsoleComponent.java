/*
 * Defines what a remote console view must provide. Callers report connection changes, mouse
 * support and lock-key states, window and screen modes, virtual media mounts and traffic counters
 * to it. They also query it for its canvas, sizes, key codes and port identity. Setter and getter
 * pairs, such as those for the mount response and the share table, mean each implementation stores
 * that state between calls.
 */
package nn.pp.rc;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.util.HashMap;

/**
 * Extends IErrorHandlerCallback, so every implementation must also supply getTokens for message
 * groups.
 */
public interface IServerConsoleComponent extends IErrorHandlerCallback {

	/**
	 * Interface fields are implicitly public, static and final, so every implementation shares
	 * this one text.
	 */
	static final String NO_VIDEO_SIGNAL_OSD = "No video from target server";
	/**
	 * The virtual media values are distinct bits and can be combined: CDROM | REMOVABLE = 5, and 0
	 * (DISABLED) means none is set.
	 */
	static final int DISABLED = 0;
	static final int VMCFG_CDROM = 1;
	/**
	 * Each value is a single bit, so a mask test isolates it: with 5 (CDROM and REMOVABLE), 5 &
	 * VMCFG_FLOPPY is 0, so floppy is not set.
	 */
	static final int VMCFG_FLOPPY = 2;
	static final int VMCFG_REMOVABLE = 4;

	void handleFocus(Component comp);

	IRCCanvas getRCCanvas();

	void setTitle(String title);

	void setFrameTitle(String title);

	// The return type for Forensic button registration.
	ForensicPanel addForensicButton(
			boolean sas,
			boolean localOnly,
			boolean noKbd,
			boolean replay);

	void canvasSizeChanged(Dimension dimension);

	void changeWindowMode();


	Dimension getBlankSize();

	void setExclusiveMode(boolean exclusiveMode);

	void setSoftKbdLayout(String kbdLayout);

	void setShareMode(int shareMode);

	void setWLANQuality(int quality);

	void disconnected(RCHandler rcHandler);

	void connected(RCHandler rcHandler);

	String getKeyCode(KeyEvent keyEvent, boolean isEnabled, boolean isEnabled2);

	void switchMouseHandler(boolean absoluteRequested);

	Dimension getViewportSize(); 
	
	void setIsAbsoluteMouseSupported(boolean status);

	void setIsIntelligentMouseSupported(boolean targetTypeportVmp);

	void setIsStandardMouseSupported(boolean status);

	void setMouseMode(int mouseMode);

	boolean isFullScreenMode();

	void setTargetScreenResolution(boolean hasCapability);

	boolean isContextMenuKVMVisible();

	void setContextMenuKVMVisible(boolean visible);

	void networkError();

	void showScrollBars();

	boolean isScaleVideoFlag();

	void setSmoothing(int smoothingStatus);

	void setCapsLockStatus(boolean capsLockStatus);

	void setNumLockStatus(boolean numLockStatus);

	void setScrollLockStatus(boolean scrollLockStatus);

	/**
	 * Returns the keycode used to exit full screen mode.
	 */
	int getFullScreenExitKeycode();

	VMMountRequestResponse getVMMountsResponse();

	/**
	 * Whatever is stored here is what getVMMountsResponse later returns to callers.
	 */
	void setVMMountsResponse(VMMountRequestResponse vmret);

	VMMountRequestResponse[] getVMShareTable();

	void setVMShareTable(VMMountRequestResponse[] response);

	void setVirtualMediaConfig(int[] v);

	void setUsbProfileList(UsbProfileList usbProfileList);

	/**
	 * The map is a raw type, so its keys and values are untyped and readers must cast them.
	 */
	void setCapabilityMap(HashMap args);

	String getDeviceName();

	void setDeviceName(String deviceName);

	void setTrafficData(int recvdBytes, int sentBytes, int interval);

	boolean hasUserClosedTheWindow();

	void toggleTraffic();

	void sessionTerminated();

	String getPortIndex();

	String getPortName();

	int getServerSessionID();

	void setMspConnectionStatus(int status);

	Object getAssociatedPort();

	void osdStateChanged(boolean on, String message);
}
