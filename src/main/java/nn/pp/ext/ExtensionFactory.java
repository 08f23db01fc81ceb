package nn.pp.ext;

import nn.pp.ext.pref.ApplicationPreferences;
import nn.pp.ext.pref.IApplicationPreferences;

/**
 * Hands out the objects of the extension layer. There is one factory and one preferences object
 * for the whole program, so every console and dialog sees the same settings.
 */
public class ExtensionFactory {

	private static final ExtensionFactory instance = new ExtensionFactory();

	/**
	 * Created without touching the store, so that getInstance() can run in a static initialiser
	 * (RemoteConsoleApplet.appPrefs) without throwing; the values are read by importPreferences().
	 */
	private final IApplicationPreferences applicationPreferences = new ApplicationPreferences();

	private ExtensionFactory() {
	}

	public static ExtensionFactory getInstance() {
		return instance;
	}

	/**
	 * @return the application's preferences; never null, the same object on every call
	 */
	public IApplicationPreferences getApplicationPreferences() {
		return applicationPreferences;
	}
}
