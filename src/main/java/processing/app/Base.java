/*
 * Builds the main window for a sketch folder, where cloud imports are written. Its Sketch menu
 * opens the import dialog and its Help menu runs an update check that reports every outcome. The
 * check main starts with false stays silent unless a newer version is offered.
 */
package processing.app;

import java.io.File;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * Start of the program: the main window with its menu, the sketch folder and the update check at start.
 */
public class Base {
	public static final double VERSION = 1.0;

	File sketchFolder;
	JFrame frame;

	public Base(File sketchFolder) {
		this.sketchFolder = sketchFolder;
		frame = new JFrame(I18n.__("IDE for GR") + " - " + sketchFolder.getAbsolutePath());
		JMenuBar menuBar = new JMenuBar();
		JMenu sketchMenu = new JMenu(I18n.__("Sketch"));
		JMenuItem importItem = new JMenuItem(I18n.__("Import from Cloud..."));
		importItem.addActionListener(e -> new SketchImportDialog(this).setVisible(true));
		sketchMenu.add(importItem);
		menuBar.add(sketchMenu);
		JMenu helpMenu = new JMenu(I18n.__("Help"));
		JMenuItem updateItem = new JMenuItem(I18n.__("Check Update"));
		updateItem.addActionListener(e -> new UpdateIDE4GR(this, true));
		helpMenu.add(updateItem);
		menuBar.add(helpMenu);
		frame.setJMenuBar(menuBar);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(640, 400);
		frame.setVisible(true);
	}

	public static void main(String[] args) {
		// A LibraryDirectory set beforehand, as the tests do, is kept; otherwise it becomes the
		// Library folder in the user's home.
		if (System.getProperty("LibraryDirectory") == null) {
			System.setProperty("LibraryDirectory", System.getProperty("user.home") + "/Library");
		}
		// Without an argument the sketch folder is the working directory.
		Base base = new Base(new File(args.length > 0 ? args[0] : "."));
		new UpdateIDE4GR(base, false);
	}
}
