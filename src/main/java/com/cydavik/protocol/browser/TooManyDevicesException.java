package com.cydavik.protocol.browser;

/**
 * Thrown when a device name is carried by more than one device, so that it names none.
 */
public class TooManyDevicesException extends Exception {

	public TooManyDevicesException(String message) {
		super(message);
	}
}
