/*
 * Builds GridData for cells of GridLayout-based vertical and horizontal boxes; vertical grab is
 * always off.
 */
package ilog.views.eclipse.jlm.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;

/**
 * Layout data for one-column boxes and rows laid out with a GridLayout.
 */
public class GridDataUtil {

	/**
	 * A cell of a one-column box: it fills and takes the box's width.
	 */
	public static GridData createVBoxGridData(int verticalAlignment) {
		return new GridData(SWT.FILL, verticalAlignment, true, false);
	}

	/**
	 * A cell of a row; with grab, it fills and takes the row's spare width.
	 */
	public static GridData createHBoxGridData(int verticalAlignment,
			boolean grab) {
		// Without grab the cell keeps its preferred width at the start of the row, so
		// createHBoxGridData(SWT.CENTER, false) gives BEGINNING, CENTER and no grab.
		return new GridData(grab ? SWT.FILL : SWT.BEGINNING,
				verticalAlignment, grab, false);
	}
}
