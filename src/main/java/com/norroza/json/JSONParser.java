/*
 * Wraps org.json to pull values out of JSON text: one key's string from an object, an array's text
 * or element count, or one key's string from every object in an array or in a slice of it. Each
 * method parses its input afresh and prints the stack trace on JSONException instead of throwing.
 * The fallbacks are an empty string, zero, or null for the two array-of-strings methods.
 */
package com.norroza.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

	//Parse JSONObject
	public String getJSONObjectResults(String jsonStringData, String key){

		String result = "";

		try {
			JSONObject jsonObject = new JSONObject(jsonStringData);
			// A missing key throws JSONException, so the caller gets the empty string, the same as
			// for malformed input.
			result = jsonObject.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	//Parse JSONArray (used when key is not given)
	public String getJSONArrayResults(String jsonStringData){

		String result = "";

		try {
			JSONArray jsonArray = new JSONArray(jsonStringData);
			result = jsonArray.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	//Get the number of elements in JSONArray
	public int getJSONArrayCount(String jsonStringData){

		int count = 0;

		try {
			JSONArray jsonArray = new JSONArray(jsonStringData);
			count = jsonArray.length();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return count;
	}

	//Parse JSONArray elements
	public String[] getJSONArrayResults(String jsonStringData, String key) {

		String[] result = null;

		try {
			JSONArray jsonArray = new JSONArray(jsonStringData);
			int jsonLength = jsonArray.length();
			result = new String[jsonLength];

			for (int i = 0; i < jsonLength; i++){
				// Every element must be a JSON object holding key; one failing element makes the
				// whole result null rather than a partial array.
				JSONObject jsonObject = new JSONObject(jsonArray.getString(i));
				result[i] = jsonObject.getString(key);
			}


		} catch (JSONException e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}
	
	//Parse JSONArray elements in interval
	public String[] getJSONArrayResultsInterval(String jsonStringData, String key, int start, int end) {

		String[] result = null;

		try {
			int counter = 0;
			// For start 2 and end 5 this gives three slots filled from indexes 2, 3 and 4; an
			// index past the array's end throws JSONException and the method returns null.
			int arraySize = end - start;
			JSONArray jsonArray = new JSONArray(jsonStringData);
			result = new String[arraySize];

			for (int i = start; i < end; i++){
				result[counter] = jsonArray.getJSONObject(i).getString(key);
				counter++;
			}

		} catch (JSONException e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

}
