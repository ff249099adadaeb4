/*
 * Tests the update check, download and install against the server. The served files live in a
 * class-wide temporary folder and are replaced per test through serve. Each test gets a fresh
 * Library folder holding Caches. Checks start either from the Help menu or through Base.main on a
 * daemon thread. update answers Yes to the offer and returns the progress window, and downloaded
 * further waits until Install shows.
 */
package processing.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.Permission;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdateIDE4GRTest extends CloudTestCase {
	static final Path APP_ZIP = Paths.get("stubs/data/ide4gr/mac/IDE4GR.app.zip");
	@ClassRule
	public static TemporaryFolder cloud = new TemporaryFolder();
	static Path served;
	Path library;

	@BeforeClass
	public static void start() throws Exception {
		served = cloud.getRoot().toPath();
		Files.createDirectories(served.resolve("ide4gr/mac"));
		// The update script is copied once for the class; the version file and the archive change
		// per test.
		Files.copy(Paths.get("stubs/data/ide4gr/mac/update.sh"), served.resolve("ide4gr/mac/update.sh"));
		startServer(served.toString());
	}

	@Before
	public void createLibrary() throws Exception {
		library = temp.newFolder("Library").toPath();
		Files.createDirectory(library.resolve("Caches"));
		// Gives the program a fresh Library folder; Caches is created so downloads have a place,
		// and one test deletes it to provoke E002005.
		System.setProperty("LibraryDirectory", library.toString());
	}

	static void serve(String version, Path zip) throws Exception {
		// The argument is spliced into the version record, so "ver":"1.1" serves version 1.1,
		// while an empty string serves a record without a version, which the program reports as
		// E002002.
		Files.write(served.resolve("ide4gr/ide_version.json"), ("{\"structure\":[{\"mac\":[{" + version + "}]}]}").getBytes());
		Files.copy(zip, served.resolve("ide4gr/mac/IDE4GR.app.zip"), StandardCopyOption.REPLACE_EXISTING);
	}

	void checkUpdate() {
		click(new Base(temp.getRoot()).frame.getJMenuBar(), "Check Update");
	}

	UpdateIDE4GRDialog update() throws Exception {
		checkUpdate();
		answer("Check Update", "Yes");
		return window(UpdateIDE4GRDialog.class, null);
	}

	UpdateIDE4GRDialog downloaded() throws Exception {
		UpdateIDE4GRDialog dialog = update();
		waitFor(() -> button(dialog, "Install").isShowing());
		return dialog;
	}

	Thread startUp() {
		// A daemon thread cannot hold the test JVM open if main never returns.
		Thread thread = new Thread(() -> Base.main(new String[] {temp.getRoot().toString()}));
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	void startUpShowsNothing() throws Exception {
		Thread thread = startUp();
		// The start-up check counts as silent when main returns within ten seconds.
		thread.join(10000);
		assertFalse(thread.isAlive());
	}

	String[] downloadedFiles() {
		return Paths.get(UpdateIDE4GR.getDownloadDir()).toFile().list();
	}

	@Test
	public void downloadsANewerVersionWithProgressAndInstallsIt() throws Exception {
		serve("\"ver\":\"1.1\"", APP_ZIP);
		UpdateIDE4GRDialog dialog = downloaded();
		// Both the maximum and the final value equal the archive's byte count, so progress is
		// counted in bytes.
		assertEquals(Files.size(APP_ZIP), dialog.progressBar.getMaximum());
		assertEquals(Files.size(APP_ZIP), dialog.progressBar.getValue());
		int[] exitStatus = {-1};
		// Allows everything but System.exit, whose status it records before refusing it. This lets
		// install's exit be seen without ending the test JVM; finally removes the manager again.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission permission) {
			}

			public void checkExit(int status) {
				exitStatus[0] = status;
				throw new SecurityException("the test JVM stays");
			}
		});
		try {
			click(dialog, "Install");
			waitFor(() -> exitStatus[0] == 0);
		} finally {
			System.setSecurityManager(null);
		}
		assertTrue(Files.exists(Paths.get(UpdateIDE4GR.getDownloadDir(), "IDE4GR.app/Contents/version.txt")));
		// The update script is found among this JVM's child processes by its PID argument. It is
		// checked to have got the download folder's update.sh and PID, and is then killed.
		ProcessHandle script = ProcessHandle.current().children()
				.filter(process -> Arrays.asList(process.info().arguments().orElse(new String[0])).contains(UpdateIDE4GR.PID)).findFirst().get();
		assertEquals(Arrays.asList(UpdateIDE4GR.getDownloadDir() + "/update.sh", UpdateIDE4GR.PID), Arrays.asList(script.info().arguments().get()));
		script.destroy();
	}

	@Test
	public void checkTellsOfTheLatestVersionAMissingVersionAndAnUnreachableServerWhereTheStartUpCheckIsSilent() throws Exception {
		serve("\"ver\":\"1.0\"", APP_ZIP);
		checkUpdate();
		assertEquals("Your IDE for GR is the latest version.", answer("Check Update", "OK"));
		startUpShowsNothing();
		serve("", APP_ZIP);
		checkUpdate();
		assertEquals(UpdateIDE4GR.E002002_MESSAGE, answer("E002002", "OK"));
		// With the proxy on port 1 the menu check reports E002001, while the start-up check stays
		// silent.
		System.setProperty("http.proxyPort", "1");
		checkUpdate();
		assertTrue(answer("E002001", "OK").startsWith(UpdateIDE4GR.E002001_MESSAGE));
		startUpShowsNothing();
		System.setProperty("http.proxyPort", port);
		serve("\"ver\":\"1.1\"", APP_ZIP);
		// Clearing LibraryDirectory lets main set its default, and a newer version makes even the
		// start-up check offer the update.
		System.clearProperty("LibraryDirectory");
		startUp();
		answer("Check Update", "No");
		assertEquals(System.getProperty("user.home") + "/Library", System.getProperty("LibraryDirectory"));
	}

	@Test
	public void cancelDuringOrAfterTheDownloadRemovesIt() throws Exception {
		serve("\"ver\":\"1.1\"", APP_ZIP);
		UpdateIDE4GRDialog dialog = downloaded();
		click(dialog, "Cancel");
		waitFor(() -> !dialog.isShowing());
		assertArrayEquals(new String[0], downloadedFiles());
		try (RandomAccessFile large = new RandomAccessFile(served.resolve("ide4gr/mac/IDE4GR.app.zip").toFile(), "rw")) {
			// Growing the served archive to 1 << 28 bytes, 256 MiB, keeps the download running
			// long enough to cancel it midway.
			large.setLength(1 << 28);
		}
		UpdateIDE4GRDialog downloading = update();
		waitFor(() -> downloading.progressBar.getMaximum() == 1 << 28);
		click(downloading, "Cancel");
		assertEquals(UpdateIDE4GR.W002001_MESSAGE, answer("W002001", "OK"));
		waitFor(() -> !downloading.isShowing());
		assertFalse(Files.exists(library.resolve("Caches/Example Vendor")));
	}

	@Test
	public void failuresToCreateTheDownloadFolderOrToUnzipAreReported() throws Exception {
		Path broken = temp.newFile().toPath();
		Files.write(broken, "not a zip".getBytes());
		serve("\"ver\":\"1.1\"", broken);
		// Without Caches the download folder cannot be created, which is reported as E002005 after
		// Yes.
		Files.delete(library.resolve("Caches"));
		checkUpdate();
		answer("Check Update", "Yes");
		assertEquals(UpdateIDE4GR.E002005_MESSAGE, answer("E002005", "OK"));
		Files.createDirectory(library.resolve("Caches"));
		UpdateIDE4GRDialog dialog = downloaded();
		click(dialog, "Install");
		// The served file is not a zip, so unzip fails, E002008 is shown and the download is
		// discarded.
		assertEquals(UpdateIDE4GR.E002008_MESSAGE, answer("E002008", "OK"));
		waitFor(() -> !dialog.isShowing());
		assertArrayEquals(new String[0], downloadedFiles());
	}
}
