/*
 * Wraps a read-only multi-line Text in a composite with a FillLayout, so the text fills the
 * composite and reads like a label.
 */
package ilog.views.eclipse.jlm.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Shows text as a label does, but lets the user select and copy it. SWT.WRAP wraps the text at
 * the width it is given, SWT.BORDER draws a box around it.
 */
public class FriendlyMultilineLabel extends Composite {

	public FriendlyMultilineLabel(Composite parent, int style, String text) {
		super(parent, SWT.NONE);
		setLayout(new FillLayout());
		// Only the WRAP and BORDER bits are taken from style; other bits are dropped, and the
		// composite itself always gets NONE.
		Text field = new Text(this, SWT.READ_ONLY | SWT.MULTI
				| (style & (SWT.WRAP | SWT.BORDER)));
		// The parent's background makes the field blend in as a label would.
		field.setBackground(parent.getBackground());
		field.setText(text);
	}
}
