/*
 * Adapts an array of JSON strings into list rows. Each getView call inflates a new event_item row,
 * parses the item at that position, and fills the description with a bold index prefix, a
 * reformatted date, a result icon and a sport icon. A JSON parse failure logs to the server and
 * leaves the row partly filled with the launcher icon.
 */
package com.belsavex;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class EventsArrayAdaptor extends ArrayAdapter<String> {
	private final Context context;
	  private final String[] values;
	  
	public EventsArrayAdaptor(Context context, String[] values) {
		super(context, R.layout.event_item, values);
	    this.context = context;
	    this.values = values;
	}
	  
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    LayoutInflater inflater = (LayoutInflater) context
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // A new row is created on every call; convertView isn't used.
	    View rowView = inflater.inflate(R.layout.event_item, parent, false);
	    TextView descTextView = (TextView) rowView.findViewById(R.id.firstLine);
	    TextView dateTextView = (TextView) rowView.findViewById(R.id.dateText);
	    TextView injTextView = (TextView) rowView.findViewById(R.id.injText);
	    ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
	    ImageView resultImage = (ImageView) rowView.findViewById(R.id.resultIcon);
	    try{
	    	
	    	JSONObject event = new JSONObject(values[position]);
	    	String eventText = event.getString("ET");
	    	// Appending " UTC" makes the Date constructor read the time as UTC; SimpleDateFormat
	    	// then prints it in the device's default time zone.
	    	String date = String.format("%s UTC", event.getString("D"));
	    	int pbIndex = event.getInt("PBI");
	    	int result = event.getInt("R");
	    	int percentageHedge = event.getInt("PH");
	    	int sportTagID = event.getInt("NTID");
	    	String sportId = event.getString("SID"); 
	    				
	    	String text = String.format("<font color='#ffdd00'><b>%s</b></font> - %s", pbIndex, eventText);
	    	
	    	descTextView.setText(Html.fromHtml(text));
	    	

	    	DateFormat df = new SimpleDateFormat("d-MMM-yyyy HH:mm");
	    	Date localDate = new Date(date);
	    	dateTextView.setText(df.format(localDate));
	    	
	    	// Precedence: R 1 gives the gold tick, R -2 the refresh icon, otherwise PH of 5 or
	    	// more the silver tick; e.g. R 0 with PH 10 shows silver, and PH 4 leaves the result
	    	// icon unset.
	    	if(result == 1){
	    		
	    		resultImage.setImageResource(R.drawable.gold_tick_245x224);
	    		
	    	}else if(result == -2){
	    		resultImage.setImageResource(R.drawable.refresh_white);
	    	}else if(percentageHedge >=5){
	    		resultImage.setImageResource(R.drawable.silver_tick_245x224);
	    	}
	    	if(sportId.equals("1")){
	    		imageView.setImageResource(R.drawable.tennis);
	    	}else if(sportId.equals("2")){
	    		imageView.setImageResource(R.drawable.football);
	    	}else{
	    		imageView.setImageResource(R.drawable.ic_launcher);	
	    	}
	    	
	    	
	    }catch(JSONException e){
	    	ServerUtilities.logError(context, "Error parsing events item JSON - " + e.getMessage());
	    	e.printStackTrace();
	    	imageView.setImageResource(R.drawable.ic_launcher);
	    }

	    return rowView;
	  }
}
