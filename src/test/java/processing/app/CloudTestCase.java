/*
 * Base class for the GUI tests. It starts the server from stubs/ToolCloudServer.java in a child
 * JVM and makes it the HTTP proxy, so every request the program makes lands there. Its helpers
 * poll until a window shows, find windows by exact class and title, press buttons on the event
 * thread and read option pane messages.
 */
package processing.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the stand-in cloud server from stubs/ as the tests' peer, and finds, reads and clicks the program's windows.
 */
public abstract class CloudTestCase {
	static Process server;
	static String port;

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	static void startServer(String dataDir) throws IOException {
		// Port 0 lets the server take a free port, which it prints as its first line; readLine
		// blocks until that line arrives.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ToolCloudServer.java", "0", dataDir)
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		port = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		// JDK http connections go through this proxy whatever host they name.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	@After
	public void closeWindows() {
		// Some tests point the proxy at port 1 to force Connection refused; this restores the real
		// port before the next test.
		System.setProperty("http.proxyPort", port);
		for (Window window : Window.getWindows()) {
			window.dispose();
		}
	}

	static <T> T waitFor(Supplier<T> condition) throws InterruptedException {
		// Polls every 20 ms for at most 1000 tries, about 20 seconds. A result counts once it is
		// neither null nor Boolean.FALSE, so the same helper serves boolean conditions and
		// lookups.
		for (int count = 0; count < 1000; count++) {
			T result = condition.get();
			if (result != null && !Boolean.FALSE.equals(result)) {
				return result;
			}
			Thread.sleep(20);
		}
		fail("timed out");
		return null;
	}

	@SuppressWarnings("unchecked")
	static <T extends Window> T window(Class<T> type, String title) throws InterruptedException {
		return waitFor(() -> {
			for (Window window : Window.getWindows()) {
				// The class must match exactly, so asking for JDialog never returns a
				// SketchImportDialog. A title is read by casting to JDialog, so only dialogs may
				// be looked up by title.
				if (window.isShowing() && window.getClass() == type && (title == null || title.equals(((JDialog) window).getTitle()))) {
					return (T) window;
				}
			}
			return null;
		});
	}

	/** Waits for the option pane titled title, clicks its button, waits for it to close and returns its message. */
	static String answer(String title, String button) throws InterruptedException {
		JDialog dialog = window(JDialog.class, title);
		// The option pane is the first component of its dialog's content pane, and a null message
		// comes back as the text null.
		String message = String.valueOf(((JOptionPane) dialog.getContentPane().getComponent(0)).getMessage());
		click(dialog, button);
		waitFor(() -> !dialog.isShowing());
		return message;
	}

	static void click(Container container, String text) {
		AbstractButton button = button(container, text);
		assertNotNull(text, button);
		// Queued rather than run directly, so a click that opens a modal dialog cannot block the
		// test thread; callers wait for its effects themselves.
		SwingUtilities.invokeLater(button::doClick);
	}

	static AbstractButton button(Container container, String text) {
		// Searches depth first; a JMenu keeps its items in its popup, so they are read through
		// getMenuComponents.
		for (Component child : container instanceof JMenu ? ((JMenu) container).getMenuComponents() : container.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
				return (AbstractButton) child;
			}
			AbstractButton button = child instanceof Container ? button((Container) child, text) : null;
			if (button != null) {
				return button;
			}
		}
		return null;
	}
}
