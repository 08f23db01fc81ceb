package nn.pp.ext.macro;

import java.util.List;

/**
 * Keeps the keyboard macros. The macros are read from the store on first use; creating, updating
 * and deleting change them in memory only, and saveKeyboardMacro() writes them all back. Macros
 * are found by their names, so any IMacro implementation may be passed in; the parser keeps
 * copies of its own.
 */
public interface IMacroParser {

	/**
	 * @return a new list of all macros (IMacro), in the order they were created
	 */
	public List getKeyboardMacros() throws MacroException;

	/**
	 * @return the macro with exactly this name, or null if there is none
	 */
	public IMacro getKeyboardMacro(String name) throws MacroException;

	/**
	 * Adds a macro after the existing ones.
	 *
	 * @throws MacroException if the name is blank
	 */
	public void createKeyboardMacro(IMacro macro) throws MacroException;

	/**
	 * Replaces the macro named oldName, in its place, by the given one, which may have a new
	 * name.
	 *
	 * @param oldName the name the macro had so far; null means the macro's own name
	 * @throws MacroException if there is no macro named oldName, or the new name is blank
	 */
	public void updateKeyboardMacro(IMacro macro, String oldName) throws MacroException;

	/**
	 * Removes the macro with the name of the given one.
	 *
	 * @throws MacroException if there is no macro of that name
	 */
	public void deleteKeyboardMacro(IMacro macro) throws MacroException;

	/**
	 * Writes all macros to the store, replacing what it held.
	 */
	public void saveKeyboardMacro() throws MacroException;
}
