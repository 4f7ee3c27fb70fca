/*
 * Feeds push payloads through the host and checks the one notification they produce, including its
 * text and the intent its tap would start. It also checks how the saved notification settings
 * suppress it. Every check reads notification id 1, so each new push replaces or extends the same
 * notification. The settings helper writes the default preferences that the settings screen also
 * uses, so filters set either way apply to the next push.
 */
package com.belsavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import com.google.android.gcm.GCMRegistrar;

import java.util.Arrays;

import org.junit.Test;

public class PushTest extends HostedTest {
	/**
	 * A pounce with index 55 on sport 2, which sits between the 30 and 60 thresholds used in the
	 * filter test.
	 */
	private static final String POUNCE = "{\"ET\":\"Arsenal to come back\",\"PBI\":55,\"SID\":2}";


	private Notification notification() {
		NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Null when nothing has been posted under id 1, which the filter test relies on.
		return shadowOf(manager).getNotification(1);
	}

	private static String text(Notification notification) {
		return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	private static Intent tap(Notification notification) {
		return notification.contentIntent == null ? null : shadowOf(notification.contentIntent).getSavedIntent();
	}

	/**
	 * Only Boolean and String values are handled, and any other type fails the String cast.
	 */
	private void setting(String key, Object value) {
		if (value instanceof Boolean) {
			PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean(key, (Boolean) value).commit();
		} else {
			PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString(key, (String) value).commit();
		}
	}

	@Test
	public void pounceBecomesNotificationThatOpensThePounce() {
		host.push(POUNCE);
		Notification notification = notification();
		assertEquals("55 - Pounce! Arsenal to come back", text(notification));
		Intent tap = tap(notification);
		assertEquals(PounceViewActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(POUNCE, tap.getStringExtra("notificationMessage"));
	}

	/**
	 * A second pending pounce turns the notification into an inbox with a count in the title and
	 * one line per pounce. Its tap then goes to home instead of to a single pounce.
	 */
	@Test
	public void twoPouncesGiveInboxThatOpensHome() {
		host.push(POUNCE);
		host.push(POUNCE.replace("Arsenal", "Chelsea"));
		Notification notification = notification();
		assertTrue(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)).endsWith(" (2)"));
		assertEquals(2, notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
		assertEquals(HomeActivity.class.getName(), tap(notification).getComponent().getClassName());
	}

	/**
	 * Each step is blocked for one reason: threshold 60 is above 55, sport 1 does not match SID 2,
	 * and then the N_ON switch is off. The text appears only when all three checks pass.
	 */
	@Test
	public void filtersAndSwitchKeepNotificationsAway() {
		setting("N_PBI", "60");
		host.push(POUNCE);
		assertNull(notification());

		setting("N_PBI", "30");
		setting("N_Sport", "1");
		host.push(POUNCE);
		assertNull(notification());

		setting("N_Sport", "2");
		setting("N_ON", false);
		host.push(POUNCE);
		assertNull(notification());

		setting("N_ON", true);
		host.push(POUNCE);
		assertEquals("55 - Pounce! Arsenal to come back", text(notification()));
	}

	/**
	 * The Message- prefix is stripped and gives no tap. A bare Message without the dash is shown
	 * whole, and an update text links to the app's store page.
	 */
	@Test
	public void prefixesChooseTextAndTap() {
		host.push("Message-Hello-there");
		assertEquals("Hello-there", text(notification()));
		assertNull(tap(notification()));
		host.push("Message");
		assertEquals("Message", text(notification()));

		host.push("Update available");
		assertEquals("Update available", text(notification()));
		assertEquals("https://play.google.com/store/apps/details?id=com.belsavex",
				tap(notification()).getDataString());
	}

	/**
	 * The Expired- text is shown without its prefix. Running services then deletes the user on the
	 * server, clears the NT token and starts an activity flagged unreg.
	 */
	@Test
	public void expiredUnregistersAsIntendedAndAsksToRejoin() {
		GCMRegistrar.setRegisteredOnServer(host.app, true);
		CommonUtilities.setSharedPref(host.app, "NT", "reg-1");
		host.push("Expired-Your subscription has ended - please re-join");
		assertEquals("Your subscription has ended - please re-join", text(notification()));
		host.runServices();
		assertEquals(1, host.requests("DELETE /api/User").size());
		assertNull(CommonUtilities.getSharedPref(host.app, "NT"));
		assertEquals("unreg", host.nextActivity().getStringExtra("registration"));
	}

	/**
	 * The sport list's first entry is all sports with value 0, which matches the default
	 * sportFilter of the events fetch.
	 */
	@Test
	public void settingsShowSixPreferencesAndSetTheFilters() {
		SettingsActivity settings = host.start(SettingsActivity.class);
		assertEquals(6, settings.getPreferenceScreen().getPreferenceCount());
		ListPreference sport = (ListPreference) settings.findPreference("N_Sport");
		assertEquals(Arrays.asList("All sports", "Tennis", "Football"), Arrays.asList(sport.getEntries()));
		assertEquals("0", sport.getValue());
		((ListPreference) settings.findPreference("N_PBI")).setValue("60");
		// N_PBI has just been set to 60 through the preference itself, so the 55 pounce is
		// dropped, which shows that the screen's value reaches the push filter.
		host.push(POUNCE);
		assertNull(notification());
		assertTrue(((CheckBoxPreference) settings.findPreference("N_ON")).isChecked());
	}
}
