package com.cydavik.rrc.ui;

import com.cydavik.rrc.data.Port;
import com.cydavik.tools.ui.ComponentObservable;
import com.cydavik.tools.ui.ScreenContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import nn.pp.rc.Util;

/**
 * The screen context of the desktop client: the selection of the navigator, the open ports, the
 * main screen and the key that opens a port view's KVM menu (Ctrl+Alt+key).
 */
public class RRCScreenContext extends ScreenContext {

	private static String kvmPopupKey = "M";

	private final ComponentObservable selectedDevices = new ComponentObservable();

	/** Its component is the list of open ports, or null while none is open. */
	private final ComponentObservable openPorts = new ComponentObservable();

	private final Map<String, Port> openPortsByKey = new LinkedHashMap<String, Port>();

	private MainScreenMediator mainScreenMediator;

	public RRCScreenContext(Locale locale, Map<String, String> applicationProperties) {
		super(locale, applicationProperties);
	}

	/**
	 * @return the key (the part after "Ctrl+Alt+") of the KVM menu hotkey
	 */
	public static String getKvmPopupKey() {
		return kvmPopupKey;
	}

	public static void setKvmPopupKey(String key) {
		kvmPopupKey = key;
	}

	/**
	 * @return the key code of the KVM menu hotkey's key
	 */
	public int getPopupKeyCode() {
		return Util.getKeyCode(kvmPopupKey);
	}

	/**
	 * @return the selection of the navigator: its component is an ArrayList of the selected
	 *         devices and ports, or null while nothing is selected
	 */
	public ComponentObservable getSelectedDevicesObservable() {
		return selectedDevices;
	}

	/**
	 * @return the first selected device if it is a port, else null
	 */
	public Port getSelectedPort() {
		ArrayList<?> selection = (ArrayList<?>) selectedDevices.getComponent();
		if (selection != null && !selection.isEmpty() && selection.get(0) instanceof Port) {
			return (Port) selection.get(0);
		}
		return null;
	}

	public ComponentObservable getOpenPortsObservable() {
		return openPorts;
	}

	/**
	 * @return the open port with that port's key, or null if it is not open
	 */
	public synchronized Port getPortByKeyObservable(Port port) {
		return getPortByKeyObservable(port.getKey());
	}

	/**
	 * @return the open port with that key, or null
	 */
	public synchronized Port getPortByKeyObservable(String key) {
		return openPortsByKey.get(key);
	}

	/**
	 * @return the keys of the open ports
	 */
	public synchronized ArrayList<String> getListOfOpenPorts() {
		return new ArrayList<String>(openPortsByKey.keySet());
	}

	public synchronized void addOpenPort(Port port) {
		openPortsByKey.put(port.getKey(), port);
		openPorts.setComponent(new ArrayList<Port>(openPortsByKey.values()));
	}

	public MainScreenMediator getMainScreenMediator() {
		return mainScreenMediator;
	}

	public void setMainScreenMediator(MainScreenMediator mainScreenMediator) {
		this.mainScreenMediator = mainScreenMediator;
	}
}
