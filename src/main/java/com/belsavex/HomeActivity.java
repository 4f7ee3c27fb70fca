/*
 * Shows the home screen: a four-page swipe pager with a zoom-out transition and a page counter,
 * plus a main button whose label and action depend on whether the device counts as registered.
 * onCreate first handles the launch intent, which may show a welcome or re-join dialog, or open
 * the events list when the app was started from a notification. It then lets a non-empty "NT"
 * shared preference force the registered state. In the background it fetches the performance feed
 * and caches the body under "Performance". buttonClicked reads the isRegistered flag set in
 * onCreate: registered users go to the events list, and everyone else gets the terms dialog that
 * leads to JoinBetfairActivity.
 */
package com.belsavex;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belsavex.home.HomeScreenSlidePagerAdapter;
import com.belsavex.home.ZoomOutPageTransformer;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class HomeActivity extends FragmentActivity {
	private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    ProgressDialog progress;
    /**
     * Set to true by onCreate, either from the "reg" launch extra or from a non-empty "NT"
     * preference, and never reset to false; buttonClicked reads it to choose between the events
     * list and the terms dialog.
     */
    public boolean isRegistered = false;
    public static final String EVENTS_MESSAGE = "com.example.belsavex.EVENTSMESSAGE";
    /**
     * Fetched by CallPerformanceAPI on every onCreate when a network connection exists; only a
     * non-empty response body is cached.
     */
    public static final String performanceApiURL = "http://api.tipsapp.example/api/Results";
    public static final String EVENTS_PREFNAME = "RecentEvents";
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_home);
	        
	        // Check install ID
	        if(CommonUtilities.getInstallIDPref(this) == null)
	        	CommonUtilities.setInstallIDPref(this);
	        
	        // Declared final so the anonymous page listener below can capture it and update the
	        // counter.
	        final TextView screenText = (TextView) findViewById(R.id.txtScreenNumber);

	        // Instantiate a ViewPager and a PagerAdapter
	        mPagerAdapter = new HomeScreenSlidePagerAdapter(getSupportFragmentManager());
	        mPager = (ViewPager) findViewById(R.id.pager);
	        mPager.setAdapter(mPagerAdapter);

	        // The true argument asks ViewPager to draw pages in reverse order while the
	        // transformer animates them.
	        mPager.setPageTransformer(true, new ZoomOutPageTransformer());
	        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageScrollStateChanged(int state) {
					
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					
				}

				@Override
				public void onPageSelected(int pos) {
					// pos is zero-based, so page 0 shows "1/4" and page 3 shows "4/4"; the total
					// of 4 is written here and is not read from the adapter.
					screenText.setText((pos + 1) + "/4");						
				}
	        	
	        });
	        
	        // Clear active notification
	        CommonUtilities.clearActiveNotification(getApplicationContext());
	        
			// Get the performance API and cache it
			if(CommonUtilities.hasNetworkConnection(this)) {
				// Without a connection nothing is fetched, so any previously cached "Performance"
				// value stays as it was.
				new CallPerformanceAPI().execute(performanceApiURL);
			}
			
			Button actionButton = (Button)findViewById(R.id.actionButton);
			Intent mainIntent = getIntent();
			if(mainIntent != null) {
				// "reg" is sent by JoinBetfairActivity's receiver after a completed registration,
				// optionally with "betfairRegistration" set to "betfair_reg"; any value other than
				// "reg" or "unreg" shows no dialog.
				String registration = mainIntent.getStringExtra("registration");
				if(registration != null) {
					if(registration.equals("reg")) {
						actionButton.setText("View Recent Pounces");
						isRegistered = true;
						String betfairRegistration = mainIntent.getStringExtra("betfairRegistration");
						boolean betfairReg = false;
						if(betfairRegistration != null) {
							if(betfairRegistration.equals("betfair_reg"))
								betfairReg = true;
						}
						ShowRegisteredUserMessage(betfairReg);
					}
					else {
						if(registration.equals("unreg"))
							ShowUnregisteredUserMessage();
					}
				}
				// A notification message opens the events list only when no registration extra is
				// present, so the two kinds of launch never both act.
				if(registration == null)  {
					String notificationMessage = mainIntent.getStringExtra(CommonUtilities.NOTIFICATION_MESSAGE);
					if(notificationMessage != null)
						getLatestPounces();
				}
			}
			
			// Check if registered
			String regId = CommonUtilities.getSharedPref(this, "NT");
			// This runs after the intent handling, so a stored "NT" value wins over the label set
			// above; an empty or missing value sets the join label but leaves isRegistered as the
			// "reg" extra may have set it.
			if(regId != null && !regId.equals("")) {
				actionButton.setText("View Recent Pounces");
				isRegistered = true;
			}
			else {
				actionButton.setText("Join Now - IT'S FREE!");
			}
	    }

	    @Override
	    public void onBackPressed() {
	        // Back steps through the pager one page at a time and only leaves the activity from
	        // the first page.
	        if (mPager.getCurrentItem() == 0) {
	            // If the user is currently looking at the first step, allow the system to handle the
	            // Back button. This calls finish() on this activity and pops the back stack.
	            super.onBackPressed();
	        } else {
	            // Otherwise, select the previous step.
	            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
	        }
	    }
	    
		/**
		 * The text is HTML so that Html.fromHtml renders the line breaks and the white "connected"
		 * or "not connected" wording; the dialog cannot be cancelled, so only OK closes it.
		 */
		public void ShowRegisteredUserMessage(boolean hasBetfairAccount) {
		  
		  String msgText = "Thank you for registering your device - you will now receive live notifications letting you know the best time to Pounce!<br/><br/>";

		  msgText += String.format("%s<br/><br/>To see recent Pounces, click the button below! Good luck!",
				  				hasBetfairAccount ? "Your Betfair account is <font color='#FFFFFF'>connected!</font>" 
		  												: "Your Betfair account is <font color='#FFFFFF'>not connected</font>, we " +
		  														"recommend connecting your account to get the most out of PounceBet");
		  
		  // Set custom font and header
	        TextView title = new TextView(this);
	        // The font is loaded from assets again on every call; each of the three dialogs
	        // repeats this same title styling.
	        Typeface myTypeface = Typeface.createFromAsset(this.getAssets(), "fonts/OpenSans-CondLight.ttf");
			title.setTypeface(myTypeface, Typeface.BOLD);
			title.setGravity(Gravity.CENTER_HORIZONTAL);
	        title.setText("Welcome to PounceBet!");
	        title.setPadding(30, 30, 30, 30);
	        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
	        title.setTextColor(Color.WHITE);
	      
	      TextView msg = new TextView(this);
			msg.setTypeface(myTypeface);
			msg.setText(Html.fromHtml(msgText));
			msg.setPadding(30, 0, 30, 30);
			msg.setGravity(Gravity.CENTER_HORIZONTAL);
			msg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

		  AlertDialog.Builder builder = new AlertDialog.Builder(this);
		  builder.setCustomTitle(title)
		         .setCancelable(false)
		         .setView(msg)
			  .setIcon(R.drawable.ic_launcher)
			  .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			         public void onClick(DialogInterface dialog, int id) {
			             dialog.dismiss();
			         }
			     });
		  AlertDialog alert = builder.create();
          alert.show();
	  }
	  
	  /**
	   * Takes a View so that it can serve as a layout onClick handler; it only opens the account
	   * settings screen.
	   */
	  public void goToBankClicked(View v) {
			Intent bankIntent = new Intent(this,BetfairSettingsActivity.class);
			startActivity(bankIntent);
	  }
	  
	  /**
	   * Same dialog layout as the welcome message, but with plain text instead of HTML.
	   */
	  public void ShowUnregisteredUserMessage() {
			  String msgText = "Unfortunately, your subscription appears to have expired. " +
		      		"We would hate to lose you as a customer, so please re-join us!";
			  
			  // Set custom font and header
		        TextView title = new TextView(this);
		        Typeface myTypeface = Typeface.createFromAsset(this.getAssets(), "fonts/OpenSans-CondLight.ttf");
				title.setTypeface(myTypeface, Typeface.BOLD);
		        title.setText("Re-join PounceBet!");
		        title.setPadding(30, 30, 30, 30);
		        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		        title.setGravity(Gravity.CENTER_HORIZONTAL);
		        title.setTextColor(Color.WHITE);
		      
		      TextView msg = new TextView(this);
				msg.setTypeface(myTypeface);
				msg.setGravity(Gravity.CENTER_HORIZONTAL);
				msg.setPadding(30, 0, 30, 30);
				msg.setText(msgText);
				msg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				
			  AlertDialog.Builder builder = new AlertDialog.Builder(this);
			  builder.setCustomTitle(title)
			         .setCancelable(false)
			         .setView(msg)
				  .setIcon(R.drawable.ic_launcher)
				  .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				         public void onClick(DialogInterface dialog, int id) {
				             dialog.dismiss();
				         }
				     });
			  AlertDialog alert = builder.create();
	          alert.show();
		  }
		
		public void buttonClicked(View view) {
			if(isRegistered) {
				// The subscription check is started on a fresh CommonUtilities instance, and its
				// outcome is not awaited: the events list opens whatever it finds.
				new CommonUtilities().checkActiveSubscription(getApplicationContext());
				getLatestPounces();
			}
			else {
				ShowTCDialog(this);
			}
		}
		
		  /*
		   * Shows the terms and conditions dialog; accepting it continues
		   * to the registration screen.
		   */
		  public void ShowTCDialog(final Context context) {
			  
			  // Set custom font and header
			  TextView title = new TextView(this);
		        Typeface myTypeface = Typeface.createFromAsset(this.getAssets(), "fonts/OpenSans-CondLight.ttf");
				title.setTypeface(myTypeface, Typeface.BOLD);
		        title.setText("Terms & Conditions");
		        title.setPadding(30, 30, 30, 30);
		        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		        title.setGravity(Gravity.CENTER_HORIZONTAL);
		        title.setTextColor(Color.WHITE);
		    
		    	SpannableString spanString = new SpannableString("http://www.tipsapp.example/terms/mobile");
		    	
		      TextView msg = new TextView(this);
				msg.setTypeface(myTypeface);
				msg.setText("By continuing with registration, you agree to our Terms & Conditions - " + spanString);
				msg.setGravity(Gravity.CENTER_HORIZONTAL);
				msg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				msg.setPadding(30, 0, 30, 30);
				msg.setAutoLinkMask(-1);
				msg.setMovementMethod(LinkMovementMethod.getInstance());
				Linkify.addLinks(spanString, Linkify.WEB_URLS);
				
			  // Cannot be cancelled, so the user must choose: Yes closes the dialog and opens
			  // JoinBetfairActivity to start registration, and No only closes it.
			  AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
				  builder.setCustomTitle(title)
				  .setIcon(R.drawable.ic_launcher)
				  .setCancelable(false)
				  .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int id) {
						 dialog.dismiss();
						 Intent intent = new Intent(getApplicationContext(), JoinBetfairActivity.class);
						 startActivity(intent);
					  }
				  })
				  .setNegativeButton("No", new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int id) {
						  dialog.dismiss();
					  } 
				  })
				  .setView(msg)
				  .show();
		  }
		  
		  /**
		   * Shared by the notification launch path and the registered button path.
		   */
		  public void getLatestPounces() {
				Intent eventsIntent = new Intent(getApplicationContext(), EventsResultActivity.class);
				startActivity(eventsIntent);
		  }
		  
		  /**
		   * Fetches one URL off the main thread and, on the main thread, stores the response body
		   * in shared preferences.
		   */
		  private class CallPerformanceAPI extends AsyncTask<String, String, String> {

				@Override
				protected String doInBackground(String... urls) {
					InputStream in = null;
					
					// Only the first URL passed to execute is used.
					String urlString = urls[0];
					URL url;
					try {
						url = new URL(urlString);
						HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
						in = new BufferedInputStream(urlConnection.getInputStream());
					} catch (Exception e) {
						ServerUtilities.logError(getApplicationContext(), "Error calling performance API - " + e.getMessage());
						System.out.println(e.getMessage());
						// An empty string marks a failed request; onPostExecute skips empty
						// results, so a failure never overwrites the cached value.
						return "";
					} 
					
					return convertStreamToString(in);
				}
				
				@Override
				protected void onPostExecute(final String result) {
					// Cache the result in shared preferences
					if(result != null) {
						if(!result.equals("")) {
							CommonUtilities.setSharedPref(getApplicationContext(), "Performance", result);
						}
					}
				}
				
				public String convertStreamToString(InputStream is) {
					// The "\A" delimiter matches only at the start of input, so the whole stream
					// comes back as one token; an empty body yields "".
					Scanner s = new Scanner(is).useDelimiter("\\A");
					return  s.hasNext() ? s.next() : "";
				}
				
			}
	}
