/*
 * Walks the join and registration flow. Home's action button and a confirmation dialog lead to the
 * join screen, whose skip button checks the trial answer for the device's account. From there the
 * flow registers for push and with the server, either through billing or directly. Services are
 * run explicitly, so the server POST happens at a known point, after which home starts with a
 * registration extra. An account is added before every test, since without one the trial check is
 * never sent.
 */
package com.belsavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class RegistrationTest extends HostedTest {

	@Before
	public void addAccount() {
		host.addAccount();
	}

	/**
	 * Returns the activity so a test can finish a purchase on the same activity that started it.
	 */
	private JoinBetfairActivity skip() {
		JoinBetfairActivity join = host.start(JoinBetfairActivity.class);
		join.findViewById(R.id.skipBetfairButton).performClick();
		host.idle();
		return join;
	}

	/**
	 * Trial answer 7 lets registration go ahead without paying. Two user POSTs are expected, the
	 * second carrying the regId stored under NT, and Trial is saved as 1.
	 */
	@Test
	public void joinWithTrialRegistersAndOpensHomeWithWelcome() {
		HomeActivity home = host.start(HomeActivity.class);
		home.findViewById(R.id.actionButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
		assertEquals(JoinBetfairActivity.class.getName(), host.nextActivity().getComponent().getClassName());

		host.backend.giveTrial(Host.ACCOUNT, "7");
		skip();
		host.runServices();

		Intent next = host.nextActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("reg", next.getStringExtra("registration"));
		assertEquals(2, host.requests("POST /api/User").size());
		String regId = CommonUtilities.getSharedPref(host.app, "NT");
		assertTrue(host.requests("POST /api/User").get(1).contains("regId=" + regId));
		assertEquals("1", CommonUtilities.getSharedPref(host.app, "Trial"));

		// Starting home with the registration intent shows the welcome dialog and relabels its
		// action button.
		HomeActivity welcomed = host.start(HomeActivity.class, next);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("View Recent Pounces", Host.text(welcomed, R.id.actionButton));
	}

	/**
	 * With no trial and billing not marked paid, finishing the purchase fails and no NT token is
	 * stored.
	 */
	@Test
	public void joinWithoutTrialEndsUnpaid() {
		JoinBetfairActivity join = skip();
		host.finishPurchase(join);
		assertEquals("Unable to purchase subscription, please try again", host.toast());
		assertNull(CommonUtilities.getSharedPref(host.app, "NT"));
	}

	/**
	 * A paid purchase registers the same way as a trial but stores Trial as 0.
	 */
	@Test
	public void paidPurchaseRegisters() {
		host.billing.setPaid(true);
		JoinBetfairActivity join = skip();
		host.finishPurchase(join);
		host.runServices();
		assertEquals("reg", host.nextActivity().getStringExtra("registration"));
		assertEquals("0", CommonUtilities.getSharedPref(host.app, "Trial"));
	}

	@Test
	public void joinButtonsOpenSignupAndLink() {
		JoinBetfairActivity join = host.start(JoinBetfairActivity.class);
		join.findViewById(R.id.noBetfairButton).performClick();
		assertEquals(Intent.ACTION_VIEW, host.nextActivity().getAction());
		join.findViewById(R.id.yesBetfairButton).performClick();
		Intent link = host.nextActivity();
		assertEquals(LinkBetfairActivity.class.getName(), link.getComponent().getClassName());
		assertTrue(link.getBooleanExtra(JoinBetfairActivity.REG_MESSAGE, false));
	}

	/**
	 * The answers -2 and abc give the trial error, and the toast is reset each loop so the next
	 * check cannot read an old one. Answer 0 stops quietly with no push registration and no bound
	 * service. -1 binds one service, and 3 registers for push and sets TestRegister.
	 */
	@Test
	public void trialAnswers() {
		String trialError = "Unable to check your trial status. Please check your data connection and try again later.";
		for (String answer : new String[] {"-2", "abc"}) {
			host.backend.giveTrial(Host.ACCOUNT, answer);
			skip();
			assertEquals(answer, trialError, host.toast());
			ShadowToast.reset();
		}
		host.backend.giveTrial(Host.ACCOUNT, "0");
		skip();
		assertNull(host.toast());
		assertTrue(host.gcmIntents().isEmpty());
		assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());

		host.backend.giveTrial(Host.ACCOUNT, "-1");
		skip();
		assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());

		host.backend.giveTrial(Host.ACCOUNT, "3");
		skip();
		assertEquals("1", CommonUtilities.getSharedPref(host.app, "TestRegister"));
		assertEquals(1, host.gcmIntents().size());
	}

	@Test
	public void noNetworkStopsRegistration() {
		host.offline();
		skip();
		assertEquals("No data connection available, please try again later", host.toast());
	}

	/**
	 * Removing every account gives the trial error before any GET /api/User is sent.
	 */
	@Test
	public void noGoogleAccountStopsRegistration() {
		shadowOf(AccountManager.get(host.app)).removeAllAccounts();
		skip();
		assertEquals("Unable to check your trial status. Please check your data connection and try again later.",
				host.toast());
		assertTrue(host.requests("GET /api/User").isEmpty());
	}

	/**
	 * Without a User-post.json answer, the server refuses registration. The token is dropped and
	 * the device is not marked as registered on the server.
	 */
	@Test
	public void serverRefusalStopsRegistration() throws Exception {
		host.remove("User-post.json");
		host.backend.giveTrial(Host.ACCOUNT, "7");
		skip();
		host.runServices();
		assertEquals("Could not register, please try again later", host.toast());
		assertNull(CommonUtilities.getSharedPref(host.app, "NT"));
		assertTrue(!GCMRegistrar.isRegisteredOnServer(host.app));
	}

	/**
	 * With TestRegister at 0, the push-registered message alone starts nothing. Home opens with
	 * reg only after the server-registered message also arrives.
	 */
	@Test
	public void receiverWaitsForBothRegistrations() {
		host.start(JoinBetfairActivity.class);
		CommonUtilities.setSharedPref(host.app, "TestRegister", "0");
		CommonUtilities.displayMessage(host.app, host.app.getString(R.string.gcm_registered));
		host.idle();
		assertNull(host.nextActivity());
		CommonUtilities.displayMessage(host.app, host.app.getString(R.string.server_registered));
		host.idle();
		assertEquals("reg", host.nextActivity().getStringExtra("registration"));
	}
}
