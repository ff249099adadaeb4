/*
 * Runs one cloud sketch-import request off the calling thread and reports back through the
 * dialog's importCallback, which reads the outcome from this object's getters. The code given at
 * construction picks the job: either listing every project's C/C++ files as "/project/file"
 * display paths, or fetching the text of one such path. The result, the success flag and any
 * caught exception are all set before the callback runs, and the callback runs even when the
 * request fails.
 */
package processing.app;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class SketchImportThread extends Thread {
	private int code;
	private SketchImportDialog dialog;
	private String apiKey;
	private String target;
	private String[] displayItems;
	private String fileName;
	private String file;
	private Boolean isSuccess;
	private Exception exception;

	protected int getCode() {
		return code;
	}
	
	protected String getFileName() {
		return fileName;
	}
	
	protected String getFile() {
		return file;
	}
	
	protected String[] getDisplayItems() {
		return displayItems;
	}

	protected Boolean getSuccess() {
		return isSuccess;
	}
	
	protected Exception getException() {
		return exception;
	}
	
	public SketchImportThread(int code, SketchImportDialog dialog, String apiKey, String target) {
		this.code = code;
		this.dialog = dialog;
		this.apiKey = apiKey;
		this.target = target;
	}
	
	@Override
	public void run() {
		try {
			// Cleared first, so a failure reaches the callback as unsuccessful. That covers an
			// exception thrown in either branch and a code that matches neither branch.
			isSuccess = false;
			if (code == SketchImportUtility.CODE_GET_PROJECT_INFO) {
				displayItems = null;
				String projectInfo = SketchImportUtility.getProjectInfo(apiKey);
				if ((projectInfo != null) && (0 < projectInfo.length())) {
					JSONObject json = JSONObject.fromObject(projectInfo);
					displayItems = getDisplayItems(apiKey, json);
				}
				isSuccess = true;
			} else if (code == SketchImportUtility.CODE_GET_IMPORT_FILE) {
				String projectName = getProjectName(target);
				fileName = getFileName(target);
				file = SketchImportUtility.getFile(apiKey, projectName, SketchImportUtility.PATH_SEPARATOR, fileName);
				isSuccess = true;
			}
		} catch (Exception ex) {
			exception = ex;
		} finally {
			dialog.importCallback(this);
		}
	}
	
	/**
	 * Each top-level key is expected to map to an array of project objects. Every object with a
	 * name costs one file-list request at the project root, so a key holding three projects issues
	 * three calls.
	 */
	private String[] getDisplayItems(String apiKey, JSONObject object) throws IOException {
		ArrayList<String> itemList = new ArrayList<String>();
		Iterator iterator = object.keys();
		while (iterator.hasNext()) {
			JSONArray array = object.getJSONArray((String)iterator.next());
			for (int count = 0; count < array.size(); count++) {
				JSONObject jsonObject = array.getJSONObject(count);
				if (jsonObject.containsKey(SketchImportUtility.JSON_KEY_NAME)) {
					String project = jsonObject.getString(SketchImportUtility.JSON_KEY_NAME);
					for (String name : SketchImportUtility.getProjectFiles(apiKey, project, SketchImportUtility.PATH_SEPARATOR)) {
						itemList.add(SketchImportUtility.PATH_SEPARATOR + project + SketchImportUtility.PATH_SEPARATOR + name);
					}
				}
			}
		}
		return itemList.toArray(new String[itemList.size()]);
	}
	
	private String getProjectName(String target) {
		// Searching from index 1 skips the leading separator: "/proj/main.cpp" gives index 5 and
		// the project name "proj".
		int index = target.indexOf(SketchImportUtility.PATH_SEPARATOR, 1);
		return target.substring(1, index);
	}
	
	private String getFileName(String target) {
		int index = target.lastIndexOf(SketchImportUtility.PATH_SEPARATOR);
		return target.substring(index + 1, target.length());
	}
}
