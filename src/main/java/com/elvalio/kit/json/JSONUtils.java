/*
 * Wraps org.json access so that reads, puts and parsing never throw. Each failure gives a fixed
 * fallback (null, false or -1), and most failures log the exception through DebugLog. It also
 * reads a JSON object from an app asset, flattens an object's string-readable members into
 * "key|value" or "key:value;" text, rebuilds an object from the pipe form, and compares two
 * objects by content. The flatteners and the pipe parser use the object and array getters here, so
 * a member that cannot be read is left out instead of stopping the loop.
 */
package com.elvalio.kit.json;

import android.content.Context;
import android.content.res.AssetManager;

import com.elvalio.kit.development.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Purpose: provide convenience methods for reading contents of JSONObjects.  This class does not
 * throw exceptions.  If a value cannot be retrieved, a -1, false or null value is returned.  Furthermore,
 * DebugLog messages are printed out for some of the failures.  This is intentional, as we 
 * prefer that the app remain functioning in the case of any unexpected weblocker response.
 */
public class JSONUtils {
	
	private static final String TAG = "JSONUtils";

	/**
	 * Returns null if the text is not valid JSON or is null.
	 */
	public static JSONObject getJSONObjectFromString(String argString){
		JSONObject json = null;
		try{
			json = new JSONObject(argString);
		}catch (JSONException jsonException){
			DebugLog.e(TAG, "JSONException: " + jsonException);
		}catch (NullPointerException nullPointerException){
			DebugLog.e(TAG, "NullPointerException: " + nullPointerException);
		}
		return json;
	}
	
	/**
	 * Like the object parser, but fails with no log.
	 */
	public static JSONArray getJSONArrayFromString(String argString){
		JSONArray json = null;
		try{
			json = new JSONArray(argString);
		}catch (JSONException jsonException){
		}catch (NullPointerException nullPointerException){
		}
		return json;
	}
	
	/**
	 * A missing key or a value that is not an object gives null without a log; only a null parent
	 * is logged.
	 */
	public static JSONObject getJSONObject(JSONObject parentObject, String argKey){
		JSONObject childObject = null;
		try {
			childObject = parentObject.getJSONObject(argKey);
		}catch (JSONException jsonException){
		}catch (NullPointerException nullPointerException){
			DebugLog.e(TAG, "NullPointerException: " + nullPointerException);
		}
		return childObject;
	}
	
	public static JSONArray getJSONArray(JSONObject parentObject, String argKey){
		JSONArray jsonArray = null;
		// A missing key or a value that is not an array gives null without a log.
		try{
			jsonArray = parentObject.getJSONArray(argKey);
		}catch (JSONException jsonException){
		}catch (NullPointerException nullPointerException){
			DebugLog.e(TAG, "NullPointerException: " + nullPointerException);
		}
		return jsonArray;
	}
	
	public static JSONObject getJSONObjectFromArray(JSONArray jsonArray, int index){
		JSONObject jsonObject = null;
		try{
			// An index outside the array or an element that is not an object gives null.
			jsonObject = jsonArray.getJSONObject(index);
		}catch(JSONException jsonException){
		}catch (NullPointerException nullPointerException){
			DebugLog.e(TAG, "NullPointerException: " + nullPointerException);
		}
		return jsonObject;
	}

	public static String getString(JSONObject argParentJSON, String argKey){
		String string = null;
		try {
			// A missing key makes get throw, so the result is null; a nested object is refused
			// with null, while other values go through getString, which turns a number such as 58
			// into "58".
			if (argParentJSON.get(argKey) instanceof JSONObject){
				DebugLog.e(TAG, "!!! CAUGHT UNINTENDED DICT WHEN CALLING GET STRING !!!");
				return null;
			}
			string = argParentJSON.getString(argKey);
		}catch (JSONException jsonException){
		}catch (NullPointerException nullPointerException){
			DebugLog.e(TAG, "NullPointerException: " + nullPointerException);
		}
		return string;
	}

	/**
	 * Returns false both for a stored false and for any failure, so the two cannot be told apart.
	 */
	public static boolean getBoolean(JSONObject argParentJSON, String argKey){
		boolean value = false;
		try {
			value = argParentJSON.getBoolean(argKey);
		}catch (JSONException jsonException){
		}catch (NullPointerException nullPointerException){
			DebugLog.e(TAG, "NullPointerException: " + nullPointerException);
		}
		return value;
	}

