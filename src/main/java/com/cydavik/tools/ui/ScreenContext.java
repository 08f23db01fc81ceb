package com.cydavik.tools.ui;

import java.util.Locale;
import java.util.Map;

/**
 * What the commands and views of one screen share: the locale, the logger and the properties the
 * application was started with.
 */
public class ScreenContext {

	private final Locale locale;

	private final Map<String, String> applicationProperties;

	private final ScreenLogger logger = new ScreenLogger();

	/**
	 * @param locale the locale of the screen; must not be null
	 * @param applicationProperties the start parameters by name
	 */
	public ScreenContext(Locale locale, Map<String, String> applicationProperties) {
		this.locale = locale;
		this.applicationProperties = applicationProperties;
	}

	public Locale getLocale() {
		return locale;
	}

	public ScreenLogger getLogger() {
		return logger;
	}

	/**
	 * @return the start parameter of that name, or null if the application was started without it
	 */
	public Object getApplicationProperty(String name) {
		return applicationProperties.get(name);
	}
}
