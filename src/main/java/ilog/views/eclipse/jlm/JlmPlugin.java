/*
 * Plug-in activator that holds the running instance in a static field between start and stop, and
 * on start registers a JlmKeysProvider with Jlm as the keys file source. Before start or after
 * stop, getCurrentInstance returns null.
 */
package ilog.views.eclipse.jlm;

import ilog.jlm.Jlm;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class JlmPlugin extends AbstractUIPlugin {
	/** JLM plugin ID */
	public final static String PLUGIN_ID = "ilog.views.eclipse.jlm";
	/** Plugin ID that corresponds to the built plugin */
	public final static String REAL_PLUGIN_ID = "ilog.views.eclipse.jlm";

	private static JlmPlugin currentInstance;

	public JlmPlugin() {
	}

	public static JlmPlugin getCurrentInstance() {
		return currentInstance;
	}

	public void start(BundleContext context) throws Exception {
		super.start(context);
		currentInstance = this;
		Jlm.setKeysFileProvider(new JlmKeysProvider());
	}

	public void stop(BundleContext context) throws Exception {
		// The instance is cleared before super.stop, so callers see no instance while the bundle
		// stops.
		currentInstance = null;
		super.stop(context);
	}
}
