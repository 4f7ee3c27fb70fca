/*
 * Inflates the fourth home slide and fills its text view with a fixed HTML announcement of an
 * upcoming automated betting profile feature.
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

public class HomeScreenFragment4 extends Fragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		
		ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_home_slide4, container, false);

		TextView comingSoonText = (TextView) rootView.findViewById(R.id.comingSoonText);
		
		// The paragraph ends with "include," and the list that follows is not built here; the
		// <br/> tags become line breaks after Html.fromHtml.
		comingSoonText.setText(Html.fromHtml("Fed up of missing good Pounces? We will soon be allowing you to create your own automated betting system/bot! You create a betting profile with bespoke filters," 
				+ " and we execute your profile against every Pounce ensuring you never miss out again!" + "<br/><br/>" + "Customisations to your profile include,"));
		
		return rootView;
	}
}
