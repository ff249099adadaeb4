/*
 * Checks a version file on the update server and, if the user agrees, downloads the update script
 * and the zipped application into a cache folder under the directory named by the LibraryDirectory
 * system property. The constructor does all the work: it fetches and parses the version JSON,
 * compares the result with Base.VERSION, and then either asks to update, reports that the IDE is
 * current, or stays silent. execUpdate shows a progress dialog and runs the two downloads in order
 * on a worker thread; the dialog's standbyInstall is reached only if both succeed. Static helpers
 * build the cache paths and delete the downloaded files or the whole vendor cache folder.
 */
package processing.app;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import javax.swing.JOptionPane;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * IDE4GR更新クラス
 */
public class UpdateIDE4GR {
	static Base base;
	// JSON用key
	public static final String JSON_KEY_STRUCTURE = "structure";
	public static final String JSON_KEY_MAC = "mac";
	public static final String JSON_KEY_VER = "ver";
	public static final String JSON_KEY_SIZE = "size";

	// URL
	public static final String URL_IDE_VERSION_JSON = "http://tool-cloud.example/ide4gr/ide_version.json";
	public static final String URL_DOWNLOAD_FILE = "http://tool-cloud.example/ide4gr/mac/";

	// アップデート対象ファイル
	public static final String DOWNLOAD_IDE4GR_APP_ZIP = "/IDE4GR.app.zip";
	public static final String DOWNLOAD_IDE4GR_APP = "/IDE4GR.app";
	public static final String DOWNLOAD_UPDATE_SH = "/update.sh";

