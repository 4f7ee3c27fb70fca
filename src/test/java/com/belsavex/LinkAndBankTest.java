/*
 * Covers linking an exchange account on the link screen and the bank screen. signIn starts the
 * link screen and feeds its WebViewClient the URL the sign-in page would load. The link tests then
 * check the token request, stored account preferences, toasts and the next activity. The bank
 * tests start from Host.link preferences and check the balance, stake updates and disconnect.
 */
package com.belsavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;

public class LinkAndBankTest extends HostedTest {
	/**
	 * The code query parameter here is what the token request is expected to forward.
	 */
	private static final String REDIRECT = "https://www.app.example/oauth/?code=abc123";

	@Before
	public void addAccount() {
		host.addAccount();
	}

	/** Opens the link screen and plays the exchange's sign-in page, which loads url. */
	private LinkBetfairActivity signIn(Intent intent, String url) {
		LinkBetfairActivity link = host.start(LinkBetfairActivity.class, intent);
		WebView webView = (WebView) link.findViewById(R.id.webView);
		// The screen must have loaded the vendor URL constant before any navigation is played.
		assertEquals(CommonUtilities.BETFAIR_VENDOR_URL, shadowOf(webView).getLastLoadedUrl());
		// Calling shouldOverrideUrlLoading directly plays the page navigating to url, and idle
		// then runs the token request and its follow-up.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
		host.idle();
		return link;
	}

	private Intent linkIntent(String extra) {
		// The boolean extra named by the caller decides where the screen goes after a successful
		// link.
		return new Intent(host.app, LinkBetfairActivity.class).putExtra(extra, true);
	}

	@Test
	public void linkStoresTheAccountAndReturnsToJoin() {
		LinkBetfairActivity link = signIn(linkIntent("REG_MESSAGE"), REDIRECT);
		// One POST must carry the redirect's code and the encoded account id as query parameters.
		assertEquals(1, host.requests("POST /api/betfairtoken?isAuthCode=true&deviceId=ann%40gmail.com&code=abc123").size());
		// Each stored value must come from the backend's token answer.
		assertEquals("vc-1001", CommonUtilities.getSharedPref(host.app, "VCID"));
		assertEquals("GBP", CommonUtilities.getSharedPref(host.app, "UserCurrencyCode"));
		assertEquals("£", CommonUtilities.getSharedPref(host.app, "UserCurrencySymbol"));
		assertEquals("2", CommonUtilities.getSharedPref(host.app, "UserCurrencyMinBet"));
		assertEquals("10", CommonUtilities.getSharedPref(host.app, "DefaultStake"));
		Intent next = host.nextActivity();
		assertEquals(JoinBetfairActivity.class.getName(), next.getComponent().getClassName());
		// REG_MESSAGE leads to the join screen with BF_LINK_MESSAGE set, and the link screen
		// closes.
		assertTrue(next.getBooleanExtra(LinkBetfairActivity.BF_LINK_MESSAGE, false));
		assertTrue(link.isFinishing());
	}

	@Test
	public void linkFromPounceOpensHomeAndPlainLinkCloses() {
		signIn(linkIntent("BF_LINK_CLICKED_MESSAGE"), REDIRECT);
		assertEquals(HomeActivity.class.getName(), host.nextActivity().getComponent().getClassName());
		// With no extra, a successful link starts nothing and only finishes.
		LinkBetfairActivity link = signIn(new Intent(host.app, LinkBetfairActivity.class), REDIRECT);
		assertNull(host.nextActivity());
		assertTrue(link.isFinishing());
	}

