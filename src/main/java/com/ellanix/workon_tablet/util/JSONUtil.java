/*
 * Sends form-encoded POST requests and turns the JSON answers into Record maps; it also writes
 * Records back out as JSON text. Both jsonHttpRequest overloads go through post and then toRecord
 * or toRecordList. They catch every exception, including network errors, HTTP error statuses and
 * malformed JSON, log it, and return null. Callers must therefore treat null as a failed request,
 * not as an empty answer.
 */
package com.ellanix.workon_tablet.util;

import android.content.Context;
import android.util.Log;

import com.ellanix.workon_tablet.model.Record;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JSONUtil {

	private static final String TAG = "JSONUtil";

	/** Posts the params as a form; the answer's JSON object, or null when the request fails. */
	public static Record jsonHttpRequest(Context context, String url, Map<String, String> params) {
		try {
			// Returns the whole top-level object, so code and message can be checked with
			// Record.isComplete and getMessage.
			return toRecord(new JSONObject(post(url, params)));
		} catch (Exception e) {
			Log.e(TAG, "request failed: " + url + " : " + e);
			return null;
		}
	}

	/** Posts the params as a form; the records of the answer's "data" array, or null when the request fails. */
	public static ArrayList<Record> jsonHttpRequest(String url, Map<String, String> params) {
		try {
			// The answer must have a "data" array; if it is missing or not an array, a
			// JSONException is thrown and the method returns null.
			return toRecordList(new JSONObject(post(url, params)).getJSONArray("data"));
		} catch (Exception e) {
			Log.e(TAG, "request failed: " + url + " : " + e);
			return null;
		}
	}

	public static String toJSON(Record record) {
		return new JSONObject(record).toString();
	}

	public static String toJSON(List<? extends Record> records) {
		JSONArray array = new JSONArray();
		for (Record record : records) {
			array.put(new JSONObject(record));
		}
		return array.toString();
	}

	/** Every value as its text (nested objects and arrays as JSON text); JSON null as null. */
	public static Record toRecord(JSONObject object) {
		Record record = new Record();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = object.opt(key);
			// Values are converted with toString: 3 becomes "3", true becomes "true", and {"a":1}
			// becomes its JSON text. JSON null is stored as a null value, which Record.safeGet
			// turns into "".
			record.put(key, (value == null || value == JSONObject.NULL) ? null : value.toString());
		}
		return record;
	}

	public static ArrayList<Record> toRecordList(JSONArray array) throws JSONException {
		ArrayList<Record> records = new ArrayList<Record>();
		// getJSONObject throws if any element is not an object, which makes the whole list fail.
		for (int i = 0; i < array.length(); i++) {
			records.add(toRecord(array.getJSONObject(i)));
		}
		return records;
	}

	// POST application/x-www-form-urlencoded (UTF-8) to the URL as given (its query string kept).
	private static String post(String url, Map<String, String> params) throws IOException {
		StringBuilder body = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (body.length() > 0)
					body.append('&');
				// A null value is sent as "key=" so the key still reaches the server.
				String value = (e.getValue() == null) ? "" : e.getValue();
				// URLEncoder uses the form encoding, so "a b&c" becomes "a+b%26c".
				body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
			}
		}

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			// The body is written and closed before getInputStream, which sends the request and
			// waits for the answer.
			out.close();

			// HttpURLConnection throws an IOException here for error statuses (400 and above), so
			// those requests end as null in the callers.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				answer.write(buf, 0, n);
			}
			in.close();
			// The bytes are decoded only after the whole answer has been read, so a multibyte
			// UTF-8 character split across two 4096-byte reads stays intact.
			return new String(answer.toByteArray(), "UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
