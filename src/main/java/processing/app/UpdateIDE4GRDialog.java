/*
 * Progress window for the update download, updated from another thread, which is why its flags are
 * volatile. Once the archive is complete, standbyInstall reveals Install. Install unzips the
 * archive in the download folder, launches the update script and exits the program. Before
 * standby, Cancel only raises a flag for the download to read; after standby, it deletes the
 * downloaded files and hides the window.
 */
package processing.app;

import java.awt.Frame;
import java.awt.GridLayout;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Shows the download of the update with its progress, and installs it once it is complete.
 */
public class UpdateIDE4GRDialog extends JDialog {
	private JLabel messageLabel = new JLabel(" ");
	JProgressBar progressBar = new JProgressBar();
	private JLabel rateLabel = new JLabel(" ");
	private JButton installButton = new JButton(I18n.__("Install"));
	/**
	 * Cancel never hides the window while downloading; the code reading this flag must react and
	 * close it.
	 */
	private volatile boolean isCanceled = false;
	private volatile boolean isStandby = false;

	public UpdateIDE4GRDialog(Frame owner, boolean modal) {
		super(owner, I18n.__("Check Update"), modal);
		JButton cancelButton = new JButton(I18n.__("Cancel"));
		cancelButton.addActionListener(e -> {
			if (isStandby) {
				discard();
			} else {
				isCanceled = true;
			}
		});
		installButton.addActionListener(e -> install());
		installButton.setVisible(false);
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(installButton);
		buttonPanel.add(cancelButton);
		setLayout(new GridLayout(0, 1));
		add(messageLabel);
		add(progressBar);
		add(rateLabel);
		add(buttonPanel);
		// The title bar's close button is ignored, so the download is never left behind without
		// Cancel or Install handling it.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setSize(400, 180);
		setLocationRelativeTo(null);
	}

	public void setMessage(String message) {
		messageLabel.setText(message);
	}

	public void createProgressBar(int min, int max) {
		progressBar.setMinimum(min);
		progressBar.setMaximum(max);
		progressBar.setValue(min);
	}

	public void setProgressBarValue(int value) {
		progressBar.setValue(value);
	}

	public void setRateLabel(String rate) {
		rateLabel.setText(rate);
	}

	public boolean isCanceled() {
		return isCanceled;
	}

	public void standbyInstall() {
		isStandby = true;
		messageLabel.setText(I18n.__("Download complete. Install the update?"));
		installButton.setVisible(true);
	}

	private void install() {
		String dir = UpdateIDE4GR.getDownloadDir();
		try {
			// The -o option overwrites files from an earlier extraction and -q keeps unzip quiet.
			// A nonzero exit is treated like an I/O failure, so a broken archive also ends in
			// E002008 and a discarded download.
			if (new ProcessBuilder("unzip", "-oq", dir + UpdateIDE4GR.DOWNLOAD_IDE4GR_APP_ZIP, "-d", dir).start().waitFor() != 0) {
				throw new IOException();
			}
		} catch (IOException | InterruptedException e) {
			UpdateIDE4GR.showErrorDialog(UpdateIDE4GR.E002008_MESSAGE, "E002008");
			discard();
			return;
		}
		try {
			// The script is started with PID as its argument and is not waited for, so it keeps
			// running after the exit below.
			new ProcessBuilder("/bin/sh", dir + UpdateIDE4GR.DOWNLOAD_UPDATE_SH, UpdateIDE4GR.PID).start();
		} catch (IOException e) {
			UpdateIDE4GR.showErrorDialog(UpdateIDE4GR.E002007_MESSAGE, "E002007");
			discard();
			return;
		}
		System.exit(0);
	}

	private void discard() {
		UpdateIDE4GR.deleteDownloadFiles();
		setVisible(false);
	}
}
