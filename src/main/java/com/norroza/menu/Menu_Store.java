/*
 * Runs the in-app store screen: it lists six billing products (three credit packs, three
 * memberships), starts purchases, reports finished purchases to the backend, and redeems typed
 * codes. When the screen opens with a network, establishConnecttionToGooglePlay sets up IabHelper
 * and queries product details, which updateStoreUI shows. A second query then finds products the
 * user still owns and replays each one to the server through orderandroidPost_UsePurchase, which
 * consumes it after a 200 reply. A new purchase returns through onActivityResult, is posted the
 * same way with leave_shop set, and after consumption credit packs add to the locally stored
 * credit balance before the screen closes. Both network tasks send Basic auth built from the
 * userId and password read in onCreate.
 */
package com.norroza.menu;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseActivity;
import com.norroza.custom.dialog.LoadingProgressDialog;
import com.norroza.custom.layout.CustomExpandableLinearLayout;
import com.norroza.custom.layout.CustomExpandableLinearLayout.OnExpandListener;
import com.norroza.helper.NorrozaStoreHelper;
import com.norroza.inappbilling.IabHelper;
import com.norroza.inappbilling.IabHelper.QueryInventoryFinishedListener;
import com.norroza.inappbilling.IabResult;
import com.norroza.inappbilling.Inventory;
import com.norroza.inappbilling.Purchase;
import com.norroza.inappbilling.SkuDetails;
import com.norroza.utilities.UserGet;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.FileNotFoundException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * norrozaApplication, utilities, loadingProgressDialog and the titleBar* views are not declared in
 * this class, so they come from NorrozaBaseActivity; onCreate fills the title bar fields and
 * loadingProgressDialog before any listener below can run.
 */
public class Menu_Store extends NorrozaBaseActivity{

	private final String		TAG	 = "Menu_Store";
	
	//Login User Data
	private SharedPreferences	userData;
	/**
	 * Read once in onCreate from the USER_DATA preferences, with "" when missing, and used as the
	 * Basic auth pair for every server call and when building NorrozaStoreHelper.
	 */
	private String				userId;
	private String				password;
	
	/**
	 * Null until establishConnecttionToGooglePlay runs, so every listener that calls getDP() or
	 * checkDeveloperPayload relies on billing setup having started first.
	 */
	private NorrozaStoreHelper					norrozaStoreHelper;
	/**
	 * Replaced by a new instance on each setup attempt, including each retry, and released in
	 * onDestroy; also null if the screen opened with no network.
	 */
	private IabHelper							mHelper;
	private ConnectivityManager					storeConnectivityManager;
	/**
	 * Read again on every retry, so a network that appears after the screen opened is seen.
	 */
	private NetworkInfo							storeNetworkInfo;
	/**
	 * Separate from the inherited loadingProgressDialog: this one covers billing setup and the
	 * product query, and the inherited one covers the post-and-consume path that ends with leaving
	 * the shop.
	 */
	private LoadingProgressDialog				storeLoadingProgressDialog;
	/**
	 * Shown by setRetryLinearlaytout whenever setup, the product query or the network check fails.
	 */
	private LinearLayout						storeRetryLinearLayout;
	private Button								storeRetryButton;
	/**
	 * Becomes visible only at the end of updateStoreUI, once product details have loaded.
	 */
	private LinearLayout						storeProductListLinearLayout;
	//SKU_200_CREDITS_PACKAGE
	private CustomExpandableLinearLayout		store200CreditsPackageCustomExpandableLinearLayout;
	/**
	 * Each of the six products has the same set of views: an expandable layout, title, price,
	 * arrow, description and buy button, filled by updateStoreUI from that product's SkuDetails.
	 */
	private TextView							store200CreditsPackageTitleTextView;
	private TextView							store200CreditsPackagePriceTextView;
	private ImageView							store200CreditsPackageArrowImageView;
	private TextView							store200CreditsPackageDiscriptionTextView;
	private Button								store200CreditsPackageBuyButton;
	//SKU_500_CREDITS_PACKAGE
	private CustomExpandableLinearLayout		store500CreditsPackageCustomExpandableLinearLayout;
	private TextView							store500CreditsPackageTitleTextView;
	private TextView							store500CreditsPackagePriceTextView;
	private ImageView							store500CreditsPackageArrowImageView;
	private TextView							store500CreditsPackageDiscriptionTextView;
	private Button								store500CreditsPackageBuyButton;
	//SKU_1500_CREDITS_PACKAGE
	private CustomExpandableLinearLayout		store1500CreditsPackageCustomExpandableLinearLayout;
	private TextView							store1500CreditsPackageTitleTextView;
	private TextView							store1500CreditsPackagePriceTextView;
	private ImageView							store1500CreditsPackageArrowImageView;
	private TextView							store1500CreditsPackageDiscriptionTextView;
	private Button								store1500CreditsPackageBuyButton;
	//SKU_1_MONTH_MEMBERSHIP
	private CustomExpandableLinearLayout		store1MonthMembershipCustomExpandableLinearLayout;
	private TextView							store1MonthMembershipTitleTextView;
	private TextView							store1MonthMembershipPriceTextView;
	private ImageView							store1MonthMembershipArrowImageView;
	private TextView							store1MonthMembershipDiscriptionTextView;
	private Button								store1MonthMembershipBuyButton;
	//SKU_3_MONTHS_MEMBERSHIP
	private CustomExpandableLinearLayout		store3MonthsMembershipCustomExpandableLinearLayout;
	private TextView							store3MonthsMembershipTitleTextView;
	private TextView							store3MonthsMembershipPriceTextView;
	private ImageView							store3MonthsMembershipArrowImageView;
	private TextView							store3MonthsMembershipDiscriptionTextView;
	private Button								store3MonthsMembershipBuyButton;
	//SKU_6_MONTHS_MEMBERSHIP
	private CustomExpandableLinearLayout		store6MonthsMembershipCustomExpandableLinearLayout;
	private TextView							store6MonthsMembershipTitleTextView;
	private TextView							store6MonthsMembershipPriceTextView;
	private ImageView							store6MonthsMembershipArrowImageView;
	private TextView							store6MonthsMembershipDiscriptionTextView;
	private Button								store6MonthsMembershipBuyButton;

