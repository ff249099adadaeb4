/*
 * Drives the cloud import dialog against a server serving stubs/data. It lists the files for key
 * demo-key and imports one into a temporary sketch folder. It also checks the error boxes for an
 * unknown key and for a refused connection.
 */
package processing.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class SketchImportTest extends CloudTestCase {
	@BeforeClass
	public static void start() throws Exception {
		startServer("stubs/data");
	}

	SketchImportDialog open() throws Exception {
		// Each test opens a new main window on its own temporary folder, then waits for the dialog
		// to show.
		click(new Base(temp.getRoot()).frame.getJMenuBar(), "Import from Cloud...");
		return window(SketchImportDialog.class, null);
	}

	@Test
	public void listsTheSketchFilesOfEveryProjectAndImportsOne() throws Exception {
		SketchImportDialog dialog = open();
		dialog.apiKeyField.setText("demo-key");
		click(dialog, "List Files");
		waitFor(() -> dialog.fileList.getModel().getSize() > 0);
		String[] items = new String[dialog.fileList.getModel().getSize()];
		for (int index = 0; index < items.length; index++) {
			items[index] = dialog.fileList.getModel().getElementAt(index);
		}
		// Entries are project-relative paths from every project of the key, sorted, with spaces
		// kept.
		assertEquals(Arrays.asList("/blink/blink.cpp", "/blink/led.c", "/led strip/fade in.c", "/serial/checksum.c", "/serial/serial.cpp"), Arrays.asList(items));
		dialog.fileList.setSelectedValue("/led strip/fade in.c", false);
		click(dialog, "Import");
		waitFor(() -> dialog.statusLabel.getText().equals("Imported fade in.c"));
		assertEquals(Files.readAllLines(Paths.get("stubs/data/projects/demo-key/led strip/fade in.c")), Files.readAllLines(temp.getRoot().toPath().resolve("fade in.c")));
	}

	@Test
	public void reportsTheErrorOfAnUnknownKeyAndOfAnUnreachableServer() throws Exception {
		SketchImportDialog dialog = open();
		dialog.apiKeyField.setText("unknown-key");
		click(dialog, "List Files");
		assertTrue(answer("Import from Cloud", "OK").contains("403"));
		// Nothing listens on port 1, so the next request fails with Connection refused;
		// closeWindows restores the port afterwards.
		System.setProperty("http.proxyPort", "1");
		click(dialog, "List Files");
		assertTrue(answer("Import from Cloud", "OK").contains("Connection refused"));
	}
}
