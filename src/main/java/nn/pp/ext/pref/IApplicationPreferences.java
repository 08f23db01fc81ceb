package nn.pp.ext.pref;

/**
 * The settings of the Options dialog. The getters return what the last importPreferences() read,
 * or what a setter has set since; a setter stores its value at once.
 */
public interface IApplicationPreferences {

	/**
	 * Reads all values from the store; values never stored keep their defaults.
	 */
	public void importPreferences();

	public boolean isEnableLogging();

	public void setEnableLogging(boolean enableLogging);

	/**
	 * @return the keyboard type, numbered 0 to 14 as in nn.pp.rc.Util.getLocale (0 = US)
	 */
	public int getKeyboardType();

	public void setKeyboardType(int keyboardType);

	/**
	 * @return the hotkey that leaves full screen mode (target screen resolution mode), as the
	 *         text shown in the Options dialog, e.g. "Ctrl+Alt+M"; the key is the part after the
	 *         last '+'. Never null.
	 */
	public String getKeyboardMenuHotkey();

	public void setKeyboardMenuHotkey(String hotkey);

	/**
	 * @return the hotkey that leaves single cursor mode, in the same form as
	 *         getKeyboardMenuHotkey(). Never null.
	 */
	public String getSingleMouseExitHotkey();

	public void setSingleMouseExitHotkey(String hotkey);

	/**
	 * @return whether the mouse is synchronised on its own when a console connects
	 */
	public boolean isAutoSyncMouse();
}
