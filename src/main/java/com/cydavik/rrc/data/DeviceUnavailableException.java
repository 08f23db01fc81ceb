/*
 * Exception for a failed connection to a device, which can also carry the name of that device.
 */
package com.cydavik.rrc.data;

/** Thrown when a device cannot be connected to. */
public class DeviceUnavailableException extends Exception {
    /**
     * Stays null when the two-argument constructor is used.
     */
    private String deviceName;

    public DeviceUnavailableException (String message, Throwable cause) {
        super (message, cause);
    }

    public DeviceUnavailableException (String message, Throwable cause, String devName) {
        this (message, cause);
        this.deviceName = devName;
    }

    public String getDeviceName () {
        return this.deviceName;
    }
}
