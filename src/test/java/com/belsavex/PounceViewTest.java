/*
 * Exercises PounceViewActivity, the screen for one event, started with the EVENT JSON in the
 * POUNCE_MESSAGE extra. change edits that JSON or the sample position answer by dotted path. open
 * starts the screen with an edited event, and live writes an edited position into the manualpounce
 * GET answer for a linked account before opening. poll advances the main looper by one poll
 * period. Tests cover closed markets and the user's own outcome, polling and its pause, bet and
 * trade buttons with their requests, the hedge seek bar, and suspended markets.
 */
package com.belsavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class PounceViewTest extends HostedTest {
	/**
	 * The dollar figures asserted below follow from PP 2.8 and a £25.00 stake, for example 25 ×
	 * (2.8 − 1) = £45.00.
	 */
	private static final String EVENT = "{\"NID\":502,\"MID\":170002,\"BID\":4002,\"PBI\":55,\"PBI2\":40,"
			+ "\"ET\":\"Arsenal to come back\",\"P\":\"Arsenal\",\"O\":\"Everton\",\"PP\":2.8,\"PSP\":1.5,\"OP\":3.9,"
			+ "\"R\":-2,\"PH\":0,\"NTID\":1,\"RN\":1,\"SID\":2,\"D\":\"12/16/2026 07:40:00\",\"L\":\"https://market.example/2\"}";
	/**
	 * MARKET joins EVENT's NID, MID and BID with semicolons in the form the manualpounce requests
	 * carry, so changing one of them means changing the other.
	 */
	private static final String MARKET = "502;170002;4002";


	/** The JSON with each "path", value pair changed; paths may name nested objects, as "Position.Pounced". */
	private static String change(String json, Object... changes) throws Exception {
		JSONObject root = new JSONObject(json);
		for (int i = 0; i < changes.length; i += 2) {
			// Position.Pounced splits into Position and Pounced. Every part but the last must
			// already be an object, or getJSONObject throws.
			String[] path = ((String) changes[i]).split("\\.");
			JSONObject target = root;
			for (int k = 0; k < path.length - 1; k++) {
				target = target.getJSONObject(path[k]);
			}
			Object value = changes[i + 1];
			// A String starting with [ is parsed into a JSONArray, so list fields can be passed as
			// JSON text. Other values are stored as given, so change(EVENT, "R", 1) sets R to 1.
			target.put(path[path.length - 1], value instanceof String && ((String) value).startsWith("[")
					? new JSONArray((String) value) : value);
		}
		return root.toString();
	}

	private PounceViewActivity open(Object... eventChanges) throws Exception {
		Intent intent = new Intent(host.app, PounceViewActivity.class)
				.putExtra(EventsResultActivity.POUNCE_MESSAGE, change(EVENT, eventChanges));
		return host.start(PounceViewActivity.class, intent);
	}

	/** A linked account's live view of the open market, its position answered with these changes. */
	private PounceViewActivity live(Object... positionChanges) throws Exception {
		// Linking only once per test keeps a DefaultStake changed by the test, which link would
		// reset to 10.
		if (!CommonUtilities.IsBetfairConnected(host.app)) {
			host.link();
		}
		// The position answer is rewritten before each open because the screen requests it as it
		// starts.
		host.data("manualpounce-get.json", change(position(), positionChanges));
		return open();
	}

	/** The sample position: pounced, matched, with hedge options. */
	private static String position() throws Exception {
		// Read from stubs/data rather than the served copy, so earlier data edits in a test never
		// change the base.
		return new String(Files.readAllBytes(Paths.get("stubs/data/manualpounce-get.json")), StandardCharsets.UTF_8);
	}

	private void poll() {
		// Three seconds of looper time is one poll period, and every runnable due within it runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	@Test
	public void closedMarketOutcomeAndReturnLine() throws Exception {
		// R 1 gives the won text. The return line is £25.00 × (2.8 − 1) = +£45.00 at 100%, and no
		// live price is shown.
		PounceViewActivity view = open("R", 1);
		assertEquals("Arsenal won, the market is closed", Host.text(view, R.id.liveUpdatesText));
		// getCreatedFromResId ties the icon to the drawable resource rather than to its pixels.
		assertEquals(R.drawable.gold_tick_245x224, shadowOf(((ImageView) view.findViewById(R.id.resultIcon)).getDrawable()).getCreatedFromResId());
		assertEquals("£25.00 would have returned +£45.00 (100%)", Host.text(view, R.id.potentialWinText).trim());
		assertEquals("N/A", Host.text(view, R.id.pouncerPriceLive));
		// Without a link, a closed market offers both the link and join buttons.
		assertTrue(Host.shown(view, R.id.completedLinkBetfairButton) && Host.shown(view, R.id.completedJoinBetfairButton));
		assertEquals("Your Betfair account is not connected", Host.text(view, R.id.myPouncesText));
		// The balance line is filled from the wallet answer even though no account is linked.
		assertEquals("Balance: £250.50", Host.text(view, R.id.betfairBalanceText).trim());

		// PH scales the return, so 40% of +£45.00 is +£18.00. PH 4 hides the line altogether.
		view = open("R", 0, "PH", 40);
		assertEquals("Arsenal did not win, the market is closed", Host.text(view, R.id.liveUpdatesText));
		assertEquals("£25.00 could have returned +£18.00 (40%)", Host.text(view, R.id.potentialWinText).trim());
		view = open("R", 0, "PH", 4);
		assertFalse(Host.shown(view, R.id.potentialWinText));
	}

	private static String outcome(Object... changes) throws Exception {
		// A cached outcome for the event, varied by each test. Stake 1 reads as Pounced, 2 as
		// double-Pounced and 0 as half-Pounced, and the sign of Pnl picks won or lost.
		return change("{\"NotificationId\":502,\"Percentage\":100,\"Action\":0,\"Pnl\":22.0,\"Odds\":2.8,\"Stake\":1}", changes);
	}

	private void cache(String outcome) {
		// UserPerfPref is keyed by the event's NID, so 502 matches EVENT.
		CommonUtilities.setSharedPref(host.app, "UserPerfPref", "{\"502\":" + outcome + "}");
	}

	@Test
	public void closedMarketUserOutcome() throws Exception {
		host.link();
		cache(outcome());
		PounceViewActivity view = open("R", 1);
		// Odds 2.8 and Pnl 22.0 print as @2.80 and £22.00, and a win ends with !! and the
		// Percentage.
		assertEquals("You Pounced @2.80 and won £22.00!! (100%)", Host.text(view, R.id.myPouncesText).trim());
		view.findViewById(R.id.shareButton).performClick();
		Intent share = host.nextActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The share chooser wraps the text intent in EXTRA_INTENT.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("I just Pounced on Arsenal in-play and won £22.00"));

		// A loss prints no percentage.
		cache(outcome("Pnl", -10.0, "Stake", 2));
		assertEquals("You double-Pounced @2.80 and lost £10.00", Host.text(open("R", 0), R.id.myPouncesText));

		// A cached Percentage of -1 makes the screen POST for performance with marketId 1.170002
		// and use the answer's entry. Stake 0 reads as half-Pounced, Action 1 adds hedged, and PH
		// 40 gives (40%).
		cache(outcome("Percentage", -1));
		host.data("performance-post.json", "[" + outcome("Percentage", 40, "Action", 1, "Pnl", 5.6, "Odds", 2.4, "Stake", 0) + "]");
		view = open("R", 0, "PH", 40);
		assertEquals(1, host.requests("POST /api/performance?marketId=1.170002").size());
		assertEquals("You half-Pounced @2.40, hedged, and won £5.60!! (40%)", Host.text(view, R.id.myPouncesText).trim());

		// An empty map means no outcome for NID 502.
		CommonUtilities.setSharedPref(host.app, "UserPerfPref", "{}");
		assertEquals("You did not Pounce on this market", Host.text(open("R", 0), R.id.myPouncesText));
	}

	@Test
	public void openMarketWithoutLinkedAccount() throws Exception {
		PounceViewActivity view = open();
		// Without a link, the screen shows the disconnected text and never requests the position.
		assertEquals(host.app.getString(R.string.pounce_disconnected_liveUpdatesText), Host.text(view, R.id.liveUpdatesText));
		assertEquals("Pounce Now - £25.00 on Arsenal \nWINS £45.00", Host.text(view, R.id.pounceButton));
		assertEquals("Your Betfair account is not connected", Host.text(view, R.id.myPouncesText));
		view.findViewById(R.id.pounceButton).performClick();
		// The pounce button opens the event's L value as the data of an activity intent.
		assertEquals("https://market.example/2", host.nextActivity().getDataString());
		view.findViewById(R.id.linkBetfairButton).performClick();
		// The link button sets BF_LINK_CLICKED_MESSAGE, which makes the link screen open Home
		// after a successful link.
		assertTrue(host.nextActivity().getBooleanExtra(PounceViewActivity.BF_LINK_CLICKED_MESSAGE, false));
		assertTrue(host.requests("GET /api/manualpounce").isEmpty());

		// checkActivities(true) makes unresolved activity starts fail, and an event whose PH is
		// text must leave no started activity after the click.
		shadowOf(host.app).checkActivities(true);
		open("PH", "x").findViewById(R.id.pounceButton).performClick();
		assertNull(host.nextActivity());
	}

	@Test
	public void linkedOpenMarketPollsEveryThreeSecondsUntilPaused() throws Exception {
		host.link();
		ActivityController<PounceViewActivity> controller = Robolectric.buildActivity(
				PounceViewActivity.class, new Intent().putExtra(EventsResultActivity.POUNCE_MESSAGE, EVENT)).create().start().resume();
		Dialog spinner = ShadowDialog.getLatestDialog();
		controller.pause().resume().visible();
		host.idle();
		// The dialog must be closed once the position answer has arrived.
		assertFalse(spinner.isShowing());
		PounceViewActivity view = controller.get();
		// Exactly one GET after pause and resume, carrying marketData=MARKET.
		assertEquals(1, host.requests("GET /api/manualpounce?marketData=" + MARKET).size());
		// The score line, live prices, balance, match status, positions and cashout offer all come
		// from the sample position answer.
		assertEquals("Arsenal are level, with 63 minutes played", Host.text(view, R.id.liveUpdatesText));
		assertEquals("2.10", Host.text(view, R.id.pouncerPriceLive));
		assertEquals("1.90", Host.text(view, R.id.opponentPriceLive));
		assertEquals("Balance: £240.50", Host.text(view, R.id.betfairBalanceText).trim());
		assertEquals("2 seconds ago", Host.text(view, R.id.timeAgoText));
		assertEquals("(Matched)", Host.text(view, R.id.myPouncesStatusText));
		assertEquals("+£18.00", Host.text(view, R.id.pouncerPositionText));
		assertEquals("-£10.00", Host.text(view, R.id.opponentPositionText));
		assertEquals("Arsenal £10.00 @ 2.80 to win £18.00", Host.text(view, R.id.myPouncesText));
		assertEquals("CASHOUT NOW +£4.20 (23%)", Host.text(view, R.id.cashoutButton));
		// Once the user has pounced, the default bet button is hidden.
		assertFalse(Host.shown(view, R.id.pounceDefaultButton));

		// Each poll period adds one GET. The failures after remove must not stop polling (1 + 1 +
		// 2 = 4), and pause must stop it.
		poll();
		assertEquals(2, host.requests("GET /api/manualpounce").size());
		host.remove("manualpounce-get.json");
		poll();
		poll();
		assertEquals(4, host.requests("GET /api/manualpounce").size());
		controller.pause();
		poll();
		poll();
		assertEquals(4, host.requests("GET /api/manualpounce").size());
	}

	@Test
	public void betButtonsTextsRulesAndRequest() throws Exception {
		// With Pounced false, the three buttons use the live pouncer price 2.10. £10.00 wins 10 ×
		// 1.1 = £11.00, half £5.00 wins £5.50, and double £20.00 wins £22.00.
		PounceViewActivity view = live("Position.Pounced", false);
		assertEquals("You have not Pounced!", Host.text(view, R.id.myPouncesText));
		assertEquals("Pounce Now - Arsenal £10.00 @ 2.10\nWINS £11.00", Host.text(view, R.id.pounceDefaultButton));
		assertEquals("Bet HALF - £5.00\nWINS £5.50", Host.text(view, R.id.pounceHalfButton));
		assertEquals("Bet DOUBLE - £20.00\nWINS £22.00", Host.text(view, R.id.pounceDoubleButton));
		assertTrue(view.findViewById(R.id.pounceDefaultButton).isEnabled() && view.findViewById(R.id.pounceHalfButton).isEnabled()
				&& view.findViewById(R.id.pounceDoubleButton).isEnabled());

		host.data("manualpounce-post.json", position());
		Locale locale = Locale.getDefault();
		// The German default locale would write 2,100000, yet the request must carry a dot, so the
		// price formatting must not follow the default locale.
		Locale.setDefault(Locale.GERMANY);
		view.findViewById(R.id.pounceDefaultButton).performClick();
		Locale.setDefault(locale);
		host.idle();
		// betRequest is MARKET, the price to six decimals, then 2;0 for the default pounce. The
		// cashout test expects 0;2.
		assertEquals(1, host.requests("POST /api/manualpounce?betRequest=" + MARKET + ";2.100000;2;0").size());
		// The POST answer replaces the position shown.
		assertEquals("Arsenal £10.00 @ 2.80 to win £18.00", Host.text(view, R.id.myPouncesText));

		// A pouncer price of 1.0 disables all three buttons, and a click sends no second POST. The
		// next poll, with the sample price back, enables them again.
		view = live("Position.Pounced", false, "Prices.Pouncer", 1.0);
		assertFalse(view.findViewById(R.id.pounceDefaultButton).isEnabled() || view.findViewById(R.id.pounceHalfButton).isEnabled()
				|| view.findViewById(R.id.pounceDoubleButton).isEnabled());
		view.findViewById(R.id.pounceDefaultButton).performClick();
		assertEquals(1, host.requests("POST /api/manualpounce").size());
		host.data("manualpounce-get.json", change(position(), "Position.Pounced", false));
		poll();
		assertTrue(view.findViewById(R.id.pounceDefaultButton).isEnabled());

		// DefaultStake 3 makes half 1.5, which is below UserCurrencyMinBet 2, so only the half
		// button is disabled.
		CommonUtilities.setSharedPref(host.app, "DefaultStake", "3");
		view = live("Position.Pounced", false);
		assertTrue(view.findViewById(R.id.pounceDefaultButton).isEnabled());
		assertFalse(view.findViewById(R.id.pounceHalfButton).isEnabled());

		CommonUtilities.setSharedPref(host.app, "DefaultStake", "10");
		// A balance of 15 covers £10 and £5 but not the £20 double.
		view = live("Position.Pounced", false, "Position.Balance", 15.0);
		assertTrue(view.findViewById(R.id.pounceDefaultButton).isEnabled() && view.findViewById(R.id.pounceHalfButton).isEnabled());
		assertFalse(view.findViewById(R.id.pounceDoubleButton).isEnabled());
	}

	@Test
	public void unmatchedTradesAndTheirCancels() throws Exception {
		host.data("manualpounce-delete.json", position());
		// Action 0 unmatched shows the cancel-back button, and its DELETE adds ;4 to MARKET.
		PounceViewActivity view = live("UnmatchedTrades", "[{\"Action\":0,\"Unmatched\":5,\"Odds\":2.2}]");
		assertEquals("Arsenal £5.00 @ 2.20 - partially unmatched \nWAIT, OR CLICK TO CANCEL REMAINDER", Host.text(view, R.id.cancelBackBetButton));
		view.findViewById(R.id.cancelBackBetButton).performClick();
		host.idle();
		assertEquals(1, host.requests("DELETE /api/manualpounce?marketData=" + MARKET + ";4").size());
		assertFalse(Host.shown(view, R.id.cancelBackBetButton));

		// Action 3 unmatched with HedgePlaced shows the hedge line and a cancel that sends ;5.
		view = live("Position.Profit", 40.0, "Position.HedgePlaced", true,
				"UnmatchedTrades", "[{\"Action\":3,\"Unmatched\":22,\"Odds\":2.0,\"BackOdds\":1.9}]");
		assertEquals("You have hedged to guarantee +£12.00 (30%) @ 1.90", Host.text(view, R.id.hedgeText));
		assertEquals("CANCEL HEDGE", Host.text(view, R.id.cancelHedgeButton));
		view.findViewById(R.id.cancelHedgeButton).performClick();
		host.idle();
		assertEquals(1, host.requests("DELETE /api/manualpounce?marketData=" + MARKET + ";5").size());

		// Action 2 unmatched with CashoutPlaced replaces the cashout button with its cancel.
		view = live("Position.Liability", -4.0, "Position.CashoutPlaced", true,
				"UnmatchedTrades", "[{\"Action\":2,\"Unmatched\":10,\"Odds\":2.14}]");
		assertEquals("Cashout to take +£6.00 @ 2.14 - unmatched \nWAIT, OR CLICK TO CANCEL IT", Host.text(view, R.id.cancelCashoutButton));
		assertFalse(Host.shown(view, R.id.cashoutButton));
	}

	@Test
	public void tradeAnswersRestartPollingOnlyOnAResumedScreen() throws Exception {
		host.link();
		// The unmatched back trade makes the cancel-back button available for the second half of
		// the test.
		host.data("manualpounce-get.json", change(position(), "UnmatchedTrades", "[{\"Action\":0,\"Unmatched\":5,\"Odds\":2.2}]"));
		ActivityController<PounceViewActivity> controller = Robolectric.buildActivity(
				PounceViewActivity.class, new Intent().putExtra(EventsResultActivity.POUNCE_MESSAGE, EVENT)).setup();
		host.idle();
		PounceViewActivity view = controller.get();
		// With no manualpounce-post file, the cashout POST fails. The error toast must still
		// restart polling, shown by one more GET after a poll period.
		view.findViewById(R.id.cashoutButton).performClick();
		host.idle();
		assertEquals("Error placing Pounce", host.toast());
		poll();
		assertEquals(2, host.requests("GET /api/manualpounce").size());
		// With no delete file, the cancel fails the same way and polling resumes.
		view.findViewById(R.id.cancelBackBetButton).performClick();
		host.idle();
		assertEquals("Error canceling bet", host.toast());
		poll();
		assertEquals(3, host.requests("GET /api/manualpounce").size());

		// A successful answer handled after pause must not restart polling, so the count stays at
		// 3.
		host.data("manualpounce-post.json", position());
		view.findViewById(R.id.cashoutButton).performClick();
		controller.pause();
		host.idle();
		poll();
		assertEquals(3, host.requests("GET /api/manualpounce").size());
	}

	@Test
	public void cashoutHedgeAndTheirOutcomes() throws Exception {
		// Empty answers are enough here because only the requests are checked.
		host.data("hedge-post.json", "{}");
		host.data("manualpounce-post.json", "{}");
		PounceViewActivity view = live();
		view.findViewById(R.id.cashoutButton).performClick();
		host.idle();
		// The cashout uses price 2.14 and the tail 0;2, and the hedge sends the bar's current
		// option as percentage=20.
		assertEquals(1, host.requests("POST /api/manualpounce?betRequest=" + MARKET + ";2.140000;0;2").size());
		view.findViewById(R.id.hedgeButton).performClick();
		host.idle();
		assertEquals(1, host.requests("POST /api/hedge?marketData=" + MARKET + "&percentage=20").size());

		// A matched cashout shows its guaranteed profit and the share button, and hides the seek
		// bar.
		view = live("Position.CashoutPlaced", true, "Position.CashoutMatched", true,
				"Position.GuaranteedProfit", 4.2, "Position.GuaranteedPercentage", 23);
		assertEquals("You cashed out to guarantee a profit +£4.20 (23%)", Host.text(view, R.id.cashoutText).trim());
		assertTrue(Host.shown(view, R.id.shareButton) && !Host.shown(view, R.id.seekBar));

		view = live("Position.HedgePlaced", true, "Position.HedgeMatched", true,
				"Position.GuaranteedProfit", 3.8, "Position.GuaranteedPercentage", 21);
		assertEquals("You hedged to guarantee a profit of +£3.80 (21%)", Host.text(view, R.id.cashoutText).trim());
		// A matched hedge hides both the cashout and cancel-hedge buttons.
		assertFalse(Host.shown(view, R.id.cashoutButton) || Host.shown(view, R.id.cancelHedgeButton));
	}

	private static void userMoves(SeekBar bar, int progress) {
		// setProgressInternal with fromUser true makes the listener see a user move, which
		// setProgress would report as not from the user.
		ReflectionHelpers.callInstanceMethod(ProgressBar.class, bar, "setProgressInternal",
				ClassParameter.from(int.class, progress), ClassParameter.from(boolean.class, true),
				ClassParameter.from(boolean.class, false));
	}

	@Test
	public void hedgeOptionsOnTheSeekBar() throws Exception {
		String options = "HedgeRange.HedgeOptions";
		String recommend30 = "[{\"RequestPercentage\":10,\"CashoutPercentage\":10,\"Profit\":1.8,\"Recommended\":false,\"AdjustedOdds\":{\"BackOdds\":2.5}},"
				+ "{\"RequestPercentage\":30,\"CashoutPercentage\":30,\"Profit\":5.4,\"Recommended\":true,\"AdjustedOdds\":{\"BackOdds\":1.95}}]";
		PounceViewActivity view = live();
		SeekBar bar = (SeekBar) view.findViewById(R.id.seekBar);
		// The bar opens at progress 3 for the sample options, and the hedge button shows that
		// option's profit.
		assertEquals(3, bar.getProgress());
		assertTrue(Host.text(view, R.id.hedgeButton).contains("GUARANTEE A PROFIT OF +£3.80 (21%)"));

		host.data("manualpounce-get.json", change(position(), options, recommend30));
		poll();
		// After a poll with new options, the bar moves to the one marked Recommended, at progress
		// 5.
		assertEquals(5, bar.getProgress());

		// Once the user moves the bar to 1, the next poll keeps that choice, and the button shows
		// the 10% option's +£1.80.
		userMoves(bar, 1);
		poll();
		assertEquals(1, bar.getProgress());
		assertTrue(Host.text(view, R.id.hedgeButton).contains("+£1.80 (10%)"));

		// A user move to 8 leaves the progress at 1.
		userMoves(bar, 8);
		assertEquals(1, bar.getProgress());

		// With no option recommended, a fresh screen starts at progress 1.
		view = live(options, recommend30.replace("true", "false"));
		assertEquals(1, ((SeekBar) view.findViewById(R.id.seekBar)).getProgress());
	}

	@Test
	public void closedAndSuspendedMarkets() throws Exception {
		host.data("performance-post.json", "[]");
		// MarketClosed with Win true shows the won text and no live price, and POSTs once for
		// performance. The empty answer means no pounce, and no further GET follows a poll.
		PounceViewActivity view = live("Prices.MarketClosed", true, "Prices.Win", true);
		assertEquals("Arsenal won, the market is closed", Host.text(view, R.id.liveUpdatesText));
		assertEquals("N/A", Host.text(view, R.id.pouncerPriceLive));
		assertEquals(1, host.requests("POST /api/performance?marketId=1.170002").size());
		assertEquals("You did not Pounce on this market", Host.text(view, R.id.myPouncesText));
		poll();
		assertEquals(1, host.requests("GET /api/manualpounce").size());

		// A suspended market shows SUSP and hides the cashout button, the seek bar and the bet
		// button.
		view = live("Prices.MarketSuspended", true);
		assertTrue(Host.shown(view, R.id.marketSuspendedText));
		assertEquals("SUSP", Host.text(view, R.id.pouncerPriceLive));
		assertFalse(Host.shown(view, R.id.cashoutButton) || Host.shown(view, R.id.seekBar) || Host.shown(view, R.id.pounceDefaultButton));
	}

	@Test
	public void badEventShowsErrorAndCloses() throws Exception {
		// An unparsable POUNCE_MESSAGE shows the generic error toast and finishes the screen.
		PounceViewActivity view = host.start(PounceViewActivity.class,
				new Intent().putExtra(EventsResultActivity.POUNCE_MESSAGE, "not json"));
		assertEquals("Unfortunately an error has occured", host.toast());
		assertTrue(view.isFinishing());
	}
}
