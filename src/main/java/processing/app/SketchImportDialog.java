/*
 * Dialog that takes an API key and hands each request to a new SketchImportThread. A request is
 * either the key's file list or one chosen file, and the thread carries its request code, the key
 * and, for imports, the selected entry. importCallback receives the thread and moves onto the
 * Swing event thread before touching the list, the label or the sketch folder.
 */
package processing.app;

import java.awt.BorderLayout;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Lists the sketch files of the cloud projects of an API key and imports one into the sketch folder.
 */
public class SketchImportDialog extends JDialog {
	private Base base;
	JTextField apiKeyField = new JTextField(24);
	JList<String> fileList = new JList<String>();
	JLabel statusLabel = new JLabel(" ");

	public SketchImportDialog(Base base) {
		super(base.frame, I18n.__("Import from Cloud"));
		this.base = base;
		JButton listButton = new JButton(I18n.__("List Files"));
		listButton.addActionListener(e -> new SketchImportThread(SketchImportUtility.CODE_GET_PROJECT_INFO, this, apiKeyField.getText(), null).start());
		JButton importButton = new JButton(I18n.__("Import"));
		importButton.addActionListener(e -> {
			String selectedItem = fileList.getSelectedValue();
			// With nothing selected no request is made.
			if (selectedItem != null) {
				new SketchImportThread(SketchImportUtility.CODE_GET_IMPORT_FILE, this, apiKeyField.getText(), selectedItem).start();
			}
		});
		JPanel keyPanel = new JPanel();
		keyPanel.add(new JLabel(I18n.__("API key")));
		keyPanel.add(apiKeyField);
		keyPanel.add(listButton);
		JPanel importPanel = new JPanel(new BorderLayout());
		importPanel.add(statusLabel, BorderLayout.CENTER);
		importPanel.add(importButton, BorderLayout.EAST);
		add(keyPanel, BorderLayout.NORTH);
		add(new JScrollPane(fileList), BorderLayout.CENTER);
		add(importPanel, BorderLayout.SOUTH);
		setSize(480, 320);
		setLocationRelativeTo(base.frame);
	}

	public void importCallback(SketchImportThread thread) {
		SwingUtilities.invokeLater(() -> {
			try {
				if (!thread.getSuccess()) {
					// A failed request rethrows the thread's exception, so the catch below shows
					// its message in an error box; the tests expect texts with 403 or Connection
					// refused there.
					throw thread.getException();
				}
				if (thread.getCode() == SketchImportUtility.CODE_GET_PROJECT_INFO) {
					String[] items = thread.getDisplayItems();
					// A null list is shown as empty, and an empty list shows the No files message.
					fileList.setListData(items == null ? new String[0] : items);
					statusLabel.setText(fileList.getModel().getSize() == 0 ? I18n.__("No files were found.") : " ");
				} else {
					// Only the file name is kept, so an entry /led strip/fade in.c is written as
					// fade in.c directly in the sketch folder, and an existing file of that name
					// is overwritten.
					Files.write(base.sketchFolder.toPath().resolve(thread.getFileName()), thread.getFile().getBytes(StandardCharsets.UTF_8));
					statusLabel.setText(I18n.__("Imported ") + thread.getFileName());
				}
			} catch (Exception e) {
				JOptionPane.showMessageDialog(this, e.getMessage(), I18n.__("Import from Cloud"), JOptionPane.ERROR_MESSAGE);
			}
		});
	}
}