	/**
	 * The redeem section is shown either with the product list or, with no network at start, on
	 * its own.
	 */
	private LinearLayout						storeRedeemCodeLinearLayout;
	private EditText							storeRedeemCodeEditText;
	private Button								storeRedeemCodeButton;
	
	
	/**
	 * Sets up the title bar, binds every product view, wires the redeem input, then starts billing
	 * setup when a network is active; otherwise it shows the retry area and the redeem section
	 * instead.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Registers this activity in the application's shared list; onDestroy removes it again, so
		// the two calls must stay paired.
		norrozaApplication.activities.add(this);
		setContentView(R.layout.activity_menu_store_new);
		// Must run before the next lines, which use the title bar fields it assigns.
		initTitleBar();

		//Login User Data
		userData = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
		// Empty strings become the credentials when nothing is stored, and they still go into the
		// Authorization header of both POST tasks.
		userId = userData.getString("USER_NORROZA_ID", "");
		password = userData.getString("USER_NORROZA_AUTHTOKEN", "");
		titleBarTextview
		.setText(getApplicationContext().getResources().getString(R.string.title_activity_menu_store));
		// The title is display only and the right button is hidden and disabled, leaving the left
		// back arrow as the only active title bar control.
		titleBarTextview.setEnabled(false);
		titleBarRightButton.setVisibility(View.INVISIBLE);
		titleBarRightButton.setEnabled(false);
		titleBarLeftButton.setImageResource(R.drawable.ic_arrow_back_white_48dp);
		titleBarLeftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// This inherited dialog is shown by orderandroidPost_UsePurchase when leave_shop is true
		// and closed either there or in mOnConsumeFinishedListener_LeaveShop.
		loadingProgressDialog = new LoadingProgressDialog(Menu_Store.this);
		
		// The animation objects are field initializers, so they already exist here; setFillAfter
		// keeps each arrow at its final angle after the 500 ms turn.
		expandRotateArrowImageViewAnimation.setDuration(500);
		expandRotateArrowImageViewAnimation.setFillAfter(true);
		
		collapseRotateArrowImageViewAnimation.setDuration(500);
		collapseRotateArrowImageViewAnimation.setFillAfter(true);

		
		// The loading dialog helper is called with 0 when work starts and 1 when it ends, the same
		// pattern used throughout this class.
		storeLoadingProgressDialog = new LoadingProgressDialog(this);
		storeRetryLinearLayout = (LinearLayout) findViewById(R.id.menu_store_retry_linearlayout);
		storeRetryButton = (Button) findViewById(R.id.menu_store_retry_button);
		storeProductListLinearLayout = (LinearLayout) findViewById(R.id.menu_store_product_list_linearlayout);
		//SKU_200_CREDITS_PACKAGE
		store200CreditsPackageCustomExpandableLinearLayout = (CustomExpandableLinearLayout) findViewById(R.id.menu_store_200_credits_package_customexpandablelinearlayout);
		store200CreditsPackageTitleTextView = (TextView) findViewById(R.id.menu_store_200_credits_package_title_textview);
		store200CreditsPackagePriceTextView = (TextView) findViewById(R.id.menu_store_200_credits_package_price_textview);
		store200CreditsPackageArrowImageView = (ImageView) findViewById(R.id.menu_store_200_credits_package_arrow_imageview);
		store200CreditsPackageDiscriptionTextView = (TextView) findViewById(R.id.menu_store_200_credits_package_discription_textview);
		store200CreditsPackageBuyButton = (Button) findViewById(R.id.menu_store_200_credits_package_buy_button);
		// Each product layout gets its own listener; all six listeners together keep at most one
		// product expanded at a time.
		store200CreditsPackageCustomExpandableLinearLayout.setOnExpandListener(store200CreditsPackageOnExpandListener);
		//SKU_500_CREDITS_PACKAGE
		store500CreditsPackageCustomExpandableLinearLayout = (CustomExpandableLinearLayout) findViewById(R.id.menu_store_500_credits_package_customexpandablelinearlayout);
		store500CreditsPackageTitleTextView = (TextView) findViewById(R.id.menu_store_500_credits_package_title_textview);
		store500CreditsPackagePriceTextView = (TextView) findViewById(R.id.menu_store_500_credits_package_price_textview);
		store500CreditsPackageArrowImageView = (ImageView) findViewById(R.id.menu_store_500_credits_package_arrow_imageview);
		store500CreditsPackageDiscriptionTextView = (TextView) findViewById(R.id.menu_store_500_credits_package_discription_textview);
		store500CreditsPackageBuyButton = (Button) findViewById(R.id.menu_store_500_credits_package_buy_button);
		store500CreditsPackageCustomExpandableLinearLayout.setOnExpandListener(store500CreditsPackageOnExpandListener);
		//SKU_1500_CREDITS_PACKAGE
		store1500CreditsPackageCustomExpandableLinearLayout = (CustomExpandableLinearLayout) findViewById(R.id.menu_store_1500_credits_package_customexpandablelinearLayout);
		store1500CreditsPackageTitleTextView = (TextView) findViewById(R.id.menu_store_1500_credits_package_title_textview);
		store1500CreditsPackagePriceTextView = (TextView) findViewById(R.id.menu_store_1500_credits_package_price_textview);
		store1500CreditsPackageArrowImageView =  (ImageView) findViewById(R.id.menu_store_1500_credits_package_arrow_imageview);
		store1500CreditsPackageDiscriptionTextView =  (TextView) findViewById(R.id.menu_store_1500_credits_package_discription_textview);
		store1500CreditsPackageBuyButton = (Button) findViewById(R.id.menu_store_1500_credits_package_buy_button);
		store1500CreditsPackageCustomExpandableLinearLayout.setOnExpandListener(store1500CreditsPackageOnExpandListener);
		//SKU_1_MONTH_MEMBERSHIP
		store1MonthMembershipCustomExpandableLinearLayout = (CustomExpandableLinearLayout) findViewById(R.id.menu_store_1_month_membership_customexpandablelinearLayout);
		store1MonthMembershipTitleTextView = (TextView) findViewById(R.id.menu_store_1_month_membership_title_textview);
		store1MonthMembershipPriceTextView = (TextView) findViewById(R.id.menu_store_1_month_membership_price_textview);
		store1MonthMembershipArrowImageView = (ImageView) findViewById(R.id.menu_store_1_month_membership_arrow_imageview);
		store1MonthMembershipDiscriptionTextView = (TextView) findViewById(R.id.menu_store_1_month_membership_discription_textview);
		store1MonthMembershipBuyButton = (Button) findViewById(R.id.menu_store_1_month_membership_buy_button);
		store1MonthMembershipCustomExpandableLinearLayout.setOnExpandListener(store1MonthMembershipOnExpandListener);
		//SKU_3_MONTHS_MEMBERSHIP
		store3MonthsMembershipCustomExpandableLinearLayout = (CustomExpandableLinearLayout) findViewById(R.id.menu_store_3_months_membership_customexpandablelinearLayout);
		store3MonthsMembershipTitleTextView = (TextView) findViewById(R.id.menu_store_3_months_membership_title_textview);
		store3MonthsMembershipPriceTextView = (TextView) findViewById(R.id.menu_store_3_months_membership_price_textview);
		store3MonthsMembershipArrowImageView = (ImageView) findViewById(R.id.menu_store_3_months_membership_arrow_imageview);
		store3MonthsMembershipDiscriptionTextView = (TextView) findViewById(R.id.menu_store_3_months_membership_discription_textview);
		store3MonthsMembershipBuyButton = (Button) findViewById(R.id.menu_store_3_months_membership_buy_button);
		store3MonthsMembershipCustomExpandableLinearLayout.setOnExpandListener(store3MonthsMembershipOnExpandListener);
		//SKU_6_MONTHS_MEMBERSHIP
		store6MonthsMembershipCustomExpandableLinearLayout = (CustomExpandableLinearLayout) findViewById(R.id.menu_store_6_months_membership_customexpandablelinearLayout);
		store6MonthsMembershipTitleTextView = (TextView) findViewById(R.id.menu_store_6_months_membership_title_textview);
		store6MonthsMembershipPriceTextView = (TextView) findViewById(R.id.menu_store_6_months_membership_price_textview);
		store6MonthsMembershipArrowImageView = (ImageView) findViewById(R.id.menu_store_6_months_membership_arrow_imageview);
		store6MonthsMembershipDiscriptionTextView = (TextView) findViewById(R.id.menu_store_6_months_membership_discription_textview);
		store6MonthsMembershipBuyButton = (Button) findViewById(R.id.menu_store_6_months_membership_buy_button);
		store6MonthsMembershipCustomExpandableLinearLayout.setOnExpandListener(store6MonthsMembershipOnExpandListener);

		storeRedeemCodeLinearLayout = (LinearLayout) findViewById(R.id.menu_store_redeem_code_linearlayout);
		storeRedeemCodeEditText = (EditText) findViewById(R.id.menu_store_redeem_code_edittext);
		storeRedeemCodeButton = (Button) findViewById(R.id.menu_store_redeem_code_button);

		// Only onTextChanged does work; it enables the redeem button while the trimmed text is
		// non-empty, so "  " leaves it disabled and " AB " enables it.
		storeRedeemCodeEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(s.toString().trim().equals("") || s.toString().trim() == null){
					storeRedeemCodeButton.setEnabled(false);
				}else{
					storeRedeemCodeButton.setEnabled(true);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		storeRedeemCodeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is sent as typed, without trimming; the watcher only checks that
				// something besides spaces is present.
				NorrozaApplication.log_i(TAG, "REDEEM CODE: " + storeRedeemCodeEditText.getText().toString());
				// A new task is created on each click because an AsyncTask instance can only be
				// executed once.
				new redeemcodePost(storeRedeemCodeEditText.getText().toString()).execute();
			}
		});
		
		// Only decides whether to try billing setup; later network failures show up through the
		// setup or query callbacks instead.
		storeConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		storeNetworkInfo = storeConnectivityManager.getActiveNetworkInfo();
		if (storeNetworkInfo != null && storeNetworkInfo.isAvailable()) {
			establishConnecttionToGooglePlay();
		} else {
			// Called with 1 even though nothing was started with 0 on this path, then the retry
			// button is armed and the redeem section is shown without the product list.
			utilities.createLoadingProgressDialog(storeLoadingProgressDialog, 1);
			setRetryLinearlaytout(View.VISIBLE);
			storeRedeemCodeLinearLayout.setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * Only looks up the four title bar views from the shared custom title bar layout; onCreate
	 * sets their text, images and listeners afterwards.
	 */
	private void initTitleBar(){
		titleBarRelativeLayout = (RelativeLayout) findViewById(R.id.custom_title_bar_relativelayout);
		titleBarTextview = (TextView) findViewById(R.id.custom_title_bar_title_textview);
		titleBarLeftButton = (ImageView) findViewById(R.id.custom_title_bar_left_imageview_button);
		titleBarRightButton = (ImageView) findViewById(R.id.custom_title_bar_right_imageview_button);
	}

