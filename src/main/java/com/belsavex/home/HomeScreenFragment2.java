/*
 * Inflates the second home slide and fills its single text view with a fixed HTML paragraph
 * explaining the betting strategy and the index.
 */
package com.belsavex.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belsavex.R;

public class HomeScreenFragment2 extends Fragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		
		ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_home_slide2, container, false);

		TextView howWorksText = (TextView) rootView.findViewById(R.id.howWorksText);
		
		// Html.fromHtml turns the <b> tag into bold styling; the text is constant and does not
		// depend on any stored data.
		howWorksText.setText(Html.fromHtml("Our strategy is based on favourites who are losing/level during sports matches. Once indentified, our smart algorothms get to work to calculate the chances" 
				+ " of the comeback/win. But how sure can we be? That's where out <b>PounceBet Index (PBI)</b> comes into play."));
				
		return rootView;
	}
}