	@Test
	public void linkErrorPaths() throws Exception {
		// A URL without a code fails before any token request is sent.
		LinkBetfairActivity link = signIn(linkIntent("REG_MESSAGE"), "https://www.betfair.com/");
		assertEquals("Unable to link your Betfair account", host.toast());
		assertTrue(link.isFinishing());
		assertTrue(host.requests("POST /api/betfairtoken").isEmpty());

		// A token answer holding only two fields counts as an error, and VCID stays unset.
		host.data("betfairtoken-post.json", "{\"VendorClientId\":\"vc-1\",\"CurrencyCode\":\"GBP\"}");
		signIn(linkIntent("REG_MESSAGE"), REDIRECT);
		assertEquals("Error linking your Betfair account, please try again", host.toast());
		assertNull(CommonUtilities.getSharedPref(host.app, "VCID"));

		// With the token file gone, the request fails, giving the unable-to-link toast and no next
		// activity.
		host.remove("betfairtoken-post.json");
		signIn(linkIntent("REG_MESSAGE"), REDIRECT);
		assertEquals("Unable to link your Betfair account", host.toast());
		assertNull(host.nextActivity());
	}

	@Test
	public void bankShowsCurrencyStakeAndBalance() throws Exception {
		host.link();
		BetfairSettingsActivity bank = host.start(BetfairSettingsActivity.class);
		// currencySymbol shows the currency code, while the balance and stake lines use the
		// symbol.
		assertEquals("GBP", Host.text(bank, R.id.currencySymbol));
		assertEquals("10", Host.text(bank, R.id.stakeInputText));
		assertEquals("Balance: £250.50", Host.text(bank, R.id.betfairBalanceText));
		assertEquals("Stake: £10.00", Host.text(bank, R.id.betfairStakeText));
		// The request text lists the VCID header as Vcid=[vc-1001].
		assertTrue(host.requests("GET /api/wallet").get(0).contains("Vcid=[vc-1001]"));

		// An unparsable wallet answer gives Balance unavailable.
		host.data("wallet-get.json", "not json");
		bank = host.start(BetfairSettingsActivity.class);
		assertEquals("Balance unavailable", Host.text(bank, R.id.betfairBalanceText));
	}

	private void updateStake(BetfairSettingsActivity bank, String stake) {
		EditText input = (EditText) bank.findViewById(R.id.stakeInputText);
		input.setText(stake);
		// The input is made the current focus before the click, as it would be after typing on a
		// device.
		shadowOf(bank).setCurrentFocus(input);
		bank.findViewById(R.id.changeStakeButton).performClick();
		host.idle();
	}

	@Test
	public void updateStakeRules() {
		host.link();
		BetfairSettingsActivity bank = host.start(BetfairSettingsActivity.class);
		updateStake(bank, "");
		assertEquals("Please enter a value", host.toast());

		updateStake(bank, "100000");
		// setText passes through the field's input filters, so the rejected 100000 leaves the
		// field empty.
		assertEquals("", Host.text(bank, R.id.stakeInputText));

		// A value below UserCurrencyMinBet 2 is reset to the minimum, and a toast names it.
		updateStake(bank, "1");
		assertEquals("The minimum stake is GBP 2, please try again", host.toast());
		assertEquals("2", Host.text(bank, R.id.stakeInputText));

		// A valid stake is POSTed as a stake query parameter, stored as DefaultStake and shown as
		// £15.00.
		updateStake(bank, "15");
		assertEquals(1, host.requests("POST /api/wallet?stake=15").size());
		assertEquals("15", CommonUtilities.getSharedPref(host.app, "DefaultStake"));
		assertEquals("Stake: £15.00", Host.text(bank, R.id.betfairStakeText));
		assertEquals("Default stake updated - GBP 15", host.toast());

		// With the backend stopped, the POST fails and the field returns to the stored 15.
		host.stop();
		updateStake(bank, "20");
		assertEquals("We were unable to update your default stake - please try again", host.toast());
		assertEquals("15", Host.text(bank, R.id.stakeInputText));
	}

	@Test
	public void disconnectForgetsTheAccountAndOpensHome() {
		host.link();
		BetfairSettingsActivity bank = host.start(BetfairSettingsActivity.class);
		bank.findViewById(R.id.disconnectBetfairButton).performClick();
		host.idle();
		// Disconnect sends one DELETE for the token, clears VCID and opens Home.
		assertEquals(1, host.requests("DELETE /api/betfairtoken").size());
		assertNull(CommonUtilities.getSharedPref(host.app, "VCID"));
		assertEquals(HomeActivity.class.getName(), host.nextActivity().getComponent().getClassName());
	}
}
