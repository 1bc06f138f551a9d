/*
 * Resolves the licence keys file from Eclipse preferences and hands it to the licence manager as a
 * file URL. The lookup order is workspace (instance scope), then configuration scope, then the
 * installation's own prefs file when the configuration area is an overlay. Each step runs only
 * when the one before gave the empty string, so the first non-empty value wins.
 * getKeysFileLocation turns the result into a URL and returns null when nothing is set.
 */
package ilog.views.eclipse.jlm;

import ilog.jlm.Jlm;
import ilog.views.util.internal.IlvURLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.InstanceScope;

/**
 * Tells the licence manager where the keys file is, reading the "KeysFile" preference the way
 * JlmPreferencePage writes it. An empty string means unset.
 */
public class JlmKeysProvider implements Jlm.KeysFileProvider {

	/**
	 * Reads the plug-in's node in the configuration scope and gives the empty string when the key
	 * is absent.
	 */
	public static String getKeysFileLocationInConfiguration() {
		return new ConfigurationScope().getNode(JlmPlugin.PLUGIN_ID).get(
				"KeysFile", "");
	}

	/**
	 * True when Eclipse's configuration area overlays the installation's.
	 */
	public static boolean hasInstallationConfiguration() {
		return Platform.getConfigurationLocation().getParentLocation() != null;
	}

	/**
	 * With an overlay, the value of the installation's configuration/.settings prefs file;
	 * without it, the configuration value.
	 */
	public static String getKeysFileLocationInInstallation() {
		if (!hasInstallationConfiguration()) {
			return getKeysFileLocationInConfiguration();
		}
		// Builds <install>/configuration/.settings/<PLUGIN_ID>.prefs and reads it as plain Java
		// properties; an absent or unreadable file leaves the properties empty, which gives the
		// empty string.
		File installationDirectory = IlvURLUtil
				.convertFileURLToFile(Platform.getInstallLocation().getURL());
		File configurationFile = new File(new File(new File(
				installationDirectory, "configuration"), ".settings"),
				JlmPlugin.PLUGIN_ID + ".prefs");
		Properties properties = new Properties();
		try {
			InputStream inputStream = new FileInputStream(configurationFile);
			try {
				properties.load(inputStream);
			} finally {
				inputStream.close();
			}
		} catch (IOException e) {
			// no file: unset
		}
		return properties.getProperty("KeysFile", "");
	}

	public static String getDefaultKeysFileLocation() {
		return "";
	}

	/**
	 * The workspace value, else the configuration value, else the installation value; the
	 * default, an empty string, when none is set.
	 */
	public static String getKeysFileLocationFromPreferences() {
		String location = new InstanceScope().getNode(JlmPlugin.PLUGIN_ID)
				.get("KeysFile", "");
		// Each fallback runs only on an empty result: with workspace "" and configuration "/k.jlm"
		// the method returns "/k.jlm" and never opens the installation file.
		if (location.equals("")) {
			location = getKeysFileLocationInConfiguration();
		}
		if (location.equals("")) {
			location = getKeysFileLocationInInstallation();
		}
		return location;
	}

	/**
	 * The keys file as a file URL, or null when no location is set.
	 */
	public URL getKeysFileLocation() {
		String location = getKeysFileLocationFromPreferences();
		if (location.equals("")) {
			return null;
		}
		try {
			// File.toURI resolves a relative path against the working directory before the URL is
			// made.
			return new File(location).toURI().toURL();
		} catch (MalformedURLException e) {
			return null;
		}
	}
}
