/*
 * Launches HomeActivity through the package's launcher intent and checks the slide pager and
 * counter, the performance table fed by GET /api/Results, the registration and balance lines, and
 * the dialogs chosen by launch extras. State is set before launch through shared preferences,
 * Host.link and the backend's data files. Results are read from view text through Host.text.
 */
package com.belsavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class HomeTest extends HostedTest {


	/**
	 * Fails every test here if the launcher entry stops resolving to HomeActivity.
	 */
	private HomeActivity launch() {
		Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
		assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
		return host.start(HomeActivity.class, launch);
	}

	@Test
	public void launcherOpensHomeWithFourSlidesAndCounter() {
		HomeActivity home = launch();
		ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals("1/4", Host.text(home, R.id.txtScreenNumber));
		// The counter shows the position plus one over the adapter count, so item 2 shows 3/4.
		pager.setCurrentItem(2);
		host.idle();
		assertEquals("3/4", Host.text(home, R.id.txtScreenNumber));
		assertTrue(Host.text(home, R.id.performanceText).contains("~85%"));
	}

	@Test
	public void performanceTableComesFromTheBackend() {
		HomeActivity home = launch();
		// Results are requested once at launch, before slide three is shown. The table rows come
		// from that answer, and the answer is cached under Performance.
		assertEquals(1, host.requests("GET /api/Results").size());
		((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(2);
		host.idle();
		assertEquals("284", Host.text(home, R.id.rowBets30));
		assertEquals("92", Host.text(home, R.id.rowWin80));
		assertTrue(CommonUtilities.getSharedPref(home, "Performance").contains("\"Bets\":51"));
	}

	/**
	 * Moves the pager, then runs the main looper so the counter reflects the page change.
	 */
	private String slide(HomeActivity home, int index) {
		((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(index);
		host.idle();
		return Host.text(home, R.id.txtScreenNumber);
	}

	@Test
	public void slidesBackAndInstallId() {
		HomeActivity home = launch();
		// The install id is created on the first launch and must be the same after a second
		// launch.
		String installId = CommonUtilities.getInstallIDPref(home);
		assertNotNull(installId);
		assertTrue(Host.text(home, R.id.howWorksText).contains("Index (PBI)"));
		assertEquals("4/4", slide(home, 3));
		assertTrue(Host.text(home, R.id.comingSoonText).startsWith("Fed up of missing good Pounces?"));
		// Back on a later slide steps one slide back instead of closing, while on the first slide
		// it finishes the activity.
		home.onBackPressed();
		host.idle();
		assertEquals("3/4", Host.text(home, R.id.txtScreenNumber));
		slide(home, 0);
		home.onBackPressed();
		assertTrue(home.isFinishing());
		launch();
		assertEquals(installId, CommonUtilities.getInstallIDPref(home));
	}

	@Test
	public void performanceFallsBackToBuiltInRows() throws Exception {
		// Removing the Results file makes the request fail. Nothing is cached, the failure is
		// posted to the error API, and slide three shows built-in rows with a toast.
		host.remove("Results-get.json");
		HomeActivity home = launch();
		assertNull(CommonUtilities.getSharedPref(home, "Performance"));
		// The space in the logged message arrives form-encoded as a plus sign.
		assertTrue(host.await("POST /api/Error", "performance+API"));
		slide(home, 2);
		assertEquals("271", Host.text(home, R.id.rowBets30));
		assertEquals("93", Host.text(home, R.id.rowWin80));
		assertEquals("No data connection - showing old results", host.toast());
	}

	@Test
	public void registeredAndLinkedShowBalanceThatOpensTheBank() throws Exception {
		// NT marks the device as registered and link stores the account preferences. Both are
		// needed for the connected line and the balance.
		CommonUtilities.setSharedPref(host.app, "NT", "reg-1");
		host.link();
		HomeActivity home = launch();
		assertEquals("Your device is REGISTERED & CONNECTED to Betfair", Host.text(home, R.id.registeredUserText));
		// The balance comes from the wallet answer and the stake from DefaultStake 10, both shown
		// with UserCurrencySymbol to two decimals.
		assertEquals("Balance: £250.50\u00a0\u00a0\u00a0Stake: £10.00 (?)", Host.text(home, R.id.betfairBalanceText));
		home.findViewById(R.id.betfairBalanceText).performClick();
		assertEquals(BetfairSettingsActivity.class.getName(), host.nextActivity().getComponent().getClassName());

		home.findViewById(R.id.actionButton).performClick();
		assertEquals(EventsResultActivity.class.getName(), host.nextActivity().getComponent().getClassName());

		// An empty wallet answer switches the balance line to the not-viewable text on the next
		// launch.
		host.data("wallet-get.json", "{}");
		home = launch();
		assertEquals("Your Betfair balance cannot currently be viewed", Host.text(home, R.id.betfairBalanceText));
	}

	@Test
	public void registeredWithoutLinkShowsNoBalance() {
		CommonUtilities.setSharedPref(host.app, "NT", "reg-1");
		HomeActivity home = launch();
		assertEquals("Your device is REGISTERED", Host.text(home, R.id.registeredUserText));
		// Without a linked account, the balance line is hidden and the wallet is never requested.
		assertTrue(!Host.shown(home, R.id.betfairBalanceText));
		assertTrue(host.requests("GET /api/wallet").isEmpty());
	}

	private String dialogText() {
		// The latest dialog's view is expected to be a TextView holding the message.
		return ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString();
	}

	@Test
	public void extrasChooseDialogOrRecentPounces() {
		// registration=reg alone means the exchange account is not connected, and adding
		// betfairRegistration switches to the connected text. unreg shows the expired-subscription
		// text, and notificationMessage skips the dialog and opens the results list.
		Intent intent = new Intent(host.app, HomeActivity.class).putExtra("registration", "reg");
		host.start(HomeActivity.class, intent);
		assertTrue(dialogText().contains("Your Betfair account is not connected"));

		host.start(HomeActivity.class, intent.putExtra("betfairRegistration", "betfair_reg"));
		assertTrue(dialogText().contains("Your Betfair account is connected!"));

		host.start(HomeActivity.class, new Intent().putExtra("registration", "unreg"));
		assertTrue(dialogText().startsWith("Unfortunately, your subscription appears to have expired."));

		host.start(HomeActivity.class, new Intent().putExtra("notificationMessage", "{}"));
		assertEquals(EventsResultActivity.class.getName(), host.nextActivity().getComponent().getClassName());
	}
}
