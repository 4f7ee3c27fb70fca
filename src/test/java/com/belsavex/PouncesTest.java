/*
 * Exercises the recent-pounces list and the single-pounce result screen through the shared host
 * from HostedTest, which answers API calls, records requests, and reports toasts and started
 * activities. Each test starts an activity and lets queued work run. It then checks the request
 * log, the adapter, the cached shared preferences and the next intent. The default time zone is
 * pinned for every test because displayed event times depend on it.
 */
package com.belsavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;

public class PouncesTest extends HostedTest {
	/**
	 * One event whose fields reappear in the assertions: PBI 72 and PBI2 60 become the two bet
	 * indexes, P and O the names, PP and OP the shown prices, and L the market link. Once it is
	 * the only event fetched, resuming stops refetching, so it counts as not in play.
	 */
	private static final String CLOSED = "{\"NID\":501,\"MID\":170001,\"BID\":4001,\"PBI\":72,\"PBI2\":60,"
			+ "\"ET\":\"Nadal to come back\",\"P\":\"Nadal\",\"O\":\"Ferrer\",\"PP\":3.2,\"PSP\":1.6,\"OP\":1.4,"
			+ "\"R\":1,\"PH\":0,\"NTID\":5,\"RN\":1,\"SID\":1,\"D\":\"12/14/2026 18:05:00\",\"L\":\"https://market.example/1\"}";
	/**
	 * TimeZone.setDefault is JVM-wide, so the previous zone is kept here and put back after each
	 * test, which stops the Paris zone leaking into other tests.
	 */
	private TimeZone zone;

	/** Event times come in UTC and are shown in the device's zone. */
	@Before
	public void setZone() {
		zone = TimeZone.getDefault();
		// Paris is UTC+1 in winter, so the event's 18:05 is expected to show as 19:05.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	private ListAdapter list(EventsResultActivity events) {
		return events.getListAdapter();
	}

	/**
	 * A null convertView makes the adapter inflate a fresh row on each call, so no check reads a
	 * recycled view.
	 */
	private View row(EventsResultActivity events, int position) {
		return list(events).getView(position, null, events.getListView());
	}

