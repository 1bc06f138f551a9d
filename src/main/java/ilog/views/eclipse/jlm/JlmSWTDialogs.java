/*
 * Builds the SWT and JFace dialogs and the license-keys table for the JLM dialog hooks:
 * event-thread checks and async dispatch, an expiry warning, a failure dialog and a plain error
 * dialog. Each dialog method finds a display (the current one, else the default), parents the
 * dialog on that display's first shell or on none, and opens it. The failure dialog's Details
 * button lazily builds a panel from createFailureDetails, which stacks the keys-file location, an
 * introduction and the keys table. The table lays out its rows as Object arrays;
 * createLicenseKeysTable only builds it, and it stays empty until the Runnable stored under
 * "UPDATER" is run.
 */
package ilog.views.eclipse.jlm;

import ilog.jlm.Jlm;
import ilog.jlm.JlmDialogs;
import ilog.views.eclipse.jlm.util.ErrorDialog;
import ilog.views.eclipse.jlm.util.FriendlyMultilineLabel;
import ilog.views.eclipse.jlm.util.GridDataUtil;
import ilog.views.eclipse.jlm.util.IconAndMessageDialog;
import ilog.views.eclipse.jlm.util.TableWithToolTips;

import java.net.URL;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Implementation of {@link ilog.jlm.JlmDialogs JLM dialog} for the Eclipse SWT framework.
 */
public class JlmSWTDialogs extends JlmDialogs {

    public JlmSWTDialogs() {
    }
    
    /**
     * Display.getCurrent returns a display only on a thread that owns one, so a non-null result
     * means the caller is on an SWT user-interface thread.
     */
    public boolean isEventThread() {
        return Display.getCurrent() != null;
    }

    public void invokeLater(final Runnable r) {
        // Off the UI thread there is no current display, so the work is queued on the default
        // display instead.
        Display display = Display.getCurrent();
        if (display == null) {
            display = Display.getDefault();
        }
        try {
            display.asyncExec(r);
        } catch (NullPointerException e1) {
            // A NullPointerException raised by Display.asyncExec itself is reported
            // as an SWTException; any other one is rethrown unchanged.
            final StackTraceElement[] stack = e1.getStackTrace();
            if (stack.length > 0 && "org.eclipse.swt.widgets.Display".equals(stack[0].getClassName())
                && "asyncExec".equals(stack[0].getMethodName())) {
                final SWTException e2 = new SWTException(SWT.ERROR_DEVICE_DISPOSED);
                e2.throwable = e1;
                throw e2;
            } else {
                throw e1;
            }
        }
    }

