/*
 * Base activity whose onCreate applies the app language via Utilities, inflates the shared base
 * layout, takes the NorrozaApplication instance and builds a live-help dialog ready for subclasses
 * to show. Subclasses inherit one Utilities, Gson and JSONParser per instance, plus title-bar view
 * fields that initTitleBar fills from a Toolbar. Subclasses must call super.onCreate so these
 * fields are set before they use them.
 */
package com.norroza.application;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.balysv.materialripple.MaterialRippleLayout;
import com.google.gson.Gson;
import com.norroza.R;
import com.norroza.custom.dialog.LoadingProgressDialog;
import com.norroza.json.JSONParser;
import com.norroza.utilities.Utilities;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

public class NorrozaBaseActivity extends AppCompatActivity {

	/**
	 * Static, so every instance of every subclass shares this one value and a change from any of
	 * them is seen by all.
	 */
	protected static int revealAnimationSpeed						= 500;

	/**
	 * Created when the activity object is constructed, so these helpers are usable even before
	 * onCreate runs.
	 */
	protected Utilities utilities									= new Utilities();
	protected Gson gson												= new Gson();
	protected JSONParser jsonParser									= new JSONParser();

	protected NorrozaApplication norrozaApplication;
	/**
	 * Public and never assigned in this class; it stays null unless a subclass or another class
	 * sets it.
	 */
	public MixpanelAPI mixpanel;

	protected LoadingProgressDialog loadingProgressDialog;
	protected MaterialDialog newLiveHelpDialog;

	protected RelativeLayout titleBarRelativeLayout;
	protected MaterialRippleLayout titleBarRippleLayout;
	protected TextView titleBarTextview;
	protected MaterialRippleLayout titleBarLeftButtonRippleLayout;
	protected ImageView titleBarLeftButton;
	protected MaterialRippleLayout titleBarRightButtonRippleLayout;
	protected ImageView titleBarRightButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs before setContentView, so whatever it applies to this context is already in place
		// when the base layout is inflated.
		utilities.checkAppLanguage(this);

		setContentView(R.layout.activity_norroza_base);

        // The cast assumes the manifest's application class is NorrozaApplication; any other class
        // throws ClassCastException here.
        norrozaApplication = (NorrozaApplication) this.getApplication();

		// Built here but not shown; a subclass calls show() on it when needed, and the dialog is
		// bound to this activity's context.
		newLiveHelpDialog = new MaterialDialog
				.Builder(this)
				.customView(R.layout.dialog_new_livehelp, true)
				.build();
	}

	/**
	 * Each lookup searches only inside the given toolbar, and each cast requires the view with
	 * that id to be of the declared type, or a ClassCastException is thrown.
	 */
	private void initTitleBar(Toolbar toolbar){
		titleBarRelativeLayout = (RelativeLayout) toolbar.findViewById(R.id.custom_title_bar_relativelayout);
		titleBarRippleLayout = (MaterialRippleLayout) toolbar.findViewById(R.id.custom_title_bar_textview_materialripplelayout);
		titleBarTextview = (TextView) toolbar.findViewById(R.id.custom_title_bar_title_textview);
		titleBarLeftButtonRippleLayout = (MaterialRippleLayout) toolbar.findViewById(R.id.custom_title_bar_left_buttons_materialripplelayout);
		titleBarLeftButton = (ImageView) toolbar.findViewById(R.id.custom_title_bar_left_imageview_button);
		titleBarRightButtonRippleLayout = (MaterialRippleLayout) toolbar.findViewById(R.id.custom_title_bar_right_buttons_materialripplelayout);
		titleBarRightButton = (ImageView) toolbar.findViewById(R.id.custom_title_bar_right_imageview_button);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
