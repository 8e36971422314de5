/*
 * Provides a single lazily created instance with blocking POST and GET calls. Each returns the
 * response body for HTTP 200 and null for any other status, empty URL or exception, and
 * disconnects the connection in every case. Two helpers turn a string map into a JSON text or a
 * URL-encoded query string for use as request data.
 */
package com.jalbedor.sdk.utils;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils {
	private static HttpUtils instance;
    private Set<String> tags;
	private HttpUtils() {
	}

	/**
	 * Creates the instance on the first call; later calls return the same object.
	 */
	public static HttpUtils getInstance() {
		if (instance == null) {
			synchronized (HttpUtils.class) {
				if (instance == null) {
					instance = new HttpUtils();
				}
			}
		}
		return instance;
	}

	/**
	 * The whole json text is URL-encoded and sent as the raw form body. Its length is a valid
	 * Content-Length because the encoded text is ASCII: {"a":1} becomes %7B%22a%22%3A1%7D, which
	 * is 17 characters and 17 bytes. A null json sends no body.
	 */
	public String post(String url, String json) {
		StringBuffer buffer = null;
		HttpURLConnection connection = null;
		try {
			if (TextUtils.isEmpty(url)) {
				return null;
			}
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setReadTimeout(10000);
			connection.setConnectTimeout(10000);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Charset", "UTF-8");
			if (json != null) {
				json = URLEncoder.encode(json, "UTF-8");
				connection.setRequestProperty("Content-Length", json.length() + "");
				OutputStream os = connection.getOutputStream();
				os.write(json.getBytes());
				os.close();
			}
			connection.connect();
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				Log.d("SMSDK", "sendLogWithoutDeviceInfo success");
				InputStream is = connection.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				buffer = new StringBuffer();
				String line = "";
				// readLine strips line terminators, so a multi-line body comes back joined into
				// one line.
				while ((line = br.readLine()) != null) {
					buffer.append(line);
				}
				br.close();
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return buffer == null ? null : buffer.toString();
	}
	
	/**
	 * Has no empty-URL check; a null or malformed URL throws inside the try and returns null.
	 */
	public String get(String url){
		StringBuffer buffer = null;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("GET");
			connection.setReadTimeout(10000);
			connection.setConnectTimeout(10000);
			connection.connect();
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				Log.d("SMSDK", "sendLogWithoutDeviceInfo success");
				InputStream is = connection.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				buffer = new StringBuffer();
				String line = "";
				while ((line = br.readLine()) != null) {
					buffer.append(line);
				}
				br.close();
			}
        } catch (Exception e) {
        	return null;
        } finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return buffer == null ? null : buffer.toString();
    }
	
	/**
	 * Copies each entry into a JSON object; iteration order follows the map's key set.
	 */
	public String getJsonParams(Map<String, String> params) {
		Set<String> keySets = params.keySet();
		JSONObject json = new JSONObject();
		try {
			for (String key : keySets) {
				json.put(key, params.get(key));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	/**
	 * Keys are appended as is and values are encoded with Uri.encode: {a:"x y", b:"1"} gives
	 * "a=x%20y&b=1". The trailing '&' is cut off, and an empty map gives "".
	 */
	public String getParams(Map<String, String> params) {
		StringBuffer sb = new StringBuffer();
		Set<String> keySets = params.keySet();
		for (String key : keySets) {
			sb.append(key).append("=").append(Uri.encode(params.get(key))).append("&");
		}
		String query = sb.toString();
		return query.isEmpty() ? query : query.substring(0, query.length() - 1);
	}
}
