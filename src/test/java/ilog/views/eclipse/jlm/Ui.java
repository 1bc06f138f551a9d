/*
 * Lets tests on a non-UI thread drive SWT widgets on the workbench display. sync and run execute
 * code on the UI thread and rethrow its failure on the caller. open starts a blocking dialog call
 * asynchronously and finds the new shell, keeping a latch per shell in blockingCalls. press uses
 * that latch to wait, after closing the dialog, until the call that opened it has returned. find
 * walks the widget tree, and clearKeysFile resets the stored location.
 */
package ilog.views.eclipse.jlm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Drives the UI from the tests' thread, the workbench's startup thread.
 */
class Ui {
	static final Display display = PlatformUI.getWorkbench().getDisplay();
	/**
	 * Shared by open and press; press removes a shell's entry once it sees that shell disposed.
	 */
	private static final Map<Shell, CountDownLatch> blockingCalls = new ConcurrentHashMap<Shell, CountDownLatch>();

	/** Runs on the UI thread; what it throws is thrown here, where the test sees it. */
	@SuppressWarnings("unchecked")
	static <T> T sync(Supplier<T> supplier) {
		// Slot 0 holds the result and slot 1 a thrown RuntimeException or Error; a Supplier cannot
		// throw checked exceptions.
		Object[] result = new Object[2];
		display.syncExec(() -> {
			try {
				result[0] = supplier.get();
			} catch (RuntimeException | Error e) {
				result[1] = e;
			}
		});
		// An Error such as a failed assertion inside the block is rethrown as an Error, so JUnit
		// reports it as a failure on the test thread.
		if (result[1] instanceof Error) {
			throw (Error) result[1];
		} else if (result[1] != null) {
			throw (RuntimeException) result[1];
		}
		return (T) result[0];
	}

	static void run(Runnable runnable) {
		sync(() -> {
			runnable.run();
			return null;
		});
	}

	/**
	 * Starts something that blocks in a dialog on the UI thread; returns the dialog's shell.
	 */
	static Shell open(Runnable blocking) throws InterruptedException {
		// A snapshot of the existing shells, so the dialog is taken to be the first visible shell
		// not in it.
		List<Shell> before = Arrays.asList(sync(display::getShells));
		CountDownLatch ended = new CountDownLatch(1);
		// asyncExec returns at once, which lets this thread poll while the dialog's modal loop
		// runs on the UI thread.
		display.asyncExec(() -> {
			try {
				blocking.run();
			} finally {
				ended.countDown();
			}
		});
		// Polls up to 200 times with 50 ms sleeps, about 10 seconds, before giving up.
		for (int i = 0; i < 200; i++) {
			Shell shell = sync(() -> Arrays.stream(display.getShells())
					.filter(s -> s.isVisible() && !before.contains(s)).findFirst().orElse(null));
			if (shell != null) {
				blockingCalls.put(shell, ended);
				return shell;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog opened");
	}

	static <T> List<T> find(Control root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// Depth first, a parent before its children, with the root itself included.
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof Composite) {
			for (Control child : ((Composite) root).getChildren()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}

	static void click(Button button) {
		// Sends a bare Selection event straight to the listeners without changing the button's own
		// selection; callers must be on the UI thread.
		button.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Presses the dialog button with that id, which JFace keeps as the button's data; when that
	 * closes the dialog, waits until the call that opened it has returned.
	 */
	static void press(Shell shell, int id) throws InterruptedException {
		run(() -> click(find(shell, Button.class).stream()
				.filter(b -> Integer.valueOf(id).equals(b.getData())).findFirst().get()));
		// When the press leaves the shell open there is nothing to wait for; otherwise it waits up
		// to 10 seconds for the opening call to return.
		if (sync(shell::isDisposed) && !blockingCalls.remove(shell).await(10, TimeUnit.SECONDS)) {
			throw new AssertionError("the dialog's caller did not return");
		}
	}

	static void close(Shell shell) {
		run(() -> {
			if (!shell.isDisposed()) {
				shell.close();
			}
		});
	}

	/** Removes the keys file location from the workspace and the configuration. */
	static void clearKeysFile() throws Exception {
		for (IEclipsePreferences node : new IEclipsePreferences[] {
				InstanceScope.INSTANCE.getNode(JlmPlugin.PLUGIN_ID),
				ConfigurationScope.INSTANCE.getNode(JlmPlugin.PLUGIN_ID) }) {
			node.remove("KeysFile");
			// flush writes the removal to the backing store, so later reads of the scope's file
			// see it too.
			node.flush();
		}
	}
}
