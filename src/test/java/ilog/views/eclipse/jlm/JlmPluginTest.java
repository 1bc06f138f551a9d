/*
 * Checks that the plug-in bundle is active and has a current instance. It also checks that a
 * workspace keys file location is what Jlm.getPropertiesFile returns once Jlm.keysChanged has been
 * called.
 */
package ilog.views.eclipse.jlm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import ilog.jlm.Jlm;

import java.io.File;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

class JlmPluginTest {

	@Test
	void isActiveOnceTheWorkbenchIsUpAndHandsItsKeysProviderToTheLicenceManager() throws Exception {
		Bundle bundle = Platform.getBundle(JlmPlugin.PLUGIN_ID);
		assertEquals(Bundle.ACTIVE, bundle.getState());
		assertSame(bundle, JlmPlugin.getCurrentInstance().getBundle());

		File keys = File.createTempFile("keys", ".jlm");
		InstanceScope.INSTANCE.getNode(JlmPlugin.PLUGIN_ID).put("KeysFile", keys.getPath());
		Jlm.keysChanged();
		try {
			assertEquals(keys.toURI().toURL(), Jlm.getPropertiesFile());
		} finally {
			// Clearing the location and notifying again leaves later tests with no keys file.
			Ui.clearKeysFile();
			Jlm.keysChanged();
		}
	}
}
