/*
 * Runs the plug-in's JUnit 5 test classes inside a live workbench from a startup hook and then
 * shuts the workbench down. It builds a JUnit Platform launcher with the Jupiter engine registered
 * by hand and selects the classes in TESTS. The tests run on this startup thread, from which Ui
 * drives the display. Failures and a passed/failed count are printed to standard output.
 */
package ilog.views.eclipse.jlm;

import java.io.PrintWriter;

import org.junit.jupiter.engine.JupiterTestEngine;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.launcher.Launcher;
import org.junit.platform.launcher.core.LauncherConfig;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;
import org.junit.platform.launcher.listeners.TestExecutionSummary;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;

/**
 * Runs the tests once the workbench is up, prints "N passed, N failed" and closes the workbench.
 */
public class JlmTestsStartup implements IStartup {
	/**
	 * Only these classes are selected, so a new test class must be added here to run.
	 */
	static final Class<?>[] TESTS = { JlmPluginTest.class, JlmKeysProviderTest.class,
			JlmPreferencePageTest.class, JlmSWTDialogsTest.class };

	public void earlyStartup() {
		try {
			// The engine is handed over: ServiceLoader look-ups across bundles are unreliable.
			Launcher launcher = LauncherFactory.create(LauncherConfig.builder()
					.enableTestEngineAutoRegistration(false)
					.addTestEngines(new JupiterTestEngine()).build());
			LauncherDiscoveryRequestBuilder request = LauncherDiscoveryRequestBuilder.request();
			for (Class<?> test : TESTS) {
				request.selectors(DiscoverySelectors.selectClass(test));
			}
			SummaryGeneratingListener listener = new SummaryGeneratingListener();
			launcher.execute(request.build(), listener);
			TestExecutionSummary summary = listener.getSummary();
			// At most 15 stack trace lines are printed for each failure.
			summary.printFailuresTo(new PrintWriter(System.out, true), 15);
			System.out.println(summary.getTestsSucceededCount() + " passed, "
					+ summary.getTestsFailedCount() + " failed");
		} catch (Throwable e) {
			// Any Throwable, including an Error from the launcher itself, is printed instead of
			// propagated.
			e.printStackTrace(System.out);
		} finally {
			// Closing is posted to the display thread and sits in finally, so the workbench shuts
			// down even after a failure.
			PlatformUI.getWorkbench().getDisplay().asyncExec(() -> PlatformUI.getWorkbench().close());
		}
	}
}
