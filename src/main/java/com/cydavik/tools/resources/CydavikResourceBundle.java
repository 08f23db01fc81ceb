package com.cydavik.tools.resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Hands out the messages of the client (CydavikResources*.properties in this package) for a
 * locale.
 */
public class CydavikResourceBundle {

	private static final String BASE_NAME = "com.cydavik.tools.resources.CydavikResources";

	/**
	 * Loads the properties files of the family as CydavikPropertyResourceBundles.
	 */
	private static final ResourceBundle.Control CONTROL = new ResourceBundle.Control() {
		@Override
		public List<String> getFormats(String baseName) {
			return FORMAT_PROPERTIES;
		}

		@Override
		public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader,
				boolean reload) throws IOException {
			String name = toResourceName(toBundleName(baseName, locale), "properties");
			InputStream in = loader.getResourceAsStream(name);
			if (in == null) {
				return null;
			}
			try {
				return new CydavikPropertyResourceBundle(in);
			} finally {
				in.close();
			}
		}
	};

	/**
	 * @return the messages for the locale, falling back as ResourceBundle does
	 * @throws java.util.MissingResourceException if the properties files are missing
	 */
	public static CydavikPropertyResourceBundle getResourceBundle(Locale locale) {
		return (CydavikPropertyResourceBundle) ResourceBundle.getBundle(BASE_NAME, locale,
				CydavikResourceBundle.class.getClassLoader(), CONTROL);
	}
}
