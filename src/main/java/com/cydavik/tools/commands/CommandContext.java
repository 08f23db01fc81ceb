package com.cydavik.tools.commands;

import java.util.HashMap;
import java.util.Map;

/**
 * The parameters of one command, by name.
 */
public class CommandContext {

	private final Map<String, Object> parameters = new HashMap<String, Object>();

	/**
	 * @return the value set under the name, or null
	 */
	public Object getCommandParameter(String name) {
		return parameters.get(name);
	}

	public void setCommandParameter(String name, Object value) {
		parameters.put(name, value);
	}
}