	public static int getInt(JSONObject argParentJSON, String argKey){
		// The -1 fallback cannot be told apart from a stored -1; the same holds for getFloat,
		// getLong and getDouble.
		int value = -1;
		try {
			value = argParentJSON.getInt(argKey);
		}catch (JSONException jsonException){
		}catch (NullPointerException nullPointerException){
			DebugLog.e(TAG, "NullPointerException: " + nullPointerException);
		}
		return value;
	}

	public static float getFloat(JSONObject jsonObject, String key){
		float value = -1;
		try {
			// Read as a double and then narrowed to float, so precision beyond float's is lost.
			value = (float) jsonObject.getDouble(key);
		}catch (JSONException jsonException){
		}catch (NullPointerException nullPointerException){
			DebugLog.e(TAG, "NullPointerException: " + nullPointerException);
		}
		return value;
	}

	public static long getLong(JSONObject jsonObject, String key){
		long value = -1;
		try {
			value = jsonObject.getLong(key);
		}catch (JSONException jsonException){
		}catch (NullPointerException nullPointerException){
			DebugLog.e(TAG, "NullPointerException: " + nullPointerException);
		}
		return value;
	}

	public static double getDouble(JSONObject jsonObject, String key){
		double value = -1;
		try {
			value = jsonObject.getDouble(key);
		}catch (JSONException jsonException){
		}catch (NullPointerException nullPointerException){
			DebugLog.e(TAG, "NullPointerException: " + nullPointerException);
		}
		return value;
	}

	public static String getString(JSONArray jsonArray, int argIndex){
		String string = null;
		try {
			string = jsonArray.getString(argIndex);
		}catch (JSONException jsonException){
		}catch (NullPointerException nullPointerException){
			DebugLog.e(TAG, "NullPointerException: " + nullPointerException);
		}
		return string;
	}

	/**
	 * True only if put did not throw; for example, org.json refuses a NaN or infinite number, and
	 * then this returns false.
	 */
	public static boolean put(JSONObject argParentJSON, String argKey, Object argChildObject){
		boolean didPut = false;
		try{
			argParentJSON.put(argKey, argChildObject);
			didPut = true;
		}catch (JSONException jsonException){
		}catch (NullPointerException nullPointerException){
			DebugLog.e(TAG, "NullPointerException: " + nullPointerException);
		}
		return didPut;
	}

	public static String toString(JSONObject jsonObject, int indentLevel){
		String jsonString = null;
		try {
			// Returns null if the object cannot be serialised.
			jsonString = jsonObject.toString(indentLevel);
		}catch (JSONException jsonException){
		}catch (NullPointerException nullPointerException){
			DebugLog.e(TAG, "NullPointerException: " + nullPointerException);
		}
		return jsonString;
	}

	public static JSONObject getJSONObjectFromResource(Context argContext, String fileName){
		JSONObject jsonObject = null;

		AssetManager assetManager = argContext.getAssets();
		InputStream inputStream;
		try {
			// A missing or unreadable asset gives null before anything is read.
			inputStream = assetManager.open(fileName);
		} catch (IOException io){
			DebugLog.e(TAG, "IOException: " + io);
			return null;
		}

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		try {
			// Copies one byte at a time until read returns -1; if a read fails, the bytes read so
			// far are kept and parsed below, which then usually fails and gives null.
			int b = inputStream.read();
			while (b != -1){
				outputStream.write(b);
				b = inputStream.read();
			}
		}catch (IOException ioException){
			DebugLog.e(TAG, "IOException: " + ioException); 
		}finally {
			if (inputStream != null){
				try {
					inputStream.close();
				}catch (IOException closeIOException){
					// do nothing
				}
			}
		}

		try {
			// The bytes are decoded with the platform default charset.
			jsonObject = new JSONObject(outputStream.toString());
		}catch (JSONException jsonException){
			DebugLog.e(TAG, "JSONException: " + jsonException);
		}

		return jsonObject;
	}

