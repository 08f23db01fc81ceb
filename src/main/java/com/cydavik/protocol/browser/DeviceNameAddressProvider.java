package com.cydavik.protocol.browser;

import com.cydavik.rrc.data.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * Resolves a device name to the address of the device that reports that name, among the devices
 * the client knows.
 */
public class DeviceNameAddressProvider {

	private final List<Device> devices;

	/**
	 * @param devices the devices known to the client, with the names they reported
	 */
	public DeviceNameAddressProvider(List<Device> devices) {
		this.devices = devices;
	}

	/**
	 * @return the address (host) of the device with that name, or an empty list if no device has it
	 * @throws TooManyDevicesException if more than one device has the name
	 */
	public List<String> getAddresses(String deviceName) throws TooManyDevicesException {
		List<String> addresses = new ArrayList<String>();
		for (Device device : devices) {
			if (device.getName() != null && device.getName().equals(deviceName)) {
				addresses.add(device.getDeviceConnector().getHost());
			}
		}
		if (addresses.size() > 1) {
			throw new TooManyDevicesException(addresses.size() + " devices are named " + deviceName);
		}
		return addresses;
	}
}
