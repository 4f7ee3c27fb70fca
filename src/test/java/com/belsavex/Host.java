/*
 * Builds a fresh test environment for each instance. Stub data files are copied to a temporary
 * directory that Backend serves, Network.routeTo gets its port, AsyncTask work runs inline, and
 * billing binds resolve to the Billing object. Tests set state with the preference and data
 * helpers, drive the app with start, deliver and runServices, and read results through requests,
 * nextActivity, toast and the view helpers. idle must follow anything that posts to the main
 * looper before results are read.
 */
package com.belsavex;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import host.Backend;
import host.Billing;
import host.Network;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the host for the tests: the backend stand-in on a copy of stubs/data, the device's
 * network routed to it, background tasks run at once, a Google account, the Play Store's billing
 * service and the services the app starts.
 */
final class Host {
	/**
	 * Account that addAccount registers. The tests expect its name, URL-encoded, as the deviceId
	 * in requests.
	 */
	static final String ACCOUNT = "ann@gmail.com";

	final Application app = RuntimeEnvironment.getApplication();
	final Path data;
	final Backend backend;
	final Billing billing = new Billing(app);

	Host() throws IOException {
		// Each Host gets its own copy, so the data and remove edits never touch stubs/data or
		// other tests.
		data = Files.createTempDirectory("backend");
		try (Stream<Path> files = Files.list(Paths.get("stubs/data"))) {
			// files::iterator adapts the stream to a for-each loop, and try-with-resources closes
			// the directory listing.
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, data.resolve(file.getFileName()));
			}
		}
		backend = Backend.start(data);
		Network.routeTo(backend.port());
		// Runs each AsyncTask's background work on the calling thread. Callbacks posted to the
		// main looper still wait for idle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Binding the billing intent returns the Billing object as the service, so the app's
		// billing calls reach it and setPaid changes their answers.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "BillingService"), billing);
	}

	void stop() {
		backend.stop();
	}

	void addAccount() {
		shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
	}

	void offline() {
		// Clears the active network info, so ConnectivityManager reports no connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
	}

	void data(String file, String json) throws IOException {
		// Writes json as UTF-8 into the served copy, replacing any file of that name.
		Files.write(data.resolve(file), json.getBytes(StandardCharsets.UTF_8));
	}

	void remove(String file) throws IOException {
		// Files.delete throws NoSuchFileException when the file is already gone.
		Files.delete(data.resolve(file));
	}

	/** A linked exchange account, as LinkBetfairActivity stores it. */
	void link() {
		CommonUtilities.setSharedPref(app, "VCID", "vc-1001");
		CommonUtilities.setSharedPref(app, "UserCurrencyCode", "GBP");
		CommonUtilities.setSharedPref(app, "UserCurrencySymbol", "£");
		CommonUtilities.setSharedPref(app, "UserCurrencyMinBet", "2");
		CommonUtilities.setSharedPref(app, "DefaultStake", "10");
	}

	void idle() {
		// Runs every task due now on the paused main looper. Delayed ones, such as the
		// three-second poll, need idleFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	<T extends Activity> T start(Class<T> activity, Intent intent) {
		// setup drives create, start, postCreate, resume and visible, and idle then drains what
		// they posted.
		T started = Robolectric.buildActivity(activity, intent).setup().get();
		idle();
		return started;
	}

	<T extends Activity> T start(Class<T> activity) {
		return start(activity, new Intent(app, activity));
	}

	/** Runs each service intent the app started, as the device would, until none is left. */
	void runServices() {
		// Each pass takes the oldest remaining started service, so services started during a
		// delivery run too. Intents without a component are dropped.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			if (intent.getComponent() != null) {
				deliver(intent);
			}
		}
	}

	/** The GCM intents that the app started and that the device has not run yet. */
	List<Intent> gcmIntents() {
		List<Intent> found = new ArrayList<Intent>();
		// Unlike runServices, reading all started services leaves them queued.
		for (Intent intent : shadowOf(app).getAllStartedServices()) {
			if (intent.getComponent() != null) {
				found.add(intent);
			}
		}
		return found;
	}

	/** Delivers an intent to GCMIntentService as the push service would. */
	void deliver(Intent intent) {
		// handleIntent runs onHandleIntent on this thread, and idle then runs anything it posted.
		Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
		idle();
	}

	void push(String message) {
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message));
	}

	/** The Play Store's purchase screen closes with the answer that the buy intent carries. */
	void finishPurchase(Activity activity) {
		// The request code comes from the activity's last intent-sender request, and the answer
		// extras from the next started activity. A RESPONSE_CODE of 0 maps to RESULT_OK, and any
		// other or missing value, which defaults to 1, maps to RESULT_CANCELED.
		int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
		Intent purchase = nextActivity();
		int response = purchase.getIntExtra("RESPONSE_CODE", 1);
		shadowOf(activity).callOnActivityResult(requestCode,
				response == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, purchase);
		idle();
	}

	/** Waits up to five seconds for a backend request that starts with prefix and holds part. */
	boolean await(String prefix, String part) throws InterruptedException {
		// 100 rounds of 50 ms make five seconds. The list is read again each round because
		// background threads add requests.
		for (int i = 0; i < 100; i++) {
			for (String request : requests(prefix)) {
				if (request.contains(part)) {
					return true;
				}
			}
			Thread.sleep(50);
		}
		return false;
	}

	Intent nextActivity() {
		return shadowOf(app).getNextStartedActivity();
	}

	String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The backend requests that start with prefix, such as "GET /api/wallet". */
	List<String> requests(String prefix) {
		List<String> found = new ArrayList<String>();
		// Each request is recorded as text starting with method and path, so a prefix can also pin
		// query parameters.
		for (String request : backend.requests()) {
			if (request.startsWith(prefix)) {
				found.add(request);
			}
		}
		return found;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}
}
