/*
 * Links the user's account with an outside vendor through an OAuth sign-in shown in a WebView,
 * then stores the account settings the server returns. onCreate records which screen started it
 * and loads the vendor's sign-in page. The WebViewClient watches each navigation for the redirect
 * that carries an authorization code, then builds a server URL from that code and hands it to the
 * AsyncTask. The task posts that URL off the UI thread, saves the parsed fields to shared
 * preferences, and routes back according to the recorded source flags.
 */
package com.belsavex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.UrlQuerySanitizer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class LinkBetfairActivity extends Activity {

	private WebView webView;
	/**
	 * Set from the registration screen's extra; it is tested before sourcePounce, so it wins when
	 * both are true.
	 */
	private boolean sourceRegistration = false;
	/**
	 * Set from the pounce screen's extra; after a successful link it selects a return to
	 * HomeActivity.
	 */
	private boolean sourcePounce = false;
	/**
	 * Extra key, set to true on the intent that reports a successful link back to the starting
	 * screen.
	 */
	public final static String BF_LINK_MESSAGE = "BF_LINK_MESSAGE";
	
	@Override
	public void onCreate(Bundle onSavedInstanceState) {
		super.onCreate(onSavedInstanceState);
		
		Intent intent = getIntent();
		boolean isFromRegistration = intent.getBooleanExtra(JoinBetfairActivity.REG_MESSAGE, false);
		if (isFromRegistration)
			sourceRegistration = true;

		boolean isFromPounce = intent.getBooleanExtra(
				PounceViewActivity.BF_LINK_CLICKED_MESSAGE, false);
		if (isFromPounce)
			sourcePounce = true;
		
		setContentView(R.layout.activity_link_betfair);

		webView = (WebView) findViewById(R.id.webView);
		// All navigations go through LinkBetfairBrowser, which is where the authorization code is
		// caught.
		webView.setWebViewClient(new LinkBetfairBrowser());

		webView.getSettings().setLoadsImagesAutomatically(true);
		// JavaScript is on for every page loaded here; the class-level SuppressLint silences the
		// lint warning this call raises.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		String url = CommonUtilities.BETFAIR_VENDOR_URL;
		webView.loadUrl(url);
	}

	/**
	 * Exchanges the authorization code for account settings: the request runs on a background
	 * thread and the result is handled on the UI thread.
	 */
	private class CallBetfairTokenAPI extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			// params[0] is the full server URL built in shouldOverrideUrlLoading, with the code
			// already in its query.
			String urlString = params[0]; 
			String res = null;
			
			// The body parameters stay empty, so the request carries its data only in the URL
			// query and the header.
			Map<String, String> postParams = new HashMap<String, String>();
			Map<String, String> postHeaders = new HashMap<String, String>();
			postHeaders.put("Authorization-Token",
					"YOUR_AUTHORIZATION_TOKEN");
			
			// An IOException leaves res null, which onPostExecute treats as a failed link.
			try {
				res = ServerUtilities.post(urlString, postParams, postHeaders);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return res;
		}

		protected void onPostExecute(String result) {
			if(result == null)
			{
				Toast.makeText(getApplicationContext(),
						"Unable to link your Betfair account", Toast.LENGTH_LONG).show();		
				finish();
				return;
			}
				
			try {
				// All five keys are read before any preference is written, so a missing or
				// non-string key jumps to the catch with nothing stored.
				JSONObject jsonObject = new JSONObject(result);
				String vendorClientId = jsonObject.getString("VendorClientId");
				String currencyCode =  jsonObject.getString("CurrencyCode");
				String currencySymbol =  jsonObject.getString("CurrencySymbol");
				String currencyMinBet =  jsonObject.getString("CurrencyMinBet");
				
				String defaultStake =  jsonObject.getString("DefaultStake");
				
				CommonUtilities.setSharedPref(getApplicationContext(),
						"VCID", vendorClientId);
				
				CommonUtilities.setSharedPref(getApplicationContext(),
						CommonUtilities.CURRENCY_CODE_PREF, currencyCode);
				
				CommonUtilities.setSharedPref(getApplicationContext(),
						CommonUtilities.CURRENCY_SYMBOL_PREF, currencySymbol);
				
				CommonUtilities.setSharedPref(getApplicationContext(),
						CommonUtilities.CURRENCY_MIN_BET_PREF, currencyMinBet);
				
				CommonUtilities.setSharedPref(getApplicationContext(),
						CommonUtilities.DEFAULT_STAKE_PREF, defaultStake);
				
				Toast.makeText(getApplicationContext(),
						"You Betfair account was linked successfully!", Toast.LENGTH_SHORT).show();
				
				// Registration takes precedence over pounce; with neither flag set the activity
				// just closes and the previous screen shows again.
				if (sourceRegistration) {
					Intent intent = new Intent(getApplicationContext(), JoinBetfairActivity.class);
					intent.putExtra(BF_LINK_MESSAGE, true);
					// CLEAR_TOP removes the activities above an existing JoinBetfairActivity in
					// the task.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    		startActivity(intent);
		    		finish();
				}
				else if(sourcePounce)
				{
					Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
					intent.putExtra(BF_LINK_MESSAGE, true);
					intent.addCategory(Intent.CATEGORY_HOME);
					// setFlags replaces any earlier flags with NEW_TASK, and CLEAR_TOP is then
					// added on top, so the home screen comes up with the activities above it
					// cleared.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    		startActivity(intent);		
		    		finish();
				}
				else
					finish(); 					
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(),
						"Error linking your Betfair account, please try again", Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}

	private class LinkBetfairBrowser extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
						
			// Only the redirect that carries an authorization code starts the token request;
			// UrlQuerySanitizer pulls the code out of its query.
			if (url.startsWith("https://www.app.example/oauth/?code=")) {
				UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url);
				String authCode = sanitizer.getValue("code");
				// Puts isAuthCode=true, the encoded device ID and the code into the query of the
				// token endpoint URL.
				String serverUrl = String.format("%s?isAuthCode=true&deviceId=%s&code=%s", "https://bf.app.example/api/betfairtoken", CommonUtilities.GetDeviceIDEncoded(getApplicationContext()), authCode);
				
				new CallBetfairTokenAPI().execute(serverUrl);				
			}
			else if (url.equals("https://www.betfair.com/"))
			{
				// Landing on the vendor's plain home page counts as an abandoned sign-in: the user
				// sees a toast and the activity closes.
				Toast.makeText(getApplicationContext(),
						"Unable to link your Betfair account", Toast.LENGTH_LONG).show();		
				finish();
			}

			view.loadUrl(url);

			// Returning true tells the WebView the URL is handled here;
			// it is loaded explicitly above.
			return true;
		}

	}

}