	public static String getPipeSeparatedString(JSONObject jsonObject) {
		if (jsonObject == null) {
			return null;
		}
		// names() returns null for an object with no members, so an empty object gives null rather
		// than an empty string.
		JSONArray nameArray = jsonObject.names();
		if (nameArray == null){
			return null;
		}
		boolean isFirst = true;
		String contentsString = "";
		for (int i = 0; i < nameArray.length(); i++){
			String key = getString(nameArray, i);
			// Members with no string value, such as nested objects, are left out. For example,
			// {"a":"1","b":{}} gives "a|1".
			String value = getString(jsonObject, key);
			if (value != null){
				if (isFirst){
					// No pipe goes before the first pair, and later pairs each start with one, for
					// example "a|1|b|2".
					contentsString += String.format("%s|%s", key, value);
					isFirst = false;
				}else {
					contentsString += String.format("|%s|%s", key, value);
				}
			}
		}
		return contentsString;
	}
	
	public static JSONObject getJSONObjectFromPipeSeparatedString(String pipeSeparatedString) {
		if (pipeSeparatedString == null) {
			return null;
		}

		// Splits on every pipe, so a key or value that contains "|" will not come back as it was
		// written; split also drops trailing empty parts.
		String [] keyValuePairs = pipeSeparatedString.split("\\|");

		JSONObject jsonObject = new JSONObject();

		int pairCount = keyValuePairs.length;
		// An odd count means a key has no value, and then the whole result is null. For example,
		// "a|1|b" splits into 3 parts; an empty string splits into 1 part, so it also gives null.
		if (pairCount % 2 != 0) {
			return null;
		}

		for (int i = 0; i < pairCount - 1; i += 2){
			String key = keyValuePairs[i].trim();
			String value = keyValuePairs[i + 1].trim();
			// Every value comes back as a trimmed string, even if it was a number, and a repeated
			// key keeps its last value.
			put(jsonObject, key, value);
		}
		
		return jsonObject;
	}
	
	/**
	 * Works like getPipeSeparatedString, but pairs are written "key:value" and joined with ";",
	 * for example "a:1;b:2".
	 */
	public static String getPunctuationSeparatedString(JSONObject jsonObject) {
		if (jsonObject == null){
			return null;
		}
		JSONArray nameArray = jsonObject.names();
		if (nameArray == null){
			return null;
		}
		boolean isFirst = true;
		String contentsString = "";
		for (int i = 0; i < nameArray.length(); i++){
			String key = getString(nameArray, i);
			String value = getString(jsonObject, key);
			if (value != null){
				if (isFirst){
					contentsString += String.format("%s:%s", key, value);
					isFirst = false;
				}else {
					contentsString += String.format(";%s:%s", key, value);
				}
			}
		}
		// Logs the whole result string.
		DebugLog.i(TAG, "contentsString: " + contentsString);
		return contentsString;
	}
	
	// because the default equals behavior does not compare contents of JSONObjects
	// the Android JSON java library does not have a comparator
	public static boolean jsonObjectsAreEqual(JSONObject lhs, JSONObject rhs) {
		
		if (lhs == null || rhs == null) {
			// Both null counts as equal; exactly one null counts as not equal.
			return lhs == rhs;
		}
		
		if (lhs.length() != rhs.length()) {
			return false;
		}
		
		try {
			
			// Only the keys of lhs are walked; the equal key counts mean rhs has no extra key.
			Iterator<String> keys = lhs.keys();
			
			while (keys.hasNext()) {
				
				String key = keys.next();
				
				Object leftObject = lhs.get(key);
				// If rhs lacks a key that lhs has, get throws and the catch below returns false.
				Object rightObject = rhs.get(key);
				
				if (leftObject instanceof JSONObject) {
					if (rightObject instanceof JSONObject) {
						if (jsonObjectsAreEqual((JSONObject)leftObject, (JSONObject)rightObject)) {
							continue;
						}
						else {
							return false;
						}
					}
					else {
						// nesting structures did not match
						return false;
					}
				}
				
				if (leftObject == null){
					if (rightObject == null) {
						continue;
					}
					else {
						return false;
					}
				}
				
				// Compares with the values' own equals, so an Integer 1 and a Double 1.0 under the
				// same key count as different.
				if (!leftObject.equals(rightObject)) {
					return false;
				}
			}
		} catch (JSONException jsonException){
			DebugLog.i(TAG, "jsonException: " + jsonException);
			return false;
		}
		
		// if we made it here then all keys have been confirmed as equal
		return true;
	}
}
