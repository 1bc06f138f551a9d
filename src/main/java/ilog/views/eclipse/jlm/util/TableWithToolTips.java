/*
 * Adds tool tips to an SWT Table. A mouse-move listener sets the table's tip to the text of the
 * cell under the pointer, and each column header gets its own caption as its tip. The cell is
 * found by taking the row at the point and testing each column's bounds.
 */
package ilog.views.eclipse.jlm.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Tool tips for tables whose columns are too narrow for their text.
 */
public class TableWithToolTips {

	/**
	 * The tool tip shows the full text of the cell under the mouse.
	 */
	public static void addTableToolTips(final Table table) {
		table.addListener(SWT.MouseMove, new Listener() {
			public void handleEvent(Event event) {
				String text = getCellText(table, new Point(event.x, event.y));
				String old = table.getToolTipText();
				// The tip is set only when it changes, so it is not reset on every pixel of
				// movement; null counts as equal to null.
				if (text == null ? old != null : !text.equals(old)) {
					table.setToolTipText(text);
				}
			}
		});
	}

	/**
	 * The text of the cell at point, or null when there is none or it is empty.
	 */
	private static String getCellText(Table table, Point point) {
		TableItem item = table.getItem(point);
		if (item != null) {
			for (int i = 0; i < table.getColumnCount(); i++) {
				if (item.getBounds(i).contains(point)) {
					String text = item.getText(i);
					// Empty text gives null, which clears the tip instead of showing an empty one.
					return text.length() > 0 ? text : null;
				}
			}
		}
		// Null when the point is below the last row or outside every column.
		return null;
	}

	/**
	 * Each column gets its name as tool tip.
	 */
	public static void addTableHeaderToolTips(Table table) {
		for (TableColumn column : table.getColumns()) {
			column.setToolTipText(column.getText());
		}
	}
}