	/**
	 * Paired with activityStop in onStop so analytics counts this screen's visible time.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(Menu_Store.this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(Menu_Store.this).activityStop(this);
	}

	/**
	 * Releases the billing helper and unregisters the activity from the application list added in
	 * onCreate.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
	    try{
	         // mHelper is still null when the screen opened without a network, hence the check;
	         // any exception from dispose is logged so the list removal below still runs.
	         if(mHelper != null){
	         mHelper.dispose();
	         }
	         mHelper = null;
	      }catch(Exception e){
	       NorrozaApplication.log_i("M_HELPER", e.toString());
	      }
	    
	    norrozaApplication.activities.remove(this);

	}

	/**
	 * Shared by all six arrows: the expand turn goes 0 to 90 degrees and the collapse turn 90 back
	 * to 0, both around the image centre (0.5 of its width and height).
	 */
	private Animation								expandRotateArrowImageViewAnimation = new RotateAnimation(0.0f, 90.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	private Animation								collapseRotateArrowImageViewAnimation = new RotateAnimation(90.0f,0.0f,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

	/**
	 * On expand, turns this product's arrow and toggles shut any other product layout that reports
	 * being expanded, so only one stays open.
	 */
	OnExpandListener								store200CreditsPackageOnExpandListener = new OnExpandListener() {

		@Override
		public void onExpand(View handle, View content) {
			
			// clearAnimation drops whatever turn is still running on this arrow before the new one
			// starts, since the same animation objects are reused across arrows.
			store200CreditsPackageArrowImageView.clearAnimation();
			store200CreditsPackageArrowImageView.startAnimation(expandRotateArrowImageViewAnimation);
			if(store500CreditsPackageCustomExpandableLinearLayout.isExpended()){
				store500CreditsPackageCustomExpandableLinearLayout.toggle();
			}
			if(store1500CreditsPackageCustomExpandableLinearLayout.isExpended()){
				store1500CreditsPackageCustomExpandableLinearLayout.toggle();
			}
			if(store1MonthMembershipCustomExpandableLinearLayout.isExpended()){
				store1MonthMembershipCustomExpandableLinearLayout.toggle();
			}
			if(store3MonthsMembershipCustomExpandableLinearLayout.isExpended()){
				store3MonthsMembershipCustomExpandableLinearLayout.toggle();
			}
			if(store6MonthsMembershipCustomExpandableLinearLayout.isExpended()){
				store6MonthsMembershipCustomExpandableLinearLayout.toggle();
			}
			
		}

		// On collapse only the arrow turns back; nothing else changes.
		@Override
		public void onCollapse(View handle, View content) {
			NorrozaApplication.log_i(TAG, "200 Credits Layout Collapse");
			store200CreditsPackageArrowImageView.clearAnimation();
			store200CreditsPackageArrowImageView.startAnimation(collapseRotateArrowImageViewAnimation);
		}
	};

	/**
	 * Same accordion rule for the 500 credit pack: opening it closes the other five.
	 */
	OnExpandListener								store500CreditsPackageOnExpandListener = new OnExpandListener() {

		@Override
		public void onExpand(View handle, View content) {
			store500CreditsPackageArrowImageView.clearAnimation();
			store500CreditsPackageArrowImageView.startAnimation(expandRotateArrowImageViewAnimation);
			if (store200CreditsPackageCustomExpandableLinearLayout.isExpended()) {
				store200CreditsPackageCustomExpandableLinearLayout.toggle();
			}
			if(store1500CreditsPackageCustomExpandableLinearLayout.isExpended()){
				store1500CreditsPackageCustomExpandableLinearLayout.toggle();
			}
			if(store1MonthMembershipCustomExpandableLinearLayout.isExpended()){
				store1MonthMembershipCustomExpandableLinearLayout.toggle();
			}
			if(store3MonthsMembershipCustomExpandableLinearLayout.isExpended()){
				store3MonthsMembershipCustomExpandableLinearLayout.toggle();
			}
			if(store6MonthsMembershipCustomExpandableLinearLayout.isExpended()){
				store6MonthsMembershipCustomExpandableLinearLayout.toggle();
			}
		}

		@Override
		public void onCollapse(View handle, View content) {
			NorrozaApplication.log_i(TAG, "500 Credits Layout Collapse");
			store500CreditsPackageArrowImageView.clearAnimation();
			store500CreditsPackageArrowImageView.startAnimation(collapseRotateArrowImageViewAnimation);
		}
	};

	/**
	 * Same accordion rule for the 1500 credit pack.
	 */
	OnExpandListener								store1500CreditsPackageOnExpandListener = new OnExpandListener() {

		@Override
		public void onExpand(View handle, View content) {
			store1500CreditsPackageArrowImageView.clearAnimation();
			store1500CreditsPackageArrowImageView.startAnimation(expandRotateArrowImageViewAnimation);
			if (store200CreditsPackageCustomExpandableLinearLayout.isExpended()) {
				store200CreditsPackageCustomExpandableLinearLayout.toggle();
			}
			if(store500CreditsPackageCustomExpandableLinearLayout.isExpended()){
				store500CreditsPackageCustomExpandableLinearLayout.toggle();
			}
			if(store1MonthMembershipCustomExpandableLinearLayout.isExpended()){
				store1MonthMembershipCustomExpandableLinearLayout.toggle();
			}
			if(store3MonthsMembershipCustomExpandableLinearLayout.isExpended()){
				store3MonthsMembershipCustomExpandableLinearLayout.toggle();
			}
			if(store6MonthsMembershipCustomExpandableLinearLayout.isExpended()){
				store6MonthsMembershipCustomExpandableLinearLayout.toggle();
			}
		}

		@Override
		public void onCollapse(View handle, View content) {
			NorrozaApplication.log_i(TAG, "1500 Credits Layout Collapse");
			store1500CreditsPackageArrowImageView.clearAnimation();
			store1500CreditsPackageArrowImageView.startAnimation(collapseRotateArrowImageViewAnimation);
		}
	};

	/**
	 * Same accordion rule for the one month membership.
	 */
	OnExpandListener								store1MonthMembershipOnExpandListener = new OnExpandListener() {

		@Override
		public void onExpand(View handle, View content) {
			store1MonthMembershipArrowImageView.clearAnimation();
			store1MonthMembershipArrowImageView.startAnimation(expandRotateArrowImageViewAnimation);
			if (store200CreditsPackageCustomExpandableLinearLayout.isExpended()) {
				store200CreditsPackageCustomExpandableLinearLayout.toggle();
			}
			if(store500CreditsPackageCustomExpandableLinearLayout.isExpended()){
				store500CreditsPackageCustomExpandableLinearLayout.toggle();
			}
			if(store1500CreditsPackageCustomExpandableLinearLayout.isExpended()){
				store1500CreditsPackageCustomExpandableLinearLayout.toggle();
			}
			if(store3MonthsMembershipCustomExpandableLinearLayout.isExpended()){
				store3MonthsMembershipCustomExpandableLinearLayout.toggle();
			}
			if(store6MonthsMembershipCustomExpandableLinearLayout.isExpended()){
				store6MonthsMembershipCustomExpandableLinearLayout.toggle();
			}
		}

		@Override
		public void onCollapse(View handle, View content) {
			NorrozaApplication.log_i(TAG, "1 Month Membership Layout Collapse");
			store1MonthMembershipArrowImageView.clearAnimation();
			store1MonthMembershipArrowImageView.startAnimation(collapseRotateArrowImageViewAnimation);
			
		}
	};

	/**
	 * Same accordion rule for the three month membership.
	 */
	OnExpandListener								store3MonthsMembershipOnExpandListener = new OnExpandListener() {

		@Override
		public void onExpand(View handle, View content) {
			store3MonthsMembershipArrowImageView.clearAnimation();
			store3MonthsMembershipArrowImageView.startAnimation(expandRotateArrowImageViewAnimation);
			if (store200CreditsPackageCustomExpandableLinearLayout.isExpended()) {
				store200CreditsPackageCustomExpandableLinearLayout.toggle();
			}
			if(store500CreditsPackageCustomExpandableLinearLayout.isExpended()){
				store500CreditsPackageCustomExpandableLinearLayout.toggle();
			}
			if(store1500CreditsPackageCustomExpandableLinearLayout.isExpended()){
				store1500CreditsPackageCustomExpandableLinearLayout.toggle();
			}
			if(store1MonthMembershipCustomExpandableLinearLayout.isExpended()){
				store1MonthMembershipCustomExpandableLinearLayout.toggle();
			}
			if(store6MonthsMembershipCustomExpandableLinearLayout.isExpended()){
				store6MonthsMembershipCustomExpandableLinearLayout.toggle();
			}
		}

		@Override
		public void onCollapse(View handle, View content) {
			NorrozaApplication.log_i(TAG, "3 Months Membership Layout Collapse");
			store3MonthsMembershipArrowImageView.clearAnimation();
			store3MonthsMembershipArrowImageView.startAnimation(collapseRotateArrowImageViewAnimation);
		}
	};

	/**
	 * Same accordion rule for the six month membership.
	 */
	OnExpandListener								store6MonthsMembershipOnExpandListener = new OnExpandListener() {

		@Override
		public void onExpand(View handle, View content) {
			store6MonthsMembershipArrowImageView.clearAnimation();
			store6MonthsMembershipArrowImageView.startAnimation(expandRotateArrowImageViewAnimation);
			if (store200CreditsPackageCustomExpandableLinearLayout.isExpended()) {
				store200CreditsPackageCustomExpandableLinearLayout.toggle();
			}
			if(store500CreditsPackageCustomExpandableLinearLayout.isExpended()){
				store500CreditsPackageCustomExpandableLinearLayout.toggle();
			}
			if(store1500CreditsPackageCustomExpandableLinearLayout.isExpended()){
				store1500CreditsPackageCustomExpandableLinearLayout.toggle();
			}
			if(store1MonthMembershipCustomExpandableLinearLayout.isExpended()){
				store1MonthMembershipCustomExpandableLinearLayout.toggle();
			}
			if(store3MonthsMembershipCustomExpandableLinearLayout.isExpended()){
				store3MonthsMembershipCustomExpandableLinearLayout.toggle();
			}
		}

		@Override
		public void onCollapse(View handle, View content) {
			NorrozaApplication.log_i(TAG, "6 Months Membership Layout Collapse");
			store6MonthsMembershipArrowImageView.clearAnimation();
			store6MonthsMembershipArrowImageView.startAnimation(collapseRotateArrowImageViewAnimation);
		}
	};

	/**
	 * Attached to the retry button only while the retry area is visible; it hides that area and
	 * repeats the start-up network check and billing setup.
	 */
	View.OnClickListener retryOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The dialog is opened here and again inside establishConnecttionToGooglePlay on the
			// success path.
			utilities.createLoadingProgressDialog(storeLoadingProgressDialog, 0);
			setRetryLinearlaytout(View.GONE);
			// Refreshed so a network that came back since the last check is used.
			storeNetworkInfo = storeConnectivityManager.getActiveNetworkInfo();
			if (storeNetworkInfo != null && storeNetworkInfo.isAvailable()) {
				establishConnecttionToGooglePlay();
			} else {
				utilities.createLoadingProgressDialog(storeLoadingProgressDialog, 1);
				setRetryLinearlaytout(View.VISIBLE);
			}
		}
	};

