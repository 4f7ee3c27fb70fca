/*
 * Shows one pounce event, passed in as JSON on the launching intent, either as a finished market
 * or as a live one. For a live market with a connected account, onResume starts a Handler loop:
 * getPositionTimedTask runs GetPositionAsync, whose answer goes to UpdateUI, which redraws prices,
 * positions and the cashout and hedge controls, then posts the next run three seconds later. The
 * bet, hedge and cancel buttons build request URLs and run PounceAsync or CancelBetAsync, which
 * halt the loop while they wait and pass their answer to UpdateUI. Finished markets instead show
 * the result, the user's stored or fetched performance and the balance. The static runPositionTask
 * flag and the resumed field together decide whether the loop goes on.
 */
package com.belsavex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PounceViewActivity extends Activity {
	
	/**
	 * Extra key put as true on the intent that linkBetfairClicked sends; its value is the same
	 * text as its name.
	 */
	public static final String BF_LINK_CLICKED_MESSAGE = "BF_LINK_CLICKED_MESSAGE";
    /**
     * Created only in onResume, when polling starts, and dismissed by onPause and by every
     * GetPositionAsync answer, so it covers the wait for the first position.
     */
    private ProgressDialog mainLoadingDialog;
    /**
     * Static, so it is shared by every instance. It makes the no-connection toast appear once per
     * outage: the poll task sets it on the first failed network check and clears it as soon as a
     * check passes.
     */
    private static boolean connectionError = false;
    /**
     * Same idea for UpdateUI: the first failing answer shows a toast, later failures stay silent,
     * and a fully successful UpdateUI pass clears it again.
     */
    private static boolean loadingError = false;
    /**
     * Static, so it is shared with every other instance of this activity. onPause clears it and
     * onResume sets it again, and so do the three bet tasks' answers while the screen is resumed.
     */
    private static boolean runPositionTask = true;
    /**
     * True from onResume to onPause. A bet, hedge or cancel answer restarts polling only while it
     * is set.
     */
    private boolean resumed = false;
    
    /**
     * Read from shared preferences in onCreate; the default applies only when no preference is
     * stored.
     */
    private String currencySymbol;
    /**
     * Smallest stake the half button may offer; UpdateUI disables that button when half the stake
     * falls below it.
     */
    private double currencyMin;
    
    /**
     * Set when the event came from the notification extra rather than the list screen; it changes
     * the back key and triggers the subscription check in ShowPounceData.
     */
    private boolean isNotification = false;
    /**
     * Default stake from preferences. UpdateUI reads it again on each not-yet-pounced poll, so a
     * change made in settings shows on the next refresh.
     */
    private double stake = 0;
    /**
     * Last back price seen by UpdateUI while the market was not suspended. It starts at 0, so the
     * 1.01 checks in the bet buttons refuse any bet before the first poll.
     */
    private double livePouncerPrice = 0;
    /**
     * Last lay price from the same poll; only cashoutClicked sends it.
     */
    private double livePouncerPriceLay = 0;
    /**
     * The three ids come from the event JSON keys NID, MID and BID and appear in every request URL
     * this screen builds.
     */
    private int notificationId;
    private int marketId;
    private int selectionId;
    /**
     * Set from key L in ShowPounceData; it stays empty if parsing stops earlier, and
     * pounceButtonClicked then does nothing.
     */
    private String marketUrl = "";
    /**
     * Built only in ShowPounceData, for a live market with a connected account. onCreate runs
     * ShowPounceData before onResume, so the null check in onResume sees the final value.
     */
    private String getPositionUrl = null;
    /**
     * Name from key P, used in the result, status and share texts.
     */
    private String pouncer = "";
    /**
     * Profit last shown as a win, set by UpdateUserPerformance or UpdateUI; shareButtonClicked
     * puts it in the shared text.
     */
    private double matchProfit = 0;
    /**
     * Set true when a poll finds a matched trade with Action 0. Nothing in this class sets it back
     * to false, so later polls keep treating the user as matched.
     */
    private boolean haveMatchedBet = false;
    
    /**
     * Keyed by request percentage (5, 10, 15, ...). UpdateUI rebuilds it from each poll, and the
     * seek bar listener looks up 5 + progress*5 in it.
     */
    private HashMap<Integer, HedgeOption> hedgeOptions = new HashMap<Integer, HedgeOption>();
    /**
     * Request percentage of the first option in the last HedgeOptions array. The seek bar snaps
     * back to it when the user lands on a percentage the map lacks. The default 5 maps to progress
     * 0.
     */
    private int minimumHedgeOption = 5;
    /**
     * Set by the first user drag and never cleared. After that, the server's recommended option no
     * longer moves the bar.
     */
    private boolean userHedgeMoved = false;
    
    /**
     * Read once in onCreate. Together with result it picks the layout and decides whether polling
     * can start.
     */
    private boolean isBetfairConnected = false;
    
    /**
     * Key R of the event, or -5 if parsing fails before it. Only -2 leads to the live layouts. In
     * the finished layout, 1 shows a win and any other value shows a loss.
     */
    int result = -5;
    /**
     * Parsed once in onCreate and read again by ShowPounceData for the display keys.
     */
    private JSONObject pounceEvent = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Before Jelly Bean the window flag hides the status bar; later versions use the system UI
        // flags set in HideStatusBar.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        			WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
        	HideStatusBar();
        }
                
	    isBetfairConnected = CommonUtilities.IsBetfairConnected(this);
	    currencySymbol = CommonUtilities.getSharedPref(this, CommonUtilities.CURRENCY_SYMBOL_PREF, "\u00a3");
	    currencyMin = Double.parseDouble(CommonUtilities.getSharedPref(this, CommonUtilities.CURRENCY_MIN_BET_PREF, "2"));
	    stake = Double.parseDouble(CommonUtilities.getSharedPref(this, CommonUtilities.DEFAULT_STAKE_PREF, "25"));
	    
	    CommonUtilities.clearActiveNotification(getApplicationContext());
        
        // Get the message from the intent
        Intent intent = getIntent();
        // The list screen's extra is tried first. isNotification is set whenever that extra is
        // missing, even if the notification extra is missing too, because the activity then ends
        // at once.
        String message = intent.getStringExtra(EventsResultActivity.POUNCE_MESSAGE);
        
        // Try and get the message from the notification intent
        if (message == null) {
        	message = intent.getStringExtra(CommonUtilities.NOTIFICATION_MESSAGE);
        	isNotification = true;
        }
        // With no message at all, the activity ends before any layout is set; returning here keeps
        // ShowPounceData from searching an empty view tree.
        if (message == null) {
        	showErrorAndEnd();
        	return;
        }
        
        // getInt throws when a key is missing or not a number, so all four keys are required; any
        // failure ends the activity through the catch.
        try {
			this.pounceEvent = new JSONObject(message);
			result = pounceEvent.getInt("R");
			marketId = pounceEvent.getInt("MID");
			selectionId = pounceEvent.getInt("BID");
			notificationId = pounceEvent.getInt("NID");
		} catch (JSONException e) {
			e.printStackTrace();
			showErrorAndEnd();
			return;
		}
        
        // Any result other than -2 gets the finished layout. With -2 the account decides:
        // connected gets the layout with live controls and the seek bar, disconnected gets the
        // layout whose pounce button only opens the market link.
        if (result != -2) {
            setContentView(R.layout.activity_pounce_completed);
        } else {
	        if (isBetfairConnected) {
	            setContentView(R.layout.activity_pounce_connected);
	            // The progress is set before the listener is attached, so this first move does not
	            // run the lookup against the still empty hedgeOptions. Progress 5 stands for 5 +
	            // 5*5 = 30 percent.
	            SeekBar seekBar = (SeekBar)findViewById(R.id.seekBar);
	            seekBar.setProgress(5);
	            final TextView hedgeButton = (TextView)findViewById(R.id.hedgeButton);
	            
	            seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

	    			@Override
	    			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	    				// Only the user's own move stops the server's recommended option from
	    				// moving the bar; programmatic setProgress calls do not count.
	    				if (fromUser) {
	    					userHedgeMoved = true;
	    				}
	    				// Maps progress to request percentage: 0 gives 5, 3 gives 20, 5 gives 30.
	    				int selected = 5 + (progress*5);
	    				if (hedgeOptions.containsKey(selected)) {
	    					HedgeOption selectedOption = hedgeOptions.get(selected);
	    					hedgeButton.setText(Html.fromHtml(selectedOption.getButtonText()));
	    				} else {
	    					// A percentage the map lacks sends the bar back to the minimum option;
	    					// with a minimum of 15 that is progress (15 - 5) / 5 = 2. Before any
	    					// poll fills the map, the minimum is 5, so the bar keeps returning to
	    					// progress 0.
	    					seekBar.setProgress((minimumHedgeOption - 5) / 5);
	    				}
	    			}

	    			@Override
	    			public void onStartTrackingTouch(SeekBar seekBar) {
	    				// Do nothing
	    			}

	    			@Override
	    			public void onStopTrackingTouch(SeekBar seekBar) {
	    				// Do nothing
	    			}
	            });
	        } else {
	        	setContentView(R.layout.activity_pounce_disconnected);
	        }
        }

        ShowPounceData();
    }
	
	// Show error message and close
	private void showErrorAndEnd() {
		// onCreate returns straight after each call, so nothing else is set up once finish has
		// been requested.
		Toast.makeText(this, "Unfortunately an error has occured", Toast.LENGTH_SHORT).show();
		finish();
	}
	
	// Hide the statusbar depending on the Android version
    private void HideStatusBar() {
	    // The flags go on the decor view. onCreate, onResume and onWindowFocusChanged all call
	    // this method, because the system can clear these flags when the window loses focus or the
	    // user touches the screen.
	    View decorView = getWindow().getDecorView();
	    
	    int uiOptions;
	    // Below KitKat there is no immersive mode, so the bars come back on the first touch. From
	    // KitKat on, sticky immersive lets the user swipe them in for a moment, and then they hide
	    // again.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
	    	uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
	    } else {
	    	uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
	    }
	    	
	    decorView.setSystemUiVisibility(uiOptions);
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {

        if ( (keyCode == KeyEvent.KEYCODE_BACK)) {
        	// Opened from a notification, this screen may have no list screen under it. Back
        	// therefore opens the events list as a new task, clears anything above it and finishes
        	// this screen. The key is still passed to the superclass afterwards.
        	if (isNotification) {
	    		Intent i = new Intent(getApplicationContext(), EventsResultActivity.class);
	            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    		startActivity(i);
	    		finish();
        	}
        }

        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onPause() {
    	// Stops the poll loop: both the flag and any queued run are cleared. A spinner still
    	// waiting for the first position goes too; onResume shows a new one.
    	resumed = false;
    	runPositionTask = false;
    	handler.removeCallbacks(getPositionTimedTask);
    	if (mainLoadingDialog != null) {
    		mainLoadingDialog.dismiss();
    	}
    	super.onPause();
    }
    
    @Override
    protected void onResume() {
    	resumed = true;
    	HideStatusBar();
    	// Polling needs a live market, a connected account and the URL built in ShowPounceData.
    	// The zero delay runs the first poll on the next turn of the main loop, after this method
    	// has returned.
    	if (isBetfairConnected && result == -2 && getPositionUrl != null) {
	        mainLoadingDialog = new ProgressDialog(this, AlertDialog.THEME_HOLO_DARK);
	        mainLoadingDialog.setMessage("Loading Pounce...");
	        mainLoadingDialog.setIndeterminate(false);
	        mainLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        mainLoadingDialog.setCancelable(false);
	        mainLoadingDialog.show();
	        // Restores the shared flag that onPause cleared, so answers that arrive later keep the
	        // loop going.
	        runPositionTask = true;
	        handler.postDelayed(getPositionTimedTask, 0);
    	}
        super.onResume();
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {    	
    	// Runs on every focus change, for example after one of this screen's progress dialogs
    	// closes, to put the full-screen flags back.
    	HideStatusBar();
    }
    
    /**
     * Fills the fixed part of the screen from pounceEvent. For a finished market it also shows the
     * result, the possible return, the user's outcome and the balance. For a live market with an
     * account it only builds getPositionUrl and leaves the rest to polling. Without an account it
     * labels the pounce button that opens the market link.
     */
    public void ShowPounceData() {
    	
        TextView notificationText = (TextView)findViewById(R.id.notificationText);
        TextView notificationPBI = (TextView)findViewById(R.id.notificationPBI);
        TextView pouncerText = (TextView)findViewById(R.id.pouncerText);
        TextView pouncerPrice = (TextView)findViewById(R.id.pouncerPrice);
        TextView pouncerPriceLive = (TextView)findViewById(R.id.pouncerPriceLive);
        TextView opponentText = (TextView)findViewById(R.id.opponentText);
        TextView opponentPrice = (TextView)findViewById(R.id.opponentPrice);
        TextView opponentPriceLive = (TextView)findViewById(R.id.opponentPriceLive);
        TextView liveUpdatesText = (TextView)findViewById(R.id.liveUpdatesText);
        TextView myPouncesText = (TextView)findViewById(R.id.myPouncesText);
        ImageView resultImage = (ImageView)findViewById(R.id.resultIcon);
        
        
        try {
        	if (isNotification) {
	        	CommonUtilities newCu = new CommonUtilities();
	        	newCu.checkActiveSubscription(getApplicationContext());
        	}
        	
        	// Each get call throws when its key is missing, so the keys read here without using
        	// the value are required too; a missing one skips the rest of this method through the
        	// catch.
        	String pbIndex = pounceEvent.getString("PBI");
	        pounceEvent.getInt("PBI2");
	        String notification = pounceEvent.getString("ET");
	        double pp = pounceEvent.getDouble("PP");
	        double psp = pounceEvent.getDouble("PSP");
	        double op = pounceEvent.getDouble("OP");
	        pouncer = pounceEvent.getString("P");
	        String opponent = pounceEvent.getString("O");
	        pounceEvent.getInt("NTID");
	        pounceEvent.getInt("RN");
	        int percentageHedge = pounceEvent.getInt("PH");
	        pounceEvent.getString("D");
	        marketUrl = pounceEvent.getString("L");
	        
	        DecimalFormat df = new DecimalFormat("0.00");
	        double pChange = pp - psp;
	        // %+.2f always prints a sign. Pre-pounce price 3.00 and current 3.50 give "3.50
	        // (+0.50)", with the change in small grey italics.
	        String pouncerPriceString = String.format("%.2f &nbsp;<font color='#808080'><i><small>(%+.2f)</small></i></font>",pp, pChange);
	        String opponentPriceString = df.format(op);
	        
	        notificationPBI.setText(pbIndex);
	        notificationText.setText(notification);
	        
	        pouncerText.setText(pouncer);
	        pouncerPrice.setText(Html.fromHtml(pouncerPriceString));
	        
	        opponentText.setText(opponent);
	        opponentPrice.setText(opponentPriceString);
	        
	        String plp = "-";
	        String olp = "-";
	        // The condition amounts to "not a live market with an account". Only that case keeps
	        // the dash, which the first poll then replaces with live prices.
	        if ((!isBetfairConnected && result == -2) || result != -2) {
	        	plp = "N/A";
	        	olp = "N/A";
	        }
	        pouncerPriceLive.setText(plp);
	        opponentPriceLive.setText(olp);
	        
	        // Profit on the default stake at the pouncer's price: stake 25 at price 3.00 gives
	        // (3.00 - 1) * 25 = 50.
	        double potentialProfit = (pp - 1) * this.stake;
	        
	        if (result != -2) {
	        	String res = "did not win";
	        	if (result == 1) {
	        		res = "<font color='#ffdd00'>won</font>";
	        	}
		        liveUpdatesText.setText(Html.fromHtml(String.format("%s %s, the market is closed", pouncer, res)));
		        
		        TextView potentialWinText = (TextView)findViewById(R.id.potentialWinText);
		        
		        // A win shows the full profit. Otherwise a hedge percentage of at least 5 shows a
		        // scaled share, for example PH 40 with profit 50 gives 0.40 * 50 = 20. Below 5 the
		        // line is hidden.
		        if (result == 1) {
		        	resultImage.setImageResource(R.drawable.gold_tick_245x224);
		        	potentialWinText.setText(Html.fromHtml(String.format("%s%.2f would have returned +%s%.2f <i>(100%%)</i> ", currencySymbol, stake, currencySymbol, potentialProfit)));
		        } else if (percentageHedge >= 5) {
		        	resultImage.setImageResource(R.drawable.silver_tick_245x224);
		        	double adjustedProfit = (percentageHedge / 100.0) * potentialProfit;
		        	potentialWinText.setText(Html.fromHtml(String.format("%s%.2f could have returned +%s%.2f <i>(%s%%)</i> ", currencySymbol, stake, currencySymbol, adjustedProfit, percentageHedge)));
		        } else {
		        	potentialWinText.setVisibility(View.GONE);
		        }
		        
		        // Without an account the link and join buttons appear. With one, the user's own
		        // outcome is looked up next.
		        if (!isBetfairConnected) {
		        	Button betfairButton = (Button)findViewById(R.id.completedLinkBetfairButton);
		        	Button joinBetfairButton = (Button)findViewById(R.id.completedJoinBetfairButton);
		        	betfairButton.setVisibility(View.VISIBLE);
		        	joinBetfairButton.setVisibility(View.VISIBLE);
		        	myPouncesText.setText("Your Betfair account is not connected");
		        } else {
		        	// Now look to see how the user performed...
		            CheckUserPerformance();
		        }
		        
		        // Update the balance
	            final String url = "https://bf.wagerapp.example/api/wallet";
	            // Finished markets fetch the balance once here; on live markets every poll answer
	            // carries it.
	            new GetBetfairBalanceAsync().execute(url);
	        } else {
	        	if (isBetfairConnected) {
	        		// With ids 7, 123 and 45 this gives "...?marketData=7;123;45". onResume uses
	        		// it to start polling.
	        		getPositionUrl = String.format("%s?marketData=%d;%d;%d", "https://bf.wagerapp.example/api/manualpounce",
	        				notificationId, marketId, selectionId);
	        	} else {
	        		liveUpdatesText.setText(R.string.pounce_disconnected_liveUpdatesText);
	        		
	        		String BackBetString = String.format("Pounce Now - %s%.2f on %s <br />" + "<b>WINS %s%.2f</b>", currencySymbol, stake, pouncer, currencySymbol, potentialProfit);
	        		Button pounceButton = (Button)findViewById(R.id.pounceButton);
	        		pounceButton.setText(Html.fromHtml(BackBetString));
	        		
		        	myPouncesText.setText("Your Betfair account is not connected");
	        	}
	        }
        } catch (JSONException e) {
            // Views filled before the failing key keep their new text, and getPositionUrl may stay
            // null, in which case polling never starts.
            ServerUtilities.logError(this, "Error parsing pounce JSON - " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    private void CheckUserPerformance() {
    	// Stored outcomes are keyed by notification id as text. With no entry the user is told
    	// they did not pounce. A JSON error inside a found entry leaves the text unchanged.
    	Map<String,JSONObject> map = CommonUtilities.getPerformancePref(CommonUtilities.USER_PERF_PREF, getApplicationContext());
        JSONObject performance;
        boolean found = false;
        if (map.containsKey(String.valueOf(notificationId))){
        	found = true;
        	try {
				performance = map.get(String.valueOf(notificationId));
				
				int percentage = performance.getInt("Percentage");
				// A negative stored Percentage sends the lookup to the server. Any other value is
				// shown straight from the stored entry.
				if (percentage < 0) {
					final String getPerformanceUrl = "https://bf.wagerapp.example/api/performance";
		            // The market id gets a "1." prefix, so market 123 is sent as "marketId=1.123".
		            String actionUrl = String.format("%s?marketId=1.%s", getPerformanceUrl, marketId);
		            
					new GetUserPerformanceAsync().execute(actionUrl);
				} else {
					int action = performance.getInt("Action");
					double pnl = performance.getDouble("Pnl");
					double odds = performance.getDouble("Odds");
					int stake = performance.getInt("Stake");
					
					UpdateUserPerformance(action, pnl, percentage, odds, stake);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        
        if (!found) {
        	 TextView myPouncesText = (TextView)findViewById(R.id.myPouncesText);
        	 myPouncesText.setText("You did not Pounce on this market");
        }
    }
    
    /**
     * Action 0 gives the plain pounce text and action 1 the hedged text. Any other action, such as
     * the -1 sent by GetUserPerformanceAsync on failure, keeps the "did not Pounce" text. A pnl of
     * zero or more counts as a win: it sets matchProfit and shows the share button.
     */
    private void UpdateUserPerformance(int action, double pnl, int adjustedPnlPercentage, double backOdds, int actionStake) {
    	
    	TextView myPouncesText = (TextView)findViewById(R.id.myPouncesText);
    	Button shareButton = (Button)findViewById(R.id.shareButton);
    	String perfText = "You did not Pounce on this market";
    	
    	String stakeMessage = "";
    	// Stake code 0 gives "half-" and 2 gives "double-"; any other code adds nothing, so the
    	// text reads "You Pounced".
    	if (actionStake == 0) stakeMessage = "half-";
    	else if (actionStake == 2) stakeMessage = "double-";
    	
    	if (action == 0) {
        	if (pnl >= 0) {
        		perfText = String.format("You %sPounced @%.2f and won <font color='#2eb167'><b>%s%.2f!!</b></font> <i>(100%%)</i> ", stakeMessage, backOdds, currencySymbol, pnl);
        		matchProfit = pnl;
        		shareButton.setVisibility(View.VISIBLE);
        	} else {
        		perfText = String.format("You %sPounced @%.2f and lost %s%.2f", stakeMessage, backOdds, currencySymbol, Math.abs(pnl));
        	}
    	} else if (action == 1) {
    		if (pnl >= 0) {
        		perfText = String.format("You %sPounced @%.2f, hedged, and won <font color='#2eb167'><b>%s%.2f!!</b></font> <i>(%s%%)</i> ", stakeMessage, backOdds, currencySymbol, pnl, adjustedPnlPercentage);
        		matchProfit = pnl;
        		shareButton.setVisibility(View.VISIBLE);
        	} else {
        		perfText = String.format("You %sPounced @%.2f, hedged, and lost %s%.2f", stakeMessage, backOdds, currencySymbol, Math.abs(pnl));
        	}
    	}
    	
    	myPouncesText.setText(Html.fromHtml(perfText));
    }
    
    /**
     * Created while the activity is constructed on the main thread, so every posted run executes
     * on the UI thread and can touch views.
     */
    private Handler handler = new Handler();
    /**
     * Each run either starts one GetPositionAsync, whose answer schedules the next run, or, with
     * no network, posts itself again after 3000 ms. While runPositionTask is false a run does
     * nothing, and the chain stops until onResume or a bet task answer posts it again.
     */
    public Runnable getPositionTimedTask = new Runnable() {
    	
         @Override
         public void run() {
        	 if (runPositionTask) {
	              if (CommonUtilities.hasNetworkConnection(getApplicationContext())) {
	            	  connectionError = false;
	            	  new GetPositionAsync().execute(getPositionUrl);
	              } else {
	            	  if (!connectionError) {
	            		  connectionError = true;
	            		  Toast.makeText(getApplicationContext(), "No data connection available", Toast.LENGTH_SHORT).show();
	            	  }
	                  handler.postDelayed(getPositionTimedTask, 3000);
	              }
        	 }
         }
    };
    
    public void joinBetfairClicked(View view) {
    	// Opens the sign-up page in whatever app handles web links.
    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.wagerapp.example/signup.html"));
		startActivity(browserIntent);
    }
    
    public void linkBetfairClicked(View view) {
		Intent i = new Intent(getApplicationContext(), LinkBetfairActivity.class);
		// The extra is set to true on the linking screen's intent; this screen reads nothing back
		// from it.
		i.putExtra(BF_LINK_CLICKED_MESSAGE, true);
		startActivity(i);
    }
    
    public void goToBankClicked(View view) {
		Intent i = new Intent(getApplicationContext(), BetfairSettingsActivity.class);
		startActivity(i);	
    }

	public void shareButtonClicked(View view) {
		// matchProfit and pouncer come from the last win shown. The same text goes in both the
		// body and the title extras, and a chooser lets the user pick the app.
		String shareText = String.format("I just Pounced on %s in-play and won %s%.2f using PounceBet! #pouncebet #pounce https://play.google.com/store/apps/details?id=com.belsavex", pouncer, currencySymbol, matchProfit);
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, shareText);
		share.putExtra(Intent.EXTRA_TITLE, shareText);
		startActivity(Intent.createChooser(share, "How do you want to share your win?"));
	}
    
    public void pounceButtonClicked(View view) {
    	// Without a market link there is nothing to open.
    	if (marketUrl.length() == 0) {
    		return;
    	}
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
		startActivity(browserIntent);
    }
    
    public void pounceDefaultButtonClicked(View view) {
    	// Check the price is valid
    	if (livePouncerPrice >= 1.01) {
    		// Fields are notificationId;marketId;selectionId;price, then 2 here, 1 for half stake
    		// and 4 for double. %f writes six decimals with a dot, so 2.5 becomes "2.500000".
    		String betRequest = String.format(Locale.US, "%d;%d;%d;%f;2;0", notificationId, marketId, selectionId, livePouncerPrice);
	        String actionUrl = String.format("%s?betRequest=%s", "https://bf.wagerapp.example/api/manualpounce", betRequest);
	        new PounceAsync().execute(actionUrl);
    	}
    }
    
    public void pounceHalfButtonClicked(View view) {
    	// Check the price is valid
    	if (livePouncerPrice >= 1.01) {
    		// Only the fifth field differs from pounceDefaultButtonClicked; 1 asks for half the
    		// stake.
    		String betRequest = String.format(Locale.US, "%d;%d;%d;%f;1;0", notificationId, marketId, selectionId, livePouncerPrice);
	        String actionUrl = String.format("%s?betRequest=%s", "https://bf.wagerapp.example/api/manualpounce", betRequest);
	        new PounceAsync().execute(actionUrl);
    	}
    }
    
    public void pounceDoubleButtonClicked(View view) {
    	// Check the price is valid
    	if (livePouncerPrice >= 1.01) {
    		// The fifth field is 4 here, for double the stake.
    		String betRequest = String.format(Locale.US, "%d;%d;%d;%f;4;0", notificationId, marketId, selectionId, livePouncerPrice);
	        String actionUrl = String.format("%s?betRequest=%s", "https://bf.wagerapp.example/api/manualpounce", betRequest);
	        new PounceAsync().execute(actionUrl);
    	}
    }
        
    public void cashoutClicked(View view) {
    	// Check the price is valid
    	if (livePouncerPriceLay >= 1.01) {
    		// Cashout sends the lay price and swaps the last two fields to 0;2. A lay price of 2.1
    		// gives "7;123;45;2.100000;0;2".
    		String betRequest = String.format(Locale.US, "%d;%d;%d;%f;0;2", notificationId, marketId, selectionId, livePouncerPriceLay);
	        String actionUrl = String.format("%s?betRequest=%s", "https://bf.wagerapp.example/api/manualpounce", betRequest);
	        new PounceAsync().execute(actionUrl);
    	}
    }
    
     public void hedgeClicked(View view) {
    	SeekBar seekBar = (SeekBar)findViewById(R.id.seekBar);
    	int percentage = 0;
    	if (seekBar != null) {
    		// Same mapping as the seek bar listener: progress 3 sends percentage=20. The
    		// percentage stays 0 only when the layout has no seek bar, and then nothing is sent.
    		percentage = 5 + (seekBar.getProgress()*5);
    	}
    	if (percentage > 0) {
	    	String marketData = String.format("%d;%d;%d", notificationId, marketId, selectionId);
	        String actionUrl = String.format("%s?marketData=%s&percentage=%s", "https://bf.wagerapp.example/api/hedge", marketData, percentage);
	        new PounceAsync().execute(actionUrl);  
    	}
    }
    
    public void cancelBackBetClicked(View view) {
   		// The fourth field 4 asks to cancel the unmatched back bet. The request goes through
   		// CancelBetAsync as a delete request.
   		String marketData = String.format("%d;%d;%d;4", notificationId, marketId, selectionId);
        String actionUrl = String.format("%s?marketData=%s", "https://bf.wagerapp.example/api/manualpounce", marketData);
        new CancelBetAsync().execute(actionUrl);      
    }
    
    public void cancelHedgeClicked(View view) {
   		// Same as cancelBackBetClicked, but the fourth field 5 targets the unmatched hedge.
   		String marketData = String.format("%d;%d;%d;5", notificationId, marketId, selectionId);
        String actionUrl = String.format("%s?marketData=%s", "https://bf.wagerapp.example/api/manualpounce", marketData);
        new CancelBetAsync().execute(actionUrl);  
    }
    
	/**
	 * One poll: fetches the position in the background and hands the text to UpdateUI, which
	 * schedules the next poll. A null answer means the request failed.
	 */
	private class GetPositionAsync extends AsyncTask<String, String, String> {
		 
		@Override
        protected String doInBackground(String... params) {
            String urlToGetPosition = params[0];
 
            return ServerUtilities.getBetfairRequest(getApplicationContext(), urlToGetPosition);
        }
 
        @Override
        protected void onPostExecute(String result) {
        	// Dismissed on every answer, not only the first; dismissing a dialog that is no longer
        	// showing has no effect.
        	mainLoadingDialog.dismiss();
        	if (result == null) {
        		Toast.makeText(getApplicationContext(), "Error getting position", Toast.LENGTH_LONG).show();
        		// A failed poll tries again in three seconds, as UpdateUI would schedule it.
        		if (runPositionTask) {
        			handler.postDelayed(getPositionTimedTask, 3000);
        		}
        	} else {
        		UpdateUI(result);
        	}
        }
    }
	
	/**
	 * Only finished markets use this. It reads key Global. A null answer leaves the balance text
	 * as it was, while an answer that cannot be parsed blanks it.
	 */
	private class GetBetfairBalanceAsync extends AsyncTask<String, String, String> {
		 
		@Override
        protected String doInBackground(String... params) {
            String urlToAction = params[0];

            return ServerUtilities.getBetfairRequest(getApplicationContext(), urlToAction);
        }
 
        @Override
        protected void onPostExecute(String result) {
        	if (result != null) {
	    		TextView betfairBalanceText = (TextView)findViewById(R.id.betfairBalanceText);
	            
	    		try {
		        	JSONObject obj = new JSONObject(result);
					double balance = obj.getDouble("Global");
					String bankStatus = String.format("Balance: %s%.2f ", currencySymbol, balance);
					betfairBalanceText.setText(Html.fromHtml(bankStatus));
				} catch (Exception e) {
					betfairBalanceText.setText("");
				}
        	}
        }
    }
	
	/**
	 * Redraws the live layout from one server answer with Position, Prices, Message and the trade
	 * arrays. Poll answers and the bet and cancel answers all come through here. The finally block
	 * decides whether polling continues. It runs even after the early returns, so a failed parse
	 * still polls again; only a closed market, or runPositionTask being false, stops the loop.
	 */
	private void UpdateUI(String result) {
		boolean marketClosed = false;
		try {
			TextView liveUpdatesText = (TextView)findViewById(R.id.liveUpdatesText);
			TextView marketSuspendedText = (TextView)findViewById(R.id.marketSuspendedText);
			TextView pouncerPriceLiveText = (TextView)findViewById(R.id.pouncerPriceLive);
			TextView opponentPriceLiveText = (TextView)findViewById(R.id.opponentPriceLive);
			
			TextView liveOddsText = (TextView)findViewById(R.id.liveOddsText);
			TextView betfairBalanceText = (TextView)findViewById(R.id.betfairBalanceText);
			TextView timeAgoText = (TextView)findViewById(R.id.timeAgoText);
	        TextView myPouncesStatusText = (TextView)findViewById(R.id.myPouncesStatusText);
	        TextView pouncerPositionText = (TextView)findViewById(R.id.pouncerPositionText);
	        TextView opponentPositionText = (TextView)findViewById(R.id.opponentPositionText);
			TextView myPouncesText = (TextView)findViewById(R.id.myPouncesText);
	        Button cashoutButton = (Button)findViewById(R.id.cashoutButton);
	        TextView hedgeButton = (TextView)findViewById(R.id.hedgeButton);
	        TextView cancelHedgeButton = (TextView)findViewById(R.id.cancelHedgeButton);
	        Button cancelCashoutButton = (Button)findViewById(R.id.cancelCashoutButton);
	        TextView cashoutText = (TextView)findViewById(R.id.cashoutText);
	        TextView hedgeText = (TextView)findViewById(R.id.hedgeText);
	        
			Button defaultButton = (Button)findViewById(R.id.pounceDefaultButton);
	        Button halfButton = (Button)findViewById(R.id.pounceHalfButton);
	        Button doubleButton = (Button)findViewById(R.id.pounceDoubleButton);
	        Button cancelBackBetButton = (Button)findViewById(R.id.cancelBackBetButton);
	        
	        SeekBar seekBar = (SeekBar)findViewById(R.id.seekBar);
	        View hedgeOptionsSection = findViewById(R.id.pounceHedgeOptions);
	        Button shareButton = (Button)findViewById(R.id.shareButton);
	        
	        // Each getJSONObject and getString throws when its key is missing. The catch below
	        // turns that into a single toast per run of failures.
	        JSONObject obj = new JSONObject(result);
        	JSONObject position = obj.getJSONObject("Position");
        	JSONObject livePrices = obj.getJSONObject("Prices");
        	String message = obj.getString("Message");

        	// org.json returns the text "null" for a JSON null, so that text counts as no message.
        	if (message != null && !message.equals("null") && message.length() > 0) {
        		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        	}
        	
        	if (position == null || livePrices == null) {
    			Toast.makeText(getApplicationContext(), "Error loading this market", Toast.LENGTH_SHORT).show();
    			return;
        	}
        	
        	// Show the positions
        	boolean userPounced = position.getBoolean("Pounced");
        	double pouncerPosition = position.getDouble("Profit");
    		double opponentPosition = position.getDouble("Liability");
    		double balance = position.getDouble("Balance");
    		
    		// Show bank balance
			String bankStatus = String.format("Balance: %s%.2f ", currencySymbol, balance);
			betfairBalanceText.setText(Html.fromHtml(bankStatus));
			
        	
        	// Determine whether the market is closed or suspended
        	marketClosed = livePrices.getBoolean("MarketClosed");
        	boolean marketSuspended = livePrices.getBoolean("MarketSuspended");
        	    		
    		
    		if (marketClosed) {
    			// Market is closed
    			marketSuspendedText.setVisibility(View.GONE);
    			pouncerPositionText.setVisibility(View.GONE);
    			opponentPositionText.setVisibility(View.GONE);
    			hedgeOptionsSection.setVisibility(View.GONE);
    			myPouncesStatusText.setVisibility(View.GONE);
    			
    			defaultButton.setVisibility(View.GONE);
    			halfButton.setVisibility(View.GONE);
    			doubleButton.setVisibility(View.GONE);
    			
    			String res = "did not win";
    			if (livePrices.getBoolean("Win")) {
            		res = "<font color='#ffdd00'>won</font>";
            	}
		        liveUpdatesText.setText(Html.fromHtml(String.format("%s %s, the market is closed", pouncer, res)));
    			
    			pouncerPriceLiveText.setText("N/A");
    			opponentPriceLiveText.setText("N/A");
    			
    			// Now we need to check how the user performed!
    			final String getPerformanceUrl = "https://bf.wagerapp.example/api/performance";
                // Same performance request as CheckUserPerformance. It runs once, because no
                // further poll follows a closed market.
                String actionUrl = String.format("%s?marketId=1.%s", getPerformanceUrl, marketId);
                
                new GetUserPerformanceAsync().execute(actionUrl);
                
    			return;
    		} else {
    			String status = livePrices.getJSONObject("MatchStatus").getString("StatusText");
    			JSONArray array = livePrices.getJSONObject("MatchStatus").getJSONArray("Highlights");
    			if (array != null && array.length() > 0) {
    				String[] highlights = new String[array.length()];
    				for (int i = 0; i < array.length(); i++) {
    					highlights[i] = array.getString(i);
    				}
    				
    				// The placeholders {0} and {1} become highlighted %s slots and are filled in
    				// order from Highlights. A StatusText of "{0} lead after {1}" with ["Home",
    				// "60"] shows both words in yellow. Highlights beyond the slots are ignored.
    				// Fewer highlights than slots throw, and the catch handles it.
    				status = status.replace("{0}", "<font color='#ffdd00'>%s</font>");
    				status = status.replace("{1}", "<font color='#ffdd00'>%s</font>");
    				status = String.format(status, (Object[])highlights);
    			} else {
    				status = pouncer + " are {0}, with {1} minutes played";
    				status = status.replace("{0}", "<font color='#ffdd00'>%s</font>");
    				status = status.replace("{1}", "<font color='#ffdd00'>%s</font>");
    				status = String.format(status, "ahead", "50");
    			}
    			liveUpdatesText.setText(Html.fromHtml(status));
		        
			    String timeAgo = livePrices.getString("TimeAgo");
	        	timeAgoText.setText(timeAgo);
	        	timeAgoText.setVisibility(View.VISIBLE);
	        	
	        	
    			// While suspended, the stored live prices keep their last values, but all bet,
    			// cashout and hedge controls are hidden, so nothing can use them.
    			if (marketSuspended) {
    				marketSuspendedText.setVisibility(View.VISIBLE);
        			pouncerPriceLiveText.setText("SUSP");
        			opponentPriceLiveText.setText("SUSP");
    				cashoutButton.setVisibility(View.GONE);
    				hedgeText.setVisibility(View.GONE);
    				seekBar.setVisibility(View.GONE);
    				hedgeButton.setVisibility(View.GONE);
    				
    				defaultButton.setVisibility(View.GONE);
        			halfButton.setVisibility(View.GONE);
        			doubleButton.setVisibility(View.GONE);
    			} else {
    				marketSuspendedText.setVisibility(View.GONE);
    				
    				livePouncerPrice = livePrices.getDouble("Pouncer");
    				livePouncerPriceLay = livePrices.getDouble("PouncerLay");
    				double liveOpponentPrice = livePrices.getDouble("Opponent");
    				
    				// A price of 0 or less shows as a dash. The value is still stored, and the
    				// 1.01 checks in the bet buttons then refuse to send it.
    				if (livePouncerPrice > 0) {
    					pouncerPriceLiveText.setText(String.format("%.2f", livePouncerPrice));
    				} else {
    					pouncerPriceLiveText.setText("-");
    				}
    				if (liveOpponentPrice > 0) {
    					opponentPriceLiveText.setText(String.format("%.2f", liveOpponentPrice));
    				}  else {
    					opponentPriceLiveText.setText("-");
    				}
    			}
    			
    			// Fade animation on the live odds
	        	Animation anim = new AlphaAnimation(1.00f, 0.50f);
	
	            anim.setDuration(400); //You can manage the time of the blink with this parameter
	            anim.setStartOffset(0);
	            anim.setRepeatMode(0);
	            anim.setRepeatCount(0);
	            liveOddsText.startAnimation(anim);
	            pouncerPriceLiveText.startAnimation(anim);
	            opponentPriceLiveText.startAnimation(anim);
    		}
        	
    		
        	// A suspended market also takes this branch even when the user has not pounced. The
        	// bet buttons therefore stay hidden and the positions are shown.
        	if (userPounced || marketSuspended) {
        		defaultButton.setVisibility(View.GONE);
    			halfButton.setVisibility(View.GONE);
    			doubleButton.setVisibility(View.GONE);
    			
        		String pounceStatus = position.getString("Status");
        		
        		if (!pounceStatus.equals("null")) {
        			myPouncesStatusText.setText(Html.fromHtml(String.format("(%s)",pounceStatus)));
        			myPouncesStatusText.setVisibility(View.VISIBLE);
        		}
        		
        		boolean cashoutPlaced = position.getBoolean("CashoutPlaced");
        		boolean cashoutMatched = position.getBoolean("CashoutMatched");
        		boolean cashoutPartial = position.getBoolean("CashoutPartial");
        		boolean hedgePlaced = position.getBoolean("HedgePlaced");
        		boolean hedgeMatched = position.getBoolean("HedgeMatched");
        		boolean hedgePartial = position.getBoolean("HedgePartial");
        		double guaranteedProfit = position.getDouble("GuaranteedProfit");
        		int guaranteedPercentage = position.getInt("GuaranteedPercentage");
        		
        		// Sign and colour follow each position. Profit -12.5 shows as "-" + symbol +
        		// "12.50" in pink; 0 counts as positive and shows green.
        		String pouncerPositionPrefix = (pouncerPosition >= 0) ? "+" : "-";
        		String pouncerFontColor = (pouncerPosition >= 0) ? "#37dc73" : "#f4bfbf";
        		String opponentPositionPrefix = (opponentPosition >= 0) ? "+" : "-";
        		String opponentFontColor = (opponentPosition >= 0) ? "#37dc73" : "#f4bfbf";
        		String pouncerPositionString = String.format("%s%s%.2f",pouncerPositionPrefix, currencySymbol, Math.abs(pouncerPosition));
        		String opponentPositionString = String.format("%s%s%.2f",opponentPositionPrefix, currencySymbol, Math.abs(opponentPosition));
        		pouncerPositionText.setText(pouncerPositionString);
        		pouncerPositionText.setTextColor(Color.parseColor(pouncerFontColor));
        		pouncerPositionText.setVisibility(View.VISIBLE);
        		opponentPositionText.setText(opponentPositionString);
        		opponentPositionText.setTextColor(Color.parseColor(opponentFontColor));
        		opponentPositionText.setVisibility(View.VISIBLE);
        		
        		JSONArray matchedTrades = obj.getJSONArray("MatchedTrades");
    			if (matchedTrades != null && matchedTrades.length() > 0) {
    				// Only the first trade with Action 0 is shown. Its return is (odds - 1) *
    				// stake: 20 at 3.50 gives 2.50 * 20 = 50.
    				for (int i = 0; i < matchedTrades.length(); i++) {
    					JSONObject matchedBet = matchedTrades.getJSONObject(i);
    					int action = matchedBet.getInt("Action");
    					if (action == 0) {
    						double matchedStake = matchedBet.getDouble("Matched");
    						double matchedOdds = matchedBet.getDouble("MatchedOdds");
    						double toWin = (matchedOdds - 1) * matchedStake;
    						myPouncesText.setText(Html.fromHtml(String.format("%s %s%.2f @ <font color='#ffdd00'>%.2f</font> to win %s%.2f", pouncer, currencySymbol, matchedStake, matchedOdds, currencySymbol, toWin)));
    						haveMatchedBet = true;
    						break;
    					}
    				}
    			}
    			
    			JSONArray unmatchedTrades = obj.getJSONArray("UnmatchedTrades");
    			if (unmatchedTrades != null && unmatchedTrades.length() > 0) {
    				// The first unmatched trade with Action 0, 2 or 3 decides which cancel button
    				// appears, and the loop stops there. If no trade has one of these actions, the
    				// cancel buttons keep whatever visibility earlier polls gave them.
    				for (int i = 0; i < unmatchedTrades.length(); i++) {
    					JSONObject unmatchedTrade = unmatchedTrades.getJSONObject(i);
    					double unmatchedStake = unmatchedTrade.getDouble("Unmatched");
    					double unmatchedOdds = unmatchedTrade.getDouble("Odds");
    					
    					int action = unmatchedTrade.getInt("Action");
    					if (action == 0) {
    						String description = (haveMatchedBet) ? "partially unmatched" : "bet unmatched";
    						String clickAction = (haveMatchedBet) ? "WAIT, OR CLICK TO CANCEL REMAINDER" : "WAIT, OR CLICK TO CANCEL IT";
    						cancelBackBetButton.setText(Html.fromHtml(String.format("%s %s%.2f @ <font color='#ffdd00'>%.2f</font> - %s <br/><font color='#000000'><b>%s</b></font>",
    													pouncer, currencySymbol, unmatchedStake, unmatchedOdds, description, clickAction)));
    						cancelBackBetButton.setVisibility(View.VISIBLE);
    						break;
    					} else if (action == 2) {
    						String description = (cashoutPartial) ? "unmatched" : "unmatched";
    						String clickAction = (cashoutPartial) ? "WAIT, OR CLICK TO CANCEL REMAINDER" : "WAIT, OR CLICK TO CANCEL IT";
    						// Adds the pending cashout stake to the current Liability figure: 10
    						// unmatched with -4 shows "+" + symbol + "6.00".
    						double takeProfit = unmatchedStake + opponentPosition;
    						String takePrefix = takeProfit >= 0 ? "+" : "-";
    						cancelCashoutButton.setText(Html.fromHtml(String.format("Cashout to take %s%s%.2f @ <font color='#ffdd00'>%.2f</font> - %s <br/><font color='#000000'><b>%s</b></font>",
    												takePrefix, currencySymbol, Math.abs(takeProfit), unmatchedOdds, description, clickAction)));
    						cancelCashoutButton.setVisibility(View.VISIBLE);
    						cashoutButton.setVisibility(View.GONE);
    						cancelBackBetButton.setVisibility(View.GONE);
    						break;
    					} else if (action == 3) {
    						double hedgeProfit = unmatchedStake + opponentPosition;
    						// Hedge profit as a share of the pouncer position: 15 against 50 gives
    						// round(0.30 * 100) = 30 percent.
    						long percentage = Math.round((hedgeProfit / pouncerPosition) * 100);
    						
    						hedgeText.setText(Html.fromHtml(String.format("You have hedged to guarantee +%s%.2f <i>(%s%%)</i> @ <font color='#ffdd00'>%.2f</font>", 
    								 currencySymbol, hedgeProfit, percentage, unmatchedTrade.getDouble("BackOdds"))));
    						
    						cancelHedgeButton.setText((hedgePartial) ? "CANCEL HEDGE REMAINDER" : "CANCEL HEDGE");
    						
    						cancelHedgeButton.setVisibility(View.VISIBLE);
    						hedgeText.setVisibility(View.VISIBLE);
    						hedgeButton.setVisibility(View.GONE);
    						seekBar.setVisibility(View.GONE);
    						cancelBackBetButton.setVisibility(View.GONE);
    						break;
    					}
    				}
    			} else {
    				cancelBackBetButton.setVisibility(View.GONE);
    				cancelCashoutButton.setVisibility(View.GONE);
    				cancelHedgeButton.setVisibility(View.GONE);
    			}
    			
    			// The status line stays visible only once a matched back trade has been seen.
    			if (!haveMatchedBet) {
    				myPouncesStatusText.setVisibility(View.GONE);
    			} else {
    				myPouncesStatusText.setVisibility(View.VISIBLE);
    			}
    			
    			if (haveMatchedBet && !marketSuspended) {
    				// The cashout button shows unless a cashout is placed or a hedge is matched. A
    				// potential win of 12 at 40 percent shows "+12.00 (40%)" on green; a negative
    				// value shows only the loss, on dark red.
    				if (!cashoutPlaced && !hedgeMatched) {
    					double potentialWin = position.getDouble("PotentialCashoutProfit");
    					int percentageWin = position.getInt("PotentialCashoutPercentage");
    					
    					String cashoutColor = (potentialWin >= 0) ? "#197f49" : "#5a2525";
    					cashoutButton.setText(Html.fromHtml((potentialWin >= 0)
    							? String.format("<b>CASHOUT NOW +%s%.2f</b><i> (%s%%)</i>",currencySymbol, potentialWin, percentageWin)
    							: String.format("<b>CASHOUT NOW -%s%.2f</b>",currencySymbol, Math.abs(potentialWin))));
    					
    					cashoutButton.setBackgroundColor(Color.parseColor(cashoutColor));
    					cashoutButton.setVisibility(View.VISIBLE);
    				}
    				
    				// Hedge options are offered only while neither a cashout nor a hedge is
    				// placed. The map is cleared first, so percentages from older polls disappear.
    				if (!cashoutPlaced && !hedgePlaced) {
    					JSONObject hedgeRange = obj.getJSONObject("HedgeRange");
    					if (hedgeRange != null) {
    						JSONArray options = hedgeRange.getJSONArray("HedgeOptions");
	    					if (options != null && options.length() > 0) {
	    						hedgeOptions.clear();
	    						boolean setRecommended = false;
		    					for (int i = 0; i < options.length(); i++) {
		    						JSONObject newOption = options.getJSONObject(i);
		    						int request_percentage = newOption.getInt("RequestPercentage");
		    						int cashout_percentage = newOption.getInt("CashoutPercentage");
		    						double hedge_profit = newOption.getDouble("Profit");
		    						boolean recommended = newOption.getBoolean("Recommended");
		    						double back_odds = newOption.getJSONObject("AdjustedOdds").getDouble("BackOdds");
		    						HedgeOption newHedge = new HedgeOption(cashout_percentage, hedge_profit, back_odds);
		    						hedgeOptions.put(request_percentage, newHedge);
		    						// The minimum is the first option in the array, not the
		    						// smallest key.
		    						if (i == 0) {
		    							minimumHedgeOption = request_percentage;
		    						}
		    						
		    						// Until the user drags, the recommended option moves the bar.
		    						// That setProgress fires the listener with fromUser false,
		    						// which finds this option because it was put into the map just
		    						// before.
		    						if (recommended && !userHedgeMoved) {
		    							seekBar.setProgress((request_percentage - 5) / 5);
		    							hedgeButton.setText(Html.fromHtml(newHedge.getButtonText()));
		    							setRecommended = true;
		    						}
		    					}
		    					
		    					String hedgeString = hedgeRange.getString("HedgeStatus");
		    					hedgeText.setText(hedgeString);
		    					
		    					// With no recommendation applied, a user choice at or above the
		    					// minimum stays. Otherwise the bar jumps to the minimum: with
		    					// minimum 15 and the user at 10, it moves to progress 2.
		    					if (!setRecommended) {
		    						boolean shouldSet = true;
		    						if (userHedgeMoved) {
			    						int currentSelection = 5 + (seekBar.getProgress()*5);
			    						if (currentSelection >= minimumHedgeOption) {
			    							// Current selection is valid so don't change
			    							shouldSet = false;
			    						}
		    						}
		    						
		    						if (shouldSet) {
			    						seekBar.setProgress((minimumHedgeOption - 5) / 5);
		    							// The minimum key always exists here, because the loop put
		    							// the first option under it.
		    							hedgeButton.setText(Html.fromHtml(hedgeOptions.get(minimumHedgeOption).getButtonText()));
		    						}
		    					}
		    					
	    						hedgeText.setVisibility(View.VISIBLE);
		    					seekBar.setVisibility(View.VISIBLE);
		    					hedgeButton.setVisibility(View.VISIBLE);
	    					} else {
	    						hedgeText.setVisibility(View.GONE);
		    					seekBar.setVisibility(View.GONE);
		    					hedgeButton.setVisibility(View.GONE);
	    					}
    					}
    				}
    				
    				// A placed cashout hides the hedge controls and the cashout button, even where
    				// the steps above made them visible.
    				if (cashoutPlaced) {
    					hedgeText.setVisibility(View.GONE);
    					seekBar.setVisibility(View.GONE);
    					hedgeButton.setVisibility(View.GONE);
    					cancelHedgeButton.setVisibility(View.GONE);
    					cashoutButton.setVisibility(View.GONE);
    				}
    				
    				// A matched cashout either shows the guaranteed profit or, when both positions
    				// are negative, the smaller loss: positions -3 and -8 give max(-3, -8) = -3,
    				// shown as "-" + symbol + "3.00". Otherwise nothing is added.
    				if (cashoutMatched) {
    					cashoutButton.setVisibility(View.GONE);
    					String guaranteeMessage = null;
	    				if (guaranteedProfit > 0) {
	    					guaranteeMessage = String.format("You cashed out to guarantee a profit <b><font color=\"#2eb167\">+%s%.2f</font></b> <i>(%s%%)</i> ",
	    										currencySymbol, guaranteedProfit, guaranteedPercentage);
	    					matchProfit = guaranteedProfit;
	    					shareButton.setVisibility(View.VISIBLE);
	    				} else if (pouncerPosition < 0 && opponentPosition < 0) {
	    					double minimumLoss = Math.max(pouncerPosition, opponentPosition);
	    					guaranteeMessage = String.format("You cashed out for a minimum loss -%s%.2f", currencySymbol, Math.abs(minimumLoss));
	    				}
	    				if (guaranteeMessage != null) {
	    					cashoutText.setText(Html.fromHtml(guaranteeMessage));
	    					cashoutText.setVisibility(View.VISIBLE);
	    				}
    				}
    				
    				// A matched hedge hides every trade control. A partial match still shows the
    				// hedge text and its cancel button; a full match shows the guaranteed profit
    				// and offers sharing.
    				if (hedgeMatched) {
    					cashoutButton.setVisibility(View.GONE);
    					cancelBackBetButton.setVisibility(View.GONE);
    					cancelCashoutButton.setVisibility(View.GONE);
    					hedgeButton.setVisibility(View.GONE);
    					seekBar.setVisibility(View.GONE);
    					
    					if (hedgePartial) {
    						hedgeText.setVisibility(View.VISIBLE);
    						cancelHedgeButton.setVisibility(View.VISIBLE);
    					} else {
    						hedgeText.setVisibility(View.GONE);
    						cancelHedgeButton.setVisibility(View.GONE);
    						
    						String guaranteeMessage = String.format("You hedged to guarantee a profit of <b><font color=\"#2eb167\">+%s%.2f</font></b> <i>(%s%%)</i> ",
									currencySymbol, guaranteedProfit, guaranteedPercentage);
    						cashoutText.setText(Html.fromHtml(guaranteeMessage));
							cashoutText.setVisibility(View.VISIBLE);
							matchProfit = guaranteedProfit;
	    					shareButton.setVisibility(View.VISIBLE);
    					}
    				}
    			}
	    	} else {
	    		// The stake is read again here so that a change in settings shows on the next
	    		// poll. Stake 25 at price 3.00 gives default 25 wins 50, half 12.50 wins 25 and
	    		// double 50 wins 100.
	    		stake = Double.parseDouble(CommonUtilities.getSharedPref(this, CommonUtilities.DEFAULT_STAKE_PREF));
	    		double potentialProfit = (livePouncerPrice - 1) * this.stake;
	    		
	        	String defaultText = String.format("Pounce Now - %s %s%.2f @ <font color='#ffdd00'>%.2f</font><br /><b>WINS %s%.2f</b>", pouncer, currencySymbol, stake, livePouncerPrice, currencySymbol, potentialProfit);
	        	String halfText = String.format("Bet HALF - %s%.2f<br /><b>WINS %s%.2f</b>", currencySymbol, stake / 2, currencySymbol, potentialProfit / 2);
	        	String doubleText = String.format("Bet DOUBLE - %s%.2f<br /><b>WINS %s%.2f</b>", currencySymbol, stake * 2, currencySymbol, potentialProfit * 2);
	        	
	        	defaultButton.setText(Html.fromHtml(defaultText));
	        	halfButton.setText(Html.fromHtml(halfText));
	        	doubleButton.setText(Html.fromHtml(doubleText));
	        	
	        	defaultButton.setVisibility(View.VISIBLE);
	        	halfButton.setVisibility(View.VISIBLE);
	        	doubleButton.setVisibility(View.VISIBLE);
	        	
	        	// Each poll starts from enabled buttons, so those that an earlier poll disabled come
	        	// back once the price and balance allow them.
	        	defaultButton.setEnabled(true);
	        	defaultButton.setAlpha(1f);
	        	halfButton.setEnabled(true);
	        	halfButton.setAlpha(1f);
	        	doubleButton.setEnabled(true);
	        	doubleButton.setAlpha(1f);
	        	
	        	if (livePouncerPrice < 1.01) {
	        		defaultButton.setEnabled(false);
	        		defaultButton.setAlpha(0.4f);
	        		halfButton.setEnabled(false);
	        		halfButton.setAlpha(0.4f);
	        		doubleButton.setEnabled(false);
	        		doubleButton.setAlpha(0.4f);
	        	}
	        	
	        	// Half is refused below the minimum stake: stake 3 with minimum 2 gives 1.50 < 2.
	        	// The balance checks follow: with balance 40 and stake 25, default and half stay
	        	// enabled and double (50) is disabled.
	        	if (stake / 2 < currencyMin) {
	        		halfButton.setEnabled(false);
	        		halfButton.setAlpha(0.4f);
	        	}
	        	if (balance < stake) {
	        		defaultButton.setEnabled(false);
	        		defaultButton.setAlpha(0.4f);
	        	}
	        	if (balance < stake / 2) {
	        		halfButton.setEnabled(false);
	        		halfButton.setAlpha(0.4f);
	        	}
	        	if (balance < stake * 2) {
	        		doubleButton.setEnabled(false);
	        		doubleButton.setAlpha(0.4f);
	        	}
	        	
	        	cancelBackBetButton.setVisibility(View.GONE);
	        	
	        	pouncerPositionText.setVisibility(View.GONE);
	        	opponentPositionText.setVisibility(View.GONE);
	        	myPouncesStatusText.setVisibility(View.GONE);
        		myPouncesText.setText("You have not Pounced!");
	    	}
        	// Cleared only after a full pass, so the early returns for a closed market or a
        	// missing section leave it as it was.
        	loadingError = false;
    	} catch (Exception e) {
    		e.printStackTrace();
    		if (!loadingError) {
    			loadingError = true;
    			Toast.makeText(getApplicationContext(), "Unable to refresh market - please wait", Toast.LENGTH_LONG).show();
    		}
    		// This return still runs the finally block, so a bad answer keeps the poll loop alive.
    		return;
    	} finally {
            // Poll again every three seconds
            if (!marketClosed && runPositionTask) {
            	handler.postDelayed(getPositionTimedTask, 3000);
            }
    	}
	}
	
	/**
	 * Used for the back bets, cashout and hedge. It posts with empty parameters and headers, since
	 * everything travels in the URL. An IOException becomes a null answer and the error toast.
	 */
	private class PounceAsync extends AsyncTask<String, String, String> {
		 
		private ProgressDialog progDailog;
		
		@Override
        protected String doInBackground(String... params) {
            String urlToPounce = params[0];

            Map<String, String> bettingParams = new HashMap<String, String>();
            Map<String, String> bettingHeaders = new HashMap<String, String>();
            String res = null;
            try {
				res = ServerUtilities.postBetfairRequest(getApplicationContext(), urlToPounce, bettingParams, bettingHeaders);
			} catch (IOException e) {
				e.printStackTrace();
			}
 
            return res;
        }
 
        @Override
        protected void onPostExecute(String result) {
        	progDailog.dismiss();
        	// Polling restarts after the answer, failed or not, unless the screen was paused
        	// meanwhile.
        	runPositionTask = resumed;
        	if (result == null) {
        		Toast.makeText(getApplicationContext(), "Error placing Pounce", Toast.LENGTH_LONG).show();
        		if (runPositionTask) {
        			handler.postDelayed(getPositionTimedTask, 3000);
        		}
        	} else {
        		UpdateUI(result);
        	}
        }
 
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Polling is halted while the request runs: the flag stops any run still queued, and
            // removeCallbacks drops the pending one. A poll already in flight still redraws when
            // it returns, but its finally block no longer posts again.
            runPositionTask = false;
            handler.removeCallbacks(getPositionTimedTask);
        	progDailog = new ProgressDialog(PounceViewActivity.this, AlertDialog.THEME_HOLO_DARK);
            progDailog.setMessage("Placing your Pounce!...");
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDailog.setCancelable(false);
            progDailog.show();
        }
    }
	
	/**
	 * Same pattern as PounceAsync for cancelling unmatched bets, sent as a delete request; it
	 * halts and restarts polling the same way.
	 */
	private class CancelBetAsync extends AsyncTask<String, String, String> {
		 
		private ProgressDialog progDailog;
		
		@Override
        protected String doInBackground(String... params) {
            String urlToCancel = params[0];

            return ServerUtilities.deleteBetfairRequest(getApplicationContext(), urlToCancel);
        }
 
        @Override
        protected void onPostExecute(String result) {
        	progDailog.dismiss();
        	runPositionTask = resumed;
        	if (result == null) {
        		Toast.makeText(getApplicationContext(), "Error canceling bet", Toast.LENGTH_LONG).show();
        		if (runPositionTask) {
        			handler.postDelayed(getPositionTimedTask, 3000);
        		}
        	} else {
        		UpdateUI(result);
        	}
        }
 
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            runPositionTask = false;
            handler.removeCallbacks(getPositionTimedTask);
            progDailog = new ProgressDialog(PounceViewActivity.this, AlertDialog.THEME_HOLO_DARK);
            progDailog.setMessage("Canceling unmatched bet...");
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDailog.setCancelable(false);
            progDailog.show();
        }
    }
	
	/**
	 * Fetches the user's outcomes as a JSON array and shows the entry whose NotificationId
	 * matches. It leaves polling alone. A missing entry, a failed request or a parse error all end
	 * in the "did not Pounce" text, with a toast for the two errors.
	 */
	private class GetUserPerformanceAsync extends AsyncTask<String, String, String> {
		 
		private ProgressDialog progDailog;
		
		@Override
        protected String doInBackground(String... params) {
            String urlToPerformance = params[0];

            Map<String, String> performanceParams = new HashMap<String, String>();
            Map<String, String> extraHeaders = new HashMap<String, String>();
            String res = null;
            try {
				res = ServerUtilities.postBetfairRequest(getApplicationContext(), urlToPerformance, performanceParams, extraHeaders);
			} catch (IOException e) {
				e.printStackTrace();
			}
            return res;
        }
 
        @Override
        protected void onPostExecute(String result) {
        	progDailog.dismiss();
        	if (result == null) {
        		UpdateUserPerformance(-1, 0, 0, 0, 0);
        		Toast.makeText(getApplicationContext(), "Error checking your Pounce outcome", Toast.LENGTH_LONG).show();
        	} else {
	        	try {
	        		boolean found = false;
	            	JSONArray array = new JSONArray(result);
	            	if (array != null) {
	    				for (int i = 0; i < array.length(); i++) {
	    					JSONObject userPnl = array.getJSONObject(i);
	    					// Only the first matching entry is shown; the loop stops after it.
	    					if (userPnl.getInt("NotificationId") == notificationId) {
	    						int adjustedPnlPercentage = userPnl.getInt("Percentage");
	    						int action = userPnl.getInt("Action");
	    						double pnl = userPnl.getDouble("Pnl");
	    						double backOdds = userPnl.getDouble("Odds");
	    						int stake = userPnl.getInt("Stake");
	    	        			UpdateUserPerformance(action, pnl, adjustedPnlPercentage, backOdds, stake);
	    	        			found = true;
	    	        			break;
	    					}
	    				}
	            	}
	            	if (array == null || !found) {
	            		UpdateUserPerformance(-1, 0, 0, 0, 0);
	            	}
	        	} catch (Exception e) {
	        		UpdateUserPerformance(-1, 0, 0, 0, 0);
	        		Toast.makeText(getApplicationContext(), "Error checking your Pounce outcome", Toast.LENGTH_LONG).show();
	        	}
        	}
        }
 
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        	progDailog = new ProgressDialog(PounceViewActivity.this, AlertDialog.THEME_HOLO_DARK);
            progDailog.setMessage("Checking your Pounce outcome...");
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDailog.setCancelable(false);
            progDailog.show();
        }
    }
}
