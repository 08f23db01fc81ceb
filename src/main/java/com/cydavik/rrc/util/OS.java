package com.cydavik.rrc.util;

/**
 * The operating system the client runs on.
 */
public enum OS {
	WINDOWS, OTHER;

	/**
	 * @return the operating system of this Java VM (by the os.name property)
	 */
	public static OS getCurrent() {
		return System.getProperty("os.name", "").startsWith("Windows") ? WINDOWS : OTHER;
	}
}
