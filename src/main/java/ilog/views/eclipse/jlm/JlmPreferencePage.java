/*
 * Preference page for choosing the JLM keys file and whether that choice applies to the workspace
 * or to the whole installation. createContents reads the current locations through JlmKeysProvider
 * and the getters below. It keeps the page invalid while the typed path names a missing file or a
 * directory. performOk saves through setKeysFileLocation, which writes instance-scope or
 * configuration-scope KeysFile preferences. When an installation configuration exists, it writes
 * the prefs file under the install location's configuration/.settings directory instead. If the
 * effective keys URL changes, performOk bumps the static modCount and calls Jlm.keysChanged, and
 * showAsDialog reads modCount to report its outcome.
 */
package ilog.views.eclipse.jlm;

import ilog.jlm.Jlm;
import ilog.views.eclipse.jlm.util.GridDataUtil;
import ilog.views.util.internal.IlvURLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Properties;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;
import org.osgi.service.prefs.BackingStoreException;

/**
 * The JLM Preferences Page
 * 
 */
public class JlmPreferencePage extends PreferencePage implements
		IWorkbenchPreferencePage {

	final static boolean verbose = false;
	/**
	 * Help context attached to the page's control in createControl.
	 */
	final static String helpContextId = "ilog.views.eclipse.jlm.jlm_preferences_context";
	/**
	 * The counter is static, so it counts across page instances; showAsDialog compares it before
	 * and after its dialog runs.
	 */
	static int modCount = 0; // increased each time the keys file location
								// is changed

	private final static String ECLIPSE_PREFS_VERSION_PROPERTY = "eclipse.preferences.version";
	/**
	 * Written when the rewritten configuration prefs file lacks a version entry; a file left
	 * holding only this entry is deleted instead of stored.
	 */
	private final static String ECLIPSE_PREFS_VERSION_VALUE = "1";

	/**
	 * Checked means the location is saved at workspace (instance) scope; unchecked means
	 * installation-wide.
	 */
	Button scopeButton;
	Text locationField;

	/**
	 * The store comes from the running plug-in, so this needs JlmPlugin to be started, because
	 * getCurrentInstance is null otherwise.
	 */
	protected IPreferenceStore doGetPreferenceStore() {
		return JlmPlugin.getCurrentInstance().getPreferenceStore();
	}

	/**
	 * An unset key gives the empty string rather than null, so callers test with equals("").
	 */
	private String getKeysFileLocationInWorkspace() {
		return new InstanceScope().getNode(JlmPlugin.PLUGIN_ID).get("KeysFile",
				"");
	}

	private String getKeysFileLocationInConfiguration() {
		return JlmKeysProvider.getKeysFileLocationInConfiguration();
	}

	/**
	 * The configuration value is used only when the workspace value is empty, e.g. workspace ""
	 * and configuration "a/keys.jlm" yields "a/keys.jlm".
	 */
	private String getKeysFileLocationInWorkspaceOrConfiguration() {
		String location = getKeysFileLocationInWorkspace();
		if (location.equals("")) {
			location = getKeysFileLocationInConfiguration();
		}
		return location;
	}

	private String getKeysFileLocationInInstallation() {
		return JlmKeysProvider.getKeysFileLocationInInstallation();
	}

	private String getKeysFileLocation() {
		return JlmKeysProvider.getKeysFileLocationFromPreferences();
	}

	/**
	 * An empty location means unset. In the installation branch the workspace value is always
	 * removed afterwards. In the workspace branch the configuration value is removed only when the
	 * location is empty and an installation configuration exists. Storage failures are logged, not
	 * thrown.
	 */
	private void setKeysFileLocation(String location, boolean isLocal) {
		try {
			if (isLocal) {
				IEclipsePreferences node = new InstanceScope()
						.getNode(JlmPlugin.PLUGIN_ID);
				node.put("KeysFile", location);
				// flush writes the node to its backing store now, and it can throw
				// BackingStoreException.
				node.flush();
				// Clearing the workspace value under an installation configuration also clears the
				// configuration-scope value, so neither scope keeps an override.
				if (location.equals("")
						&& JlmKeysProvider.hasInstallationConfiguration()) {
					IEclipsePreferences configurationNode = new ConfigurationScope()
							.getNode(JlmPlugin.PLUGIN_ID);
					configurationNode.remove("KeysFile");
					configurationNode.flush();
				}
			} else {
				// scope is "configuration"
				if (JlmKeysProvider.hasInstallationConfiguration()) {
					// we are wearing an installation configuration overlay:
					// we must update the prefs file in the configuration/
					// directory:
					File installationDirectory = IlvURLUtil
							.convertFileURLToFile(Platform.getInstallLocation()
									.getURL());
					// The file edited is <install
					// location>/configuration/.settings/<PLUGIN_ID>.prefs.
					File configurationDirectory = new File(
							installationDirectory, "configuration");
					File pluginConfigurationDirectory = new File(
							configurationDirectory, ".settings");
					File configurationFile = new File(
							pluginConfigurationDirectory, JlmPlugin.PLUGIN_ID
									+ ".prefs");
					try {
						// Existing entries are loaded first so other settings in the file survive
						// the rewrite; a missing file leaves the properties empty.
						Properties properties = new Properties();
						try {
							InputStream fileInputStream = new FileInputStream(
									configurationFile);
							// Nested finally blocks close the buffered stream and then the file
							// stream, so the file handle is released even when loading fails.
							try {
								InputStream inputStream = new BufferedInputStream(
										fileInputStream);
								try {
									properties.load(inputStream);
								} finally {
									inputStream.close();
								}
							} finally {
								fileInputStream.close();
							}
						} catch (FileNotFoundException e) {
						}
						// An empty location removes the key rather than storing an empty value.
						if (!location.equals("")) {
							properties.put("KeysFile", location);
						} else {
							properties.remove("KeysFile");
						}
						if (properties.get(ECLIPSE_PREFS_VERSION_PROPERTY) == null) {
							properties.put(ECLIPSE_PREFS_VERSION_PROPERTY,
									ECLIPSE_PREFS_VERSION_VALUE);
						}

						// The count includes the version entry added just above, e.g. a file that
						// held only KeysFile, saved with an empty location, ends with size 1 and
						// is deleted.
						if (properties.size() == 1) {
							// the only property is eclipse.preferences.version
							configurationFile.delete();
						} else {
							OutputStream fileOutputStream = new FileOutputStream(
									configurationFile);
							try {
								OutputStream outputStream = new BufferedOutputStream(
										fileOutputStream);
								try {
									// Properties.store with a null comment still writes its
									// timestamp header before the entries.
									properties.store(outputStream,
											null);
								} finally {
									outputStream.close();
								}
							} finally {
								fileOutputStream.close();
							}
						}
					} catch (IOException e) {
						// Wrapping the error lets the outer catch log it like any other preference
						// failure.
						throw new BackingStoreException(
								"Failed to modify preferences file "
										+ configurationFile, e);
					}
					// now also remove JLM keys file preferences from the
					// Eclipse
					// installation-wide ("configuration" scope
					// configuration/.settings directory):
					IEclipsePreferences node = new ConfigurationScope()
							.getNode(JlmPlugin.PLUGIN_ID);
					node.remove("KeysFile");
					node.flush();
				} else {
					// we must modify the configuration-level preferences
					IEclipsePreferences node = new ConfigurationScope()
							.getNode(JlmPlugin.PLUGIN_ID);
					// Same rule as the file branch: an empty location removes the key.
					if (!location.equals("")) {
						node.put("KeysFile", location);
					} else {
						node.remove("KeysFile");
					}
					node.flush();

				}
				// we remove any workspace-level setting
				IEclipsePreferences node = new InstanceScope()
						.getNode(JlmPlugin.PLUGIN_ID);
				// The workspace value is read first by
				// getKeysFileLocationInWorkspaceOrConfiguration, so a leftover one would shadow
				// the installation-wide choice.
				node.remove("KeysFile");
				node.flush();
			}
		} catch (BackingStoreException e) {
			// Errors from every branch end here; the page still closes because performOk returns
			// true regardless.
			JlmPlugin.getCurrentInstance().getLog()
					.log(new Status(IStatus.ERROR, JlmPlugin.PLUGIN_ID, 2,
							"Failed to save preferences", e));
		}
	}

	/**
	 * Gives the checkbox's state: true when the stored value differs from the provider default.
	 * With an installation configuration the configuration value counts too, because the lookup
	 * falls back to it when the workspace value is empty.
	 */
	private boolean hasKeysFileLocationLocalOverride() {
		if (JlmKeysProvider.hasInstallationConfiguration()) {
			return !getKeysFileLocationInWorkspaceOrConfiguration().equals(
					JlmKeysProvider.getDefaultKeysFileLocation());
		} else {
			return !getKeysFileLocationInWorkspace().equals(
					JlmKeysProvider.getDefaultKeysFileLocation());
		}
	}

	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		Label label = new Label(composite, SWT.LEFT | SWT.WRAP);
		label.setText(JlmI18N.getString("PreferencePage.Introduction"));
		scopeButton = new Button(composite, SWT.CHECK);
		scopeButton.setText(JlmI18N
				.getString("PreferencePage.WorkspaceScope"));
		// One test decides both the checkbox and which stored location the field shows first.
		boolean localOverride = hasKeysFileLocationLocalOverride();
		scopeButton.setSelection(localOverride);
		Composite locationComposite = new Composite(composite, SWT.NONE);
		Label locationLabel = new Label(locationComposite, SWT.LEFT);
		locationLabel.setText(JlmI18N.getString("PreferencePage.Location"));
		locationField = new Text(locationComposite, SWT.BORDER);
		// Unchecked shows the installation location, not the configuration-scope value.
		locationField
				.setText(localOverride ? getKeysFileLocationInWorkspace()
						: getKeysFileLocationInInstallation());
		Button browseButton = new Button(locationComposite, SWT.PUSH);
		browseButton.setText(JlmI18N.getString("PreferencePage.Browse"));

		// One column for the page and three for label, field and Browse; the 300 width hint lets
		// the wrapping intro label wrap rather than widen the page.
		composite.setLayout(new GridLayout(1, false));
		GridData data = GridDataUtil.createVBoxGridData(SWT.TOP);
		data.widthHint = 300;
		label.setLayoutData(data);
		scopeButton.setLayoutData(GridDataUtil.createVBoxGridData(SWT.TOP));
		locationComposite.setLayoutData(GridDataUtil.createVBoxGridData(SWT.TOP));
		locationComposite.setLayout(new GridLayout(3, false));
		locationLabel.setLayoutData(GridDataUtil.createHBoxGridData(SWT.CENTER, false));
		locationField.setLayoutData(GridDataUtil.createHBoxGridData(SWT.CENTER, true));
		browseButton.setLayoutData(GridDataUtil.createHBoxGridData(SWT.CENTER, false));
		scopeButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			// Toggling replaces the field with that scope's stored value, discarding unsaved
			// typing.
			public void widgetSelected(SelectionEvent e) {
				boolean isWorkspace = scopeButton.getSelection();
				locationField
						.setText(isWorkspace ? getKeysFileLocationInWorkspace()
								: getKeysFileLocationInInstallation());
			}
		});
		class LocationFieldListener implements ModifyListener {
			/**
			 * Empty text is valid and means unset; otherwise the path must name an existing
			 * non-directory, else setValid(false) marks the page invalid.
			 */
			void locationFieldChanged() {
				boolean valid = true;
				String text = locationField.getText();
				if (text.length() > 0) {
					File file = new File(text);
					if (!file.exists() || file.isDirectory())
						valid = false;
				}
				setValid(valid);
			}

			public void modifyText(ModifyEvent e) {
				locationFieldChanged();
			}
		}
		final LocationFieldListener locationFieldListener = new LocationFieldListener();
		locationField.addModifyListener(locationFieldListener);
		// Runs once so the initial field text is checked before any edit.
		locationFieldListener.locationFieldChanged();

		browseButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog = new FileDialog(getShell());
				// The filter matches only files named keys.jlm.
				dialog.setFilterExtensions(new String[] { "keys.jlm" });
				dialog.setFilterNames(new String[] { JlmI18N
						.getString("PreferencePage.FileFilterDescription")
						+ " (keys.jlm)" });
				// open returns null when the dialog is cancelled, leaving the field unchanged.
				String filename = dialog.open();
				if (filename != null) {
					locationField.setText(filename);
				}
			}
		});
		return composite;
	}

	/**
	 * The provider's effective URL is read before and after saving, and only a real change bumps
	 * modCount and notifies Jlm.
	 */
	public boolean performOk() {
		boolean isWorkspace = scopeButton.getSelection();
		JlmKeysProvider provider = new JlmKeysProvider();
		URL oldURL = provider.getKeysFileLocation();
		setKeysFileLocation(locationField.getText(), isWorkspace);
		URL newURL = provider.getKeysFileLocation();
		// URLs are compared by string form, avoiding the host lookup URL.equals can do; e.g. null
		// to non-null counts as a change, null to null and equal strings do not.
		if (oldURL == null ? (newURL != null) : (newURL == null
				|| !oldURL.toString().equals(newURL.toString()))) {
			modCount++;
			Jlm.keysChanged();
		}

		// Returns true even when saving failed, since failures are only logged.
		return true;
	}

	public boolean performCancel() {
		return true;
	}

	/**
	 * The field resets to the provider default, but the checkbox is computed from the stored
	 * values, not the new field text.
	 */
	public void performDefaults() {
		locationField.setText(JlmKeysProvider.getDefaultKeysFileLocation());
		scopeButton.setSelection(hasKeysFileLocationLocalOverride());
		super.performDefaults();
	}

	public void init(IWorkbench workbench) {
	}

	/**
	 * The passed title is ignored and the localized one is always used.
	 */
	public void setTitle(String title) {
		super.setTitle(JlmI18N.getString("PreferencePage.Title"));
	}

	public void createControl(Composite parent) {
		super.createControl(parent);
		PlatformUI.getWorkbench().getHelpSystem()
				.setHelp(getControl(), helpContextId);
	}
	
	/**
	 * Opens this page alone in a PreferenceDialog. Returns 2 when closed with OK. Returns 1 when
	 * not OK but modCount changed meanwhile, such as after Apply, which runs performOk. Otherwise
	 * returns 0.
	 */
	public static int showAsDialog (Shell shell) {
		// make a preference page to stick in it (otherwise the nodes it contains are not displayed) 
		PreferencePage page = new JlmPreferencePage ();
		page.setTitle(JlmI18N.getString("PreferencePage.Title"));
		PreferenceNode node = new PreferenceNode(JlmPlugin.PLUGIN_ID + ".JlmPreferencePage", page);
		PreferenceManager manager = new PreferenceManager();
		manager.addToRoot(node);
		PreferenceDialog dialog = new PreferenceDialog (shell, manager) {
			// The page tree gets zero width and is hidden, since the dialog holds a single page.
			protected void layoutTreeAreaControl(Control c) {
			    GridData gd = new GridData(GridData.VERTICAL_ALIGN_FILL|GridData.GRAB_VERTICAL);
			    gd.widthHint = 0;
			    gd.minimumWidth = 0;
			    c.setLayoutData (gd);
			    c.setVisible(false);			    
			}
		};
		dialog.create ();
		dialog.setMessage(page.getTitle());
		// The count is captured before open because performOk increments modCount while the dialog
		// runs.
		int oldModCount = modCount;
		int returnCode = dialog.open ();
		if (returnCode == Window.OK)
			return 2;
		if (modCount != oldModCount)
			return 1;
		return 0;		
	}	
}
