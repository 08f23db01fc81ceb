package com.cydavik.rrc.data;

/**
 * A drive of a virtual media interface.
 */
public class MassStorageDevice {

	private final boolean connected;

	MassStorageDevice(boolean connected) {
		this.connected = connected;
	}

	/**
	 * @return whether a local drive or image is connected to it
	 */
	public boolean isConnected() {
		return connected;
	}
}
