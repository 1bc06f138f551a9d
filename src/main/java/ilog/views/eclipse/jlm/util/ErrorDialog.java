/*
 * Exposes JFace's ErrorDialog as a type in this package that can be subclassed; the constructor
 * only forwards the parent, title, message, status and severity mask to JFace.
 */
package ilog.views.eclipse.jlm.util;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Shell;

/**
 * JFace's error dialog, whose details button and button handling JlmSWTDialogs overrides.
 */
public class ErrorDialog extends org.eclipse.jface.dialogs.ErrorDialog {

	public ErrorDialog(Shell parentShell, String dialogTitle, String message,
			IStatus status, int displayMask) {
		super(parentShell, dialogTitle, message, status, displayMask);
	}
}
