/*
 * Wraps the cloud tool's HTTP API for sketch import: three URL templates are filled with
 * URL-encoded arguments and fetched with a plain GET. getProjectInfo returns the raw project-list
 * JSON, getProjectFiles reduces a folder listing to C/C++ source names, and getFile returns one
 * file's text. Any non-200 status surfaces as an IOException carrying the code, so callers handle
 * server errors and transport failures the same way.
 */
package processing.app;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.Iterator;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public final class SketchImportUtility {
	private static final String FORMAT_GET_PROJECT_INFO = "http://tool-cloud.example/system/api/?key=%s&module=projects&action=list";
	private static final String FORMAT_GET_PROJECT_FILE_LIST = "http://tool-cloud.example/system/api/?key=%s&module=structure&action=list&project=%s&path=%s";
	private static final String FORMAT_GET_FILE = "http://tool-cloud.example/system/api/?key=%s&module=object&action=getdata&project=%s&path=%s&name=%s";

	public static final String JSON_KEY_NAME = "name";
	public static final String JSON_KEY_PATH = "path";
	public static final String JSON_KEY_TYPE = "type";
	public static final String JSON_KEY_STRUCTURE = "structure";
	
	/**
	 * Values of the "type" field in a structure listing, compared as strings.
	 */
	public static final String FILE_TYPE_FOLDER = "1";
	public static final String FILE_TYPE_FILE = "2";
	
	public static final String PATH_SEPARATOR = "/";

	public static final int CODE_GET_PROJECT_INFO = 0;
	public static final int CODE_GET_IMPORT_FILE = 1;
	
	/**
	 * Reads the body line by line and appends crlf after each line. Passing "" joins the lines,
	 * which suits JSON replies, while passing the platform line separator keeps a source file's
	 * line breaks.
	 */
	private static String getString(String url, String crlf) throws IOException {
		StringBuilder result = new StringBuilder();
		URL targetUrl = new URL(url);
		HttpURLConnection connection = (HttpURLConnection)targetUrl.openConnection();
		connection.setRequestMethod("GET");
		if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = reader.readLine()) != null) {
					result.append(line).append(crlf);
				}
			}
		} else {
			throw new IOException("HTTP Status-Code: " + connection.getResponseCode());
		}
		return result.toString();
	}
	
	public static String getProjectInfo(String apiKey) throws IOException {
		Formatter formatter = new Formatter();
		formatter.format(FORMAT_GET_PROJECT_INFO, encode(apiKey));
		return SketchImportUtility.getString(formatter.toString(), "");
	}
	
	/**
	 * Keeps only entries whose type is the file value and whose name ends in ".c" or ".cpp", so
	 * "main.cpp" is returned but "main.h" and folders are not. Subfolders are never descended
	 * into, so only files directly under projectPath appear, and entries without a type are
	 * skipped.
	 */
	public static String[] getProjectFiles(String apiKey, String projectName, String projectPath) throws IOException {
		ArrayList<String> result = new ArrayList<String>();
		Formatter formatter = new Formatter();
		formatter.format(FORMAT_GET_PROJECT_FILE_LIST, encode(apiKey), encode(projectName), encode(projectPath));
		String info = SketchImportUtility.getString(formatter.toString(), "");
		if ((info != null) && (0 < info.length())) {
			JSONObject structure = JSONObject.fromObject(info);
			if (structure.containsKey(JSON_KEY_STRUCTURE)) {
				JSONArray array = structure.getJSONArray(JSON_KEY_STRUCTURE);
				for (Iterator it = array.iterator(); it.hasNext();) {
					JSONObject entry = (JSONObject)it.next();
					if (entry.containsKey(JSON_KEY_TYPE)) {
						String type = entry.getString(JSON_KEY_TYPE);
						String name = entry.getString(JSON_KEY_NAME);
						if (type.equals(FILE_TYPE_FILE)) {
							if (name.endsWith(".c") || name.endsWith(".cpp")) {
								result.add(name);
							}
						} else if (type.equals(FILE_TYPE_FOLDER)) {
						}
					}
				}
			}
		}
		
		return result.toArray(new String[result.size()]);
	}
	
	/**
	 * Path and file name are sent as separate parameters; SketchImportThread always passes the
	 * root separator as the path.
	 */
	public static String getFile(String apiKey, String projectName, String path, String fileName) throws IOException {
		Formatter formatter = new Formatter();
		formatter.format(FORMAT_GET_FILE, encode(apiKey), encode(projectName), encode(path), encode(fileName));
		return SketchImportUtility.getString(formatter.toString(), SketchImportUtility.getSeparator());
	}
	
	/**
	 * Uses UTF-8 form encoding, so a space becomes "+" and "/" becomes "%2F"; the separator passed
	 * as a path parameter is sent in this encoded form.
	 */
	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
	
	public static String getSeparator() {
		return System.getProperty("line.separator");
	}
	
}