    public void showExpiresWarning(
        final int daysLeft,
        final String[] warningMessages,
        final ExpiresWarningSettings settings,
        final int daysSinceEpoch,
        final String dialogTitle) {
        // Same display lookup as invokeLater; with no open shell the dialog gets a null parent.
        Display display = Display.getCurrent();
        if (display == null) {
            display = Display.getDefault();
        }
        final Shell[] shells = display.getShells();
        final Shell parentShell = shells.length > 0 ? shells[0] : null;
        // Title and messages are assigned in an instance initializer, which runs after the
        // IconAndMessageDialog constructor has finished.
        final Dialog dialog = new IconAndMessageDialog(parentShell) {
            {
                this.title = dialogTitle;
                this.messages = warningMessages;
            }
            private Button checkBox1;
            private Button checkBox2;

            @Override
            protected Image getImage() {
                return getWarningImage();
            }

            @Override
            protected Control createDialogArea(final Composite parent) {
                // Adds the message and up to two checkboxes below the base dialog area; the cast
                // assumes that area uses a GridLayout.
                final Composite area = (Composite)super.createDialogArea(parent);
                // Create message
                createMessageArea(area);
                // Checkboxes appear only when a preferences file exists; without one, okPressed
                // writes no hide flags and only reports the date.
                if (settings.getPreferencesFile() != null) {
                    checkBox1 = new Button(area, SWT.CHECK | SWT.LEFT);
                    checkBox1.setText(getString("Do not alert me again today."));
                    checkBox1.setSelection(settings.getHideExpireWarning1());
                    GridData gridData = GridDataUtil.createVBoxGridData(SWT.TOP);
                    // Spanning every column puts each checkbox on its own full-width row.
                    gridData.horizontalSpan = ((GridLayout)area.getLayout()).numColumns;
                    checkBox1.setLayoutData(gridData);
                    // The week option is offered only with more than eight days left; for example,
                    // at daysLeft 8 only the one-day checkbox is shown.
                    if (daysLeft > 8) {
                        checkBox2 = new Button(area, SWT.CHECK | SWT.LEFT);
                        checkBox2.setText(getString("Do not alert me again for a week."));
                        checkBox2.setSelection(settings.getHideExpireWarning7());
                        gridData = GridDataUtil.createVBoxGridData(SWT.TOP);
                        gridData.horizontalSpan = ((GridLayout)area.getLayout()).numColumns;
                        checkBox2.setLayoutData(gridData);
                    }
                }
                return area;
            }

            @Override
            protected void okPressed() {
                // Runs only on OK: the selections are stored, then dialogDone receives the day
                // number before the dialog closes. Cancelling leaves the settings untouched.
                if (checkBox1 != null) settings.setHideExpireWarning1(checkBox1.getSelection());
                if (checkBox2 != null) settings.setHideExpireWarning7(checkBox2.getSelection());
                settings.dialogDone(daysSinceEpoch);
                super.okPressed();
            }
        };
        dialog.open();
    }

