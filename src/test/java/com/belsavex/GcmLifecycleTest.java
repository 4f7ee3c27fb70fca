/*
 * Drives GCM registration, unregistration, error delivery, subscription checks and error logging
 * through Host, which runs started services in-process and records each backend request as text.
 * Each test triggers the app, then calls runServices or idle so queued work finishes. It then
 * checks the recorded requests, shared preferences, GCMRegistrar flags and the message extras of
 * broadcasts.
 */
package com.belsavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class GcmLifecycleTest extends HostedTest {

	@Before
	public void addAccount() {
		// The device id sent to the server is this account's name, URL-encoded, as
		// registrationReachesTheServer checks.
		host.addAccount();
	}

	/**
	 * Collects the message extra of every broadcast so far, in send order. Broadcasts without that
	 * extra add null entries.
	 */
	private List<String> displayed() {
		List<String> messages = new ArrayList<String>();
		for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
			messages.add(intent.getStringExtra("message"));
		}
		return messages;
	}

	@Test
	public void registrationReachesTheServer() {
		// An install id is stored first so the request carries a known value to compare.
		CommonUtilities.setInstallIDPref(host.app);
		GCMRegistrar.register(host.app, "sender");
		// Drains the started service intents so the registration work is done before the asserts
		// run.
		host.runServices();
		String regId = CommonUtilities.getSharedPref(host.app, "NT");
		String request = host.requests("POST /api/User").get(0);
		assertTrue(request, request.contains("regId=" + regId));
		assertTrue(request, request.contains("deviceId=ann%40gmail.com"));
		assertTrue(request, request.contains("installId=" + CommonUtilities.getInstallIDPref(host.app)));
		assertTrue(request, request.contains("appVersion=1.0"));
		assertTrue(GCMRegistrar.isRegisteredOnServer(host.app));
		assertTrue(displayed().contains(host.app.getString(R.string.server_registered)));
	}

	@Test
	public void unregistrationTellsTheServerOnlyWhenItKnowsTheDevice() {
		// With the registered-on-server flag unset, unregistering must send no DELETE. The second
		// half sets the flag and expects exactly one DELETE.
		GCMRegistrar.unregister(host.app);
		host.runServices();
		assertTrue(host.requests("DELETE /api/User").isEmpty());

		GCMRegistrar.setRegisteredOnServer(host.app, true);
		GCMRegistrar.unregister(host.app);
		host.runServices();
		assertEquals(1, host.requests("DELETE /api/User").size());
		assertTrue(!GCMRegistrar.isRegisteredOnServer(host.app));
		// Without LegitUnregister, no Home activity is started.
		assertNull(host.nextActivity());
	}

	@Test
	public void intendedUnregistrationEndsInRejoinDialog() {
		GCMRegistrar.setRegisteredOnServer(host.app, true);
		CommonUtilities.setSharedPref(host.app, "LegitUnregister", "1");
		GCMRegistrar.unregister(host.app);
		host.runServices();
		// The next activity is the Home intent that unregister started with registration=unreg.
		// Starting it must show the re-join dialog.
		HomeActivity home = host.start(HomeActivity.class, host.nextActivity());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("Join Now - IT'S FREE!", Host.text(home, R.id.actionButton));
		// unregister clears the flag, so the dialog does not come back.
		assertNull(CommonUtilities.getSharedPref(host.app, "LegitUnregister"));
	}

	@Test
	public void deletedMessagesAndErrorsReachTheScreen() throws Exception {
		// A deleted-messages push, a recoverable error and a fatal error must each display one
		// message, in that order, and the fatal one must also reach the error API.
		host.deliver(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("message_type", "deleted_messages").putExtra("total_deleted", 3));
		host.deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		host.deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "ACCOUNT_MISSING"));
		assertEquals(3, displayed().size());
		assertEquals(host.app.getString(R.string.gcm_deleted, 3), displayed().get(0));
		assertEquals(host.app.getString(R.string.gcm_recoverable_error, "SERVICE_NOT_AVAILABLE"), displayed().get(1));
		assertEquals(host.app.getString(R.string.gcm_error, "ACCOUNT_MISSING"), displayed().get(2));
		// await polls because logError posts from its own thread.
		assertTrue(host.await("POST /api/Error", "ACCOUNT_MISSING"));
	}

	@Test
	public void subscriptionCheckUnregistersWithoutPurchase() {
		// With Trial set to 1, the check must not bind the billing service at all.
		CommonUtilities.setSharedPref(host.app, "Trial", "1");
		new CommonUtilities().checkActiveSubscription(host.app);
		host.idle();
		assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());

		CommonUtilities.setSharedPref(host.app, "Trial", "0");
		// With Trial 0 and no purchase, the check must set LegitUnregister and start an unregister
		// intent.
		new CommonUtilities().checkActiveSubscription(host.app);
		host.idle();
		assertEquals("1", CommonUtilities.getSharedPref(host.app, "LegitUnregister"));
		assertNotNull(host.gcmIntents().get(0).getStringExtra("unregistered"));

		// Clearing the started services lets the last assert see only what the paid run started.
		shadowOf(host.app).clearStartedServices();
		host.billing.setPaid(true);
		new CommonUtilities().checkActiveSubscription(host.app);
		host.idle();
		assertTrue(host.gcmIntents().isEmpty());
	}

	@Test
	public void errorLoggingReachesTheServerAndNeverThrows() throws Exception {
		ServerUtilities.logError(host.app, "Something broke - badly");
		assertTrue(host.await("POST /api/Error", "message=Something+broke+-+badly"));
		// After the backend stops, the second call must still return normally, because its failure
		// is only logged on the background thread.
		host.stop();
		ServerUtilities.logError(host.app, "nobody listens");
	}
}
