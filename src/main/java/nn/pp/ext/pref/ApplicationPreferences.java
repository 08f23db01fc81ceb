package nn.pp.ext.pref;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Application preferences kept with java.util.prefs, in the user tree under the node of this
 * package (/nn/pp/ext/pref). importPreferences() reads every value and then calls
 * postImportPreferences(); each setter writes its value to the store and flushes it, since the
 * Options dialog saves only through the setters. Subclasses keep further keys in getRootPrefs().
 */
public class ApplicationPreferences implements IApplicationPreferences {

	private static final String ENABLE_LOGGING = "EnableLogging";
	private static final String KEYBOARD_TYPE = "KeyboardType";
	private static final String KEYBOARD_MENU_HOTKEY = "KeyboardMenuHotkey";
	private static final String SINGLE_MOUSE_EXIT_HOTKEY = "SingleMouseExitHotkey";
	private static final String AUTO_SYNC_MOUSE = "AutoSyncMouse";

	/**
	 * The two hotkeys must differ: the Options dialog refuses to save equal ones.
	 */
	private static final String DEFAULT_KEYBOARD_MENU_HOTKEY = "Ctrl+Alt+M";
	private static final String DEFAULT_SINGLE_MOUSE_EXIT_HOTKEY = "Ctrl+Alt+O";

	protected boolean enableLogging = false;
	private int keyboardType = 0;
	private String keyboardMenuHotkey = DEFAULT_KEYBOARD_MENU_HOTKEY;
	private String singleMouseExitHotkey = DEFAULT_SINGLE_MOUSE_EXIT_HOTKEY;
	private boolean autoSyncMouse = false;

	/**
	 * @return the node that holds the values of this class; subclasses store their own keys there
	 */
	protected Preferences getRootPrefs() {
		return Preferences.userNodeForPackage(ApplicationPreferences.class);
	}

	public void importPreferences() {
		Preferences prefs = getRootPrefs();
		enableLogging = prefs.getBoolean(ENABLE_LOGGING, false);
		keyboardType = prefs.getInt(KEYBOARD_TYPE, 0);
		keyboardMenuHotkey = prefs.get(KEYBOARD_MENU_HOTKEY, DEFAULT_KEYBOARD_MENU_HOTKEY);
		singleMouseExitHotkey = prefs.get(SINGLE_MOUSE_EXIT_HOTKEY, DEFAULT_SINGLE_MOUSE_EXIT_HOTKEY);
		autoSyncMouse = prefs.getBoolean(AUTO_SYNC_MOUSE, false);
		postImportPreferences();
	}

	/**
	 * Called at the end of importPreferences(), once all values are read. Does nothing here.
	 */
	protected void postImportPreferences() {
	}

	public boolean isEnableLogging() {
		return enableLogging;
	}

	public void setEnableLogging(boolean enableLogging) {
		this.enableLogging = enableLogging;
		getRootPrefs().putBoolean(ENABLE_LOGGING, enableLogging);
		flush();
	}

	public int getKeyboardType() {
		return keyboardType;
	}

	public void setKeyboardType(int keyboardType) {
		this.keyboardType = keyboardType;
		getRootPrefs().putInt(KEYBOARD_TYPE, keyboardType);
		flush();
	}

	public String getKeyboardMenuHotkey() {
		return keyboardMenuHotkey;
	}

	/**
	 * @param hotkey the hotkey text; null restores the default
	 */
	public void setKeyboardMenuHotkey(String hotkey) {
		keyboardMenuHotkey = (hotkey != null) ? hotkey : DEFAULT_KEYBOARD_MENU_HOTKEY;
		getRootPrefs().put(KEYBOARD_MENU_HOTKEY, keyboardMenuHotkey);
		flush();
	}

	public String getSingleMouseExitHotkey() {
		return singleMouseExitHotkey;
	}

	/**
	 * @param hotkey the hotkey text; null restores the default
	 */
	public void setSingleMouseExitHotkey(String hotkey) {
		singleMouseExitHotkey = (hotkey != null) ? hotkey : DEFAULT_SINGLE_MOUSE_EXIT_HOTKEY;
		getRootPrefs().put(SINGLE_MOUSE_EXIT_HOTKEY, singleMouseExitHotkey);
		flush();
	}

	/**
	 * Nothing in the program sets this value; it is read from the store only.
	 */
	public boolean isAutoSyncMouse() {
		return autoSyncMouse;
	}

	/**
	 * Writes pending changes to the backing store. On failure the new value stays in effect for
	 * this run, and java.util.prefs tries to write it again later.
	 */
	private void flush() {
		try {
			getRootPrefs().flush();
		} catch (BackingStoreException e) {
			System.err.println("ApplicationPreferences: unable to store preferences: " + e);
		}
	}
}
