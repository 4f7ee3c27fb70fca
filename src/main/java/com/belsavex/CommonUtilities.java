/*
 * Holds static constants and helpers shared across the app: preference keys, server endpoints,
 * connectivity, install ID, screen width, device model and account lookups. Storage is split in
 * two: setSharedPref and getSharedPref use the private file named by SHARED_PREFS_NAME, while the
 * install ID and active notifications use the default shared preferences, so a value written
 * through one set of helpers can't be read through the other. Performance maps are stored in that
 * file as one JSON string. An instance is needed for the subscription check:
 * checkActiveSubscription saves the context and package name, then binds to the billing service,
 * whose connection callback reads both fields.
 */
package com.belsavex;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.WindowManager;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gcm.GCMRegistrar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Shared constants and helpers for preferences, device info and billing.
 */
public final class CommonUtilities {

    /**
     * Tag used on log messages.
     */
    static final String TAG = "GCMDemo";
    
    /**
     * Name of the private preferences file used by setSharedPref, getSharedPref and the
     * performance helpers.
     */
    static final String SHARED_PREFS_NAME = "PounceBetPrefs";
    
    /**
     * The currency preferences are stored as strings; the settings screen parses the minimum bet
     * as an int.
     */
    public static final String CURRENCY_MIN_BET_PREF = "UserCurrencyMinBet";
    public static final String CURRENCY_CODE_PREF = "UserCurrencyCode";
    public static final String CURRENCY_SYMBOL_PREF = "UserCurrencySymbol";
    
    public static final String USER_PERF_PREF = "UserPerfPref";
    public static final String BETFAIR_PREF = "BetfairNamePref";
    public static final String DEFAULT_STAKE_PREF = "DefaultStake";
    public static final String EVENTS_PREFNAME = "RecentEvents";
    
    public static final String AFFILIATE_URL = "https://www.tipalerts.example/signup.html";
    public static final String FAQ_URL = "http://www.tipalerts.example/faq/mobile/";

    /**
     * Intent used to display a message in the screen.
     */
    static final String DISPLAY_MESSAGE_ACTION =
            "com.example.belsavex.DISPLAY_MESSAGE";

    /**
     * Intent's extra that contains the message to be displayed.
     */
    static final String EXTRA_MESSAGE = "message";
    
    /**
     * extra attaches to notification service
     */
    static final String NOTIFICATION_MESSAGE = "notificationMessage";

   /**
    * GCM sender ID
    */
    static final String SENDER_ID = "YOUR_GCM_SENDER_ID"; 
    
    /**
     * Base URL of the user API
     */
    static final String SERVER_URL = "http://mobile.tipalerts.example/api/User";
    
    /**
     * Error logging URL
     */
    static final String ERROR_SERVER_URL = "http://mobile.tipalerts.example/api/Error";
    
   public static final String BETFAIR_VENDOR_URL = "https://identitysso.betfair.com/view/vendor-login?client_id=YOUR_CLIENT_ID&response_type=code";
   public static final String PB_VENDOR_AUTH = "https://www.tipalerts.example/oauth/?code=";
   public static final String PB_MOBILE_EVENTS = "http://mobile.tipalerts.example/api/Events";
   public static final String PB_BF_TOKEN_AUTH = "https://bf.tipalerts.example/api/betfairtoken";
   public static final String PB_BF_MANUAL = "https://bf.tipalerts.example/api/manualpounce";
   public static final String PB_BF_MANUAL_HEDGE = "https://bf.tipalerts.example/api/hedge";
   public static final String PB_BF_PERFORMANCE = "https://bf.tipalerts.example/api/performance";
   public static final String PB_BF_WALLET = "https://bf.tipalerts.example/api/wallet";

