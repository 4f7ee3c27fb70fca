/*
 * Runs device registration. The user first says whether they have an account: they either link it
 * in LinkBetfairActivity, sign up in the browser, or skip. StartRegistration shows a shared
 * progress dialog and asks the web API for a trial code for this device. Code -1 binds the in-app
 * billing service and buys a subscription, and a successful purchase calls Register. A positive
 * code runs CheckDevice, which makes a test GCM registration marked with "TestRegister" = "1". GCM
 * results arrive as broadcasts in mHandleMessageReceiver, which waits for both the GCM and the
 * server confirmation. It then either turns a test registration into a real one or returns to
 * HomeActivity with the "reg" extra.
 */
package com.belsavex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Html;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class JoinBetfairActivity extends Activity {

	AsyncTask<Void, Void, Void> mRegisterTask;
	/**
	 * Created only in StartRegistration and reused by the trial task, CheckDevice, Register, the
	 * receiver and onActivityResult, all of which assume StartRegistration has already run.
	 */
	ProgressDialog progress;
	/**
	 * Non-null only while the billing service is bound; onDestroy uses this to decide whether to
	 * unbind.
	 */
	IInAppBillingService mBillingService;
	/**
	 * The device ID is appended directly; the response body is parsed as an integer trial code in
	 * CallCheckTrialAPI.
	 */
	private static final String checkTrialURL = "http://api.tipsapp.example/api/User?deviceId=";
	public static final String REG_MESSAGE = "REG_MESSAGE";
	private WebView webView;
	
	// Registration flags
	private boolean gcmRegistered = false;
	/**
	 * Set independently by the receiver as each confirmation message arrives, and both are cleared
	 * once both are true, so each registration round needs its own pair of messages.
	 */
	private boolean serverRegistered = false;
	/**
	 * True only when this activity was reopened with the link redirect extra; it decides whether
	 * HomeActivity is told the account is linked.
	 */
	private boolean betfairRegistered = false;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		    setContentView(R.layout.activity_join_betfair);
			
		    TextView askBetfairText = (TextView)findViewById(R.id.askBetfairText);
		    askBetfairText.setText(Html.fromHtml(getString(R.string.register_ask_betfair_account)));
		    Linkify.addLinks(askBetfairText, Linkify.WEB_URLS);
		    
		    // Check if from redirect
		    boolean redirect = getIntent().getBooleanExtra(LinkBetfairActivity.BF_LINK_MESSAGE, false);
		    // Registration starts before the receiver below is registered, but the trial check is
		    // asynchronous, so the later GCM broadcasts still find the receiver in place.
		    if(redirect) {
		    	betfairRegistered = true;
		    	StartRegistration();
		    }
		    
		    // Register the message listener for gcm registration
		    registerReceiver(mHandleMessageReceiver, new IntentFilter(CommonUtilities.DISPLAY_MESSAGE_ACTION));
		    
		    webView = (WebView)findViewById(R.id.webView);
		    // MyBrowser keeps every link inside this WebView instead of handing it to an external
		    // browser.
		    webView.setWebViewClient(new MyBrowser());
			webView.getSettings().setLoadsImagesAutomatically(true);
			webView.getSettings().setJavaScriptEnabled(true);  
			webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	}
	
	@Override
	public void onDestroy() {
		 // Cancel the billing service if it has started
		if (mBillingService != null) {
			// Unbinds only when onServiceConnected has set mBillingService.
			unbindService(mServiceConn);
	    }
		 if (mRegisterTask != null) {
            mRegisterTask.cancel(true);
        }
		 unregisterReceiver(mHandleMessageReceiver);
		 GCMRegistrar.onDestroy(getApplicationContext());
		 super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnVal = false;
		// While the web view is showing, Back hides it rather than leaving the activity; every
		// other key, and Back with the view hidden, gets the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.getVisibility() == View.VISIBLE) {
			webView.setVisibility(View.GONE);
			return returnVal;
		}
		else
			returnVal = super.onKeyDown(keyCode, event);
		return returnVal;
	}

	public void noBetfairButtonClicked(View v) {
		// Opens the sign-up page in an external browser; registration does not continue from here.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.tipsapp.example/signup.html"));
		startActivity(intent);
	}
	
	public void yesBetfairButtonClicked(View v) {
		Intent intent = new Intent(getApplicationContext(), LinkBetfairActivity.class);
		// REG_MESSAGE tells the linking screen that it was opened from registration; the
		// BF_LINK_MESSAGE extra checked in onCreate marks a return to this screen.
		intent.putExtra(REG_MESSAGE, true);
		startActivity(intent);
	}
	
	public void skipBetfairButtonClicked(View v) {
		// Skipping leaves betfairRegistered false, so HomeActivity reports the account as not
		// connected.
		StartRegistration();
	}
	
	public void StartRegistration() {
		// Offline, no progress dialog is created and no later step runs.
		if(!CommonUtilities.hasNetworkConnection(this)) {
			Toast.makeText(this, "No data connection available, please try again later", Toast.LENGTH_LONG).show();
		}
		else {
			progress = new ProgressDialog(this,ProgressDialog.THEME_HOLO_DARK);
			progress.setMessage("Starting registration...");
			// Cannot be cancelled, so the user cannot interrupt the chain of network and GCM steps
			// while it is showing.
			progress.setCancelable(false);
			progress.show();
		
			CheckTrial();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Dismissed for every result, including a cancelled purchase.
		progress.dismiss();
		
	     // 1001 is the request code passed to startIntentSenderForResult in onServiceConnected.
	     if (requestCode == 1001) {           
	         int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
	         String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
	         String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

	         // 7 means the item is already owned
	         if (resultCode == RESULT_OK && responseCode == 0 || responseCode == 7) {

	        	 // Set the trial variable to 0 and register
	        	 CommonUtilities.setSharedPref(this.getApplicationContext(), "Trial", "0");
	        	 CommonUtilities.setSharedPref(this.getApplicationContext(), "TestRegister", "0");
	        	 Register();
	         }
	         else {	      
	        	 Toast.makeText(this, "Unable to purchase subscription, please try again", Toast.LENGTH_LONG).show();
	         }
	     }
	}
	
	public void CheckTrial() {
		// A null device ID stops here, before any network call.
		String deviceId = CommonUtilities.GetDeviceID(getApplicationContext());
		if(deviceId == null) {
			ShowTrialErrorMessage();
		}
		else {
			// Perform the actual trial check through webapi
				String url = checkTrialURL + deviceId;
				// The progress dialog stays up until onPostExecute dismisses it.
				new CallCheckTrialAPI().execute(url);
		}
	}
	
	public void ShowTrialErrorMessage() {
		 Toast.makeText(getApplicationContext(), "Unable to check your trial status. " +
		 		"Please check your data connection and try again later.", Toast.LENGTH_LONG).show(); 
	}
	
	private class CallCheckTrialAPI extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... urls) {
			InputStream in = null;
			
			String urlString = urls[0];
			URL url;
			try {
				url = new URL(urlString);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				in = new BufferedInputStream(urlConnection.getInputStream());
			} catch (Exception e) {
				ServerUtilities.logError(getApplicationContext(), "Error checking user trial status - " + e.getMessage());
				System.out.println(e.getMessage());
				// null, like an empty body, ends in the trial error toast.
				return null;
			} 
			
			return convertStreamToString(in);
		}
		
		@Override
		protected void onPostExecute(final String result) {
			// Dismissed first; the subscription branch shows it again with a new message.
			progress.dismiss();
			if(result != null && !result.equals("")) {
				int trial = 0;
				
				try {
					// A body that is not a plain integer, such as "abc", throws and shows the
					// error. For example, "3" goes to CheckDevice, "-1" starts the purchase and
					// "-2" shows the error.
					trial = Integer.valueOf(result);
				} catch (Exception e) {
					 ShowTrialErrorMessage();
					 return;
				}

				if(trial == -2) {
					ShowTrialErrorMessage();
					return;
				}

				// -1 is no trial and no subscription, start the subscription
				if(trial == -1) {
						progress.setMessage("Initiating subscription...");
						progress.show();
						// Binding is asynchronous; the purchase continues in
						// mServiceConn.onServiceConnected.
						bindService(new 
								Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), 
								mServiceConn, Context.BIND_AUTO_CREATE);
					}
					
				// otherwise continue
				else {
					// A code of 0, or anything below -2 such as -5, matches no branch, and nothing
					// further happens after the dialog was dismissed.
					if(trial > 0)
						CheckDevice();
						
					}
				
			} // end of result null or empty check
			
				// There was an issue with CheckTrial, show an error
				else
					ShowTrialErrorMessage();
		} 
		
		public String convertStreamToString(InputStream is) {
			Scanner s = new Scanner(is).useDelimiter("\\A");
			return  s.hasNext() ? s.next() : "";
		}
	}
	   
	/**
	 * Binding the billing service leads straight to launching the purchase flow; the result comes
	 * back through onActivityResult.
	 */
	ServiceConnection mServiceConn = new ServiceConnection() {
		   @Override
		   public void onServiceDisconnected(ComponentName name) {
		        mBillingService = null;
		   }

		   @Override
		   public void onServiceConnected(ComponentName name, 
		      IBinder service) {
		        mBillingService = IInAppBillingService.Stub.asInterface(service);
		        Bundle buyIntentBundle = null;
		        
		        
				try {
					// Asks for a buy intent using billing API version 3, this app's package, the
					// "month_test" product of type "subs", and a fixed developer payload.
					buyIntentBundle = mBillingService.getBuyIntent(3, 
							  getPackageName(), "month_test", 
							  "subs", "abcde");
				} catch (RemoteException e) {
					ServerUtilities.logError(getApplicationContext(), "Error getting buy intent - " + e.getMessage());
					e.printStackTrace();
				}
		        
		        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
		        try {
					// The three trailing zeros are the flags mask, flag values and extra flags, so
					// no intent flags are changed.
					startIntentSenderForResult(pendingIntent.getIntentSender(),
						   1001, new Intent(), 0, 0, 0);
				} catch (IntentSender.SendIntentException e) {
					ServerUtilities.logError(getApplicationContext(), "Error starting buy intent - " + e.getMessage());
					e.printStackTrace();
				}
		   }
	};
	
	private class MyBrowser extends WebViewClient {
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	view.loadUrl(url);
	       return true;
	   }
	}

	private void CheckDevice() {
		progress.setMessage("Checking device compatibility...");
		// Check to see if the device is compatible for the manifest and for the checkdevice
		 try {  
		        // checkManifest and checkDevice throw when the app manifest or the device does not
		        // support GCM, which ends registration with the incompatibility dialog.
		        GCMRegistrar.checkManifest(this);  
		        GCMRegistrar.checkDevice(this);  
		   } catch (Exception exc) {  
			 ShowIncompatibleMessage("Unfortunately, your device cannot receive android notifications, and is not compatible with our application. Please try with a different device, sorry!");
			 return;
		   }  
		 
		 // The device is compatible, so do a test registration with gcm
		 CommonUtilities.setSharedPref(this, "TestRegister", "1");
		 try {  
				// The outcome arrives later as a broadcast to mHandleMessageReceiver, which sees
				// "TestRegister" = "1" and performs the real registration.
				GCMRegistrar.register(getApplicationContext(), CommonUtilities.SENDER_ID);
			} catch (Exception exc) {  
				progress.dismiss();
				ServerUtilities.logError(getApplicationContext(), "Error testing device registration - " + exc.getMessage());
				ShowIncompatibleMessage("Unfortunately, we are unable to check the compatibility of your device - please ensure you have an active data connection, and try again later");
			} 
	}
	
	/**
	 * This intent filter and receiver are used to capture the result after registering with
	 * GCM, and determine how to continue with the registration. 
	 */
	private final BroadcastReceiver mHandleMessageReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                	// Get the message and check it
                	String messageNotification = intent.getExtras().getString(CommonUtilities.EXTRA_MESSAGE);
                	
                	// An issue with registration
                	if(messageNotification.contains("Could not register device")) {
                		// A failure ends the flow without resetting the two flags, so a
                		// confirmation from this round may still count toward the next one.
                		progress.dismiss();
                		Toast.makeText(context, "Could not register, please try again later", Toast.LENGTH_LONG).show();
                		return;
                	}
                	
                	// The two confirmations may arrive in either order: "successfully registered"
                	// sets gcmRegistered and "successfully added device" sets serverRegistered,
                	// and only the second to arrive passes the check below.
                	if(messageNotification.contains("successfully registered")) {
                		gcmRegistered = true;
                	}
                	else if(messageNotification.contains("successfully added device")) {
                		serverRegistered = true;
                	}
                	
                	// Check to see if both are registered, if so continue, otherwise wait
                	if(gcmRegistered && serverRegistered) {
                		gcmRegistered = false;
                		serverRegistered = false;
                		
                		// Check to see if this was the test registration
                		String testRegister = CommonUtilities.getSharedPref(context, "TestRegister");
                		// "TestRegister" is always written before a GCM call in this class: "1" by
                		// CheckDevice and "0" on a successful purchase.
                		if(testRegister.equals("1")) {
                			CommonUtilities.setSharedPref(context, "TestRegister", "0");
                			
                			// Test register was successful, so clear the previous registration
                			CommonUtilities.setSharedPref(context, "NT", null);
                			// Add the trial so that no update call gets made
                            CommonUtilities.setSharedPref(context, "Trial", "1");
                            
                			// Register the device for real
                			Register();
                			
                		} else {
                			
                			// Register was not a test, so user successfully registered
                			// Proceed to next activity
        				    Intent intentMain = new Intent(context, HomeActivity.class);
        				    // NEW_TASK allows starting an activity from the receiver's context,
        				    // and CLEAR_TOP drops any activities above an existing HomeActivity,
        				    // including this one.
        				    intentMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
        				    		Intent.FLAG_ACTIVITY_CLEAR_TOP);
        				    // HomeActivity reads "reg" to show the welcome dialog and mark the
        				    // device as registered.
        				    intentMain.putExtra("registration", "reg");
        				    if(betfairRegistered)
        				    	intentMain.putExtra("betfairRegistration", "betfair_reg");
        				    startActivity(intentMain);
                		}
                	}
	}};
	
	/**
	 * Makes the same GCM call as the test registration; with "TestRegister" now "0", completion
	 * leads the receiver to HomeActivity.
	 */
	private void Register() {
		progress.setMessage("Registering...");
		progress.setCancelable(false);
		try {
			GCMRegistrar.register(getApplicationContext(), CommonUtilities.SENDER_ID);
		} catch (Exception e) {
			ServerUtilities.logError(this.getApplicationContext(), "Error registering device - " + e.getMessage());
			Toast.makeText(this, "There was a problem registered your device, please try again later - " + e.toString(), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * A plain framework dialog, unlike the custom-styled ones on the home screen; OK only closes
	 * it.
	 */
	public void ShowIncompatibleMessage(String msgText) {
		  AlertDialog.Builder builder = new AlertDialog.Builder(this);
		  builder.setTitle("PounceBet Registration")
			  .setMessage(msgText)
			  .setIcon(R.drawable.ic_launcher)
			  .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			         public void onClick(DialogInterface dialog, int id) {
			             dialog.dismiss();
			         }
			     });
		  AlertDialog alert = builder.create();
          alert.show();
	  }
}
