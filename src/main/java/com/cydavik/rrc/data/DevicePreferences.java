package com.cydavik.rrc.data;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import elmetia.utils.RRCLogger;

/**
 * The stored profile of a device: in the user preferences under
 * /com/cydavik/rrc/data/devices/NODENAME, with how the device is found (findBy: 1 by its device
 * name, 2 by its DNS name), its name, device name and DNS name, and whether it is reached by
 * modem.
 */
public class DevicePreferences {

	private static final String NAME = "name";
	private static final String DEVICE_NAME = "deviceName";
	private static final String DNS_NAME = "dnsName";
	private static final String FIND_BY = "findBy";
	private static final String MODEM = "modem";

	private final String nodeName;
	private boolean stored;
	private boolean modem;
	private int findBy;
	private String name;
	private String deviceName;
	private String dnsName;
	private boolean deviceNameInStore;

	/**
	 * Reads the profile stored under the node name, if there is one.
	 */
	public DevicePreferences(String nodeName) {
		this.nodeName = nodeName;
		try {
			stored = getStore().nodeExists(nodeName);
		} catch (BackingStoreException e) {
			RRCLogger.log(300, 1, e, "Unable to read the profile of " + nodeName);
		} catch (IllegalArgumentException e) {
			RRCLogger.log(300, 1, e, "Unable to read the profile of " + nodeName);
		}
		if (stored) {
			Preferences node = getStore().node(nodeName);
			modem = node.getBoolean(MODEM, false);
			findBy = node.getInt(FIND_BY, 0);
			name = node.get(NAME, "");
			deviceName = node.get(DEVICE_NAME, null);
			deviceNameInStore = deviceName != null;
			dnsName = node.get(DNS_NAME, "");
		}
	}

	private static Preferences getStore() {
		return Preferences.userNodeForPackage(DevicePreferences.class).node("devices");
	}

	/**
	 * @return whether a profile of the device is stored
	 */
	public boolean isStored() {
		return stored;
	}

	public boolean isModem() {
		return modem;
	}

	public String getNodeName() {
		return nodeName;
	}

	public int getFindBy() {
		return findBy;
	}

	public void setFindBy(int findBy) {
		this.findBy = findBy;
	}

	/**
	 * @return the name the device is known by in the profile
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return whether the stored profile has a device name entry
	 */
	public boolean isDeviceNameInStore() {
		return deviceNameInStore;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public void setDnsName(String dnsName) {
		this.dnsName = dnsName;
	}

	/**
	 * Stores the profile under the node name.
	 */
	public void exportPreferences(String nodeName) {
		Preferences node = getStore().node(nodeName);
		node.putBoolean(MODEM, modem);
		node.putInt(FIND_BY, findBy);
		node.put(NAME, name != null ? name : "");
		node.put(DEVICE_NAME, deviceName != null ? deviceName : "");
		node.put(DNS_NAME, dnsName != null ? dnsName : "");
		try {
			node.flush();
			stored = true;
			deviceNameInStore = true;
		} catch (BackingStoreException e) {
			RRCLogger.log(300, 1, e, "Unable to store the profile of " + nodeName);
		}
	}
}