   public static final String PB_BF = "YOUR_PB_BF_KEY";
  
    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    static void displayMessage(Context context, String message) {
        // Receivers registered for DISPLAY_MESSAGE_ACTION read the text from the EXTRA_MESSAGE
        // extra.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }

  //Function to Check for Network Connectivity
    static boolean hasNetworkConnection(Context con) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                con.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        // Returns false when there is no active network, and true while a network is still
        // connecting, not only when it is connected.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
    
    public static String getInstallIDPref(Context context) {
        SharedPreferences settings =
                PreferenceManager.getDefaultSharedPreferences(context);
   
        // Returns null until setInstallIDPref has run.
        return settings.getString("InstallID", null);
    }
    
    public static void setInstallIDPref(Context context) {
    	
    		// Each call creates a new random UUID and overwrites the stored one, so the ID stays
    		// stable only if this runs once.
    		String userIdValue = UUID.randomUUID().toString();
    	
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("InstallID", userIdValue);
        editor.commit();
    }
    
    /**
     * commit writes synchronously; passing a null value removes the key, which is how
     * disconnecting clears "VCID".
     */
    public static void setSharedPref(Context context, String preferenceName, String value) {
    	SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
   	 	SharedPreferences.Editor editor = settings.edit();
        editor.putString(preferenceName, value);
        editor.commit();
    }
    
    public static String getSharedPref(Context context, String preferenceName) {
    	SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    	// Returns null when the key is absent; the three-argument overload lets callers pick
    	// another default.
    	return settings.getString(preferenceName, null);
    }
	    
	public static String getSharedPref(Context context, String preferenceName, String defaultValue) {
	    	SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	    	return settings.getString(preferenceName, defaultValue);
	}
    
    
    /**
     * Stores an empty set rather than removing the key, in the default preferences, not the named
     * file.
     */
    public static void clearActiveNotification(Context context) {
    	
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
    		
    		Set<String> newSet = new HashSet<String>();
    		editor.putStringSet("ACTIVE_NOTIFICATIONS", newSet);
           
    		editor.commit();
    }
    
    /**
     * Serialises the map with JSONObject, each value becoming a nested object, e.g. {"k":{...}};
     * the old entry is removed and committed before the new string is written.
     */
    public static void savePerformancePref(String prefName, Context context, Map<String, JSONObject> inputMap){
        SharedPreferences pSharedPref = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pSharedPref.edit();
        if (pSharedPref != null){       
            JSONObject jsonObject = new JSONObject(inputMap);
            String jsonString = jsonObject.toString();
          
            editor.remove(prefName).commit();
            editor.putString(prefName, jsonString);
            editor.commit();
        }
    }

    public static Map<String, JSONObject> getPerformancePref(String prefName, Context context){
    	
    	Map<String, JSONObject> outputMap = new HashMap<String, JSONObject>();
    	
        SharedPreferences pSharedPref = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pSharedPref.edit();
        
        try{       
            if (pSharedPref != null){
            	// A missing key falls back to "{}", giving an empty map.
            	String jsonString = pSharedPref.getString(prefName, (new JSONObject()).toString());
            	JSONObject jsonObject = new JSONObject(jsonString);
            	Iterator<String> keysItr = jsonObject.keys();
            	while(keysItr.hasNext()) {
            	    String key = keysItr.next();
            	    // A value that isn't a JSON object throws ClassCastException; the catch then
            	    // returns the entries read so far.
            	    JSONObject value = (JSONObject) jsonObject.get(key);
            	    outputMap.put(key, value);
            	}
            }
        }catch(Exception ex){
        	ex.printStackTrace();
        }   
        
        return outputMap;
    }
    
    /**
     * Returns the manifest versionName, or "" after logging to the server if the package lookup
     * fails.
     */
    static String getAppVersion(Context context){
		
		String version;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
			context.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			ServerUtilities.logError(context, "Error getting app version - " + e.getMessage());
			e.printStackTrace();
			version = "";
		} 
		
		return version;
	}
    
   
    
  /**
   * Set in checkActiveSubscription before binding, because the connection callback uses it for
   * preferences and unregistering.
   */
  private Context billingContext;
  

	/**
	 * Skipped when the "Trial" preference is "1". Binding is asynchronous: the result arrives
	 * later in mServiceConn.onServiceConnected.
	 */
	public void checkActiveSubscription(Context context){
		String trialStatus = getSharedPref(context, "Trial");
		if(trialStatus == null || !trialStatus.equals("1")){
			packageName = context.getPackageName();
			billingContext = context;
			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			serviceIntent.setPackage("com.android.vending");
			context.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		}
	}
	
