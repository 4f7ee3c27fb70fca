/*
 * Receives push messages and turns each one into a system notification according to the user's
 * preferences. The registration callbacks report through displayMessage and forward the
 * registration id to the server helpers. onMessage hands the "message" extra to
 * generateNotification, which classifies it by prefix as plain text, expiry or update, and
 * otherwise as event JSON filtered like the events list. It records the text in a stored set of
 * active notifications and posts one notification whose tap target and layout depend on that set's
 * size. An expiry message also unregisters the device once the notification step is done.
 */
package com.belsavex;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {

    private static final String TAG = "GCMIntentService";

    public GCMIntentService() {
        super(CommonUtilities.SENDER_ID);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.i(TAG, "Device registered: regId = " + registrationId);
        CommonUtilities.displayMessage(context, getString(R.string.gcm_registered));
        ServerUtilities.register(context, registrationId);
    }

    /**
     * Method called on device unregistered.
     */
    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.i(TAG, "Device unregistered");
        CommonUtilities.displayMessage(context, getString(R.string.gcm_unregistered));
        // The server is told only if it previously recorded this device; otherwise the callback is
        // just logged.
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            ServerUtilities.unregister(context, registrationId);
        } else {
            Log.i(TAG, "Ignoring unregister callback");
        }
    }

    /**
     * Method called on Receiving a new message
     */
    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.i(TAG, "Received message");
        String message = intent.getExtras().getString("message");
        CommonUtilities.displayMessage(context, message);

        // notifies user
        Boolean N_ON = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("N_ON", true);

        // N_ON defaults to true, so notifications show until the user turns them off;
        // displayMessage above runs either way.
        if (N_ON) {
            generateNotification(context, message);
        }
    }

    /**
     * Method called on receiving a deleted message
     */
    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.i(TAG, "Received deleted messages notification");
        String message = getString(R.string.gcm_deleted, total);
        CommonUtilities.displayMessage(context, message);
    }

    /**
     * Method called on Error
     */
    @Override
    public void onError(Context context, String errorId) {
        Log.i(TAG, "Received error: " + errorId);
        CommonUtilities.displayMessage(context, getString(R.string.gcm_error, errorId));
        ServerUtilities.logError(context,
                "GCM error - " + getString(R.string.gcm_error, errorId));
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        // log message
        Log.i(TAG, "Received recoverable error: " + errorId);
        CommonUtilities.displayMessage(context,
                getString(R.string.gcm_recoverable_error, errorId));
        // Returns the base class decision on whether to retry.
        return super.onRecoverableError(context, errorId);
    }

    private static void generateNotification(Context context, String message) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        Boolean NV = sharedPref.getBoolean("NV", true);
        Boolean NS = sharedPref.getBoolean("NS", true);
        String NC = sharedPref.getString("NC", "Green");

        String N_PBI = sharedPref.getString("N_PBI", "30");
        String N_Sport = sharedPref.getString("N_Sport", "0");

        // These use the same preference strings and defaults as the events list, and must hold
        // decimal integers.
        int pbiFilter = Integer.parseInt(N_PBI);
        int sportFilter = Integer.parseInt(N_Sport);

        boolean isPounceNotification = false;
        boolean isUpdateNotification = false;
        boolean isExpiredNotification = false;

        String notificationMessageText = "";

        // parse received message
        try {
            if (message.startsWith("Message")) {
                // The text after the first dash is kept: "Message-Hello-there" shows
                // "Hello-there". Without a dash the whole message is shown.
                notificationMessageText = message.substring(message.indexOf('-') + 1);
            } else if (message.startsWith("Expired")) {
                // An expiry shows the text after the first dash, like a plain message, and
                // triggers unregistering at the end.
                isExpiredNotification = true;
                notificationMessageText = message.substring(message.indexOf('-') + 1);
            } else if (message.startsWith("Update")) {
                isUpdateNotification = true;
                // Update messages keep their full text, prefix included.
                notificationMessageText = message;
            } else {
                isPounceNotification = true;
                // otherwise interpret message as a pounce
                JSONObject event = new JSONObject(message);
                String eventText = event.getString("ET");
                int pbIndex = event.getInt("PBI");
                int sportId = event.getInt("SID");

                // With N_PBI 30 and N_Sport 0, {"ET":"x","PBI":45,"SID":3} shows "45 - Pounce! x",
                // while PBI 29 returns with no notification. Here any sport filter of zero or
                // below matches every sport.
                if (pbIndex >= pbiFilter) {
                    if (sportFilter <= 0 || sportFilter == sportId) {
                        // If the event matches the users settings show a
                        // notification
                        notificationMessageText = String.format("%s - Pounce! %s", pbIndex,
                                eventText);
                    } else {
                        // else return
                        return;
                    }
                } else {
                    // If the event is below the preferred pbIndex then we
                    // don't show a notification
                    return;
                }
            }
        } catch (JSONException e) {
            // Malformed or incomplete event JSON is logged, and nothing is stored or shown for it.
            ServerUtilities.logError(context,
                    "Error parsing received push notification JSON - " + e.getMessage());
            e.printStackTrace();
            return;
        }

        try {
            // The stored set is copied before adding because the set returned by getStringSet must
            // not be modified; since it is a set, a text already present counts only once.
            Set<String> activeNotifications = new HashSet<String>(sharedPref.getStringSet(
                    "ACTIVE_NOTIFICATIONS", new HashSet<String>()));
            activeNotifications.add(notificationMessageText);

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putStringSet("ACTIVE_NOTIFICATIONS", activeNotifications);
            editor.commit();

            String title = context.getString(R.string.app_name);

            Intent notificationIntent = null;
            PendingIntent intent = null;

            if (isPounceNotification) {
                // The count includes this message, so only a lone active notification opens the
                // event directly; with two or more, the home screen is opened with the message
                // instead.
                if (activeNotifications.size() < 2) {
                    // Show notifications directly
                    notificationIntent = new Intent(context, PounceViewActivity.class);
                } else {
                    // Show home page with pounce filter on
                    notificationIntent = new Intent(context, HomeActivity.class);
                }

                notificationIntent.putExtra(CommonUtilities.NOTIFICATION_MESSAGE, message);
                // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TOP
                // brings an existing instance forward by clearing the activities above it.
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else if (isUpdateNotification) {
                notificationIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.belsavex"));
            }

            // Plain and expiry messages get no content intent.
            if (notificationIntent != null) {
                intent = PendingIntent.getActivity(context, 0, notificationIntent,
                        Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setContentText(notificationMessageText)
                    .setTicker(notificationMessageText)
                    .setSmallIcon(R.drawable.ic_launcher);

            if (intent != null) {
                mBuilder.setContentIntent(intent);
            }

            if (NS) {
                mBuilder.setDefaults(Notification.DEFAULT_SOUND);
            }

            if (NV) {
                // The pattern is start delay then on-time in milliseconds: a one-second buzz, or
                // none when NV is off.
                mBuilder.setVibrate(new long[] { 0, 1000 });
            } else {
                mBuilder.setVibrate(new long[] { 0, 0 });
            }

            // Unrecognised NC values keep the green default, which is the same value as "Green".
            int color = 0xff19ff00;

            if (NC.equals("Green")) {
                color = 0xff19ff00;
            } else if (NC.equals("Red")) {
                color = 0xffff0000;
            } else if (NC.equals("Blue")) {
                color = 0xff0000ff;
            } else if (NC.equals("Yellow")) {
                color = 0xffffff00;
            } else if (NC.equals("Purple")) {
                color = 0xff9966ff;
            } else if (NC.equals("White")) {
                color = 0xffffffff;
            }

            // The LED blinks 500 ms on and 500 ms off.
            mBuilder.setLights(color, 500, 500);

            Notification notf;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // With two or more active texts, the notification lists every stored text and
                // shows the count in the title; HashSet iteration gives no fixed line order.
                if (activeNotifications.size() >= 2) {
                    NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                    inboxStyle.setBigContentTitle(String.format("PounceBet (%s)",
                            activeNotifications.size()));
                    for (String notificationText : activeNotifications) {
                        inboxStyle.addLine(notificationText);
                    }

                    mBuilder.setStyle(inboxStyle);
                    mBuilder.setContentTitle(String.format("PounceBet (%s)",
                            activeNotifications.size()));
                } else {
                    // A single text is shown in full when expanded.
                    mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationMessageText));
                }

                notf = mBuilder.build();
            } else {
                notf = mBuilder.build();
            }

            NotificationManager mNotificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 1 makes each post replace the previous notification rather than add
            // another.
            mNotificationManager.notify(1, notf);
        } catch (Exception ex) {
            ServerUtilities.logError(context,
                    "Error showing push notification - " + ex.getMessage());
        }

        // This still runs when posting the notification failed, since that failure is caught
        // above.
        if (isExpiredNotification) {
            // Mark the unregister as intended before unregistering after
            // showing the notification
            CommonUtilities.setSharedPref(context,
                    "LegitUnregister",
                    "1");
            GCMRegistrar.unregister(context);
        }
    }
}
