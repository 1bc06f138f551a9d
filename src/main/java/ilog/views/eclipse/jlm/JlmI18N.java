/*
 * Loads the JLM UI strings from the jlm resource bundle through this class's loader, caching the
 * bundle and reloading it only when the default locale changes.
 */
package ilog.views.eclipse.jlm;

import java.util.Locale;
import java.util.ResourceBundle;

class JlmI18N {
	private static ResourceBundle _bundle;
	private static Locale _bundleLocale;
	
	static synchronized ResourceBundle getResourceBundle() {
		Locale locale = Locale.getDefault();
		if (_bundle == null || !locale.equals(_bundleLocale)) {
			_bundle = ResourceBundle.getBundle("ilog.views.eclipse.jlm.jlm",
					locale, JlmI18N.class.getClassLoader());
			_bundleLocale = locale;
		}
		return _bundle;
	}
	/**
	 * ResourceBundle.getString throws MissingResourceException when id is absent.
	 */
	static String getString(String id) {
		return getResourceBundle().getString(id);
	}
}
