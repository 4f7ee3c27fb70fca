/*
 * Stand-in for the GCM client library's GCMRegistrar (no registry serves that library). There is
 * no push service here: register and unregister hand their answer to the app's GCMIntentService
 * the way the push service would, as an intent to that service. The registration id and the
 * registered-on-server flag are kept in this class's own preferences.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";
	private static final String PREFS = "com.google.android.gcm";

	private GCMRegistrar() {
	}

	/** Throws UnsupportedOperationException on a device older than Android 2.2. */
	public static void checkDevice(Context context) {
		// This stub checks only the API level; the real library also throws when the Google
		// Services Framework package is missing.
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API Level 8");
		}
	}

	/** Throws IllegalStateException when the app does not declare its C2D_MESSAGE permission. */
	public static void checkManifest(Context context) {
		String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
		try {
			PermissionInfo info = context.getPackageManager().getPermissionInfo(permission, 0);
			if (info == null) {
				throw new IllegalStateException("Permission not declared: " + permission);
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Permission not declared: " + permission);
		}
	}

	/** Asks for a registration id: the push service answers with a new one. */
	public static void register(Context context, String... senderIds) {
		Intent intent = serviceIntent(context, ACTION_REGISTRATION);
		// This stub ignores the senders and makes a random UUID as the id, where the real library
		// asks the GCM service for one.
		intent.putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
		context.startService(intent);
	}

	public static void unregister(Context context) {
		Intent intent = serviceIntent(context, ACTION_REGISTRATION);
		intent.putExtra(EXTRA_UNREGISTERED, context.getPackageName());
		context.startService(intent);
	}

	/** The library's own receiver would be released here; this stand-in has none. */
	public static void onDestroy(Context context) {
	}

	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean("onServer", false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean("onServer", flag).commit();
	}

	static String getRegistrationId(Context context) {
		// This stub returns the stored id as it is; the real library clears it when the app's
		// version code has changed.
		return prefs(context).getString("regId", "");
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString("regId", regId).commit();
	}

	private static Intent serviceIntent(Context context, String action) {
		Intent intent = new Intent(action);
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		return intent;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