	private IInAppBillingService mBillingService;
	
	 private String packageName;
	
	
  		
	ServiceConnection mServiceConn = new ServiceConnection() {
	   @Override
	   public void onServiceDisconnected(ComponentName name) {
	       mBillingService = null;
	   }

	   @Override
	   public void onServiceConnected(ComponentName name, 
	      IBinder service) {
	       mBillingService = IInAppBillingService.Stub.asInterface(service);
	       try {
	    	   // Queries billing API version 3 for "subs" purchases; the null continuation token
	    	   // asks for the first page.
	    	   Bundle ownedItems = mBillingService.getPurchases(3, packageName, "subs", null);
	           int response = ownedItems.getInt("RESPONSE_CODE");
	           
	           // A zero response code means success; other codes leave registration alone.
	           if (response == 0) {
	               ArrayList<String> ownedSkus =
	            		   ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
	      
	               // With no owned subscriptions, the "LegitUnregister" flag is saved before
	               // unregistering from GCM.
	               if(ownedSkus.size() == 0){
	            	   
	            	 //legitimate unregister
	            	   CommonUtilities.setSharedPref(billingContext, "LegitUnregister", "1");
	            	   GCMRegistrar.unregister(billingContext);
	               }
	          }
	       } catch (RemoteException e) {
	    	   ServerUtilities.logError(billingContext, "Error getting users owned billing items - " + e.getMessage());
	    	   e.printStackTrace();
	       }
	   }
	};
		
		@SuppressLint("NewApi")
		public static int GetScreenWidth(Context context){
			
			 WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		     Display display = wm.getDefaultDisplay();
		     int x;
		     // Display.getSize exists from API 13; older devices use the deprecated getWidth.
		     if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
		        Point size = new Point();
		        display.getSize(size);
		        x = size.x;
		     } else {
		        x = display.getWidth();
		     }
		     return x;
		}
		
		/**
		 * Example: a 1080-pixel-wide screen gives (int)(1080 / 3.6) = 300.
		 */
		public static int GetPBCircleWidth(int screenWidth){
			//outer width of the circle image views, as a fraction of the screen width
			return (int) (screenWidth / 3.6f);
		}
		

		//device model name
		static String getDeviceName() {
			  return Build.MODEL;
		}
		
		/**
		 * URLEncoder turns spaces into "+", e.g. "Nexus 5" becomes "Nexus+5"; the catch falls back
		 * to "%20".
		 */
		static String getDeviceNameEncoded() {
			String device = getDeviceName();
			try {
				device = URLEncoder.encode(device, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				device = device.replace(" ", "%20"); 
			};
			return device;
	    }
		
		/**
		 * Returns the name of the first Google-type account containing either mail domain, or null
		 * if none matches.
		 */
		public static String GetDeviceID(Context context){
			String possibleEmail = null;
			
			AccountManager accountManager = AccountManager.get(context); 
			Account[] accounts = accountManager.getAccountsByType("com.google"); 
			
			
			 for (Account a : accounts) {
			        if (a.name.contains("@gmail.com") || a.name.contains("@googlemail.com")) {
			            possibleEmail = a.name ;
			            break;
			        }
			    }

			    return possibleEmail;
		}
		
		/**
		 * "@" is encoded as "%40"; a null ID is returned unchanged.
		 */
		public static String GetDeviceIDEncoded(Context context){
			String deviceId = GetDeviceID(context);
				
				if(deviceId != null){
					try {
						deviceId = URLEncoder.encode(deviceId, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						deviceId = deviceId.replace("@", "_");
					}
				}
			return deviceId;
		}
		
		public static boolean IsBetfairConnected(Context context){
			boolean connected = false;
			
			String vcID = CommonUtilities.getSharedPref(context, "VCID");
			
            // Null or an empty string both count as not connected; setSharedPref with null removes
            // the key.
            if(vcID != null && !vcID.equals("")){
            	connected = true;
        	}
			
			return connected;
		}
		
}
