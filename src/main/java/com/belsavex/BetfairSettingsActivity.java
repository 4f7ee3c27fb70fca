/*
 * Shows the connected betting account's wallet balance and default stake, lets the user change the
 * stake, and disconnects the account. onCreate reads the currency minimum, code and symbol and the
 * stored stake from the shared preferences file through CommonUtilities, then starts a balance
 * fetch if a "VCID" preference is stored. Three AsyncTask inner classes make the network calls on
 * a background thread through ServerUtilities and update views on the UI thread. They share the
 * activity fields currencySymbol, currencyCode and defaultStake, so those must be loaded in
 * onCreate before any task finishes.
 */
package com.belsavex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BetfairSettingsActivity extends Activity {
	
	/**
	 * Smallest stake accepted by updateStakeClicked, parsed once in onCreate from the minimum-bet
	 * preference.
	 */
	private int currencyMin;
	private String currencyCode;
	private String currencySymbol;
	/**
	 * Stake as the string held in preferences; UpdateBankBalanceUI parses it as a double, and a
	 * failed update reloads it from preferences.
	 */
	private String defaultStake;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_betfair_settings);
		
		 // Action bar title styling is optional: any failure, such as the title view not being
		 // found, is swallowed so the screen still loads with default styling.
		 try{
				int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
				TextView actionBarTitle = (TextView) findViewById(titleId);
				Typeface face = Typeface.createFromAsset(this.getAssets(), "fonts/OpenSans-CondLight.ttf");
				actionBarTitle.setTypeface(face);
				actionBarTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			}catch(Exception ex)
			{}
		 
		 // Expects the minimum-bet preference to already hold an integer string; Integer.parseInt
		 // throws on null or non-numeric text.
		 currencyMin = Integer.parseInt(CommonUtilities.getSharedPref(this, CommonUtilities.CURRENCY_MIN_BET_PREF));
		 currencyCode = CommonUtilities.getSharedPref(this, CommonUtilities.CURRENCY_CODE_PREF);
		 currencySymbol = CommonUtilities.getSharedPref(this, CommonUtilities.CURRENCY_SYMBOL_PREF);
		 defaultStake = CommonUtilities.getSharedPref(getApplicationContext(), CommonUtilities.DEFAULT_STAKE_PREF);
		 TextView currencySymbolText = (TextView) findViewById(R.id.currencySymbol);
		 EditText stakeInputText = (EditText) findViewById(R.id.stakeInputText);
		 // The fetch is asynchronous, so the lines below run first and the balance text is filled
		 // in later from onPostExecute.
		 GetBetfairBalance();
		 // The field shows the currency code, while the symbol is used in the formatted balance
		 // and stake lines.
		 currencySymbolText.setText(currencyCode);
		 stakeInputText.setText(defaultStake);
		 stakeInputText.setFilters(new InputFilter[]{new NumberFilter("1","99999")});
	}

	/**
	 * Parses the wallet JSON for a numeric "Global" value and writes both lines with two decimals,
	 * e.g. symbol "£" and Global 12.5 give "Balance: £12.50". Any exception, including a missing
	 * key or a non-numeric defaultStake, lands in the catch; if the stake parse fails after the
	 * balance was set, the balance text is overwritten with "Balance unavailable".
	 */
	public void UpdateBankBalanceUI(String result){
		
		TextView betfairBalanceText = (TextView) findViewById(R.id.betfairBalanceText);
		TextView betfairStakeText = (TextView) findViewById(R.id.betfairStakeText);
		
		try{
			JSONObject obj = new JSONObject(result);
			double globalBalance = obj.getDouble("Global");
			betfairBalanceText.setText(Html.fromHtml(String.format("<font color='#fcbd0b'>Balance:</font> <b>%s%.2f</b>", currencySymbol, globalBalance)));
			betfairStakeText.setText(Html.fromHtml(String.format("<font color='#fcbd0b'>Stake:</font> <b>%s%.2f</b>", currencySymbol, Double.parseDouble(defaultStake))));
		}catch(Exception ex){
			betfairBalanceText.setText("Balance unavailable");
		}
	}
	
	/**
	 * Flow: empty input gives a toast; otherwise the keyboard is hidden and the text parsed as an
	 * int. With currencyMin 2 and input 1, the field is reset to "2" and the toast reads "The
	 * minimum stake is GBP 2, please try again" for code "GBP". A valid stake is posted. Any
	 * exception, such as a number too large for an int, shows the generic failure toast.
	 */
	public void updateStakeClicked(View view) {
		try{
			EditText stakeInputText = (EditText) findViewById(R.id.stakeInputText);
			if(stakeInputText.getText().length() == 0){
				Toast.makeText(getApplicationContext(), "Please enter a value", Toast.LENGTH_LONG).show();
			}else{
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				
				int stake = Integer.parseInt(stakeInputText.getText().toString());
				if(stake < currencyMin){
					stakeInputText.setText(String.valueOf(currencyMin));
					String error = String.format("The minimum stake is %s %s, please try again", currencyCode, currencyMin);
					Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
				}else{
					// The stake goes in the query string of the same wallet URL the balance GET
					// uses, e.g. "<wallet>?stake=5"; the POST body and headers are empty maps.
					String serverUrl = String.format("%s?stake=%s", CommonUtilities.PB_BF_WALLET, stake);
					new UpdateStakeAsync().execute(serverUrl);
				}
			}
		}catch(Exception ex){
			Toast.makeText(getApplicationContext(), "We were unable to update your default stake - please try again", Toast.LENGTH_LONG).show();
		}
	}
	
	public void disconnectBetfairClicked(View view) {
		new DisconnectBetfairAsync().execute(CommonUtilities.PB_BF_TOKEN_AUTH);
	}
	
	/**
	 * Posts the new stake; the non-cancelable dialog blocks the screen until onPostExecute
	 * dismisses it.
	 */
	private class UpdateStakeAsync extends AsyncTask<String, String, String> {
		
		private ProgressDialog progDailog;
		
		protected void onPreExecute() {
			super.onPreExecute();
			progDailog = new ProgressDialog(BetfairSettingsActivity.this, ProgressDialog.THEME_HOLO_DARK);
			progDailog.setMessage("Updating default stake...");
			progDailog.setIndeterminate(false);
			progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progDailog.setCancelable(false);
			progDailog.show();
		}
		
        @Override
        protected String doInBackground(String... params) {
        	
       
        	String urlString = params[0];
        	String res = null;
        	 Map<String, String> postParams = new HashMap<String, String>();
        	 Map<String, String> postHeaders = new HashMap<String, String>();
        	 // An IOException leaves res null, which onPostExecute treats as failure.
        	 try {
             	
               	 res = ServerUtilities.postBetfairRequest(getApplicationContext(), urlString, postParams, postHeaders);
               	
             } catch (IOException e) {
            	 e.printStackTrace();
             }
        	
             return res;
            
        }
        
        @Override
        protected void onPostExecute(String result) {
        	progDailog.dismiss();
        	// On failure, the stake is reloaded from preferences and written back into the input
        	// so it shows the last saved value, not the rejected entry.
        	if(result == null){
        		
        		defaultStake = CommonUtilities.getSharedPref(getApplicationContext(), CommonUtilities.DEFAULT_STAKE_PREF);
    			EditText stakeInputText = (EditText) findViewById(R.id.stakeInputText);
    			stakeInputText.setText(defaultStake);
        		Toast.makeText(getApplicationContext(), "We were unable to update your default stake - please try again", Toast.LENGTH_LONG).show();
        	}else{

            	try{
	        		JSONObject jObject = new JSONObject(result);
	    			// The server's "DefaultStake" value, not the typed one, is saved and
	    			// displayed.
	    			String stake = jObject.getString("DefaultStake");
	    			CommonUtilities.setSharedPref(getApplicationContext(), CommonUtilities.DEFAULT_STAKE_PREF, stake);
	    			TextView betfairStakeText = (TextView) findViewById(R.id.betfairStakeText);
	    			betfairStakeText.setText(Html.fromHtml(String.format("<font color='#fcbd0b'>Stake:</font> <b>%s%.2f</b>", currencySymbol, Double.parseDouble(stake))));
	    			String stakeString = String.format("Default stake updated - %s %s", currencyCode, stake);
	    			Toast.makeText(getApplicationContext(), stakeString, Toast.LENGTH_SHORT).show();
            	}catch(Exception ex){
            		Toast.makeText(getApplicationContext(), "We were unable to update your default stake - please try again", Toast.LENGTH_LONG).show();
            	}
        	}
        	
        	
        }
    }
	
	/**
	 * The balance is requested only when IsBetfairConnected finds a non-empty VCID; otherwise the
	 * balance text keeps its layout value.
	 */
	private void GetBetfairBalance(){
		boolean connected = CommonUtilities.IsBetfairConnected(this);
        
        if(connected){
        	new GetBetfairBalanceAsync().execute(CommonUtilities.PB_BF_WALLET);
        }
	}
	
	/**
	 * The dialog is cancelable, so Back can close it; that does not cancel the task, whose
	 * onPostExecute still runs.
	 */
	private class GetBetfairBalanceAsync extends AsyncTask<String, String, String> {
		
		private ProgressDialog progDailog;
		
		protected void onPreExecute() {
			super.onPreExecute();
			progDailog = new ProgressDialog(BetfairSettingsActivity.this, ProgressDialog.THEME_HOLO_DARK);
			progDailog.setMessage("Getting your Betfair balance...");
			progDailog.setIndeterminate(false);
			progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progDailog.setCancelable(true);
			progDailog.show();
		}
		
        @Override
        protected String doInBackground(String... params) {
            
        	String urlString = params[0];
        	return ServerUtilities.getBetfairRequest(getApplicationContext(), urlString);
            
        }
        
        @Override
        protected void onPostExecute(String result) {
        	progDailog.dismiss();
        	
        	// A null result leaves the balance text untouched rather than showing the unavailable
        	// message.
        	if(result != null){
        		UpdateBankBalanceUI(result);
        	}
        }
    }
	
	/**
	 * Sends a delete to the token URL and then leaves the screen.
	 */
	private class DisconnectBetfairAsync extends AsyncTask<String, String, String> {
		
		private ProgressDialog progDailog;
		
		protected void onPreExecute() {
			super.onPreExecute();
			progDailog = new ProgressDialog(BetfairSettingsActivity.this, ProgressDialog.THEME_HOLO_DARK);
			progDailog.setMessage("Disconnecting you Betfair account...");
			progDailog.setIndeterminate(false);
			progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progDailog.setCancelable(false);
			progDailog.show();
		}
		
        @Override
        protected String doInBackground(String... params) {
           
        	String urlString = params[0];

        	return ServerUtilities.deleteBetfairRequest(getApplicationContext(), urlString);
            
        }
        
        @Override
        protected void onPostExecute(String result) {
        	progDailog.dismiss();
        	
        		// Runs whatever the delete returned; a null value removes the key, so
        		// IsBetfairConnected then reports false.
        		CommonUtilities.setSharedPref(getApplicationContext(), "VCID", null);
        		
        		Intent myIntent = new Intent(getApplicationContext(), HomeActivity.class);
        		myIntent.addCategory(Intent.CATEGORY_HOME);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		// CLEAR_TOP removes any activities above an existing HomeActivity in the task
        		// before this one finishes.
        		myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		startActivity(myIntent);
        		finish();
        }
    }
}