	// 自プロセスのPID
	public static final String PID = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];

	public static final String E002001_MESSAGE = I18n.__("Failed to access version control file.");
	public static final String E002002_MESSAGE = I18n.__("Failed to get version information.");
	public static final String E002003_MESSAGE = I18n.__("Failed to connect to the update server.");
	public static final String E002004_MESSAGE = I18n.__("Unexpected response was received from the update server.\nStop the update process.");
	public static final String E002005_MESSAGE = I18n.__("Failed to generate download destination.");
	public static final String E002006_MESSAGE = I18n.__("Could not download.");
	public static final String E002007_MESSAGE = I18n.__("Failed update.");
	public static final String E002008_MESSAGE = I18n.__("Failed to unzip file.");

	public static final String W002001_MESSAGE = I18n.__("Download canceled.");

	static final String CACHE_DIR_NAME = "/Caches";
	static final String RENESAS_DIR_NAME = "/Example Vendor";
	static final String IDE4GR_DIR_NAME = "/IDE for GR";
	static final String DEBUG_LIBRARY_DIR = "/Users/developer/Library/";


    static void traceMessage(String message) {
        System.out.println(message);
    }

    private void showUnNeedUpdate() {
		JOptionPane.showMessageDialog(new Frame(), I18n.__("Your IDE for GR is the latest version."), I18n.__("Check Update"), JOptionPane.INFORMATION_MESSAGE);
    }

    public static void showErrorDialog(String message, String errCode) {
		JOptionPane.showMessageDialog(new Frame(), message, errCode, JOptionPane.ERROR_MESSAGE);
    }
    
    public static void showWarningDialog(String message, String warnCode) {
		JOptionPane.showMessageDialog(new Frame(), message, warnCode, JOptionPane.WARNING_MESSAGE);
    }

    /**
     * コンストラクタ
     * @param base Base
     */
	public UpdateIDE4GR(Base base, boolean isFromHelpMenu) {
		UpdateIDE4GR.base = base;

		try {
				// アップデート対象JSONファイルの読み込み
				String versionInfoStr = getVersionInfo(URL_IDE_VERSION_JSON);
				// isFromHelpMenu decides whether failures and the up-to-date notice are shown. A
				// check not started from the Help menu says nothing unless an update is available.
				Double latestVersion = getLatestVersion(versionInfoStr, isFromHelpMenu);

				// Zero means no version entry was found. getLatestVersion has already shown
				// E002002 when asked to, so nothing more is reported here.
				if (latestVersion == 0) {
					return;
				}
		    	// アップデートが必要か判定

				if (latestVersion > Base.VERSION) {
					// 更新依頼
		    		requestUpdate();
				} else if(isFromHelpMenu){
					// アップデート不要
			    	showUnNeedUpdate();
		    	}

		} catch (Exception e) {
			// Covers network failures and parse errors, including a ver string that is not a
			// number.
			if(isFromHelpMenu){
				// E002001:ファイル取得失敗
				showErrorDialog(E002001_MESSAGE + "\n" + e.getMessage(), "E002001");
			}
		}

    }

	/**
	 * Uses only the first structure element that contains a "mac" array, and within it the last
	 * entry with a "ver" wins. For example, [{ver:"1.05"},{ver:"1.07"}] yields 1.07, and the loop
	 * stops after that element even if it held no version.
	 */
	private Double getLatestVersion(String versionInfoStr, boolean isDisplay) throws Exception {
		Double version = 0.0;
		JSONObject jo = JSONObject.fromObject(versionInfoStr);
		boolean isSetVersion = false;

		if (jo.containsKey(JSON_KEY_STRUCTURE)) {
			JSONArray array_structure = jo.getJSONArray(JSON_KEY_STRUCTURE);
			for (Iterator iterator_structure = array_structure.iterator(); iterator_structure.hasNext();) {
				JSONObject unit = (JSONObject)iterator_structure.next();
				if (unit.containsKey(JSON_KEY_MAC)) {
					JSONArray array_mac = unit.getJSONArray(JSON_KEY_MAC);
					for (Iterator iterator_mac = array_mac.iterator(); iterator_mac.hasNext();) {
						JSONObject info = (JSONObject)iterator_mac.next();
						if (info.containsKey(JSON_KEY_VER)) {
							String ver = info.getString(JSON_KEY_VER);
							version = Double.valueOf(ver);
							isSetVersion = true;
						}
					}
					break;
				}
			}
		}

		if (!isSetVersion) {
			if(isDisplay){
				showErrorDialog(E002002_MESSAGE, "E002002");
			}
		}
		return version;
	}

    public static String getVersionInfo(String url) throws IOException {
		return getString(url, "");
	}

    /**
     * Connect and read each time out after five seconds. A non-200 status gives back an empty
     * string rather than throwing.
     */
    private static String getString(String url, String crlf) throws IOException {
		StringBuilder result = new StringBuilder();
		URL targetUrl = new URL(url);
		HttpURLConnection connection = (HttpURLConnection)targetUrl.openConnection();

		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);

		connection.setRequestMethod("GET");
		if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = reader.readLine()) != null) {
					result.append(line).append(crlf);
				}
			}
		}
		return result.toString();
	}
	/**
	 * アップデートを依頼
	 */
    private void requestUpdate() {
    	// メッセージ
		String prompt = I18n.__("There is a new version of IDE for GR.\n")
						+ I18n.__("When you start updating, unsaved sketches are discarded.\n")
						+ I18n.__("Are you sure you want to start the update?");

		// YES_OPTION is 0, which matches the index of "Yes" in options, so choosing it starts the
		// update. Closing the dialog returns a negative value and does nothing.
		Object[] options = { "Yes", "No" };
		int result = JOptionPane.showOptionDialog(new Frame()
										, prompt
										, I18n.__("Check Update")
										, JOptionPane.YES_NO_OPTION
										, JOptionPane.QUESTION_MESSAGE
										, null
										, options
										, options[0]);

		if(result == JOptionPane.YES_OPTION) {
    		// アップデートを実施
    		execUpdate();
    	}
    }


    private void execUpdate() {
    	final UpdateIDE4GRDialog dialog = new UpdateIDE4GRDialog(null,true);
		// The cache folders must exist before the worker starts, since downloadData writes
		// straight into them.
		if (createDownloadDir()) {
			Thread thread = new Thread() {
				public void run() {
					dialog.setMessage(I18n.__("downloading update.sh"));
					// A failed script download skips the zip entirely. Either failure only hides
					// the dialog, because downloadData has already shown its own error or warning.
					boolean ret = downloadData(dialog, "update.sh", "update.sh");
					if (ret){
						dialog.setMessage(I18n.__("downloading IDE4GR.app.zip"));
						ret = downloadData(dialog, "IDE4GR.app.zip", "IDE4GR.app.zip");
						if (ret){
							dialog.standbyInstall();			//ダウンロード完了。確認画面を開く準備が 設定されてる
						}else{
							dialog.setVisible(false);
						}
					}else{
						dialog.setVisible(false);
					}
				}
			};

			// ダイアログが開いてからダウンロードを開始する（先に閉じられないように）
			dialog.addWindowListener(new WindowAdapter() {
				public void windowOpened(WindowEvent e) {
					thread.start();
				}
			});

			// ダウンロード中のステート
			dialog.setVisible(true);
			// join makes execUpdate return only after the worker has finished writing, whatever
			// point setVisible returned at.
			try {
				thread.join();
			}catch(InterruptedException e){
				e.printStackTrace();
			}
		}else {
			// E002005:ダウンロード先の作成失敗
			showErrorDialog(E002005_MESSAGE, "E002005");
		}
	}

	/**
	 * データのダウンロード
	 * @param src ダウンロード元のファイル名
	 * @param dst 保存先のファイル名
	 */
	private boolean downloadData(UpdateIDE4GRDialog dialog, String src, String dst)
	{
		String dir = getDownloadDir();
		String downloadFileName = dir + "/" + dst;
		String downloadUrl =  getDownloadUrl(src);
		URL url;
		try {
			url = new URL(downloadUrl);
			HttpURLConnection connection = null;
			try{
				connection = (HttpURLConnection)url.openConnection();

				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				connection.setRequestMethod("GET");

				// The content length is read before the status check. A value of -1 (no length
				// header) is treated as an unexpected response, because both the progress bar and
				// the completeness check need the full size.
				int fileSize = connection.getContentLength();

				if (fileSize < 0) {
					traceMessage("Failed connection.getContentLength");
					traceMessage("downloadUrl: " + downloadUrl);
					traceMessage("fileSize: " + fileSize);
					showErrorDialog(E002004_MESSAGE, "E002004");
					return false;
				}
				//プログレスバー初期化
				dialog.createProgressBar(0, fileSize);

			  	int code = connection.getResponseCode();

			  	if (code == HttpURLConnection.HTTP_OK) {

			    	InputStream isr = connection.getInputStream();
			    	BufferedInputStream bistr = new BufferedInputStream(isr);

					File outputFile = new File(downloadFileName);
					FileOutputStream fos = new FileOutputStream(outputFile);
					BufferedOutputStream bos = new BufferedOutputStream(fos);

					byte [] buf = new byte[1024];
					int total = 0;
					int len = 0;
					boolean isCanceled = false;
					try {
						while((len = bistr.read(buf)) != -1){
							// Cancellation is checked after each read but before the write, so the
							// chunk just read is dropped; the partial file is then removed along
							// with the folder below.
							if (dialog.isCanceled()) {
								isCanceled = true;
								break;
							}
							bos.write(buf, 0, len);
							total += len;
							dialog.setProgressBarValue(total);
							dialog.setRateLabel(total + " / " + fileSize + " byte");
						}
					} finally {
						bos.close();
						bistr.close();
					}

					if (isCanceled) {
						// ダウンロード中断時のエラーメッセージ
						showWarningDialog(W002001_MESSAGE,"W002001");
						// 空のディレクトリを削除
						deleteDownloadDirectory();
						return false;
					} else if (total < fileSize) {
						// E002006:ダウンロード未完了
						showErrorDialog(E002006_MESSAGE, "E002006");
						return false;
					}
					return true;
				} else {
					// E002004:ダウンロードエラー
					showErrorDialog(E002004_MESSAGE + "\nHTTP Status-Code: " + code, "E002004");
					// 空のディレクトリを削除
					deleteDownloadDirectory();
					return false;
				}
			} catch (IOException e) {
				// E002003:接続失敗
				showErrorDialog(E002003_MESSAGE + "\n" + e.getMessage(), "E002003");
				// 空のディレクトリを削除
				deleteDownloadDirectory();
				return false;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		} catch (IOException e) {
			traceMessage("Message: " + e.getMessage());
			return false;
		}
	}
	private String getDownloadUrl(String file)
	{
		return URL_DOWNLOAD_FILE + file;
	}

	public static String getDownloadDir()
	{
		String libraryDir = System.getProperty("LibraryDirectory");
		return libraryDir + CACHE_DIR_NAME + RENESAS_DIR_NAME + IDE4GR_DIR_NAME;
	}

	/**
	 * Both paths hang off the LibraryDirectory property. This one is one level above
	 * getDownloadDir, so deleting it also removes the download folder.
	 */
	public static String getDeleteDir()
	{
		String libraryDir = System.getProperty("LibraryDirectory");
		return libraryDir + CACHE_DIR_NAME + RENESAS_DIR_NAME;
	}

	/**
	 * The Library and Caches folders must already exist. Only the vendor and IDE folders are
	 * created, one level at a time with mkdir, and the method returns false at the first step that
	 * fails.
	 */
	private boolean createDownloadDir()
	{
		String libraryDir = System.getProperty("LibraryDirectory");

		File librarydir = new File(libraryDir);
		if (!librarydir.exists()) {
			return false;
		}

		String cachesDir = librarydir + CACHE_DIR_NAME;
		File cachesdir = new File(cachesDir);
		if (!cachesdir.exists()) {
			return false;
		}

		String renesasDir = cachesDir + RENESAS_DIR_NAME;
		File renesasdir = new File(renesasDir);
		if (!renesasdir.exists()) {
			if(!renesasdir.mkdir()){
				return false;
			}
		}
		String downloadDir = renesasDir + IDE4GR_DIR_NAME;
		File downloaddir = new File(downloadDir);
		if (!downloaddir.exists()) {
			if(!downloaddir.mkdir()){
				return false;
			}
		}

		return true;
	}

	/**
	 * Removes the three known download results, including an unpacked app folder, but leaves the
	 * download folder itself in place.
	 */
	public static void deleteDownloadFiles() {
		String downloadDir = getDownloadDir();
		deleteDirectory(downloadDir + DOWNLOAD_IDE4GR_APP_ZIP);
		deleteDirectory(downloadDir + DOWNLOAD_IDE4GR_APP);
		deleteDirectory(downloadDir + DOWNLOAD_UPDATE_SH);
	}

	public static void deleteDownloadDirectory() {
		String deleteDir = getDeleteDir();
		deleteDirectory(deleteDir);
	}

	public static void deleteDirectory(String dirPath) {
		File file = new File(dirPath);
		recursiveDeleteFile(file);
	}

	/**
	 * Children are deleted before their directory because File.delete fails on a non-empty
	 * directory. A path that does not exist is ignored.
	 */
	private static void recursiveDeleteFile(File file){
		if (!file.exists()) {
		    return;
		}
		if (file.isDirectory()) {
		    for (File child : file.listFiles()) {
		        recursiveDeleteFile(child);
		    }
		}
		file.delete();
	}
}
