/*
 * Builds the first home slide, which shows the device's registration status and, when Betfair is
 * connected, a pulsing balance line filled in by a background request. onCreateView hides the
 * status line when the stored "NT" preference is null or empty. Otherwise it shows the status, and
 * if Betfair is connected it starts the pulse and a wallet request. onResume starts another
 * request whenever Betfair is connected. GetBetfairBalanceAsync fetches off the UI thread and then
 * writes the formatted balance and stake, or an error message, into the shared rootView.
 */
package com.belsavex.home;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.belsavex.BetfairSettingsActivity;
import com.belsavex.CommonUtilities;
import com.belsavex.R;
import com.belsavex.ServerUtilities;

import org.json.JSONObject;

public class HomeScreenFragment1 extends Fragment {
	
	/**
	 * Kept as a field so onResume, goToBankClicked and the async task can reach views and a
	 * context; it is only set in onCreateView, so those paths rely on onCreateView having run
	 * first.
	 */
	private ViewGroup rootView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		
		rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_home_slide1, container, false);		
		
		TextView regText = (TextView) rootView.findViewById(R.id.registeredUserText);
		TextView betfairBalanceText = (TextView) rootView.findViewById(R.id.betfairBalanceText);		
		String regId = CommonUtilities.getSharedPref(rootView.getContext(), "NT");	
		boolean isBetfairConnected = CommonUtilities.IsBetfairConnected(rootView.getContext());
		
		// A null or empty registration id counts as unregistered, and the status line is removed
		// from layout rather than left blank.
		if (regId == null || regId.equals("")) {
			regText.setVisibility(View.GONE);
		} else {			
			String regString = "Your device is <b>REGISTERED</b>";
			if (isBetfairConnected) {
				regString += " &amp; <b>CONNECTED</b> to Betfair";
				
				betfairBalanceText.setVisibility(View.VISIBLE);
				// Fades from fully opaque to 40% over 1.4 s and reverses forever; only
				// onPostExecute clears it, so the text keeps pulsing until a non-null result
				// arrives.
				Animation anim = new AlphaAnimation(1.0f, 0.4f);
				anim.setDuration(1400); 
				anim.setStartOffset(0);
				anim.setRepeatMode(Animation.REVERSE);
				anim.setRepeatCount(Animation.INFINITE);
								
				betfairBalanceText.startAnimation(anim);
				new GetBetfairBalanceAsync().execute("https://api.betapp.example/api/wallet"); 
			}
			regText.setText(Html.fromHtml(regString));			
			regText.setVisibility(View.VISIBLE);
		}
		
		return rootView;
	}
	
	@Override
	public void onResume() {
		boolean isBetfairConnected = CommonUtilities.IsBetfairConnected(rootView.getContext());
		if (isBetfairConnected) {
			new GetBetfairBalanceAsync().execute("https://api.betapp.example/api/wallet"); 
		}
		super.onResume();
	}
	
	/**
	 * Opens BetfairSettingsActivity; the view argument is not read.
	 */
	public void goToBankClicked(View view) {
		Intent intent = new Intent(rootView.getContext(), BetfairSettingsActivity.class);
	    startActivity(intent);
	}
	
	private class GetBetfairBalanceAsync extends AsyncTask<String, String, String> {	
		@Override
		protected String doInBackground(String... params) {
			// Runs off the UI thread; params[0] is the URL passed to execute().
			return ServerUtilities.getBetfairRequest(rootView.getContext(), params[0]);
		}
	
		@Override
	    protected void onPostExecute(String result) {
	  	  // A null response leaves the balance text and its pulse unchanged.
	  	  if (result != null) {
	  		    TextView betfairBalanceText = (TextView)rootView.findViewById(R.id.betfairBalanceText);
	  		    try {
		  		    String currencySymbol = CommonUtilities.getSharedPref(rootView.getContext(), CommonUtilities.CURRENCY_SYMBOL_PREF);
					String defaultStake = CommonUtilities.getSharedPref(rootView.getContext(), CommonUtilities.DEFAULT_STAKE_PREF);		
		  		    
		  		    JSONObject jsonObject = new JSONObject(result);
		  		    double balance = jsonObject.getDouble("Global");
		  		    
		  			// Example: symbol "£", Global 12.5 and stake "2" render as "Balance: £12.50
		  			// Stake: £2.00 (?)". A missing "Global" key, invalid JSON, or a null or
		  			// non-numeric stake preference throws and falls into the catch.
		  			betfairBalanceText.setText(Html.fromHtml(String.format("<font color='#fcbd0b'>Balance:</font> <b>%s%.2f</b>&nbsp;&nbsp;&nbsp;<font color='#fcbd0b'>Stake:</font> <b>%s%.2f</b> (?)", 
		  					currencySymbol, balance,
		  					currencySymbol, Double.parseDouble(defaultStake)))); 
	  		    } catch (Exception ex) {
	  		    	betfairBalanceText.setText("Your Betfair balance cannot currently be viewed"); 
	  		    } finally {
	  		    	// Runs whether formatting succeeded or failed, so the pulse stops once any
	  		    	// non-null result has been handled.
	  		    	betfairBalanceText.clearAnimation();
	  		    }
	  	  }
	    }
	}
}
