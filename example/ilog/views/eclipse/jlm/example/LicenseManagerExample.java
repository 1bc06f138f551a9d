/*
 * Shows the three licence dialogs of a JlmDialogs implementation from a workbench startup hook,
 * one after another. earlyStartup wraps each dialog call in a Runnable and passes it to show. show
 * either runs it directly on the UI thread or posts it there and blocks the startup thread on a
 * latch until the call returns, so the next dialog never opens before the previous one is closed.
 */
package ilog.views.eclipse.jlm.example;

import ilog.jlm.JlmDialogs;
import ilog.jlm.JlmDialogs.ExpiresWarningSettings;
import ilog.views.eclipse.jlm.JlmSWTDialogs;

import java.io.File;
import java.time.LocalDate;
import java.util.concurrent.CountDownLatch;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IStartup;

/**
 * Plays the licence manager's part once the workbench is up: shows the expiry warning, the
 * failure dialog and the error dialog in turn, each after the previous one is closed.
 */
public class LicenseManagerExample implements IStartup {

	public void earlyStartup() {
		final JlmDialogs dialogs = new JlmSWTDialogs();
		// The expiry warning settings are kept in a properties file in the workspace (instance
		// location) directory.
		final File settingsFile = new File(Platform.getInstanceLocation().getURL().getPath(),
				"jlm-expiry-warning.properties");
		// 12 days are left, and the day passed in is today's epoch day count narrowed to int.
		show(dialogs, () -> dialogs.showExpiresWarning(12, new String[] {
				"The license of the map library expires in 12 days.",
				"Ask your sales representative for a new key." },
				new ExpiresWarningSettings(settingsFile),
				(int) LocalDate.now().toEpochDay(), "License Expires Soon"));
		show(dialogs, () -> dialogs.showFailureDialog(new String[] {
				"No valid license key was found for the chart library.",
				"Set the keys file in Window > Preferences > License Keys." },
				true, "License Failure"));
		show(dialogs, () -> dialogs.showErrorDialog(
				"The license manager failed to read its keys file.",
				"License Manager Error"));
	}

	/**
	 * As the licence manager does: on the UI thread at once, else through invokeLater, and waits
	 * until the dialog is closed.
	 */
	private static void show(JlmDialogs dialogs, final Runnable dialog) {
		// On the UI thread the call runs inline, because waiting there for a posted runnable would
		// block the very thread that must run it.
		if (dialogs.isEventThread()) {
			dialog.run();
			return;
		}
		final CountDownLatch closed = new CountDownLatch(1);
		dialogs.invokeLater(() -> {
			try {
				dialog.run();
			} finally {
				// Counting down in finally releases the waiting thread even when the dialog call
				// throws.
				closed.countDown();
			}
		});
		try {
			// Blocks until the dialog is closed; an interrupt ends the wait early and sets the
			// thread's interrupt flag again.
			closed.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