    public void showFailureDialog(final String[] messages, final boolean allowDetails, final String title) {
        Display display = Display.getCurrent();
        if (display == null) {
            display = Display.getDefault();
        }
        final Shell[] shells = display.getShells();
        final Shell parentShell = shells.length > 0 ? shells[0] : null;
        // Joins the lines with newlines and no trailing one, so {"a", "b"} becomes "a\nb".
        final StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < messages.length; i++) {
            buffer.append(messages[i]);
            if (i < messages.length - 1) buffer.append('\n');
        }
        final String message = buffer.toString();
        final Dialog dialog = new ErrorDialog(parentShell,
                                              title,
                                              null,
                                              new Status(IStatus.ERROR, JlmPlugin.PLUGIN_ID, 4, message, null),
                                              IStatus.ERROR) {
            private Button detailsButton;
            private Control detailsPanel;

            // Always true here, so the Details button is always created and detailsButton is set
            // before toggleDetailsArea can run.
            protected boolean shouldShowDetailsButton() {
                return true;
            }

            protected void createDetailsButton(final Composite parent) {
                if (shouldShowDetailsButton()) {
                    detailsButton = createButton(parent,
                                                 IDialogConstants.DETAILS_ID,
                                                 IDialogConstants.SHOW_DETAILS_LABEL,
                                                 false);
                }
            }

            // The Details button toggles the panel in place and does not close the dialog; every
            // other button takes the base behaviour.
            @Override
            protected void buttonPressed(final int id) {
                if (id == IDialogConstants.DETAILS_ID) {
                    toggleDetailsArea();
                } else {
                    super.buttonPressed(id);
                }
            }

            // Both sizes are measured before the change so that any extra space the user added
            // beyond the preferred size is carried over.
            private void toggleDetailsArea() {
                final Point oldWindowSize = getShell().getSize();
                final Point contentsSize = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT);
                // The panel is built fresh on each expand and disposed on each collapse; a null
                // detailsPanel means it is hidden.
                if (detailsPanel == null) {
                    detailsPanel = createFailureDetails((Composite)getContents());
                    GridData gridData = GridDataUtil.createVBoxGridData(SWT.FILL);
                    // Spans two columns of the dialog contents' grid so the panel sits below both
                    // the icon and the message.
                    gridData.horizontalSpan = 2;
                    detailsPanel.setLayoutData(gridData);
                    detailsButton.setText(IDialogConstants.HIDE_DETAILS_LABEL);
                } else {
                    detailsPanel.dispose();
                    detailsPanel = null;
                    detailsButton.setText(IDialogConstants.SHOW_DETAILS_LABEL);
                }
                final Point newContentsSize = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT);
                if (detailsPanel != null) {
                    // Example for expanding: window 400x200, preferred size 380x150 before and
                    // 500x350 after gives width max(400, 500) = 500 and height max(350, 200 - 150
                    // + 350) = 400.
                    getShell().setSize(Math.max(oldWindowSize.x, newContentsSize.x),
                                       Math.max(newContentsSize.y,
                                                oldWindowSize.y - contentsSize.y + newContentsSize.y));
                } else {
                    // On collapse the width is kept and the height shrinks by the same rule, never
                    // below the new preferred height.
                    getShell().setSize(oldWindowSize.x,
                                       Math.max(newContentsSize.y,
                                                oldWindowSize.y - contentsSize.y + newContentsSize.y));
                }
            }
        };
        dialog.open();
    }

    /**
     * Stacks three parts in one column: the keys-file location (omitted when absent), the
     * introduction, and the keys table, which takes the remaining space.
     */
    private static Control createFailureDetails(final Composite parent) {
        final Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(1, false));
        Control control;
        control = createKeysFileLocation(composite);
        if (control != null) {
            control.setLayoutData(GridDataUtil.createVBoxGridData(SWT.TOP));
        }
        control = createKeysListIntroduction(composite);
        {
            GridData gridData = GridDataUtil.createVBoxGridData(SWT.TOP);
            // A fixed width hint makes the wrapping label break into lines rather than widen the
            // panel.
            gridData.widthHint = 300; // pixels
            control.setLayoutData(gridData);
        }
        // The same composite serves as both the listener panel and the buttons parent.
        control = createKeysTable(composite, composite);
        control.setLayoutData(GridDataUtil.createVBoxGridData(SWT.FILL));
        return composite;
    }

    /**
     * Returns null when no properties file URL is known; the caller then skips its layout data.
     */
    private static Control createKeysFileLocation(final Composite parent) {
        final URL urlOfKeysFile = Jlm.getPropertiesFile();
        if (urlOfKeysFile != null) {
            final Composite rowContainer = new Composite(parent, SWT.NONE);
            final RowLayout rowLayout = new RowLayout();
            // Zero side margins line the row up with the other controls in the details panel.
            rowLayout.marginRight = 0;
            rowLayout.marginLeft = 0;
            rowContainer.setLayout(rowLayout);
            final String keysFileMessageFormat = getString("The keys file was found at {0}."); 
            // With a single "{0}", the URL gets its own label between the text before
            // and after it.
            final int urlPosition = keysFileMessageFormat.indexOf("{0}");
            // The split happens only when "{0}" occurs exactly once. With the default text "The
            // keys file was found at {0}.", urlPosition is 27, giving the prefix "The keys file
            // was found at ", the URL label, and the suffix ".".
            if (urlPosition >= 0 && keysFileMessageFormat.indexOf("{0}", urlPosition + 3) < 0) {
                if (urlPosition > 0) {
                    final Label label = new Label(rowContainer, SWT.NONE);
                    label.setText(keysFileMessageFormat.substring(0, urlPosition));
                }
                new FriendlyMultilineLabel(rowContainer, SWT.BORDER, urlOfKeysFile.toString());
                if (urlPosition + 3 < keysFileMessageFormat.length()) {
                    final Label label = new Label(rowContainer, SWT.NONE);
                    label.setText(keysFileMessageFormat.substring(urlPosition + 3));
                }
            } else {
                // With no placeholder or with several, the whole message goes through
                // MessageFormat in one plain label.
                final Label label = new Label(rowContainer, SWT.NONE);
                label.setText(MessageFormat.format(keysFileMessageFormat, new Object[] {urlOfKeysFile}));
            }
            return rowContainer;
        }
        return null;
    }

    private static Control createKeysListIntroduction(final Composite parent) {
        return new FriendlyMultilineLabel(parent,
                                          SWT.WRAP,
                                          getString("The following license keys are present. To get details about the licenses, visit https://weblicensor.subscribenet.com/."));
    }
    
    /**
     * Builds the table over WellFormedKeys with highlighting on, then runs its stored updater at
     * once so the table is filled before it is shown.
     */
    private static Control createKeysTable(final Composite listenerPanel, 
                                                 final Composite buttonsParent) {
        final Control list = createLicenseKeysTable(listenerPanel, buttonsParent, new WellFormedKeys(), true);
        final Runnable updater = (Runnable)list.getData("UPDATER");
        updater.run();
        return list;
    }
    
    /**
     * Returns the bare Table, which holds no rows until the Runnable stored under "UPDATER" is
     * fetched and run; callers can rerun it later to refresh the rows.
     */
    public static Control createLicenseKeysTable(Composite listenerPanel, 
    		Composite buttonsParent,
    		final KeysProducer keysProducer, boolean highlight) {
        final Display display = listenerPanel.getDisplay();
        // Both checkbox images are read from classpath resources and serve as the cell images for
        // boolean values.
        final Image checkboxOff = new Image(display, JlmSWTDialogs.class.getResourceAsStream("/icons/checkbox-off.png"));
        final Image checkboxOn = new Image(display, JlmSWTDialogs.class.getResourceAsStream("/icons/checkbox-on.png"));

        final TableViewer viewer = new TableViewer(listenerPanel, 
                SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);       

        // Indexes into the row array, one per displayed column
        final List<Integer> displayedColumns = new ArrayList<Integer>();
        // Each index is added just before its column is created, so list position i matches table
        // column i; for example, column 0 (Product) reads element[3].
        displayedColumns.add(new Integer(3));
        TableColumn column;
        column = new TableColumn(viewer.getTable(), SWT.NONE);
        column.setText(getString("Product"));
        column.setWidth(195);
        displayedColumns.add(new Integer(4));
        column = new TableColumn(viewer.getTable(), SWT.NONE);
        column.setText(getString("Version"));
        column.setWidth(27);
        displayedColumns.add(new Integer(2));
        column = new TableColumn(viewer.getTable(), SWT.NONE);
        column.setText(getString("License Type"));
        column.setWidth(72);
        displayedColumns.add(new Integer(6));
        column = new TableColumn(viewer.getTable(), SWT.NONE);
        column.setText(getString("Expires"));
        column.setWidth(85);
        displayedColumns.add(new Integer(10));
        column = new TableColumn(viewer.getTable(), SWT.NONE);
        column.setText(getString("Maintenance expires"));
        column.setWidth(85);
        displayedColumns.add(new Integer(1));
        column = new TableColumn(viewer.getTable(), SWT.NONE);
        column.setText(getString("Site Name"));
        column.setWidth(180);
        displayedColumns.add(new Integer(15));
        column = new TableColumn(viewer.getTable(), SWT.NONE);
        column.setText(getString("Application"));
        column.setWidth(180);
        displayedColumns.add(new Integer(12));
        column = new TableColumn(viewer.getTable(), SWT.NONE);
        column.setText(getString("Host ID"));
        column.setWidth(70);
        displayedColumns.add(new Integer(9));
        column = new TableColumn(viewer.getTable(), SWT.NONE);
        column.setText(getString("Banner"));
        column.setWidth(18);
        displayedColumns.add(new Integer(14));
        column = new TableColumn(viewer.getTable(), SWT.NONE);
        column.setText(getString("License ID"));
        column.setWidth(135);
        
        viewer.getTable().setHeaderVisible(true);
        viewer.getTable().setLinesVisible(true);
        // The provider is both the viewer's content provider and the object whose fill the updater
        // calls.
        final LicenseKeysProvider provider = new LicenseKeysProvider(viewer, keysProducer, buttonsParent, display);
        class LabelAndColorProvider implements ITableLabelProvider, ITableColorProvider {
            /**
             * Red background for cells whose paired validity flag is false.
             */
            private Color _invalidColor;

            LabelAndColorProvider(Display display) {
                _invalidColor = new Color(display, 255, 0, 0);
            }
            /**
             * Maps the table column to a row index through displayedColumns. Null values show as
             * empty text, dates use the default-locale date format, and boolean slots show no text
             * because their image carries the value.
             */
            public String getColumnText(final Object element, final int columnIndex) {
                final int index = displayedColumns.get(columnIndex).intValue();
                final Object value = ((Object[])element)[index];
                if (value == null) {
                    return "";
                }
                switch (index) {
                    case 6:
                    case 10:
                        return DateFormat.getDateInstance().format((Date)value);
                    case 7:
                    case 9:
                    case 11:
                    case 13:
                        return "";
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 8:
                    case 12:
                    case 14:
                    case 15:
                        return value.toString();
                    // Indexes not listed above get null text.
                    default:
                        return null;
                }
            }

            public boolean isLabelProperty(final Object element, final String property) {
                return false;
            }

            public void addListener(final ILabelProviderListener listener) {}

            public void removeListener(final ILabelProviderListener listener) {}

            public void dispose() {}

            /**
             * Only the boolean slots 7, 9, 11 and 13 get an image; among the displayed columns
             * only Banner (index 9) is one of them.
             */
            public Image getColumnImage(final Object element, final int columnIndex) {
                final int index = displayedColumns.get(columnIndex).intValue();
                final Object value = ((Object[])element)[index];
                if (value == null) {
                    return null;
                }
                switch (index) {
                    case 7:
                    case 9:
                    case 11:
                    case 13:
                        return ((Boolean)value).booleanValue() ? checkboxOn : checkboxOff;
                    default:
                        return null;
                }
            }

            /**
             * When highlighting, a cell turns red if its paired flag is false: Expires (6) uses
             * element[7], Maintenance expires (10) uses element[11], and Host ID (12) uses
             * element[13]. These flags are cast to Boolean without a null check.
             */
            public Color getBackground(final Object element, final int columnIndex) {
                if (highlight) {
                    switch (displayedColumns.get(columnIndex).intValue()) {
                        case 6:
                            return ((Boolean)((Object[])element)[7]).booleanValue() ? null : _invalidColor;
                        case 10:
                            return ((Boolean)((Object[])element)[11]).booleanValue() ? null : _invalidColor;
                        case 12:
                            return ((Boolean)((Object[])element)[13]).booleanValue() ? null : _invalidColor;
                        default:
                            return null;
                    }
                } else {
                    return null;
                }
            }

            public Color getForeground(final Object element, final int columnIndex) {
                return null;
            }
		};
		
        viewer.setLabelProvider(new LabelAndColorProvider(display));
		viewer.setContentProvider(provider);

        // Tooltips are added to both the rows and the headers, which helps with narrow columns
        // such as Version and Banner.
        TableWithToolTips.addTableToolTips(viewer.getTable());
        TableWithToolTips.addTableHeaderToolTips(viewer.getTable());
        final Runnable updater = new Runnable() {
            public void run() {
                provider.fill();
            }
        };
        // The updater is attached to the table under the "UPDATER" key, which createKeysTable and
        // other callers use to fetch and run it.
        viewer.getTable().setData("UPDATER", updater);
        return viewer.getTable();
    }
    
    public void showErrorDialog(final String message, final String title) {
        Display display = Display.getCurrent();
        if (display == null) {
            display = Display.getDefault();
        }
        final Shell[] shells = display.getShells();
        final Shell parentShell = shells.length > 0 ? shells[0] : null;
        // Same parenting as the other dialogs, but with no details panel; the message goes
        // straight into an error Status.
        final Dialog dialog = new ErrorDialog(parentShell,
                                              title,
                                              null,
                                              new Status(IStatus.ERROR, JlmPlugin.PLUGIN_ID, 3, message, null),
                                              IStatus.ERROR);
        dialog.open();
    }
    
}
