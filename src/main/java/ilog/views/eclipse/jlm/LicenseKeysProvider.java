/*
 * Supplies the rows of a licence keys table to a JFace TableViewer and adds a push button that
 * reopens the keys file preference page. The viewer's input is the array of rows taken from the
 * KeysProducer, and getElements returns that array unchanged, so fill must be called to load or
 * reload the table. The button calls fill only when the preference dialog returns a non-zero
 * result.
 */
package ilog.views.eclipse.jlm;

import ilog.jlm.JlmDialogs;
import ilog.jlm.JlmDialogs.KeysProducer;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * The content of the licence keys table: the rows of a keys producer. Puts into buttonsParent a
 * button that opens the keys file preference page and refills the table after a change.
 */
public class LicenseKeysProvider implements IStructuredContentProvider {
	private final TableViewer viewer;
	private final KeysProducer keysProducer;
	private final Display display;

	public LicenseKeysProvider(final TableViewer viewer,
			KeysProducer keysProducer, Composite buttonsParent, Display display) {
		this.viewer = viewer;
		this.keysProducer = keysProducer;
		this.display = display;
		Button button = new Button(buttonsParent, SWT.PUSH);
		button.setText(JlmDialogs.getString("Change Keys File..."));
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (JlmPreferencePage.showAsDialog(viewer.getTable().getShell()) != 0) {
					fill();
				}
			}
		});
	}

	/**
	 * Takes the rows from the producer and shows them, on the display's thread.
	 */
	public void fill() {
		// Rows are collected on the calling thread and only setInput runs on the display thread;
		// syncExec makes fill return after the table is updated.
		final Object[] rows = keysProducer.getKeys().toArray();
		display.syncExec(new Runnable() {
			public void run() {
				// The table may already be disposed when the UI thread runs this, for example when
				// its dialog has closed, and the rows are then dropped.
				if (!viewer.getTable().isDisposed()) {
					viewer.setInput(rows);
				}
			}
		});
	}

	public Object[] getElements(Object inputElement) {
		// Expects the Object[] that fill sets as input; any other input type throws
		// ClassCastException.
		return (Object[]) inputElement;
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
}
