package ilog.views.eclipse.jlm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ilog.jlm.Jlm;
import ilog.jlm.JlmDialogs.ExpiresWarningSettings;
import ilog.jlm.JlmDialogs.KeysProducer;
import ilog.jlm.JlmDialogs.WellFormedKeys;
import ilog.views.eclipse.jlm.util.FriendlyMultilineLabel;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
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
		shells.forEach(Ui::close);
		Ui.clearKeysFile();
		Jlm.keysChanged();
	}

	Shell open(Runnable dialog) throws InterruptedException {
		Shell shell = Ui.open(dialog);
		shells.add(shell);
		return shell;
	}

	static List<Button> checkBoxes(Shell shell) {
		return Ui.sync(() -> Ui.find(shell, Button.class).stream()
				.filter(b -> (b.getStyle() & SWT.CHECK) != 0).collect(Collectors.toList()));
	}

	static List<String> labels(Shell shell) {
		return Ui.sync(() -> Ui.find(shell, Label.class).stream().map(Label::getText)
				.collect(Collectors.toList()));
	}

	/** Sets a keys file with a valid key of this host, an expired one of another host, and a malformed one. */
	static File useKeysFile() throws Exception {
		File keys = JlmPreferencePageTest.keysFile();
		Files.writeString(keys.toPath(), "LIC-1 = Maps;9.0;Development;2999-01-31;2999-06-30;Acme;Editor;"
				+ InetAddress.getLocalHost().getHostName() + ";true\n"
				+ "LIC-2 = Gantt;8.5;Deployment;2001-03-01;2001-03-01;Acme;Planner;elsewhere;false\n"
				+ "LIC-3 = Charts;1.0;Development;someday;2999-01-01;Acme;Viewer;host;true\n");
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
		assertTrue(labels(shell).contains("Expires soon.\nRenew it."));
		List<Button> boxes = checkBoxes(shell);
		assertEquals(2, boxes.size());
		Ui.run(() -> boxes.forEach(b -> b.setSelection(true)));
		Ui.press(shell, IDialogConstants.OK_ID);
		ExpiresWarningSettings stored = new ExpiresWarningSettings(file);
		assertTrue(stored.getHideExpireWarning1() && stored.getHideExpireWarning7());
		assertTrue(Files.readString(file.toPath()).contains("DialogDoneDay=20000"));
	}

	@Test
	void expiresWarningHasTheWeekBoxAbove8DaysOnlyAndCancelStoresNothing() throws Exception {
		File file = JlmPreferencePageTest.keysFile();
		Shell shell = open(() -> dialogs.showExpiresWarning(8, new String[] { "Expires." },
				new ExpiresWarningSettings(file), 20000, "Licence"));
		List<Button> boxes = checkBoxes(shell);
		assertEquals(List.of("Do not alert me again today."), Ui.sync(() -> List.of(boxes.get(0).getText())));
		assertEquals(1, boxes.size());
		Ui.run(() -> boxes.get(0).setSelection(true));
		Ui.press(shell, IDialogConstants.CANCEL_ID);
		assertFalse(file.exists());
		Shell noFile = open(() -> dialogs.showExpiresWarning(30, new String[] { "Expires." },
				new ExpiresWarningSettings(null), 20000, "Licence"));
		assertEquals(0, checkBoxes(noFile).size());
	}

	@Test
	void failureDialogDetailsShowTheKeysFileAndItsKeysAndHideShrinksBack() throws Exception {
		File keys = useKeysFile();
		Shell shell = open(() -> dialogs.showFailureDialog(new String[] { "No licence.", "Sorry." }, true, "Failure"));
		assertTrue(labels(shell).contains("No licence.\nSorry."));
		int height = Ui.sync(() -> shell.getSize().y);
		Ui.press(shell, IDialogConstants.DETAILS_ID);
		assertTrue(labels(shell).containsAll(List.of("The keys file was found at ", ".")));
		assertEquals(keys.toURI().toURL().toString(), Ui.sync(() -> Ui.find(shell, Text.class).get(0).getText()));
		Table table = Ui.sync(() -> Ui.find(shell, Table.class).get(0));
		assertEquals(List.of("LIC-1", "LIC-2"), Ui.sync(() -> Arrays.stream(table.getItems())
				.map(item -> item.getText(9)).collect(Collectors.toList())));
		assertTrue(Ui.sync(() -> shell.getSize().y) > height);
		Ui.press(shell, IDialogConstants.DETAILS_ID);
		assertEquals(0, Ui.sync(() -> Ui.find(shell, FriendlyMultilineLabel.class).size()));
		assertEquals(height, Ui.sync(() -> shell.getSize().y));
	}

	static Object[] row(boolean valid) {
		Object[] row = new Object[16];
		row[1] = "Site";
		row[2] = "Type";
		row[3] = "Product";
		row[4] = "1.0";
		row[6] = new Date(0);
		row[10] = new Date(0);
		row[12] = "host";
		row[14] = "ID";
		row[15] = "Application";
		row[7] = row[9] = row[11] = row[13] = Boolean.valueOf(valid);
		return row;
	}

	Table table(KeysProducer producer, boolean highlight) {
		return Ui.sync(() -> {
			Shell shell = new Shell(Ui.display);
			shells.add(shell);
			Table table = (Table) JlmSWTDialogs.createLicenseKeysTable(shell, shell, producer, highlight);
			((Runnable) table.getData("UPDATER")).run();
			shell.setLayout(new GridLayout());
			shell.pack();
			shell.open();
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
			String date = DateFormat.getDateInstance().format(new Date(0));
			assertEquals(List.of("Product", "1.0", "Type", date, date, "Site", "Application", "host", "", "ID"),
					Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9).stream().map(item::getText).collect(Collectors.toList()));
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
		Table table = table(() -> List.<Object[]>of(row(true), row(false)), true);
		Table plain = table(() -> List.<Object[]>of(row(false)), false);
		Ui.run(() -> {
			TableItem valid = table.getItem(0);
			TableItem invalid = table.getItem(1);
			assertNotNull(valid.getImage(8));
			assertNotSame(valid.getImage(8), invalid.getImage(8));
			assertNull(valid.getImage(3));
			for (int column : new int[] { 3, 4, 7 }) {
				assertEquals(table.getBackground(), valid.getBackground(column));
				assertEquals(255, invalid.getBackground(column).getRed());
				assertEquals(0, invalid.getBackground(column).getGreen());
				assertEquals(plain.getBackground(), plain.getItem(0).getBackground(column));
			}
			assertEquals(table.getBackground(), invalid.getBackground(0));
		});
	}

	@Test
	void keysTableButtonChangesTheKeysFileAndRefillsTheTable() throws Exception {
		useKeysFile();
		Table table = table(new WellFormedKeys(), true);
		File other = JlmPreferencePageTest.keysFile();
		Files.writeString(other.toPath(), "LIC-9 = Maps;9.0;Development;2999-01-31;2999-06-30;Acme;Editor;host;true\n");
		Button button = Ui.sync(() -> Ui.find(table.getParent(), Button.class).get(0));
		Shell page = open(() -> Ui.click(button));
		Ui.run(() -> JlmPreferencePageTest.page(page).locationField.setText(other.getPath()));
		Ui.press(page, IDialogConstants.OK_ID);
		assertEquals(List.of("LIC-9"), Ui.sync(() -> Arrays.stream(table.getItems())
				.map(item -> item.getText(9)).collect(Collectors.toList())));
	}

	@Test
	void errorDialogShowsItsMessage() throws Exception {
		Shell shell = open(() -> dialogs.showErrorDialog("Keys unreadable.", "Error"));
		assertEquals("Error", Ui.sync(shell::getText));
		assertTrue(labels(shell).contains("Keys unreadable."));
		Ui.press(shell, IDialogConstants.OK_ID);
		assertTrue(Ui.sync(shell::isDisposed));
	}

	@Test
	void invokeLaterRunsOnTheUIThread() throws Exception {
		assertFalse(dialogs.isEventThread());
		assertTrue(Ui.sync(dialogs::isEventThread));
		CountDownLatch ran = new CountDownLatch(1);
		dialogs.invokeLater(() -> {
			if (dialogs.isEventThread()) {
				ran.countDown();
			}
		});
		assertTrue(ran.await(10, TimeUnit.SECONDS));
	}
}
