package com.elvalio.kit.filestorage;

import android.content.Context;

import com.elvalio.kit.development.DebugLog;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.nio.charset.Charset;

/**
 * Files of the app's private storage: text files at the top level, named sub-directories (such
 * as "workouts"), and objects archived in Gson form.
 */
public class FileUtil {

	private static final String TAG = "FileUtil";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * An object that archiveObjectToFile writes whole, under its file name, and that
	 * unarchiveObjectFromFile rebuilds through its Gson type.
	 */
	public interface GsonArchiveObject {
		Type getType();
		String getArchiveFileName();
	}

	public static File retrieveDirectory(Context context, String directoryName) {
		File dir = new File(context.getFilesDir(), directoryName);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	public static File retrieveFile(Context context, String directoryName, String fileName) {
		return new File(retrieveDirectory(context, directoryName), fileName);
	}

	/** Replaces the file's text. */
	public static void writeToFile(Context context, String fileName, String text) {
		OutputStream out = null;
		try {
			out = new FileOutputStream(new File(context.getFilesDir(), fileName));
			out.write((text == null ? "" : text).getBytes(UTF8));
		} catch (IOException e) {
			DebugLog.e(TAG, "writeToFile(" + fileName + "): " + e);
		} finally {
			close(out);
		}
	}

	/** The file's text, or null when it does not exist or can't be read. */
	public static String readFromFile(Context context, String fileName) {
		File file = new File(context.getFilesDir(), fileName);
		if (!file.exists()) {
			return null;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			byte[] data = new byte[(int) file.length()];
			int read = 0;
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
			return new String(data, 0, read, UTF8);
		} catch (IOException e) {
			DebugLog.e(TAG, "readFromFile(" + fileName + "): " + e);
			return null;
		} finally {
			close(in);
		}
	}

	public static boolean deleteFile(Context context, String fileName) {
		return new File(context.getFilesDir(), fileName).delete();
	}

	public static boolean deleteFile(Context context, String directoryName, String fileName) {
		return retrieveFile(context, directoryName, fileName).delete();
	}

	/** Deletes each file of the directory whose name contains the sequence. */
	public static void deleteFilesInDirectoryContainingSequence(Context context, String directoryName, String sequence) {
		File[] files = retrieveDirectory(context, directoryName).listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.getName().contains(sequence)) {
				file.delete();
			}
		}
	}

	public static void archiveObjectToFile(Context context, GsonArchiveObject object) {
		writeToFile(context, object.getArchiveFileName(), new Gson().toJson(object, object.getType()));
	}

	/** The archived object, or null when there is none or it can't be parsed. */
	public static Object unarchiveObjectFromFile(Context context, GsonArchiveObject object) {
		String json = readFromFile(context, object.getArchiveFileName());
		if (json == null || json.length() == 0) {
			return null;
		}
		try {
			return new Gson().fromJson(json, object.getType());
		} catch (JsonParseException e) {
			DebugLog.e(TAG, "unarchiveObjectFromFile(" + object.getArchiveFileName() + "): " + e);
			return null;
		}
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				DebugLog.e(TAG, "close: " + e);
			}
		}
	}
}
