/*
 * Inflates the third home slide, sets a fixed HTML introduction, then fills a table of bet and win
 * counts per index band. The table data comes from JSON stored in the "Performance" preference.
 * When that preference is null or empty, a toast is shown and a built-in array is used instead.
 * populateTable parses the array and routes each row, by its PBI value, to a matching pair of bet
 * and win text views.
 */
package com.belsavex.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belsavex.CommonUtilities;
import com.belsavex.R;
import com.belsavex.views.MyTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeScreenFragment3 extends Fragment {
	
	LinearLayout linearChart;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		
		ViewGroup rootView = (ViewGroup) inflater.inflate(
               R.layout.fragment_home_slide3, container, false);
		TextView performanceText = (TextView) rootView.findViewById(R.id.performanceText);
		performanceText.setText(Html.fromHtml("In <b>~85%</b> of cases, the odds drop after we issue a Pounce. This means that if you bet on every Pounce we send, you will be in a position to take a profit in 85% of cases!"
				+ " To make this as easy as possible, we offer one click betting and live cashout/hedging features." + "<br/><br/>" + 
				 "PounceBet has been active since 2014. The table below shows how our PBI successfully correlates with match outcomes - as the PBI increases, so do the chances of winning!"));
		
		String performanceJSON = CommonUtilities.getSharedPref(rootView.getContext(), "Performance");
		// Only a null or empty preference triggers the fallback; a non-empty but malformed value
		// is passed through, and populateTable then leaves the table as inflated.
		if (performanceJSON == null || performanceJSON.equals("")) {
			Toast.makeText(rootView.getContext(), "No data connection - showing old results", Toast.LENGTH_LONG).show();
			// The built-in rows cover PBI 0 to 80 in steps of 10, but only 30 to 80 have table
			// cells.
			performanceJSON = "[{\"PBI\":0,\"Bets\":312,\"Win\":65},{\"PBI\":10,\"Bets\":310,\"Win\":65},{\"PBI\":20,\"Bets\":297,\"Win\":68},{\"PBI\":30,\"Bets\":271,\"Win\":70},{\"PBI\":40,"
					+ "\"Bets\":238,\"Win\":71},{\"PBI\":50,\"Bets\":198,\"Win\":74},{\"PBI\":60,\"Bets\":145,\"Win\":75},{\"PBI\":70,\"Bets\":92,\"Win\":80},{\"PBI\":80,\"Bets\":46,\"Win\":93}]";
		}
		
		populateTable(performanceJSON, rootView);		
		
		return rootView;
	}
	
	/**
	 * Each array element must carry integer "PBI", "Bets" and "Win" fields. Rows whose PBI is not
	 * 30, 40, 50, 60, 70 or 80 are skipped, and a repeated PBI overwrites the earlier row's cells.
	 * Example: {"PBI":40,"Bets":238,"Win":71} sets rowBets40 to "238" and rowWin40 to "71". Any
	 * view group containing these ids can be passed in.
	 */
	public void populateTable(String jsonResult, ViewGroup rootView) {
		MyTextView bets30Text = (MyTextView) rootView.findViewById(R.id.rowBets30);
		MyTextView bets40Text = (MyTextView) rootView.findViewById(R.id.rowBets40);
		MyTextView bets50Text = (MyTextView) rootView.findViewById(R.id.rowBets50);
		MyTextView bets60Text = (MyTextView) rootView.findViewById(R.id.rowBets60);
		MyTextView bets70Text = (MyTextView) rootView.findViewById(R.id.rowBets70);
		MyTextView bets80Text = (MyTextView) rootView.findViewById(R.id.rowBets80);
		
		MyTextView win30Text = (MyTextView) rootView.findViewById(R.id.rowWin30);
		MyTextView win40Text = (MyTextView) rootView.findViewById(R.id.rowWin40);
		MyTextView win50Text = (MyTextView) rootView.findViewById(R.id.rowWin50);
		MyTextView win60Text = (MyTextView) rootView.findViewById(R.id.rowWin60);
		MyTextView win70Text = (MyTextView) rootView.findViewById(R.id.rowWin70);
		MyTextView win80Text = (MyTextView) rootView.findViewById(R.id.rowWin80);
		
		// A JSONException on any element stops the loop: rows already processed keep their new
		// text, and later ones keep the layout's defaults.
		try {		
			JSONArray jsonArray = new JSONArray(jsonResult);
			
		    for (int i = 0; i < jsonArray.length(); i++) {
		        JSONObject row = jsonArray.getJSONObject(i);
		        int pbIndex = row.getInt("PBI");
		        int betCount = row.getInt("Bets");
		        int winCount = row.getInt("Win");
		        
		        if (pbIndex == 30) {
		        	bets30Text.setText(String.valueOf(betCount));
		        	win30Text.setText(String.valueOf(winCount));
		        } else if (pbIndex == 40) {
		        	bets40Text.setText(String.valueOf(betCount));
		        	win40Text.setText(String.valueOf(winCount));
		        }  else if (pbIndex == 50) {
		        	bets50Text.setText(String.valueOf(betCount));
		        	win50Text.setText(String.valueOf(winCount));
		        } else if (pbIndex == 60) {
		        	bets60Text.setText(String.valueOf(betCount));
		        	win60Text.setText(String.valueOf(winCount));
		        } else if (pbIndex == 70) {
		        	bets70Text.setText(String.valueOf(betCount));
		        	win70Text.setText(String.valueOf(winCount));
		        } else if (pbIndex == 80) {
		        	bets80Text.setText(String.valueOf(betCount));
		        	win80Text.setText(String.valueOf(winCount));
		        } 
		    }
		} catch (JSONException e) {
		    // ignore
		}
	}
}
