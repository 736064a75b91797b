package com.elvalio.kit.json;

import android.content.Context;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.filestorage.FileUtil;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * 
 * Purpose: To provide the ability to write objects to a file stream.
 * This may be preferable to writing an object to a string in the case
 * of objects whose memory footprint is large.
 * 
 * Classes that desire the ability to stream themselves may implement the
 * JsonStreamable interface, and be passed into the streamer, which will handle
 * writing directly to the file, rather than through use of a string.
 * 
 */

public class JsonStreamer {
	
	private static final String TAG = "JsonStreamer";
	
	private Context context;
	
	private JsonStreamerListener listener;
	
	public JsonStreamer(Context argContext, JsonStreamerListener argListener){
		// Only the application context is kept, so the streamer does not hold an activity.
		context = argContext.getApplicationContext();
		listener = argListener;
	}
	
	/**
	 * The class passed in to this method must implement the JsonStreamable interface.
	 * Furthermore, the object must have a file name and directory name, because this
	 * class will attempt to retrieve this information.
	 */
	public File writeJsonObjectToFile(JsonStreamable streamable){
		File jsonFile = null;
		FileOutputStream fileOutputStream = null;
		try {
			// The target location comes from the streamable's own directory and file name.
			jsonFile = FileUtil.retrieveFile(context, streamable.getDirectoryName(), streamable.getFileName());
			fileOutputStream = new FileOutputStream(jsonFile);
			streamable.toJsonStream(new JsonWriter(new OutputStreamWriter(fileOutputStream)), listener);
			// onStreamComplete runs as soon as toJsonStream returns, before the file stream is
			// closed in finally.
			if (listener != null){
				listener.onStreamComplete();
			}
		}catch (FileNotFoundException fileNotFoundException){		
			if (listener != null){
				listener.onStreamFailed(String.format("FileNotFoundException: %s", fileNotFoundException));
			}
			DebugLog.i(TAG, "FileNotFoundException: " + fileNotFoundException);
		}catch (IOException ioException){
			if (listener != null){
				listener.onStreamFailed(String.format("IOException: %s", ioException));
			}
			DebugLog.e(TAG, "IOException: " + ioException);
		}finally {
			if (fileOutputStream != null){
				try {
					fileOutputStream.close();
				}catch (IOException ioException){
					DebugLog.e(TAG, "IOException: " + ioException);
				}
			}
		}
		// The file is returned even after a failure, so a non-null result does not mean the write
		// succeeded. The listener reports the outcome.
		return jsonFile;
	}

	/**
	 * 
	 * object to which results are written back MUST IMPLEMENT JsonStreamable
	 * 
	 */
	public void readJsonObjectFromFile(JsonStreamable jsonStreamable){
		FileInputStream fileInputStream = null;
		try {
			File jsonFile = FileUtil.retrieveFile(context, jsonStreamable.getDirectoryName(), jsonStreamable.getFileName());
			fileInputStream = new FileInputStream(jsonFile);
			// The reader decodes with the platform default charset, just as the writer above
			// encodes with it.
			jsonStreamable.fromJsonStream(new JsonReader(new InputStreamReader(fileInputStream)), listener);
			if (listener != null){
				listener.onStreamComplete();
			}
		}catch (FileNotFoundException fileNotFoundException){
			DebugLog.e(TAG, "FileNotFoundException: " + fileNotFoundException);
			if (listener != null){
				listener.onStreamFailed(String.format("FileNotFoundException: %s", fileNotFoundException));
			}
		}catch (IOException ioException){
			DebugLog.e(TAG, "IOException: " + ioException);
			if (listener != null){
				listener.onStreamFailed(String.format("IOException: %s", ioException));
			}
		}finally {
			if (fileInputStream != null){
				try {
					fileInputStream.close();
				}catch (IOException ioException){
					DebugLog.e(TAG, "IOException: " + ioException);
				}
			}
		}
	}
	
	/**
	 * The caller keeps ownership of the stream: it is not closed here, and an IOException
	 * propagates. This method itself calls neither onStreamComplete nor onStreamFailed.
	 */
	public void readJsonObjectFromStream(JsonStreamable jsonStreamable, InputStream stream) throws IOException{
		jsonStreamable.fromJsonStream(new JsonReader(new InputStreamReader(stream)), listener);
	}
	
	/**
	 * Implementations read and write themselves through Gson's streaming reader and writer.
	 * getFileName and getDirectoryName decide which file writeJsonObjectToFile and
	 * readJsonObjectFromFile use.
	 */
	public interface JsonStreamable {
		public void toJsonStream(JsonWriter writer, JsonStreamerListener listener) throws IOException;
		public void fromJsonStream(JsonReader reader, JsonStreamerListener listener) throws IOException;
		public String getFileName();
		public String getDirectoryName();
	}
}
