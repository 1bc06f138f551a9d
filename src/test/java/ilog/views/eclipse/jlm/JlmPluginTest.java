package ilog.views.eclipse.jlm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

class JlmPluginTest {

	@Test
	void isActiveOnceTheWorkbenchIsUp() {
		Bundle bundle = Platform.getBundle(JlmPlugin.PLUGIN_ID);
		assertEquals(Bundle.ACTIVE, bundle.getState());
		assertSame(bundle, JlmPlugin.getCurrentInstance().getBundle());
	}
}
