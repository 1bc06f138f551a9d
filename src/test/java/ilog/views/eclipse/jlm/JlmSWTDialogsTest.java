/*
 * Exercises the dialogs and licence keys table of JlmSWTDialogs on the real workbench display.
 * Each dialog is started with open, which posts the blocking call to the UI thread and returns the
 * dialog's shell. The shell is recorded so that clear can close any left open; clear also resets
 * the keys file location and notifies the licence manager. Widgets are read through Ui.sync so
 * that this happens on the UI thread, and buttons are pressed by their JFace ids. Keys tables are
 * built directly in a bare shell, from a stub KeysProducer or, for the button test, from a real
 * keys file.
 */
package ilog.views.eclipse.jlm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ilog.jlm.Jlm;
import ilog.jlm.JlmDialogs.ExpiresWarningSettings;
import ilog.jlm.JlmDialogs.KeysProducer;
import ilog.jlm.JlmDialogs.WellFormedKeys;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class JlmSWTDialogsTest {
	final JlmSWTDialogs dialogs = new JlmSWTDialogs();
	final List<Shell> shells = new ArrayList<Shell>();

	@AfterEach
	void clear() throws Exception {
		// Shells still open after a failed assertion are closed here; Ui.close skips shells that
		// are already disposed.
		shells.forEach(Ui::close);
		Ui.clearKeysFile();
		Jlm.keysChanged();
	}

	Shell open(Runnable dialog) throws InterruptedException {
		Shell shell = Ui.open(dialog);
		shells.add(shell);
		return shell;
	}

	/**
	 * Collects one property from every widget of a type under the shell, read on the UI thread;
	 * for example, all(shell, Label.class, Label::getText) gives the label texts in tree order.
	 */
	static <T, R> List<R> all(Shell shell, Class<T> type, Function<T, R> map) {
		return Ui.sync(() -> Ui.find(shell, type).stream().map(map).collect(Collectors.toList()));
	}

	/**
	 * Check boxes are Buttons too, so they are told apart by the CHECK style bit.
	 */
	static List<Button> checkBoxes(Shell shell) {
		return Ui.sync(() -> Ui.find(shell, Button.class).stream()
				.filter(b -> (b.getStyle() & SWT.CHECK) != 0).collect(Collectors.toList()));
	}

	static File useKeysFile(String key) throws Exception {
		File keys = JlmPreferencePageTest.keysFile();
		// Writes a one-line keys file whose key name is the given string; the tests read that name
		// back from column 9, License ID.
		Files.writeString(keys.toPath(), key + " = Maps;9.0;Development;2999-01-31;2999-06-30;Acme;Editor;host;true\n");
		// The location is stored in the workspace scope, which the keys provider reads first, and
		// then the licence manager is notified.
		InstanceScope.INSTANCE.getNode(JlmPlugin.PLUGIN_ID).put("KeysFile", keys.getPath());
		Jlm.keysChanged();
		return keys;
	}

	@Test
	void expiresWarningShowsItsMessagesAndOkStoresTheChoices() throws Exception {
		File file = JlmPreferencePageTest.keysFile();
		Shell shell = open(() -> dialogs.showExpiresWarning(9, new String[] { "Expires soon.", "Renew it." },
				new ExpiresWarningSettings(file), 20000, "Licence"));
		assertEquals("Licence", Ui.sync(shell::getText));
		// The two message lines appear as one label, joined by a newline.
		assertTrue(all(shell, Label.class, Label::getText).contains("Expires soon.\nRenew it."));
		List<Button> boxes = checkBoxes(shell);
		// With 9 days left there are two boxes; the next test shows that at 8 days only the box
		// for today remains.
		assertEquals(2, boxes.size());
		Ui.run(() -> boxes.forEach(b -> b.setSelection(true)));
		Ui.press(shell, IDialogConstants.OK_ID);
		ExpiresWarningSettings stored = new ExpiresWarningSettings(file);
		// OK stores both choices in the settings file, together with the day passed in as
		// DialogDoneDay.
		assertTrue(stored.getHideExpireWarning1() && stored.getHideExpireWarning7());
		assertTrue(Files.readString(file.toPath()).contains("DialogDoneDay=20000"));
	}

	@Test
	void expiresWarningHasTheWeekBoxAbove8DaysOnlyAndCancelStoresNothing() throws Exception {
		File file = JlmPreferencePageTest.keysFile();
		Shell shell = open(() -> dialogs.showExpiresWarning(8, new String[] { "Expires." },
				new ExpiresWarningSettings(file), 20000, "Licence"));
		List<Button> boxes = checkBoxes(shell);
		assertEquals(List.of("Do not alert me again today."), all(shell, Button.class, Button::getText)
				.stream().filter(text -> text.startsWith("Do not")).collect(Collectors.toList()));
		Ui.run(() -> boxes.get(0).setSelection(true));
		Ui.press(shell, IDialogConstants.CANCEL_ID);
		// Cancel writes nothing, so the settings file is never created.
		assertFalse(file.exists());
		Shell noFile = open(() -> dialogs.showExpiresWarning(30, new String[] { "Expires." },
				new ExpiresWarningSettings(null), 20000, "Licence"));
		// Settings without a file give no check boxes at all, even with 30 days left.
		assertEquals(0, checkBoxes(noFile).size());
	}

	@Test
	void failureDialogDetailsShowTheKeysFileAndItsKeysAndHideShrinksBack() throws Exception {
		File keys = useKeysFile("LIC-1");
		Shell shell = open(() -> dialogs.showFailureDialog(new String[] { "No licence.", "Sorry." }, true, "Failure"));
		assertTrue(all(shell, Label.class, Label::getText).contains("No licence.\nSorry."));
		int height = Ui.sync(() -> shell.getSize().y);
		// DETAILS_ID toggles the details. The first press adds the keys file URL and a keys table
		// and makes the shell taller; the second press removes the table and restores the height.
		Ui.press(shell, IDialogConstants.DETAILS_ID);
		assertTrue(all(shell, Label.class, Label::getText).containsAll(List.of("The keys file was found at ", ".")));
		// The first Text holds the keys file's URL.
		assertEquals(List.of(keys.toURI().toURL().toString()), all(shell, Text.class, Text::getText).subList(0, 1));
		assertEquals(List.of("LIC-1"), all(shell, Table.class, t -> t.getItem(0).getText(9)));
		assertTrue(Ui.sync(() -> shell.getSize().y) > height);
		Ui.press(shell, IDialogConstants.DETAILS_ID);
		assertEquals(List.of(), all(shell, Table.class, Table::getItemCount));
		assertEquals(height, Ui.sync(() -> shell.getSize().y));
	}

	static Object[] row(boolean valid) {
		// Every flag slot gets the same value, so one call makes the row wholly valid or wholly
		// invalid. The assertions below map index 3 to Product, 4 to Version, 2 to License Type, 1
		// to Site Name, 15 to Application, 12 to Host ID and 14 to License ID.
		Boolean flag = Boolean.valueOf(valid);
		return new Object[] { null, "Site", "Type", "Product", "1.0", null, new Date(0), flag, null, flag,
				new Date(0), flag, "host", flag, "ID", "Application" };
	}

	Table table(KeysProducer producer, boolean highlight) {
		return Ui.sync(() -> {
			Shell shell = new Shell(Ui.display);
			shells.add(shell);
			// The table is built on a bare shell and filled by running the Runnable kept under the
			// UPDATER data key.
			Table table = (Table) JlmSWTDialogs.createLicenseKeysTable(shell, shell, producer, highlight);
			((Runnable) table.getData("UPDATER")).run();
			shell.setLayout(new GridLayout());
			shell.pack();
			shell.open();
			// Draining the event queue lets layout and painting finish, so cell bounds are real
			// before the test reads them.
			while (Ui.display.readAndDispatch()) {
			}
			return table;
		});
	}

	@Test
	void keysTableShowsTheRowsInItsTenColumnsWithToolTips() {
		Table table = table(() -> List.<Object[]>of(row(true)), true);
		Ui.run(() -> {
			assertEquals(List.of("Product", "Version", "License Type", "Expires", "Maintenance expires", "Site Name",
					"Application", "Host ID", "Banner", "License ID"), Arrays.stream(table.getColumns())
					.map(TableColumn::getToolTipText).collect(Collectors.toList()));
			TableItem item = table.getItem(0);
			// Dates are shown in the default locale's date format.
			String date = DateFormat.getDateInstance().format(new Date(0));
			assertEquals(List.of("Product", "1.0", "Type", date, date, "Site", "Application", "host", "", "ID"),
					List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9).stream().map(item::getText).collect(Collectors.toList()));
			// Column 5 is Site Name; a move event two pixels inside its cell should set the tip to
			// that cell's text.
			Rectangle cell = item.getBounds(5);
			Event move = new Event();
			move.x = cell.x + 2;
			move.y = cell.y + 2;
			table.notifyListeners(SWT.MouseMove, move);
			assertEquals("Site", table.getToolTipText());
		});
	}

	@Test
	void keysTableMarksFalseFlagsWithImagesAndRedCellsWhenHighlighting() {
		Table table = table(() -> List.of(row(true), row(false)), true);
		Table plain = table(() -> List.<Object[]>of(row(false)), false);
		Ui.run(() -> {
			TableItem valid = table.getItem(0);
			TableItem invalid = table.getItem(1);
			// The Banner column shows a different image for a valid row and an invalid row.
			assertNotSame(valid.getImage(8), invalid.getImage(8));
			assertNull(valid.getImage(3));
			// Columns 3, 4 and 7 are the highlighted ones. They turn red (red 255, green 0) on a
			// false flag and keep the table background otherwise; with highlighting off they keep
			// the background even on a false flag.
			for (int column : new int[] { 3, 4, 7 }) {
				assertEquals(table.getBackground(), valid.getBackground(column));
				assertEquals(List.of(255, 0), List.of(invalid.getBackground(column).getRed(),
						invalid.getBackground(column).getGreen()));
				assertEquals(plain.getBackground(), plain.getItem(0).getBackground(column));
			}
			// Columns without a flag, such as Product, keep the default background even in an
			// invalid row.
			assertEquals(table.getBackground(), invalid.getBackground(0));
		});
	}

	@Test
	void keysTableButtonChangesTheKeysFileAndRefillsTheTable() throws Exception {
		useKeysFile("LIC-1");
		// WellFormedKeys reads the real keys file, which here holds LIC-1.
		Table table = table(new WellFormedKeys(), true);
		String other = useKeysFile("LIC-9").getPath();
		// The second file is written and its location then removed from the preferences, so only
		// the page's OK can bring LIC-9 in.
		Ui.clearKeysFile();
		// Clicking the table's button opens the preference page as a blocking dialog, which is why
		// it goes through open.
		Shell page = open(() -> Ui.click(Ui.find(table.getParent(), Button.class).get(0)));
		Ui.run(() -> JlmPreferencePageTest.page(page).locationField.setText(other));
		// OK stores the new location, and the button's listener then refills the table from it.
		Ui.press(page, IDialogConstants.OK_ID);
		assertEquals(List.of("LIC-9"), Ui.sync(() -> Arrays.stream(table.getItems())
				.map(item -> item.getText(9)).collect(Collectors.toList())));
	}

	@Test
	void errorDialogShowsItsMessage() throws Exception {
		Shell shell = open(() -> dialogs.showErrorDialog("Keys unreadable.", "Error"));
		assertEquals("Error", Ui.sync(shell::getText));
		assertTrue(all(shell, Label.class, Label::getText).contains("Keys unreadable."));
		Ui.press(shell, IDialogConstants.OK_ID);
	}

	@Test
	void invokeLaterRunsOnTheUIThread() throws Exception {
		// The test thread is not the UI thread; code run inside sync is.
		assertFalse(dialogs.isEventThread());
		assertTrue(Ui.sync(dialogs::isEventThread));
		CountDownLatch ran = new CountDownLatch(1);
		dialogs.invokeLater(() -> {
			if (dialogs.isEventThread()) {
				ran.countDown();
			}
		});
		// The wait is bounded, so a runnable that never runs, or runs off the UI thread, fails the
		// test.
		assertTrue(ran.await(10, TimeUnit.SECONDS));
	}
}
