/*
 * Drives JlmPreferencePage through its fields to check where it stores the keys file location.
 * withPage builds the page in a throwaway shell on the UI thread, so the page reads the stored
 * preferences afresh. save uses withPage to act like a user who picks a scope, types a location
 * and presses OK. A selected scopeButton means the workspace scope; an unselected one means the
 * installation, which is the configuration scope without an overlay and the installation's prefs
 * file with one. The tests also cover validation, the modCount of real changes and showAsDialog's
 * return codes.
 */
package ilog.views.eclipse.jlm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import ilog.jlm.Jlm;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class JlmPreferencePageTest {
	static final String PAGE_ID = "ilog.views.eclipse.jlm.JlmPreferencePage";

	static String workspaceValue() {
		// The default is null, unlike JlmKeysProvider's empty string, so an absent key can be told
		// apart from a stored empty value.
		return InstanceScope.INSTANCE.getNode(JlmPlugin.PLUGIN_ID).get("KeysFile", null);
	}

	static String configurationValue() {
		return ConfigurationScope.INSTANCE.getNode(JlmPlugin.PLUGIN_ID).get("KeysFile", null);
	}

	static File keysFile() throws Exception {
		// A fresh temporary directory each time; the canonical form gives a path without symbolic
		// links or relative parts for the comparisons.
		return Files.createTempDirectory("jlm").resolve("keys.jlm").toFile().getCanonicalFile();
	}

	/** The page in a shell of its own, as it starts from the stored preferences. */
	static void withPage(Consumer<JlmPreferencePage> test) {
		Ui.run(() -> {
			Shell shell = new Shell(Ui.display);
			try {
				JlmPreferencePage page = new JlmPreferencePage();
				page.createControl(shell);
				test.accept(page);
			} finally {
				shell.dispose();
			}
		});
	}

	/** The page shown in a preference dialog's shell. */
	static JlmPreferencePage page(Shell shell) {
		// JFace's Window keeps itself as its shell's data, which gives the test the dialog and its
		// selected page.
		return (JlmPreferencePage) ((PreferenceDialog) shell.getData()).getSelectedPage();
	}

	static void save(String location, boolean workspace) {
		withPage(page -> {
			page.scopeButton.setSelection(workspace);
			page.locationField.setText(location);
			page.performOk();
		});
	}

	@AfterEach
	void clear() throws Exception {
		Ui.clearKeysFile();
		JlmKeysProviderTest.installationPrefs().delete();
	}

	@Test
	void windowPreferencesSavesForTheWorkspaceAndTellsTheLicenceManager() throws Exception {
		File keys = keysFile();
		keys.createNewFile();
		assertEquals(null, Jlm.getPropertiesFile());
		// A null shell gives the dialog no parent; Ui.open returns as soon as the dialog's shell
		// is visible.
		Shell shell = Ui.open(() -> PreferencesUtil.createPreferenceDialogOn(null, PAGE_ID, null, null).open());
		Ui.run(() -> {
			page(shell).scopeButton.setSelection(true);
			page(shell).locationField.setText(keys.getPath());
		});
		// OK closes the dialog, and press waits until the opening call returns, so the stored
		// values are final when they are checked.
		Ui.press(shell, IDialogConstants.OK_ID);
		assertEquals(keys.getPath(), workspaceValue());
		assertEquals(keys.getPath(), JlmKeysProvider.getKeysFileLocationFromPreferences());
		assertEquals(keys.toURI().toURL(), Jlm.getPropertiesFile());
	}

	@Test
	void fieldTakesAnEmptyTextOrAnExistingFile() throws Exception {
		File keys = keysFile();
		keys.createNewFile();
		withPage(page -> {
			// A missing file and a directory are refused; an existing file and the empty text,
			// which means unset, are accepted.
			page.locationField.setText(keys.getPath() + ".missing");
			assertFalse(page.isValid());
			page.locationField.setText(keys.getParent());
			assertFalse(page.isValid());
			page.locationField.setText(keys.getPath());
			assertTrue(page.isValid());
			page.locationField.setText("");
			assertTrue(page.isValid());
		});
	}

	@Test
	void withoutOverlayTheInstallationIsTheConfigurationScope() throws Exception {
		assumeFalse(JlmKeysProvider.hasInstallationConfiguration());
		save("/keys/workspace.jlm", true);
		save("/keys/configuration.jlm", false);
		// Saving to the installation scope removed the earlier workspace value, so after a save
		// only one scope holds a value.
		assertEquals(null, workspaceValue());
		assertEquals("/keys/configuration.jlm", configurationValue());
		// The page opens with the scope button set for the scope that holds the value.
		withPage(page -> {
			assertFalse(page.scopeButton.getSelection());
			assertEquals("/keys/configuration.jlm", page.locationField.getText());
		});
		save("/keys/workspace.jlm", true);
		withPage(page -> {
			assertTrue(page.scopeButton.getSelection());
			assertEquals("/keys/workspace.jlm", page.locationField.getText());
			// performDefaults empties the location field.
			page.performDefaults();
			assertEquals("", page.locationField.getText());
		});
		save("", false);
		// Saving empty text removes the key instead of storing an empty value.
		assertEquals(null, configurationValue());
	}

	@Test
	void underAnOverlayTheInstallationIsItsPrefsFile() throws Exception {
		assumeTrue(JlmKeysProvider.hasInstallationConfiguration());
		File prefs = JlmKeysProviderTest.installationPrefs();
		ConfigurationScope.INSTANCE.getNode(JlmPlugin.PLUGIN_ID).put("KeysFile", "/keys/configuration.jlm");
		// Under an overlay, with only a configuration value set, the page opens with the workspace
		// button selected.
		withPage(page -> assertTrue(page.scopeButton.getSelection()));
		// Saving to the installation writes the prefs file and removes the configuration value.
		save("/keys/installation.jlm", false);
		assertTrue(Files.readString(prefs.toPath()).contains("KeysFile=/keys/installation.jlm"));
		assertEquals(null, configurationValue());
		withPage(page -> {
			assertFalse(page.scopeButton.getSelection());
			assertEquals("/keys/installation.jlm", page.locationField.getText());
		});
		save("", false);
		// Saving empty text to the installation deletes the prefs file.
		assertFalse(prefs.exists());
		ConfigurationScope.INSTANCE.getNode(JlmPlugin.PLUGIN_ID).put("KeysFile", "/keys/configuration.jlm");
		// Saving empty text to the workspace also removes a configuration value.
		save("", true);
		assertEquals(null, configurationValue());
	}

	@Test
	void licenceManagerIsToldOnlyOnARealChange() {
		// modCount counts notifications to the licence manager. Starting from n, storing a.jlm
		// gives n+1. Storing it again, or moving the same value to the other scope, keeps n+1.
		// Clearing it gives n+2.
		int before = JlmPreferencePage.modCount;
		save("/keys/a.jlm", true);
		save("/keys/a.jlm", true);
		assertEquals(before + 1, JlmPreferencePage.modCount);
		save("/keys/a.jlm", false);
		assertEquals(before + 1, JlmPreferencePage.modCount);
		save("", false);
		assertEquals(before + 2, JlmPreferencePage.modCount);
	}

	@Test
	void showAsDialogReturns2OnOk1AfterAnApplyAnd0Else() throws Exception {
		// -1 means showAsDialog has not returned yet.
		AtomicInteger result = new AtomicInteger(-1);
		Runnable show = () -> result.set(JlmPreferencePage.showAsDialog(null));
		Ui.press(Ui.open(show), IDialogConstants.OK_ID);
		assertEquals(2, result.get());
		Ui.press(Ui.open(show), IDialogConstants.CANCEL_ID);
		assertEquals(0, result.get());
		// A value is stored first, so the emptied field differs from what is stored when Apply is
		// pressed.
		save("/keys/a.jlm", true);
		Shell shell = Ui.open(show);
		Ui.run(() -> {
			page(shell).locationField.setText("");
			// Apply is found by its caption with the & mnemonic marker removed.
			Ui.click(Ui.find(shell, Button.class).stream()
					.filter(b -> b.getText().replace("&", "").equals("Apply")).findFirst().get());
		});
		Ui.press(shell, IDialogConstants.CANCEL_ID);
		assertEquals(1, result.get());
	}
}
