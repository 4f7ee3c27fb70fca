/*
 * Sends every backend call through request, which writes params as an ampersand-joined form body,
 * turns any non-2xx status into an IOException and returns the answer as UTF-8 text. register and
 * unregister record the outcome in shared preferences and GCMRegistrar and report it through
 * CommonUtilities.displayMessage. logError posts from a thread of its own. The account helpers add
 * the token, VCID and device headers to each call: the GET and DELETE forms swallow failures and
 * return null, while the POST form throws.
 */
package com.belsavex;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Requests to the app's backend: device registration, error logging and the account (bank)
 * requests. Parameter values are sent as given, so callers pass them already encoded.
 */
public final class ServerUtilities {

	private static final String TAG = "ServerUtilities";

	/**
	 * Registers the device on the server. On success the registration id is stored as "NT" and
	 * the device is marked as registered on the server.
	 */
	static void register(Context context, String regId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("regId", regId);
		params.put("deviceId", CommonUtilities.GetDeviceIDEncoded(context));
		params.put("installId", CommonUtilities.getInstallIDPref(context));
		params.put("deviceName", CommonUtilities.getDeviceNameEncoded());
		params.put("appVersion", CommonUtilities.getAppVersion(context));
		try {
			// NT is stored and the registered flag set only after the POST gets a 2xx answer, so a
			// failed attempt leaves both unchanged.
			post(CommonUtilities.SERVER_URL, params, new HashMap<String, String>());
			CommonUtilities.setSharedPref(context, "NT", regId);
			GCMRegistrar.setRegisteredOnServer(context, true);
			CommonUtilities.displayMessage(context, context.getString(R.string.server_registered));
		} catch (IOException e) {
			Log.e(TAG, "Server registration failed", e);
			CommonUtilities.displayMessage(context,
					context.getString(R.string.server_register_error, e.getMessage()));
		}
	}

	/**
	 * Removes the device from the server. An intended unregistration ("LegitUnregister") then
	 * opens Home with the re-join message.
	 */
	static void unregister(Context context, String regId) {
		// NT is cleared before the request, so the stored registration id is gone even when the
		// DELETE fails.
		CommonUtilities.setSharedPref(context, "NT", null);
		try {
			// regId is appended to the query unencoded, and null params means no body is sent.
			request("DELETE", CommonUtilities.SERVER_URL + "?regId=" + regId, null,
					new HashMap<String, String>());
			GCMRegistrar.setRegisteredOnServer(context, false);
			CommonUtilities.displayMessage(context, context.getString(R.string.server_unregistered));
		} catch (IOException e) {
			Log.e(TAG, "Server unregistration failed", e);
			CommonUtilities.displayMessage(context,
					context.getString(R.string.server_unregister_error, e.getMessage()));
		}

		// This check runs whether or not the DELETE succeeded, and the flag is cleared before Home
		// starts, so the re-join path is taken once.
		if ("1".equals(CommonUtilities.getSharedPref(context, "LegitUnregister"))) {
			CommonUtilities.setSharedPref(context, "LegitUnregister", null);
			Intent intent = new Intent(context, HomeActivity.class);
			// NEW_TASK lets a non-activity context, such as a service, start the activity, and
			// CLEAR_TOP removes any activities above an existing Home.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("registration", "unreg");
			context.startActivity(intent);
		}
	}

	/**
	 * Sends the message to the error API on its own thread. Never throws.
	 */
	public static void logError(final Context context, final String message) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					// This is the only value the method encodes itself, and String.valueOf sends a
					// null message as the text null instead of failing.
					params.put("message", URLEncoder.encode(String.valueOf(message), "UTF-8"));
					params.put("deviceId", CommonUtilities.GetDeviceIDEncoded(context));
					post(CommonUtilities.ERROR_SERVER_URL, params, new HashMap<String, String>());
				} catch (Exception e) {
					Log.e(TAG, "Error logging failed", e);
				}
			}
		}).start();
	}

	/**
	 * GET with the account headers; null when the request fails.
	 */
	public static String getBetfairRequest(Context context, String endpoint) {
		return betfairRequest("GET", context, endpoint);
	}

	public static String postBetfairRequest(Context context, String endpoint,
			Map<String, String> params, Map<String, String> headers) throws IOException {
		// The caller's map is changed in place: the account headers are added to it and replace
		// any entries with the same names.
		headers.putAll(betfairHeaders(context));
		return post(endpoint, params, headers);
	}

	/**
	 * DELETE with the account headers; null when the request fails.
	 */
	public static String deleteBetfairRequest(Context context, String endpoint) {
		return betfairRequest("DELETE", context, endpoint);
	}

	/**
	 * POSTs the parameters as a form body and returns the answer.
	 *
	 * @throws IOException when the request fails or the server answers with an error status.
	 */
	public static String post(String endpoint, Map<String, String> params,
			Map<String, String> headers) throws IOException {
		return request("POST", endpoint, params, headers);
	}

	private static String betfairRequest(String method, Context context, String endpoint) {
		try {
			return request(method, endpoint, null, betfairHeaders(context));
		} catch (IOException e) {
			// The failure is logged with its method and endpoint and turned into null, so callers
			// must check for null.
			Log.e(TAG, method + " failed: " + endpoint, e);
			return null;
		}
	}

	private static Map<String, String> betfairHeaders(Context context) {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization-Token", CommonUtilities.PB_BF);
		// A missing VCID is sent as the text null rather than leaving the header out.
		headers.put("VCID", String.valueOf(CommonUtilities.getSharedPref(context, "VCID")));
		headers.put("DeviceId", String.valueOf(CommonUtilities.GetDeviceIDEncoded(context)));
		return headers;
	}

	private static String request(String method, String endpoint, Map<String, String> params,
			Map<String, String> headers) throws IOException {
		// openConnection does not connect yet, and disconnect in finally runs on every path,
		// including the status exception below.
		HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
		try {
			conn.setRequestMethod(method);
			// Headers are set first because HttpURLConnection refuses new request properties once
			// it has connected.
			for (Map.Entry<String, String> header : headers.entrySet()) {
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
			if (params != null) {
				StringBuilder body = new StringBuilder();
				for (Map.Entry<String, String> param : params.entrySet()) {
					if (body.length() > 0) {
						body.append('&');
					}
					// For example, {regId=r1, deviceId=d} gives regId=r1&deviceId=d, or the
					// reverse, since HashMap order decides which pair comes first.
					body.append(param.getKey()).append('=').append(param.getValue());
				}
				byte[] bytes = body.toString().getBytes("UTF-8");
				conn.setDoOutput(true);
				// The length is the UTF-8 byte count, not the character count, so multi-byte
				// characters are counted correctly.
				conn.setFixedLengthStreamingMode(bytes.length);
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded;charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(bytes);
				out.close();
			}
			int status = conn.getResponseCode();
			// Any status outside 200..299 is thrown with the method, endpoint and code. A 204
			// passes and yields an empty string.
			if (status < 200 || status > 299) {
				throw new IOException(method + " " + endpoint + " failed with HTTP " + status);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads 4096-byte chunks until read returns -1, so answers of any length come back
			// whole.
			for (int n; (n = in.read(buffer)) != -1;) {
				answer.write(buffer, 0, n);
			}
			in.close();
			return answer.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
