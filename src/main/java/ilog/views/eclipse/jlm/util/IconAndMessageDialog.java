/*
 * Adapts JFace's IconAndMessageDialog to take a title and an array of message lines from fields
 * that subclasses set before the dialog is created. configureShell applies the title, and
 * createDialogArea widens JFace's grid to two columns. createMessageArea joins the lines into
 * JFace's single message before JFace builds its label.
 */
package ilog.views.eclipse.jlm.util;

import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * A dialog with an icon and several lines of message, laid out in a two-column grid (icon,
 * messages) that further controls may span.
 */
public abstract class IconAndMessageDialog extends
		org.eclipse.jface.dialogs.IconAndMessageDialog {
	/** The shell's title. */
	protected String title;
	/** The message lines, one line each. */
	protected String[] messages;

	public IconAndMessageDialog(Shell parentShell) {
		super(parentShell);
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (title != null) {
			shell.setText(title);
		}
	}

	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		((GridLayout) area.getLayout()).numColumns = 2;
		return area;
	}

	protected Control createMessageArea(Composite composite) {
		if (messages != null) {
			// For example, {"a", "b"} becomes "a\nb"; a null array keeps whatever message was
			// already set.
			message = String.join("\n", messages);
		}
		return super.createMessageArea(composite);
	}
}