	/**
	 * Returns the resource id the image's drawable was created from, or 0 when the view has no
	 * drawable. This lets "no mark" sit in the same int table as real icons.
	 */
	private static int drawable(View row, int id) {
		ImageView image = (ImageView) row.findViewById(id);
		return image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	/**
	 * With no settings saved, the fetch goes to /api/Events/30 with sportFilter=0, and the answer
	 * is also stored under the RecentEvents preference.
	 */
	@Test
	public void recentPouncesListsTheEventsAndCachesThem() {
		EventsResultActivity events = host.start(EventsResultActivity.class);
		assertEquals(1, host.requests("GET /api/Events/30?sportFilter=0").size());
		assertEquals(4, list(events).getCount());
		assertTrue(CommonUtilities.getSharedPref(host.app, "RecentEvents").contains("Lakers"));
		View row = row(events, 0);
		assertEquals("72 - Nadal to come back against Ferrer", ((TextView) row.findViewById(R.id.firstLine)).getText().toString());
		assertEquals("14-Dec-2026 19:05", ((TextView) row.findViewById(R.id.dateText)).getText().toString());

		// The click passes row 0's view but position 1, and the intent carries NID 502, so the
		// event comes from the clicked position rather than from the view.
		events.getListView().performItemClick(row, 1, 1);
		Intent pounce = host.nextActivity();
		assertEquals(PounceViewActivity.class.getName(), pounce.getComponent().getClassName());
		assertTrue(pounce.getStringExtra(EventsResultActivity.POUNCE_MESSAGE).contains("\"NID\":502"));
	}

	/**
	 * Each pair is the result mark and then the sport icon for that row. The last row has no
	 * result mark and falls back to the launcher icon for its sport.
	 */
	@Test
	public void rowMarksAndSportIcons() {
		EventsResultActivity events = host.start(EventsResultActivity.class);
		int[][] expected = {
				{R.drawable.gold_tick_245x224, R.drawable.tennis},
				{R.drawable.refresh_white, R.drawable.football},
				{R.drawable.silver_tick_245x224, R.drawable.tennis},
				{0, R.drawable.ic_launcher}};
		for (int i = 0; i < expected.length; i++) {
			View row = row(events, i);
			assertEquals("row " + i, expected[i][0], drawable(row, R.id.resultIcon));
			assertEquals("row " + i, expected[i][1], drawable(row, R.id.icon));
		}
	}

	/**
	 * N_PBI fills the path segment and N_Sport fills the sportFilter query. Both are stored as
	 * strings, the way ListPreference values are written.
	 */
	@Test
	public void settingsFilterTheList() {
		PreferenceManager.getDefaultSharedPreferences(host.app).edit()
				.putString("N_PBI", "50").putString("N_Sport", "1").commit();
		EventsResultActivity events = host.start(EventsResultActivity.class);
		assertEquals(1, host.requests("GET /api/Events/50?sportFilter=1").size());
		assertEquals(1, list(events).getCount());
		assertTrue(((String) list(events).getItem(0)).contains("\"NID\":501"));
	}

	/**
	 * Offline with no cache, the adapter stays null. With a cached RecentEvents array, the list is
	 * built from the cache, a different toast is shown, and no fetch is sent at all.
	 */
	@Test
	public void offlineAndBadAnswers() throws Exception {
		host.offline();
		EventsResultActivity events = host.start(EventsResultActivity.class);
		assertEquals("No data connection available, please try again later", host.toast());
		assertEquals(null, events.getListAdapter());

		CommonUtilities.setSharedPref(host.app, "RecentEvents", "[" + CLOSED + "]");
		events = host.start(EventsResultActivity.class);
		assertEquals("No data connection available, showing cached list, please try again later", host.toast());
		assertEquals(1, list(events).getCount());
		assertTrue(host.requests("GET /api/Events").isEmpty());
	}

	/**
	 * A body that is not a JSON list leaves an empty adapter rather than none, and it sends an
	 * error report whose body contains events+list.
	 */
	@Test
	public void badAnswerEmptiesTheList() throws Exception {
		host.data("Events-get.json", "not a list");
		EventsResultActivity events = host.start(EventsResultActivity.class);
		assertEquals(0, list(events).getCount());
		assertTrue(host.await("POST /api/Error", "events+list"));
	}

	/**
	 * setup() runs create through resume, which gives the first fetch, and the first pause/resume
	 * refetches because the default answer includes an event in play. Once the answer is only
	 * CLOSED, one more resume fetches it and the next does not, so the count moves from 2 to 3 and
	 * stays there.
	 */
	@Test
	public void resumeRefetchesOnlyWhileAnEventIsInPlay() throws Exception {
		ActivityController<EventsResultActivity> events = Robolectric.buildActivity(EventsResultActivity.class).setup();
		host.idle();
		events.pause().resume();
		host.idle();
		assertEquals(2, host.requests("GET /api/Events").size());

		host.data("Events-get.json", "[" + CLOSED + "]");
		events.pause().resume();
		host.idle();
		events.pause().resume();
		host.idle();
		assertEquals(3, host.requests("GET /api/Events").size());
	}

	/**
	 * Only create() runs, then destroy() runs before the idle loop delivers the fetch result. The
	 * adapter staying null shows that a result arriving after destroy is not applied.
	 */
	@Test
	public void destroyDropsARunningFetch() {
		ActivityController<EventsResultActivity> events = Robolectric.buildActivity(EventsResultActivity.class).create();
		events.destroy();
		host.idle();
		assertNull(events.get().getListAdapter());
	}

	/**
	 * When linked, the start also fetches performance data and keeps two entries, one under the
	 * key 503.
	 */
	@Test
	public void linkedPerformanceIsCached() {
		host.link();
		host.start(EventsResultActivity.class);
		assertEquals(1, host.requests("GET /api/performance").size());
		assertEquals(2, CommonUtilities.getPerformancePref("UserPerfPref", host.app).size());
		assertTrue(CommonUtilities.getPerformancePref("UserPerfPref", host.app).containsKey("503"));
	}

	/**
	 * Inflates the options menu into a detached PopupMenu's menu, so its items can be counted
	 * without showing an action bar.
	 */
	private static int menuSize(EventsResultActivity events) {
		Menu menu = new PopupMenu(events, events.getListView()).getMenu();
		events.onCreateOptionsMenu(menu);
		return menu.size();
	}

	/**
	 * Returns the short class name for an explicit intent, the data URI for a view intent, or null
	 * when the item started nothing.
	 */
	private String menu(EventsResultActivity events, int id) {
		shadowOf(events).clickMenuItem(id);
		host.idle();
		Intent next = host.nextActivity();
		return next == null ? null : next.getComponent() != null ? next.getComponent().getShortClassName() : next.getDataString();
	}

	/**
	 * Unlinked, the menu has five items, and refresh among them sends a second events fetch. Once
	 * linked, the menu has four items and offers betfair_settings.
	 */
	@Test
	public void optionsMenus() {
		EventsResultActivity events = host.start(EventsResultActivity.class);
		assertEquals(5, menuSize(events));
		assertEquals(".SettingsActivity", menu(events, R.id.action_settings));
		assertEquals("https://www.site.example/signup.html", menu(events, R.id.action_betfairLink));
		assertEquals(".LinkBetfairActivity", menu(events, R.id.action_betfairConnect));
		assertEquals("http://www.site.example/faq/mobile/", menu(events, R.id.action_faq));
		menu(events, R.id.action_refresh);
		assertEquals(2, host.requests("GET /api/Events").size());

		host.link();
		events = host.start(EventsResultActivity.class);
		assertEquals(4, menuSize(events));
		assertEquals(".BetfairSettingsActivity", menu(events, R.id.betfair_settings));
	}

	/**
	 * A null event leaves the intent with no extra at all, which is how the no-event case is
	 * built.
	 */
	private PounceResultActivity result(String extra, String event) {
		Intent intent = new Intent(host.app, PounceResultActivity.class);
		return host.start(PounceResultActivity.class, event == null ? intent : intent.putExtra(extra, event));
	}

	@Test
	public void resultScreenShowsTheBetsAndOpensTheMarket() {
		PounceResultActivity screen = result(EventsResultActivity.POUNCE_MESSAGE, CLOSED);
		assertEquals("Nadal to come back", Host.text(screen, R.id.notificationText));
		assertEquals("Back Nadal", Host.text(screen, R.id.pouncerText));
		assertEquals("@3.20", Host.text(screen, R.id.pouncerPriceText));
		assertEquals("@1.40", Host.text(screen, R.id.opponentPriceText));
		assertEquals("[14-Dec-2026 19:05]", Host.text(screen, R.id.dateText));
		assertEquals("72", Host.text(screen, R.id.mainBetPBIText));
		assertEquals("Place £25 bet on Nadal", Host.text(screen, R.id.mainBetText));
		assertEquals("£55.00", Host.text(screen, R.id.mainBetProfitText));
		assertEquals("60", Host.text(screen, R.id.secondBetPBIText));
		assertEquals("£25.00", Host.text(screen, R.id.secondBetProfitText));
		assertEquals(R.drawable.gold_tick_245x224, drawable(screen.getWindow().getDecorView(), R.id.mainResultImage));
		assertEquals(R.drawable.silver_tick_245x224, drawable(screen.getWindow().getDecorView(), R.id.secondResultImage));

		// The pounce button opens the event's L link as a view intent.
		screen.findViewById(R.id.pounceButton).performClick();
		assertEquals("https://market.example/1", host.nextActivity().getDataString());
		shadowOf(screen).clickMenuItem(R.id.action_settings);
		assertEquals(SettingsActivity.class.getName(), host.nextActivity().getComponent().getClassName());
		shadowOf(screen).clickMenuItem(R.id.action_betfairLink);
		assertEquals(Intent.ACTION_VIEW, host.nextActivity().getAction());
	}

	/**
	 * Arriving through the notificationMessage extra with NTID 1 binds one service. With no event,
	 * the screen shows an error toast. checkActivities(true) makes an unresolvable start throw, so
	 * the null next activity means the button started nothing.
	 */
	@Test
	public void resultScreenFromNotificationOrWithoutEvent() {
		result("notificationMessage", CLOSED.replace("\"NTID\":5", "\"NTID\":1"));
		assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());
		PounceResultActivity screen = result(null, null);
		assertEquals("Unfortunately an error has occured", host.toast());
		shadowOf(host.app).checkActivities(true);
		screen.findViewById(R.id.pounceButton).performClick();
		assertNull(host.nextActivity());
	}
}
