package nn.pp.rc;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Translation of the user visible texts.
 * A text is looked up in the message catalog of the language loaded with
 * loadCatalog; a text that has no translation, or no catalog at all,
 * is returned as given.
 */
public class T {
    private static ResourceBundle catalog;

    /**
     * Loads the message catalog (resource bundle nn.pp.rc.messages) of the given language.
     * When there is none, the texts stay as given.
     */
    public static void loadCatalog(String language) {
	try {
	    catalog = ResourceBundle.getBundle("nn.pp.rc.messages", new Locale(language));
	} catch (MissingResourceException e) {
	    catalog = null;
	}
    }

    /** Returns the translation of msgid, or msgid itself. */
    public static String __(String msgid) {
	ResourceBundle c = catalog;
	if (c != null && msgid != null && c.containsKey(msgid)) return c.getString(msgid);
	return msgid;
    }

    /** Marks msgid for translation; it is translated later where it is shown. */
    public static String N_(String msgid) {
	return msgid;
    }
}
