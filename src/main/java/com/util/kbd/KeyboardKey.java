package com.util.kbd;

/**
 * A key of the macro key table: its name and its number in the table.
 */
public class KeyboardKey {

	private final String keyName;

	private final int keyCode;

	public KeyboardKey(String keyName, int keyCode) {
		this.keyName = keyName;
		this.keyCode = keyCode;
	}

	public String getKeyName() {
		return keyName;
	}

	/**
	 * @return the number of the key in the macro key table, as KeyboardUtil.getVKCodeForMPC takes it
	 */
	public int getKeyCode() {
		return keyCode;
	}
}