	/**
	 * First inventory query result: on failure it closes the loading dialog and shows retry; on
	 * success it fills the product views and starts the owned-products query.
	 */
	IabHelper.QueryInventoryFinishedListener mQueryInventoryFinishedListener = new QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (result.isFailure()) {
				utilities.createLoadingProgressDialog(storeLoadingProgressDialog, 1);
				setRetryLinearlaytout(View.VISIBLE);
				NorrozaApplication.log_i(TAG, "Query Inventor Failed: Something wrong when query inventor");
			} else {
				NorrozaApplication.log_i(TAG, "Query Inventor Successful");
				utilities.createLoadingProgressDialog(storeLoadingProgressDialog, 1);
				setRetryLinearlaytout(View.GONE);
				// getSkuDetails is looked up by the same six product IDs that
				// establishConnecttionToGooglePlay asked for.
				updateStoreUI(inventory.getSkuDetails("200_credits_package"),
						inventory.getSkuDetails("500_credits_package"),
						inventory.getSkuDetails("1500_credits_package"),
						inventory.getSkuDetails("1_month_membership"),
						inventory.getSkuDetails("3_months_membership"),
						inventory.getSkuDetails("6_months_membership"));
				// Chained here rather than run in parallel, so the owned-products check starts
				// only after the product list has been shown.
				mHelper.queryInventoryAsync(mQueryUserOwnedInventoryFinishedListener);
			}
		}
	};

	/**
	 * For each of the six products still owned (bought but not yet consumed), posts it to the
	 * server again with leave_shop false, so a purchase whose post or consume did not finish
	 * earlier is retried each time the store loads.
	 */
	IabHelper.QueryInventoryFinishedListener mQueryUserOwnedInventoryFinishedListener = new QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (result.isFailure()) {
				NorrozaApplication.log_i(TAG, "Query User Owned Inventor Failed");
			} else {
				NorrozaApplication.log_i(TAG, "Query User Owned Inventor Successful");
				// Each product is checked on its own, so several owned products each start their
				// own post task.
				if (inventory.hasPurchase("200_credits_package")) {
					NorrozaApplication.log_i(TAG, "User had purchased SKU_200_CREDITS_PACKAGE");
					// A purchase whose payload does not pass checkDeveloperPayload against getDP()
					// is left unconsumed and is not posted.
					if (norrozaStoreHelper.checkDeveloperPayload(TAG, inventory.getPurchase("200_credits_package"), norrozaStoreHelper.getDP())) {
						new orderandroidPost_UsePurchase(false, inventory.getPurchase("200_credits_package")).execute();
					}
				} else {
					NorrozaApplication.log_i(TAG, "User had not purchased SKU_200_CREDITS_PACKAGE");
				}
				if (inventory.hasPurchase("500_credits_package")) {
					NorrozaApplication.log_i(TAG, "User had purchased SKU_500_CREDITS_PACKAGE");
					if (norrozaStoreHelper.checkDeveloperPayload(TAG, inventory.getPurchase("500_credits_package"),norrozaStoreHelper.getDP())) {
						new orderandroidPost_UsePurchase(false, inventory.getPurchase("500_credits_package")).execute();
					}
				} else {
					NorrozaApplication.log_i(TAG, "User had not purchased SKU_500_CREDITS_PACKAGE");
				}
				if (inventory.hasPurchase("1500_credits_package")) {
					NorrozaApplication.log_i(TAG, "User had purchased SKU_1500_CREDITS_PACKAGE");
					if (norrozaStoreHelper.checkDeveloperPayload(TAG, inventory.getPurchase("1500_credits_package"), norrozaStoreHelper.getDP())) {
						new orderandroidPost_UsePurchase(false, inventory.getPurchase("1500_credits_package")).execute();
					}
				} else {
					NorrozaApplication.log_i(TAG, "User had not purchased SKU_1500_CREDITS_PACKAGE");
				}
				if (inventory.hasPurchase("1_month_membership")) {
					NorrozaApplication.log_i(TAG, "User had purchased SKU_1_MONTH_MEMBERSHIP");
					if (norrozaStoreHelper.checkDeveloperPayload(TAG, inventory.getPurchase("1_month_membership"),norrozaStoreHelper.getDP())) {
						new orderandroidPost_UsePurchase(false, inventory.getPurchase("1_month_membership")).execute();
					}
				} else {
					NorrozaApplication.log_i(TAG, "User had not purchased SKU_1_MONTH_MEMBERSHIP");
				}
				if (inventory.hasPurchase("3_months_membership")) {
					NorrozaApplication.log_i(TAG, "User had purchased SKU_3_MONTHS_MEMBERSHIP");
					if (norrozaStoreHelper.checkDeveloperPayload(TAG, inventory.getPurchase("3_months_membership"), norrozaStoreHelper.getDP())) {
						new orderandroidPost_UsePurchase(false, inventory.getPurchase("3_months_membership")).execute();
					}
				} else {
					NorrozaApplication.log_i(TAG, "User had not purchased SKU_3_MONTHS_MEMBERSHIP");
				}
				if (inventory.hasPurchase("6_months_membership")) {
					NorrozaApplication.log_i(TAG, "User had purchased SKU_6_MONTHS_MEMBERSHIP");
					if (norrozaStoreHelper.checkDeveloperPayload(TAG, inventory.getPurchase("6_months_membership"), norrozaStoreHelper.getDP())) {
						new orderandroidPost_UsePurchase(false, inventory.getPurchase("6_months_membership")).execute();
					}
				} else {
					NorrozaApplication.log_i(TAG, "User had not purchased SKU_6_MONTHS_MEMBERSHIP");
				}
			}
		}
	};

	/**
	 * Shared by all six buy buttons and set on them only in updateStoreUI, so buttons do nothing
	 * until product details have loaded.
	 */
	View.OnClickListener								purchaceCreditsListener	= new View.OnClickListener() {
																					
																					@Override
																					public void onClick(View v) {
																						switch (v
																								.getId()) {
																						case R.id.menu_store_200_credits_package_buy_button:
																							// The request codes 200, 500, 1500, 30, 90 and 180
																							// are matched again in onActivityResult; getDP()
																							// supplies the payload that checkDeveloperPayload
																							// later compares.
																							mHelper.launchPurchaseFlow( Menu_Store.this,"200_credits_package", 200, mOnIabPurchaseFinishedListener,norrozaStoreHelper.getDP());
																							break;
																						case R.id.menu_store_500_credits_package_buy_button:
																							mHelper.launchPurchaseFlow( Menu_Store.this,"500_credits_package", 500, mOnIabPurchaseFinishedListener,norrozaStoreHelper.getDP());
																							break;
																						case R.id.menu_store_1500_credits_package_buy_button:
																							mHelper.launchPurchaseFlow( Menu_Store.this,"1500_credits_package", 1500, mOnIabPurchaseFinishedListener,norrozaStoreHelper.getDP());
																							break;
																						case R.id.menu_store_1_month_membership_buy_button:
																							mHelper.launchPurchaseFlow( Menu_Store.this,"1_month_membership", 30, mOnIabPurchaseFinishedListener,norrozaStoreHelper.getDP());
																							break;
																						case R.id.menu_store_3_months_membership_buy_button:
																							mHelper.launchPurchaseFlow(Menu_Store.this,"3_months_membership", 90, mOnIabPurchaseFinishedListener,norrozaStoreHelper.getDP());
																							break;
																						case R.id.menu_store_6_months_membership_buy_button:
																							mHelper.launchPurchaseFlow(Menu_Store.this,"6_months_membership", 180, mOnIabPurchaseFinishedListener,norrozaStoreHelper.getDP());
																							break;
																						default:
																							break;
																						}
																					}
																				};

	/**
	 * Called by IabHelper when a purchase flow ends; it logs the result, and on success picks the
	 * branch matching the product ID and runs the payload check.
	 */
	IabHelper.OnIabPurchaseFinishedListener				mOnIabPurchaseFinishedListener	= new IabHelper.OnIabPurchaseFinishedListener() {
																						@Override
																						public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
																							NorrozaApplication.log_i(TAG,"IabResult MESSAGE: " + result.getMessage());
																							NorrozaApplication.log_i(TAG,"IabResult RESPONSE: " + result.getResponse());
																							// A failure with response 7 gets a toast for the
																							// user; every other failure is only logged.
																							if (result.isFailure()) {
																								// 7: item already owned
																								if (result.getResponse() == 7) {
																									NorrozaApplication.log_i(TAG, "BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED");
																									utilities.createToastMessage(getApplicationContext(), getApplicationContext().getString(R.string.billing_response_result_item_already_owned_message), Toast.LENGTH_SHORT);
																								} else {
																									NorrozaApplication.log_i(TAG,"Purchase Failed");
																								}
																							} else if (purchase.getSku().equals("200_credits_package")) {
																								NorrozaApplication.log_i(TAG, "Purchase SKU_200_CREDITS_PACKAGE successfully");
																								if (norrozaStoreHelper.checkDeveloperPayload( TAG, purchase, norrozaStoreHelper.getDP())) {

																								}
																							} else if (purchase.getSku().equals("500_credits_package")) {
																								NorrozaApplication.log_i(TAG,"Purchase SKU_500_CREDITS_PACKAGE successfully");
																								if (norrozaStoreHelper.checkDeveloperPayload( TAG, purchase, norrozaStoreHelper.getDP())) {

																								}
																							} else if (purchase.getSku().equals("1500_credits_package")) {
																								NorrozaApplication.log_i(TAG,"Purchase SKU_1500_CREDITS_PACKAGE successfully");
																								if (norrozaStoreHelper.checkDeveloperPayload( TAG, purchase, norrozaStoreHelper.getDP())) {

																								}
																							} else if (purchase.getSku().equals("1_month_membership")) {
																								NorrozaApplication.log_i(TAG,"Purchase SKU_1_MONTH_MEMBERSHIP successfully");
																								if (norrozaStoreHelper.checkDeveloperPayload( TAG, purchase, norrozaStoreHelper.getDP())) {

																								}
																							} else if (purchase.getSku().equals("3_months_membership")) {
																								NorrozaApplication.log_i(TAG,"Purchase SKU_3_MONTHS_MEMBERSHIP successfully");
																								if (norrozaStoreHelper.checkDeveloperPayload( TAG, purchase, norrozaStoreHelper.getDP())) {

																								}
																							} else if (purchase.getSku().equals("6_months_membership")) {
																								NorrozaApplication.log_i(TAG,"Purchase SKU_6_MONTHS_MEMBERSHIP successfully");
																								if (norrozaStoreHelper.checkDeveloperPayload( TAG, purchase, norrozaStoreHelper.getDP())) {

																								}
																							}
																						}
																					};

	/**
	 * Used for owned products replayed at store load: after a consume it only logs, with no local
	 * credit change and no screen change.
	 */
	IabHelper.OnConsumeFinishedListener					mOnConsumeFinishedListener_Normal = new IabHelper.OnConsumeFinishedListener() {
																					@Override
																					public void onConsumeFinished(Purchase purchase, IabResult result) {
																						if (result.isSuccess()) {
																							if (purchase.getSku().equals("200_credits_package")) {
																								NorrozaApplication.log_i(TAG,"Comsumed SKU_200_CREDITS_PACKAGE");
																							} else if (purchase.getSku().equals("500_credits_package")) {
																								NorrozaApplication.log_i(TAG,"Comsumed SKU_500_CREDITS_PACKAGE");
																							} else if (purchase.getSku().equals("1500_credits_package")) {
																								NorrozaApplication.log_i(TAG,"Comsumed SKU_1500_CREDITS_PACKAGE");
																							} else if (purchase.getSku().equals("1_month_membership")) {
																								NorrozaApplication.log_i(TAG,"Comsumed SKU_1_MONTH_MEMBERSHIP");
																							} else if (purchase.getSku().equals("3_months_membership")) {
																								NorrozaApplication.log_i(TAG,"Comsumed SKU_3_MONTHS_MEMBERSHIP");
																							} else if (purchase.getSku().equals("6_months_membership")) {
																								NorrozaApplication.log_i(TAG,"Comsumed SKU_6_MONTHS_MEMBERSHIP");
																							}
																						} else {
																							NorrozaApplication.log_i(TAG,"Comsume Credits Failed");
																						}
																					}
																				};
	/**
	 * Used after a fresh purchase: on success, credit packs add their amount to the stored balance
	 * and every product closes the screen with a fade; the loading dialog is closed in all cases.
	 */
	IabHelper.OnConsumeFinishedListener					mOnConsumeFinishedListener_LeaveShop = new IabHelper.OnConsumeFinishedListener() {
																								@Override
																								public void onConsumeFinished(Purchase purchase, IabResult result) {
																								    if(result.isSuccess()){
																										// A local preferences handle from the application
																										// context, separate from the userData field but
																										// naming the same USER_DATA file.
																										SharedPreferences userData = getApplicationContext().getSharedPreferences("USER_DATA", MODE_PRIVATE);
																								    	if(purchase.getSku().equals("200_credits_package")){
																								    		// For example, buying the 200 pack with a stored
																								    		// balance of "350" leaves "550".
																								    		addCredits(userData, 200);
																								    		NorrozaApplication.log_i(TAG,"Comsumed SKU_200_CREDITS_PACKAGE");
																								    		finish();
																								    		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
																								    	} else if( purchase.getSku().equals("500_credits_package")){
																								    		NorrozaApplication.log_i(TAG,"Comsumed SKU_500_CREDITS_PACKAGE");
																											addCredits(userData, 500);
																											finish();
																								    		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
																								    	} else if( purchase.getSku().equals("1500_credits_package")){
																								    		NorrozaApplication.log_i(TAG,"Comsumed SKU_1500_CREDITS_PACKAGE");
																											addCredits(userData, 1500);
																											finish();
																								    		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
																								    	} else if( purchase.getSku().equals("1_month_membership")){
																								    		// Memberships add no local credits; they only close
																								    		// the screen after the consume.
																								    		NorrozaApplication.log_i(TAG,"Comsumed SKU_1_MONTH_MEMBERSHIP");
																											finish();
																								    		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
																								    	} else if( purchase.getSku().equals("3_months_membership")){
																								    		NorrozaApplication.log_i(TAG,"Comsumed SKU_3_MONTHS_MEMBERSHIP");
																											finish();
																								    		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
																								    	} else if( purchase.getSku().equals("6_months_membership")){
																								    		NorrozaApplication.log_i(TAG,"Comsumed SKU_6_MONTHS_MEMBERSHIP");
																											finish();
																								    		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
																								    	} 
																								    } else {
																								    	NorrozaApplication.log_i(TAG,"Comsume Credits Failed");
																								    }
																									// Closes the inherited dialog opened by
																									// orderandroidPost_UsePurchase, whether the consume
																									// succeeded or failed.
																									utilities.createLoadingProgressDialog(loadingProgressDialog, 1);
																								}
																							};

	/**
	 * Only View.VISIBLE and View.GONE have an effect; the retry listener is attached only while
	 * the area is visible, and any other value leaves both unchanged.
	 */
	private void setRetryLinearlaytout(int isVisible) {
		switch (isVisible) {
			case View.VISIBLE:
				storeRetryLinearLayout.setVisibility(View.VISIBLE);
				storeRetryButton.setOnClickListener(retryOnClickListener);
				break;
			case View.GONE:
				storeRetryLinearLayout.setVisibility(View.GONE);
				storeRetryButton.setOnClickListener(null);
				break;
			default:
				break;
		}
	}

	/**
	 * Purchase flow results come back here; IabHelper gets the first chance to handle them, and
	 * only a handled, successful result with one of the six request codes leads to a server post.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		NorrozaApplication.log_i(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		super.onActivityResult(requestCode, resultCode, data);
		// When IabHelper does not handle the result, a successful one is only logged by request
		// code.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			if (resultCode == RESULT_OK) {
				switch (requestCode) {
				case 200:
					NorrozaApplication.log_i(TAG, "Purchase SKU_200_CREDITS_PACKAGE successful!");
					break;

				case 500:
					NorrozaApplication.log_i(TAG, "Purchase SKU_500_CREDITS_PACKAGE successful!");
					break;

				case 1500:
					NorrozaApplication.log_i(TAG, "Purchase SKU_1500_CREDITS_PACKAGE successful!");
					break;

				case 30:
					NorrozaApplication.log_i(TAG, "Purchase SKU_1_MONTH_MEMBERSHIP successful!");
					break;

				case 90:
					NorrozaApplication.log_i(TAG, "Purchase SKU_3_MONTHS_MEMBERSHIP successful!");
					break;

				case 180:
					NorrozaApplication.log_i(TAG, "Purchase SKU_6_MONTHS_MEMBERSHIP successful!");
					break;

				default:
					break;
				}
			}
		} else {
			NorrozaApplication.log_i(TAG, "onActivityResult handled by IABUtil.");
			// Handled by IabHelper: only RESULT_OK with a known request code goes on, others are
			// logged.
			if (resultCode == RESULT_OK) {
				if ( requestCode == 200 
						|| requestCode == 500 
						|| requestCode == 1500 
						|| requestCode == 30 
						|| requestCode == 90 
						|| requestCode == 180) {
					NorrozaApplication.log_i(TAG, "INAPP_PURCHASE_DATA: " + data.getStringExtra("INAPP_PURCHASE_DATA"));
					NorrozaApplication.log_i(TAG, "INAPP_DATA_SIGNATURE: " + data.getStringExtra("INAPP_DATA_SIGNATURE"));
					Purchase purchase;
					try {
						// Rebuilds the purchase from the intent extras as an "inapp" item; extras
						// that are not valid JSON throw JSONException, which is logged and stops
						// here.
						purchase = new Purchase("inapp", data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
						NorrozaApplication.log_i(TAG, "create purchase object successful.");
						// Posting with leave_shop true means that a 200 reply consumes with the
						// leave-shop listener, which credits the balance and closes the screen.
						if (norrozaStoreHelper.checkDeveloperPayload(TAG, purchase, norrozaStoreHelper.getDP())) {
							NorrozaApplication.log_i(TAG, "go to orderandroidPost_UsePurchase.");
							new orderandroidPost_UsePurchase(true,purchase).execute();
						}
					} catch (JSONException e) {
						NorrozaApplication.log_i(TAG, "create purchase object failed.");
						e.printStackTrace();
					}

				} else {
					NorrozaApplication.log_i(TAG, "On Activity Result Failed");
				}
			} else if (data != null) {
				// A non-OK result that still carries an intent only has its purchase extras
				// logged.
				NorrozaApplication.log_i(TAG, "INAPP_PURCHASE_DATA: " + data.getStringExtra("INAPP_PURCHASE_DATA"));
				NorrozaApplication.log_i(TAG, "INAPP_DATA_SIGNATURE: " + data.getStringExtra("INAPP_DATA_SIGNATURE"));
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Builds a new NorrozaStoreHelper and IabHelper from the stored credentials, then starts
	 * billing setup; setup failure or an exception while starting shows the retry area.
	 */
	private void establishConnecttionToGooglePlay() {
		utilities.createLoadingProgressDialog(storeLoadingProgressDialog, 0);
		// init() must run before getPK() and getDP() are used below and in the listeners.
		norrozaStoreHelper = new NorrozaStoreHelper(Menu_Store.this, userId, password);
		norrozaStoreHelper.init();
		// getPK() from the store helper is the key IabHelper is created with.
		mHelper = new IabHelper(Menu_Store.this, norrozaStoreHelper.getPK());
		mHelper.enableDebugLogging(true, "Menu_Store_MHELPER");
		// A failed setup is reported through the callback, while an exception thrown by startSetup
		// is caught below; both close the dialog and show retry.
		try {
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					NorrozaApplication.log_i(TAG, result.getMessage());
					if (!result.isSuccess()) {
						utilities.createLoadingProgressDialog(storeLoadingProgressDialog, 1);
						setRetryLinearlaytout(View.VISIBLE);
						NorrozaApplication.log_i(TAG, "Problem setting up In-app Billing: " + result);
					} else {
						NorrozaApplication.log_i(TAG, "Setting up In-app Billing successfully");
						// The list is the same six product IDs that updateStoreUI and the buy
						// buttons use; adding a product means changing all of those places
						// together.
						List<String> additionalSkuList = new ArrayList<String>();
						additionalSkuList.add("200_credits_package");
						additionalSkuList.add("500_credits_package");
						additionalSkuList.add("1500_credits_package");
						additionalSkuList.add("1_month_membership");
						additionalSkuList.add("3_months_membership");
						additionalSkuList.add("6_months_membership");
						// The true argument asks for product details too, which
						// mQueryInventoryFinishedListener passes on to updateStoreUI.
						mHelper.queryInventoryAsync(true, additionalSkuList,mQueryInventoryFinishedListener);
					}
				}
			});
		} catch (Exception e) {
			// Same recovery as a failed setup callback, so retry works the same whichever way
			// setup fails.
			utilities.createLoadingProgressDialog(storeLoadingProgressDialog, 1);
			setRetryLinearlaytout(View.VISIBLE);
			NorrozaApplication.log_i(TAG, "Problem setting up In-app Billing: " + e.toString());
		}
	}

	/**
	 * Fills the six product rows from their SkuDetails, attaches the shared buy listener to every
	 * buy button, then reveals the product list and redeem section.
	 */
	private void updateStoreUI(SkuDetails SKU_200_CREDITS_PACKAGE_DETAILS, SkuDetails SKU_500_CREDITS_PACKAGE_DETAILS,
			SkuDetails SKU_1500_CREDITS_PACKAGE_DETAILS, SkuDetails SKU_1_MONTH_MEMBERSHIP_DETAILS,
			SkuDetails SKU_3_MONTHS_MEMBERSHIP_DETAILS, SkuDetails SKU_6_MONTHS_MEMBERSHIP_DETAILS) {
		// The shown title is cut at the first "(", so a title such as "200 Credits (App)" shows
		// "200 Credits ".
		store200CreditsPackageTitleTextView.setText(SKU_200_CREDITS_PACKAGE_DETAILS.getTitle().substring(0,SKU_200_CREDITS_PACKAGE_DETAILS.getTitle().indexOf("(")));
		store200CreditsPackagePriceTextView.setText(SKU_200_CREDITS_PACKAGE_DETAILS.getPrice());
		store200CreditsPackageDiscriptionTextView.setText(SKU_200_CREDITS_PACKAGE_DETAILS.getDescription());
		// The buy buttons get their click listener only here, after details have loaded.
		store200CreditsPackageBuyButton.setOnClickListener(purchaceCreditsListener);

		store500CreditsPackageTitleTextView.setText(SKU_500_CREDITS_PACKAGE_DETAILS.getTitle().substring(0,SKU_500_CREDITS_PACKAGE_DETAILS.getTitle().indexOf("(")));
		store500CreditsPackagePriceTextView.setText(SKU_500_CREDITS_PACKAGE_DETAILS.getPrice());
		store500CreditsPackageDiscriptionTextView.setText(SKU_500_CREDITS_PACKAGE_DETAILS.getDescription());
		store500CreditsPackageBuyButton.setOnClickListener(purchaceCreditsListener);

		store1500CreditsPackageTitleTextView.setText(SKU_1500_CREDITS_PACKAGE_DETAILS.getTitle().substring(0,SKU_1500_CREDITS_PACKAGE_DETAILS.getTitle().indexOf("(")));
		store1500CreditsPackagePriceTextView.setText(SKU_1500_CREDITS_PACKAGE_DETAILS.getPrice());
		store1500CreditsPackageDiscriptionTextView.setText(SKU_1500_CREDITS_PACKAGE_DETAILS.getDescription());
		store1500CreditsPackageBuyButton.setOnClickListener(purchaceCreditsListener);

		store1MonthMembershipTitleTextView.setText(SKU_1_MONTH_MEMBERSHIP_DETAILS.getTitle().substring(0,SKU_1_MONTH_MEMBERSHIP_DETAILS.getTitle().indexOf("(")));
		store1MonthMembershipPriceTextView.setText(SKU_1_MONTH_MEMBERSHIP_DETAILS.getPrice());
		store1MonthMembershipDiscriptionTextView.setText(SKU_1_MONTH_MEMBERSHIP_DETAILS.getDescription());
		store1MonthMembershipBuyButton.setOnClickListener(purchaceCreditsListener);

		store3MonthsMembershipTitleTextView.setText(SKU_3_MONTHS_MEMBERSHIP_DETAILS.getTitle().substring(0,SKU_3_MONTHS_MEMBERSHIP_DETAILS.getTitle().indexOf("(")));
		store3MonthsMembershipPriceTextView.setText(SKU_3_MONTHS_MEMBERSHIP_DETAILS.getPrice());
		store3MonthsMembershipDiscriptionTextView.setText(SKU_3_MONTHS_MEMBERSHIP_DETAILS.getDescription());
		store3MonthsMembershipBuyButton.setOnClickListener(purchaceCreditsListener);

		store6MonthsMembershipTitleTextView.setText(SKU_6_MONTHS_MEMBERSHIP_DETAILS.getTitle().substring(0,SKU_6_MONTHS_MEMBERSHIP_DETAILS.getTitle().indexOf("(")));
		store6MonthsMembershipPriceTextView.setText(SKU_6_MONTHS_MEMBERSHIP_DETAILS.getPrice());
		store6MonthsMembershipDiscriptionTextView.setText(SKU_6_MONTHS_MEMBERSHIP_DETAILS.getDescription());
		store6MonthsMembershipBuyButton.setOnClickListener(purchaceCreditsListener);

		// Both sections are revealed last, after every row holds its text.
		storeProductListLinearLayout.setVisibility(View.VISIBLE);
		storeRedeemCodeLinearLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Posts a redeem code to the backend on a background thread and, back on the main thread,
	 * shows a dialog for the outcome; a 200 also refreshes the user's data through UserGet.
	 */
	private class redeemcodePost extends AsyncTask<Void, Void, Integer>{

		String 					code;
		String					TAG = "REDEEMCODE_POST";
		LoadingProgressDialog	loadingProgressDialog;
		/**
		 * Holds the HTTP status, or 0 for any code outside 200, 400, 401 and 500 and for any
		 * exception; onPostExecute switches on that value.
		 */
		int						status_code = 0;
		
		/**
		 * Receives the code text as typed in the redeem field.
		 */
		public redeemcodePost(String code){
			this.code = code;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A new dialog per task that shadows the activity's inherited loadingProgressDialog,
			// so this task opens and closes its own.
			loadingProgressDialog = new LoadingProgressDialog(Menu_Store.this);
			utilities.createLoadingProgressDialog(loadingProgressDialog, 0);
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			try {
				// A new client per call, with a 10 second connect timeout and a 30 second read
				// timeout.
				OkHttpClient client = new OkHttpClient();
				client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
				client.setReadTimeout(30000, TimeUnit.MILLISECONDS);
				URL url = new URL("https://api.store-backend.example/api/redeemcode/");
				RequestBody body = new MultipartBuilder().type(MultipartBuilder.FORM)
			            											.addFormDataPart("code", code)
			            											.build();
				// Basic auth from the stored userId and password, the same header the order post
				// sends.
				String credential = Credentials.basic(userId, password);
				Request request = new Request.Builder().url(url)
														.post(body)
														.addHeader("Authorization", credential)
														.build();
				Response response = client.newCall(request).execute();
				// The response body is never read here; only the status code decides the outcome.
				status_code = response.code();
				switch (status_code) {
					case 200:
						// the code redemption was successful. The user will be informed about the outcome via notification.
						NorrozaApplication.log_i(TAG, "STATUS_CODE_" + String.valueOf(status_code) + ": The code redemption was successful. The user will be informed about the outcome via notification.");
						break;
					case 400:
						// not all required parameters have been submitted.
						NorrozaApplication.log_i(TAG, "STATUS_CODE_" + String.valueOf(status_code) + ": Not all required parameters have been submitted.");
						break;
					case 401:
						NorrozaApplication.log_i(TAG, "STATUS_CODE_" + String.valueOf(status_code) + ": The code redemption was successful. The user will be informed about the outcome via notification.");
						break;
					case 500:
						// internal server error
						NorrozaApplication.log_i(TAG, "STATUS_CODE_" + String.valueOf(status_code) + ": Internal Server Error!!!");
						break;
					default:
						// Any status outside the four handled codes is folded into 0 before
						// logging, so the log line shows 0 instead of the real code.
						status_code = 0;
						// Something went wrong
						NorrozaApplication.log_i(TAG, "STATUS_CODE_" + String.valueOf(status_code) + ": Something went wrong.");
						break;
				}
			} catch (SocketTimeoutException e) {
				NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
				// A timeout and any other exception both return 0, which onPostExecute treats like
				// an unknown status.
				status_code = 0;
			} catch (Exception e) {
				NorrozaApplication.log_i("Exception: ", e.toString());
				status_code = 0;
			}
			return status_code;
		}
		
		/**
		 * Closes the loading dialog and shows one outcome dialog; 400, 500 and 0 all get the same
		 * generic message.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			utilities.createLoadingProgressDialog(loadingProgressDialog, 1);
			switch (result) {
				case 200:
					// the code redemption was successful. The user will be informed about the outcome via notification.
					storeRedeemCodeEditText.setText("");
					// A null title makes createRedeemCodeFailedDialog skip both the icon and the
					// title, leaving only the message and OK button.
					createRedeemCodeFailedDialog(null, getApplicationContext().getResources().getString(R.string.status_200_redeemcode_post_title_string));
					// Refreshes the user's data from the server after a successful redemption.
					new UserGet(TAG, userData, utilities, userId, password).execute();
					break;
				case 400:
					// not all required parameters have been submitted.
					createRedeemCodeFailedDialog(getApplicationContext().getResources().getString(R.string.something_wrong_title_string), getApplicationContext().getResources().getString(R.string.something_wrong_message_string));
					break;
				case 401:
					createRedeemCodeFailedDialog(getApplicationContext().getResources().getString(R.string.status_401_redeemcode_post_title_string), getApplicationContext().getResources().getString(R.string.status_401_redeemcode_post_message_string));
					break;
				case 500:
					// internal server error
					createRedeemCodeFailedDialog(getApplicationContext().getResources().getString(R.string.something_wrong_title_string), getApplicationContext().getResources().getString(R.string.something_wrong_message_string));
					break;
				default:
					// Something went wrong
					createRedeemCodeFailedDialog(getApplicationContext().getResources().getString(R.string.something_wrong_title_string), getApplicationContext().getResources().getString(R.string.something_wrong_message_string));
					break;
			}
		}
		
		/**
		 * Shows a simple dialog with an OK button; the icon and title are added only when title is
		 * not null.
		 */
		private void createRedeemCodeFailedDialog(String title, String message) {
			MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(Menu_Store.this);
			if (title != null) {
				materialDialog.iconRes(android.R.drawable.ic_dialog_info);
				materialDialog.title(title);
			}
			materialDialog.content(message);
			materialDialog.positiveText(getApplicationContext().getResources().getString(
					android.R.string.ok));
			materialDialog.positiveColorRes(R.color.dialogActionTextPositive);
			materialDialog.buttonRippleColorRes(R.color.dialogRipple);
			materialDialog.show();
		}
		
	}
	
	/**
	 * Posts a purchase's original JSON and signature to the order endpoint; after a 200 reply it
	 * consumes the purchase through IabHelper, and leave_shop decides which consume listener runs
	 * and whether the screen closes.
	 */
	private class orderandroidPost_UsePurchase extends AsyncTask<Void, Void, String>{

		/**
		 * True for a purchase just completed in onActivityResult, false for an owned purchase
		 * replayed at store load.
		 */
		boolean			leave_shop;
		String	 		api = "ORDERANDROID_POST";
		Purchase		purchase;
		/**
		 * Set in doInBackground and read in onPostExecute; 0 stands for an unknown status or an
		 * exception.
		 */
		int				status_code;
		
		public orderandroidPost_UsePurchase(boolean leave_shop, Purchase purchase){
			this.leave_shop = leave_shop;
			this.purchase = purchase;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The inherited dialog is shown only on the leave-shop path; replayed purchases run
			// without one.
			if(leave_shop){
				utilities.createLoadingProgressDialog(loadingProgressDialog, 0);
			}
		}
		
		@Override
		protected String doInBackground(Void... params) {
			String text;
			try {
				OkHttpClient client = new OkHttpClient();
				client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
				client.setReadTimeout(30000, TimeUnit.MILLISECONDS);
				URL url = new URL("https://api.store-backend.example/api/orderandroid/");
				// The form carries the purchase exactly as received, in two parts: the original
				// JSON as "order" and its signature as "signature".
				RequestBody body = new MultipartBuilder() .type(MultipartBuilder.FORM)
							    							.addFormDataPart("order", purchase.getOriginalJson())
							    							.addFormDataPart("signature", purchase.getSignature())
							    							.build();
				String credential = Credentials.basic(userId, password);
				Request request = new Request.Builder().url(url)
														.post(body)
														.addHeader("Authorization", credential)
														.build();
				Response response = client.newCall(request).execute();
				// Only a 200 reads the body text; the other handled codes return the api name
				// instead.
				status_code = response.code();
				switch (status_code) {
					case 200:
						// the new order has been posted to the server successfully
						text = response.body().string();
						NorrozaApplication.log_i(TAG, "STATUS_CODE_" + String.valueOf(status_code) + ": The new order has been posted to the server successfully");
						NorrozaApplication.log_i("JSON", text);
						break;
					case 400:
						// not all required parameters have been submitted.
						text = api;
						NorrozaApplication.log_i(TAG, "STATUS_CODE_" + String.valueOf(status_code) + ": Not all required parameters have been submitted.");
						break;
					case 401:
						// Authentication error: signature is not valid
						text = api;
						NorrozaApplication.log_i(TAG, "STATUS_CODE_" + String.valueOf(status_code) + ": Authentication error: signature is not valid");
						break;
					case 500:
						// internal server error
						text = api;
						NorrozaApplication.log_i(TAG, "STATUS_CODE_" + String.valueOf(status_code) + ": Internal Server Error!!!");
						break;
					default:
						// Unknown statuses become 0 so onPostExecute takes its default branch.
						status_code = 0;
						// Something went wrong
						text = "SW";
						NorrozaApplication.log_i(TAG, "STATUS_CODE_" + String.valueOf(status_code) + ": Something went wrong.");
						break;
				}
			} catch (SocketTimeoutException e) {
				NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
				status_code = 0;
				// Each failure kind returns its own short marker text, but onPostExecute decides
				// only by status_code, so these texts only matter to callers of the return value.
				text = "CTE";
			} catch (FileNotFoundException e) {
				NorrozaApplication.log_i("File Not Found Exception: ", e.toString());
				status_code = 0;
				text = "FNF";
			} catch (Exception e) {
				NorrozaApplication.log_i("Exception: ", e.toString());
				status_code = 0;
				text = "SW";
			}
			// The returned text is logged on success; onPostExecute does not switch on it.
			return text;
		}
		
		/**
		 * Only a 200 consumes the purchase; other statuses leave it owned, so the owned-products
		 * query posts it again the next time the store loads.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			switch (status_code) {
				case 200:
					// the new order has been posted to the server successfully
					if(leave_shop){
						// Consumption starts only after the server has accepted the order, so a
						// purchase is never consumed before it is recorded.
						mHelper.consumeAsync(purchase, mOnConsumeFinishedListener_LeaveShop);
					} else {
						mHelper.consumeAsync(purchase, mOnConsumeFinishedListener_Normal);
					}
					break;
				case 400:
					// not all required parameters have been submitted.
					if(leave_shop){
						// On the leave-shop path a rejected post closes the dialog and the screen
						// without consuming or crediting.
						utilities.createLoadingProgressDialog(loadingProgressDialog, 1);
						finish();
						overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					}
					break;
				case 401:
					// Authentication error: signature is not valid
					if(leave_shop){
						utilities.createLoadingProgressDialog(loadingProgressDialog, 1);
						finish();
						overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					}
					break;
				case 500:
					// internal server error
					if(leave_shop){
						utilities.createLoadingProgressDialog(loadingProgressDialog, 1);
						finish();
						overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					}
					break;
				// Status 0 takes no action here, so the screen and the purchase both stay as they
				// are.
				default:
					// Something went wrong
					break;
			}
		}
		
	}

	/**
	 * Adds credits to the balance kept as a decimal string under USER_CREDITS, treating a missing
	 * value as "0"; for example 0 plus 500 stores "500".
	 */
	private void addCredits(SharedPreferences userData , int credits){
		// A stored value that is not a plain integer makes parseInt throw; commit writes the new
		// value synchronously before the caller finishes the activity.
		userData.edit().putString("USER_CREDITS", String.valueOf(Integer.parseInt(userData.getString("USER_CREDITS", "0")) + credits)).commit();
	}
	
}
