/*
 * Shows the details of one pounce alert, which arrives as a JSON string from either the event
 * results screen or a notification. onCreate takes the message from whichever extra is present and
 * passes it to ShowPounceData. That method reads the fields, then fills in the index circle, the
 * prices, the date and one or two suggested bets, and keeps the market link for later.
 * pounceButtonClicked opens that link. isNotification, set in onCreate, also sends Back to
 * HomeActivity and starts a subscription check.
 */
package com.belsavex;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belsavex.views.PBIndexCircleView;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PounceResultActivity extends Activity {

	/**
	 * True whenever the results-screen extra is absent, even if the notification extra is missing
	 * too.
	 */
	private boolean isNotification = false;
	private double stake = 25;
	/**
	 * Stays empty until ShowPounceData reads "L". pounceButtonClicked opens the URL this holds,
	 * and does nothing while it is empty.
	 */
	private String marketUrl = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pounce_result);

		CommonUtilities.clearActiveNotification(getApplicationContext());
		
		Intent intent = getIntent();

		String message = intent
				.getStringExtra(EventsResultActivity.POUNCE_MESSAGE);

		if (message == null) {
			// from notification
			message = intent.getStringExtra(CommonUtilities.NOTIFICATION_MESSAGE);
			isNotification = true;
		}

		// With neither extra present, no views are filled and only an error toast appears.
		if (message != null)
			ShowPounceData(message);
		else {
			Toast.makeText(this, "Unfortunately an error has occured",
					Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // When opened from a notification, Back starts HomeActivity as a new task with the
	    // activities above it cleared, then finishes this one; the key event is still passed to
	    // super in every case.
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	        if (isNotification)
	        {
	        	Intent homeIntent = new Intent(getApplicationContext(), HomeActivity.class);
	    		homeIntent.addCategory(Intent.CATEGORY_HOME);
	    		homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    		startActivity(homeIntent);
	    		finish();
	        }
	    } 
	    return super.onKeyDown(keyCode, event);
	}
	



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.result, menu);
		return true;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		switch (item.getItemId()) {
		case R.id.action_settings:
			Intent settingsIntent = new Intent(getApplicationContext(), SettingsActivity.class);
            startActivity(settingsIntent);
            break;
		case R.id.action_betfairLink:
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
					.parse("https://www.app.example/signup.html"));
			startActivity(browserIntent);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Every JSON read comes before the first setText, so a JSONException from a missing or
	 * mistyped key leaves all texts and images as the layout defined them.
	 */
	public void ShowPounceData(String JSONMessage) {

		PBIndexCircleView pbIndexCircle = (PBIndexCircleView) findViewById(R.id.pbIndexCircle);
		TextView notificationText = (TextView) findViewById(R.id.notificationText);
		TextView pouncerText = (TextView) findViewById(R.id.pouncerText);
		TextView opponentText = (TextView) findViewById(R.id.opponentText);
		TextView pouncerPriceText = (TextView) findViewById(R.id.pouncerPriceText);
		TextView opponentPriceText = (TextView) findViewById(R.id.opponentPriceText);
		TextView dateTextView = (TextView) findViewById(R.id.dateText);
		TextView mainBetPBIText = (TextView) findViewById(R.id.mainBetPBIText);
		TextView mainBetText = (TextView) findViewById(R.id.mainBetText);
		TextView mainBetProfitText = (TextView) findViewById(R.id.mainBetProfitText);
		TextView secondBetPBIText = (TextView) findViewById(R.id.secondBetPBIText);
		TextView secondBetText = (TextView) findViewById(R.id.secondBetText);
		TextView secondBetProfitText = (TextView) findViewById(R.id.secondBetProfitText);
		ImageView mainResultImage = (ImageView) findViewById(R.id.mainResultImage);
		ImageView secondResultImage = (ImageView) findViewById(R.id.secondResultImage);

		try {

			JSONObject event = new JSONObject(JSONMessage);

			// The subscription check runs only for alerts opened from a notification.
			if(isNotification) {
				CommonUtilities util = new CommonUtilities();
				util.checkActiveSubscription(getApplicationContext());
			}
			
			int screenWidth = CommonUtilities.GetScreenWidth(this);
			int circleWidth = CommonUtilities.GetPBCircleWidth(screenWidth);
			
			// Places the notification text below the index circle. The top margin is the circle
			// width from CommonUtilities plus 150, so a 300 circle gives 450. The side margins are
			// 40 dp converted to pixels.
			float notificationTextMarginT = circleWidth + 75 + 75;
			float notificationTextMarginLR = convertDpToPixel(40,PounceResultActivity.this);
			
			RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			llp.setMargins((int)notificationTextMarginLR, (int)notificationTextMarginT, (int)notificationTextMarginLR, 0);
			llp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			notificationText.setLayoutParams(llp);
			
			int pbIndex = event.getInt("PBI");
			int secondPBIndex = event.getInt("PBI2");
			String notification = event.getString("ET");
			double pouncerPrice = event.getDouble("PP");
			double pouncerStartPrice = event.getDouble("PSP");
			double opponentPrice = event.getDouble("OP");
			String pouncer = event.getString("P");
			String opponent = event.getString("O");

			int notificationTypeID = event.getInt("NTID");
			int result = event.getInt("R");

			// Required fields; a missing one aborts the display
			event.getInt("RN");
			event.getInt("MID");
			String date = event.getString("D") + " UTC";
			marketUrl = event.getString("L");

			// '#.00' always prints two decimals and drops a leading zero, so 2.5 becomes 2.50 and
			// 0.5 becomes .50.
			DecimalFormat df = new DecimalFormat("#.00");
			String pouncerPriceString = df.format(pouncerPrice);
			String opponentPriceString = df.format(opponentPrice);
			

			// Profit of the main back bet is the decimal-odds return minus the stake: price 3.00
			// at stake 25 gives 50.00.
			double profit = (pouncerPrice - 1) * stake;
			String mainBetString = "Place £25 bet on " + pouncer;
			String mainBetProfitString = "£" + df.format(profit);

			// Result 1 earns the gold tick on the main bet; any other value leaves its image as
			// laid out.
			if (result == 1)
				mainResultImage.setImageResource(R.drawable.gold_tick_245x224);

			// Only notification types 5 and 7 get the second, cash-out suggestion.
			if (notificationTypeID == 5 || notificationTypeID == 7) {

				// Compares the profit at the current price with the one at the starting price.
				// With PP 3.0, PSP 2.0 and stake 25, hedgedStake is 50 - 25 = 25 and secondProfit
				// is 25 / 2 = 12.5.
				double hedgedStake = profit - (pouncerStartPrice - 1) * stake;
				double secondProfit = hedgedStake / pouncerStartPrice;

				// An estimate of 1 or less leaves the second-bet views untouched; a PSP equal to
				// PP, for example, gives 0.
				if (secondProfit > 1) {
					String secondBetString = "Place £25 bet on "
							+ pouncer
							+ ", and cash out if the next set is won to guarantee an estimated profit";
					String secondBetProfitString = "£"
							+ df.format(secondProfit);

					secondBetPBIText.setText(Integer.toString(secondPBIndex));
					secondBetText.setText(secondBetString);
					secondBetProfitText.setText(secondBetProfitString);
					// The silver tick shows for result 1 or 2, so a result of 2 marks only the
					// second bet.
					if (result == 1 || result == 2)
						secondResultImage
								.setImageResource(R.drawable.silver_tick_245x224);
				}
			}

			pbIndexCircle.setPercentage(pbIndex);
			notificationText.setText(notification);
			pouncerText.setText("Back " + pouncer);
			opponentText.setText("Back " + opponent);
			pouncerPriceText.setText("@" + pouncerPriceString);
			opponentPriceText.setText("@" + opponentPriceString);

			DateFormat dateFormat = new SimpleDateFormat("d-MMM-yyyy HH:mm");

			// The appended UTC makes the time be parsed as UTC, and the formatter above then
			// prints it in the device's default time zone.
			Date localDate = new Date(date);

			dateTextView.setText("[" + dateFormat.format(localDate) + "]");

			mainBetPBIText.setText(Integer.toString(pbIndex));
			mainBetText.setText(mainBetString);
			mainBetProfitText.setText(mainBetProfitString);

			Button pounceButton = (Button) findViewById(R.id.pounceButton);
			// The button font is set only after all data has been read, so a parse error leaves
			// the layout's default font.
			Typeface typeface = Typeface.createFromAsset(getAssets(),
					"fonts/OpenSans-Bold.ttf");
			pounceButton.setTypeface(typeface);
		} catch (JSONException e) {
			// Parse errors are logged to the server through ServerUtilities and printed as a stack
			// trace; the user sees no message.
			ServerUtilities.logError(PounceResultActivity.this, "Error parsing pounce JSON - " + e.getMessage());
			e.printStackTrace();
		}
	}

	public void pounceButtonClicked(View view) {
		// Without a market link there is nothing to open.
		if (marketUrl.length() == 0) {
			return;
		}
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
				.parse(marketUrl));
		startActivity(browserIntent);
	}
	
	/**
	 * Divides by the density scale densityDpi/160, so at 320 dpi, 80 px becomes 40 dp.
	 */
	public static float convertPixelsToDp(float px, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    return px / (metrics.densityDpi / 160f);
	}
	
	/**
	 * Inverse of convertPixelsToDp: at 320 dpi the scale is 2, so the 40 dp side margin becomes 80
	 * px.
	 */
	public static float convertDpToPixel(float dp, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    return dp * (metrics.densityDpi / 160f);
	}
}
