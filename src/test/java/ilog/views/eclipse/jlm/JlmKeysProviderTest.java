/*
 * Checks JlmKeysProvider's lookup order against the real Eclipse preference scopes and the
 * installation's prefs file. After each test both scopes are cleared and the installation file is
 * deleted, so every test starts with no location set. The second test runs only where the
 * configuration area is an overlay, because otherwise the installation value is just the
 * configuration value.
 */
package ilog.views.eclipse.jlm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class JlmKeysProviderTest {
	static File installationPrefs() {
		// The same path JlmKeysProvider reads under an overlay, with the plug-in id written out
		// literally in the file name.
		return new File(Platform.getInstallLocation().getURL().getPath(),
				"configuration/.settings/ilog.views.eclipse.jlm.prefs");
	}

	@AfterEach
	void clear() throws Exception {
		Ui.clearKeysFile();
		installationPrefs().delete();
	}

	@Test
	void workspaceValueWinsOverTheConfigurationOneAsAFileURL() throws Exception {
		// With no location set, the provider returns a null URL.
		assertNull(new JlmKeysProvider().getKeysFileLocation());
		ConfigurationScope.INSTANCE.getNode(JlmPlugin.PLUGIN_ID).put("KeysFile", "/keys/configuration.jlm");
		assertEquals("file:/keys/configuration.jlm", new JlmKeysProvider().getKeysFileLocation().toString());
		InstanceScope.INSTANCE.getNode(JlmPlugin.PLUGIN_ID).put("KeysFile", "/keys/workspace.jlm");
		assertEquals("file:/keys/workspace.jlm", new JlmKeysProvider().getKeysFileLocation().toString());
	}

	@Test
	void underAnOverlayTheInstallationPrefsFileComesLast() throws Exception {
		assumeTrue(JlmKeysProvider.hasInstallationConfiguration());
		// The installation value alone is enough to give a URL; once a configuration value is set,
		// it wins over the installation value.
		Files.writeString(installationPrefs().toPath(), "KeysFile=/keys/installation.jlm\n");
		assertEquals("/keys/installation.jlm", JlmKeysProvider.getKeysFileLocationInInstallation());
		assertEquals("file:/keys/installation.jlm", new JlmKeysProvider().getKeysFileLocation().toString());
		ConfigurationScope.INSTANCE.getNode(JlmPlugin.PLUGIN_ID).put("KeysFile", "/keys/configuration.jlm");
		assertEquals("/keys/configuration.jlm", JlmKeysProvider.getKeysFileLocationFromPreferences());
	}
}
