/*
 * Tutorial page that shows a text resource with a "coming soon" string substituted into it, or an
 * empty string when comingSoonVisible is false, so the same format string serves both cases.
 */
package com.norroza.signup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norroza.R;
import com.norroza.application.NorrozaBaseFragment;

public class SignUp_Main_Tutorial_Tab4 extends NorrozaBaseFragment {

	public final String TAG = "SignUp_Main_Tutorial_Tab3";
	
	/**
	 * Nothing in this class changes this flag, so the coming-soon text is always inserted unless
	 * the initializer is changed.
	 */
	private boolean comingSoonVisible = true;
	
	@Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container,
	 		Bundle savedInstanceState) {

			 View view = inflater.inflate(R.layout.fragment_sign_up_main_tutorial_tab_4, container, false);
			 
			 TextView textViewMonetize = (TextView) view.findViewById(R.id.fragment_sign_up_main_tutorial_tab_4_textview);
			 
			 // Fetched first so it can be passed as the format argument of the tab-4 text string
			 // below.
			 String comingSoonString = getActivity().getApplicationContext().getResources().getString(R.string.sign_up_main_tutorial_tab_4_coming_soon_text_string);
			 
			 if (comingSoonVisible)
			 {	 
			 	textViewMonetize.setText(getActivity().getApplicationContext().getResources().getString(R.string.sign_up_main_tutorial_tab_4_text_string, comingSoonString));
			 }
			 else
			 {
				
				 textViewMonetize.setText(getActivity().getApplicationContext().getResources().getString(R.string.sign_up_main_tutorial_tab_4_text_string,""));
			 }
			 return view;	 
	 	
	 }
}
