/*
 * Shows the list of users the signed-in account follows and, when that list is empty, offers to
 * link a Facebook account. onCreate reads the stored id and auth token, then starts followingGet.
 * That task fetches the list with HTTP Basic auth and either fills the ListView through maps in
 * followingList or shows the empty panel with the connect button. Pressing connect sets
 * isConnectToFacebookClicked and starts a Facebook login. UiLifecycleHelper relays session changes
 * to statusCallback, then onSessionStateChange and a Graph "me" request. fbUserGet then checks
 * whether that Facebook id is already taken, and on a 204 fbupgradePost links it, after which the
 * list is reloaded.
 */
package com.norroza.menu;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.analytics.tracking.android.EasyTracker;
import com.norroza.BrowseUserProfile;
import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseActivity;
import com.norroza.custom.adapter.MenuFollowingListViewAdapter;
import com.norroza.custom.dialog.LoadingProgressDialog;
import com.norroza.gson.data.MenuFollowingData;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.RequestBody;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

public class Menu_Following extends NorrozaBaseActivity {
	
	//NORROZA SHARED PREFERENCES DATA
	private String userId;
	private String password;
	
	/**
	 * Panel shown instead of the list when the server returns an empty array.
	 */
	private RelativeLayout noFollowingsRelativeLayout;
	private TextView noFollowingsTextView;
	/**
	 * Connect-with-Facebook panel. It is visible only when the list is empty, the stored status is
	 * "active" and no Facebook id is stored; a successful link hides it again.
	 */
	private LinearLayout facebookLinearLayout;
	private LinearLayout connectWithFacebookLinearLayout;
	
	/**
	 * Set from the Graph user after login, or from preferences when the list is empty. Abandoned
	 * link attempts reset it to the text "null", which the empty-list check treats as not linked.
	 */
	private String userFBId;
	private String userFBAccessToken;
	private String userStatus;
	
	/**
	 * Relays this activity's lifecycle and activity results to the Facebook session, so every
	 * lifecycle method below forwards to it.
	 */
	private UiLifecycleHelper uiHelper;
	
	/**
	 * Number of elements in the JSON array from a 200 following response.
	 */
	private int following_count;
	
	/**
	 * One map per followed user, in server order. Row positions in the ListView index straight
	 * into this list, so the item click handler reads USER_ID from it by position.
	 */
	public ArrayList<HashMap<String, String>> followingList;
	private ListView followingListView;
	public MenuFollowingListViewAdapter adapter;
	
	private LinearLayout mainLinearLayout;
	
	/**
	 * Gates linking: only an opened-session callback that follows a press of the connect button
	 * calls linkAccountToFacebook. Any other opened state, for instance a session already open
	 * when uiHelper starts, is just logged.
	 */
	private boolean isConnectToFacebookClicked = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Registered in the application's activity list and removed again in onDestroy.
		norrozaApplication.activities.add(this);
		
		setContentView(R.layout.activity_menu_following);
		
		initTitleBar();
		
		titleBarTextview.setText(getApplicationContext().getResources().getString(R.string.title_activity_menu_following));
		titleBarTextview.setEnabled(false);
		titleBarRightButton.setVisibility(View.INVISIBLE);
		titleBarRightButton.setEnabled(false);
		titleBarLeftButton.setImageResource(R.drawable.ic_arrow_back_white_48dp);
		titleBarLeftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();		
			}
        	
        });
		
		// Base-class dialog; each async task below creates or receives its own instead.
		loadingProgressDialog = new LoadingProgressDialog(Menu_Following.this);
		
		/*
		 * Retrieve norroza user's shared preferences
		 */
		SharedPreferences userData = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
		// Missing keys yield "", which is then sent as-is in the Basic auth header.
		userId = userData.getString("USER_NORROZA_ID", "");
		password = userData.getString("USER_NORROZA_AUTHTOKEN","");
		
		mainLinearLayout = (LinearLayout) findViewById(R.id.menu_following_main_linearlayout);
		
		followingListView = (ListView) findViewById(R.id.menu_following_listview);
		noFollowingsTextView = (TextView) findViewById(R.id.menu_following_no_followings_textview);
		noFollowingsRelativeLayout = (RelativeLayout) findViewById(R.id.menu_following_no_followings_relativelayout);
		facebookLinearLayout = (LinearLayout) findViewById(R.id.menu_following_no_followings_facebook_linearlayout);
		connectWithFacebookLinearLayout = (LinearLayout) findViewById(R.id.menu_following_no_followings_facebook_connect_linearlayout);
		
		// Must exist before followingGet finishes, since onPostExecute appends rows to it.
		followingList = new ArrayList<HashMap<String, String>>();
		
		//GET THE LIST OF USERS THE LOGGED IN USER IS FOLLOWING
		new followingGet(userData).execute();
		
		//FACEBOOK STUFF
		uiHelper = new UiLifecycleHelper(Menu_Following.this, statusCallback);
		// Gets the saved state so a Facebook session kept by onSaveInstanceState is restored.
		uiHelper.onCreate(savedInstanceState);
	}

	private void initTitleBar(){
		
		titleBarRelativeLayout = (RelativeLayout) findViewById(R.id.custom_title_bar_relativelayout);
		titleBarTextview = (TextView) findViewById(R.id.custom_title_bar_title_textview);
		titleBarLeftButton = (ImageView) findViewById(R.id.custom_title_bar_left_imageview_button);
		titleBarRightButton = (ImageView) findViewById(R.id.custom_title_bar_right_imageview_button);
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		uiHelper.onResume();
		
		// Set again on every resume, replacing the previous listener. position is the row index,
		// which matches followingList because the adapter is built from that list.
		followingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				boolean check = false;
				// The profile opens only when this network check returns true.
				check = utilities.isConnectedToNetwork(Menu_Following.this, mainLinearLayout,true);
							
				if(check==true){
					Intent intent = new Intent(Menu_Following.this, BrowseUserProfile.class);
					Bundle bundle = new Bundle();
					bundle.putString("PACKAGE_NAME", getPackageName());
					// The tapped row's USER_ID goes under "ID", together with this app's package
					// name under "PACKAGE_NAME".
					bundle.putString("ID", followingList.get(position).get("USER_ID"));
					intent.putExtras(bundle);
					startActivity(intent);
					
					NorrozaApplication.log_i("CLICK_POS",String.valueOf(position));
				}
				
			}
	        	
        });
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		uiHelper.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		
		norrozaApplication.activities.remove(this);
		
		uiHelper.onDestroy();
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Lets the Facebook session state survive recreation of the activity.
        uiHelper.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Hands the login activity's result to the session. Without it, the login started by the
        // connect button would never reach statusCallback.
        uiHelper.onActivityResult(requestCode, resultCode, data);
        
    }
	
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
    
    //FACEBOOK STUFF
 	//IMPLEMENT STATUSCALLBACK
 	private Session.StatusCallback statusCallback = new Session.StatusCallback() {
 		
 		// Every session change from uiHelper is routed to onSessionStateChange.
 		@Override
 		public void call(Session session, SessionState state, Exception exception) {
 			onSessionStateChange(session, state, exception);
 		}
 	};
     
 	/**
 	 * Decides what a session change means here: an opened session triggers linking only after the
 	 * connect button was pressed, and a closed one has its token cleared.
 	 */
 	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
 		
 		if (state.isOpened() == true) {
 			NorrozaApplication.log_i("TAG","Logged in...");
 			
 			// The flag is reset before the request, so a repeated opened callback does not start a
 			// second link.
 			if(session != null && session.isOpened() && isConnectToFacebookClicked == true) {
 				
 				//RESET THIS VARIABLE TO FALSE SO THAT THE CODE WILL NOT BE RUN AGAIN
 				//UNLESS THE CONNECT WITH FACEBOOK BUTTON IS CLICKED
 				isConnectToFacebookClicked = false;
 				
 				//SHOW A PROGRESS DIALOG, CONTACT THE FACEBOOK SERVERS AND RETRIEVE USER INFORMATION
 				linkAccountToFacebook(session);
 			}
 			
 		} else if (state.isClosed() == true) {
 			NorrozaApplication.log_i("TAG","Logged out...");
 			
 			// Clears the cached token so a later connect press starts a fresh login.
 			session.closeAndClearTokenInformation();
 		}
 	}
 	
 	/*
 	 * ===========================================================
 	 * A FUNCTION FOR REQUESTING FOR USER INFORMATION
 	 * ===========================================================
 	 */
 	private void linkAccountToFacebook(final Session session){
 		// Asks the Graph API for the logged-in user. The result is dropped if the active session
 		// changed in the meantime or no user came back, and in that case no dialog or server call
 		// follows.
 		Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
 			@Override			
 			public void onCompleted(GraphUser user, Response response) {
 				if (session == Session.getActiveSession()) {
 					if (user != null) {
 						
 						userFBId = user.getId();
 						userFBAccessToken = session.getAccessToken();
 						
 						//ONCE WE GET THE RESPONSE FROM FACEBOOK, LINK NORROZA ACCOUNT TO USER'S FB ACCOUNT
 						new fbUserGet(userFBId,userFBAccessToken).execute();
 						
 					}
 				}
 			}
 						
 		});
 		
 		// Runs asynchronously; the callback above is delivered on the main thread.
 		request.executeAsync();
 	}
 	
 	/**
 	 * Asks the server whether a Facebook id and token already belong to an account. In
 	 * doInBackground, 200 means already used, 204 means valid but unlinked, 401 means a bad token,
 	 * and every other code or exception becomes 0. onPostExecute then either rejects the account,
 	 * continues to fbupgradePost, or offers a retry.
 	 */
 	private class fbUserGet extends AsyncTask<Void, Void, Integer> {
 		
 		String TAG = "FB_USER_GET";
 		
 		/**
 		 * Shown in onPreExecute. On a 204 it stays up and is handed to fbupgradePost, which
 		 * dismisses it, so one spinner covers both requests.
 		 */
 		LoadingProgressDialog loadingProgressDialog;
 		
 		URL url;
 		
 		/**
 		 * 0 is the shared failure value for unexpected codes and exceptions alike.
 		 */
 		int status_code = 0;
 		
 		String fb_id;
 		String fb_authtoken;


 		public fbUserGet(String fb_id,String fb_authtoken) {
 			
 			this.fb_id = fb_id;
 			this.fb_authtoken = fb_authtoken;
 			
 		}
 		
 		@Override
 		protected void onPreExecute() {
 			
 			loadingProgressDialog = new LoadingProgressDialog(Menu_Following.this);
 			utilities.createLoadingProgressDialog(loadingProgressDialog,0);
 		}
 		
 		@Override
 		 protected Integer doInBackground(Void... params) {
 			
 			try{
 				
 				OkHttpClient client = new OkHttpClient();
 				// Waits 10 s to connect and 30 s for each read; a timeout lands in the
 				// SocketTimeoutException branch with status 0.
 				client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
 				client.setReadTimeout(30000, TimeUnit.MILLISECONDS);
 				
 				url = new java.net.URL("https://api.service.example/api/fbuser/"+fb_id+"/?access_token="+fb_authtoken);
 				
 				com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
	 			.url(url)
	 			.build();
 				
 				com.squareup.okhttp.Response response = client.newCall(request).execute();
 				status_code = response.code();
 				
 				switch (status_code){
	 				case 200:
	 					NorrozaApplication.log_i(TAG,"STATUS_CODE_"+String.valueOf(status_code)+"The facebook user's credentials are valid and he is on NORROZA already.");
	 					// The body is read only to log it; a response body can be consumed just
	 					// once.
	 					NorrozaApplication.log_i(TAG,"JSON: "+response.body().string());
	 					
	 					break;
	 				case 204:
	 					NorrozaApplication.log_i(TAG,"STATUS_CODE_"+String.valueOf(status_code)+"The access_token is valid and belongs to the facebook user id but this user is not yet on NORROZA");
	 					
	 					break;
	 				case 401:
	 					NorrozaApplication.log_i(TAG,"STATUS_CODE_"+String.valueOf(status_code)+"The access_token is either invalid, has expired or does not match the user id.");
	 					
	 					break;	
	 				default:
	 					// Any other code, such as 500, is reset to 0 so onPostExecute's default
	 					// branch handles it the same as an exception.
	 					status_code = 0;
	 					NorrozaApplication.log_i(TAG,"STATUS_CODE_"+String.valueOf(status_code)+"Something went wrong.");
	 					
	 					break;
 				}
 			}catch(SocketTimeoutException e){	
 				NorrozaApplication.log_i("Socket Timeout Exception: ",e.toString());
 				
 				status_code = 0;
 			
 			}catch(Exception e){
 				NorrozaApplication.log_i("HTTPPOST_EXCEPTION",e.toString());
 				
 				status_code = 0;
 			
 			}
 			
 			return status_code;
 		}
 		
 		@Override
 		protected void onPostExecute(Integer results) {
 			
 			// Chooses the next step from the code returned by doInBackground.
 			switch(results){
	 			case 200:
	 				
	 				//SINCE THIS IS THE CASE WHEN THE ACCOUNT HAS BEEN USED, WE NOW NEED TO RECLAIM TO AUTHORIZATION AND LOGOUT USER FROM FB
	 				Session session = Session.getActiveSession();
	 				
	 				if(session !=null){
	 					// This Facebook account is already tied to an account, so the local
	 					// session is closed and its token cleared.
	 					session.closeAndClearTokenInformation();
	 				}
	 				
	 				// Stores the literal "null", which the empty-list check treats as having no
	 				// linked Facebook id.
	 				userFBId = "null";
	 				userFBAccessToken = "null";
	 				
	 				//PRINT THIS OUT TO THE USER TO KNOW WHAT IS UP AND WHY THEY HAVE BEEN LOGGED OUT
	 				utilities.createLoadingProgressDialog(loadingProgressDialog, 1);
	 				
	 				MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(Menu_Following.this);
		    		materialDialog.iconRes(android.R.drawable.ic_dialog_info);
		    		materialDialog.content(getApplicationContext().getResources().getString(R.string.status_200_fbuser_get_message_account_has_been_used_string));
		    		materialDialog.positiveText(getApplicationContext().getResources().getString(android.R.string.ok));
		    		materialDialog.positiveColorRes(R.color.dialogActionTextPositive);
		    		materialDialog.buttonRippleColorRes(R.color.dialogRipple);
		    		materialDialog.show();
	 				
	 				break;
	 			case 204:
	 				// The spinner is not dismissed here; fbupgradePost receives it and closes it
	 				// when the link request ends.
	 				new fbupgradePost(loadingProgressDialog, fb_id, fb_authtoken).execute();
	 				
	 				break;
	 			case 401:
	 				utilities.createLoadingProgressDialog(loadingProgressDialog, 1);
	 				
	 				// 401 and every failure share the same retry dialog.
	 				createFBUserGetFailedDialog();
	 				
	 				break;
	 			default:
	 				utilities.createLoadingProgressDialog(loadingProgressDialog, 1);
	 				
	 				createFBUserGetFailedDialog();
	 				
	 				break;
 			}
 			
 		}
 		
 		/**
 		 * Retry starts a new fbUserGet with the same id and token, because an AsyncTask instance
 		 * can execute only once. Cancel, or dismissing the dialog, closes the Facebook session and
 		 * resets the ids to "null".
 		 */
 		private void createFBUserGetFailedDialog(){
    		MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(Menu_Following.this);
    		materialDialog.iconRes(android.R.drawable.ic_dialog_info);
    		materialDialog.title(getApplicationContext().getResources().getString(R.string.something_wrong_title_string));
    		materialDialog.content(getApplicationContext().getResources().getString(R.string.something_wrong_message_string));
    		materialDialog.positiveText(getApplicationContext().getResources().getString(R.string.retry_button_string));
    		materialDialog.negativeText(getApplicationContext().getResources().getString(android.R.string.cancel));
    		materialDialog.positiveColorRes(R.color.dialogActionTextPositive);
    		materialDialog.negativeColorRes(R.color.dialogActionTextNegative);
    		materialDialog.buttonRippleColorRes(R.color.dialogRipple);
    		materialDialog.callback(new MaterialDialog.ButtonCallback(){
    			
    			@Override
    			public void onPositive(MaterialDialog dialog){
    				
    				new fbUserGet(fb_id,fb_authtoken).execute();
    			}
    			
    			@Override
    			public void onNegative(MaterialDialog dialog){
    				
    				//LOG OUT THE FACEBOOK USER SINCE HE DID NOT WANT TO UPGRADE HIS ACCOUNT
    				Session session = Session.getActiveSession();
    				
    				if(session !=null){
    					session.closeAndClearTokenInformation();
    				}
    				
    				userFBId = "null";
    				userFBAccessToken = "null";
    			}
    			
    		});
    		
    		// Back or an outside tap does the same as Cancel, so the session is never left open
    		// after a failed check.
    		materialDialog.cancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					//ON CANCEL DO THE SAME THING AS TAPPING CANCEL
    				//LOG OUT THE FACEBOOK USER SINCE HE DID NOT WANT TO UPGRADE HIS ACCOUNT
    				Session session = Session.getActiveSession();
    				
    				if(session !=null){
    					session.closeAndClearTokenInformation();
    				}
    				
    				userFBId = "null";
    				userFBAccessToken = "null";
				}
			});
    		
    		materialDialog.show();
    	}
 		
 	}
 	
 	/**
 	 * Links the Facebook id and token to the signed-in account with a multipart form POST
 	 * authenticated by the stored credentials. A 200 hides the connect panel and offers a reload
 	 * of the list; 400, 401, 500 and every other code or exception all lead to the retry dialog.
 	 */
 	private class fbupgradePost extends AsyncTask<Void, Void, Integer> {
 		
 		String TAG = "FBUPGRADE_POST";
 		
 		/**
 		 * Received already showing from fbUserGet, which is why onPreExecute does nothing.
 		 */
 		LoadingProgressDialog loadingProgressDialog;
 		
 		String fb_id;
 		String fb_authtoken;
 		
 		int status_code = 0;

 		public fbupgradePost(LoadingProgressDialog loadingProgressDialog,String fb_id,String fb_authtoken) {
     		
 			this.loadingProgressDialog = loadingProgressDialog;
 			this.fb_id = fb_id;
 			this.fb_authtoken = fb_authtoken;
 			
     	}
 		
 		@Override
 		protected void onPreExecute() {
 			
 		}
 		
 		@Override
 		protected Integer doInBackground(Void... params) {
 			
 			try{
 				
 				OkHttpClient client = new OkHttpClient();
 				client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
 				client.setReadTimeout(30000, TimeUnit.MILLISECONDS);
 				
 				URL url = new java.net.URL("https://api.service.example/api/fbupgrade/");
 				
 				//POST these fields:
 				//1) fb_id
 				//2) fb_authtoken
 				
 				RequestBody body = new MultipartBuilder()
 					.type(MultipartBuilder.FORM)
 					.addFormDataPart("fb_id", fb_id)
 					.addFormDataPart("fb_authtoken", fb_authtoken)
 					.build();
 				
 				// Built from userId and password read in onCreate, the same credentials
 				// followingGet uses.
 				String credential = Credentials.basic(userId, password);
 				
 				com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
 					.url(url)
 					.post(body)
 					.addHeader("Authorization", credential)
 					.build();
 				
				com.squareup.okhttp.Response response = client.newCall(request).execute();
 				status_code = response.code();
 				
 				switch (status_code){
	 				case 200:
	 					NorrozaApplication.log_i(TAG,"The facebook user's credentials are valid and have been connected to the user's norroza account");
	 					
	 					break;
	 				case 400:
	 					NorrozaApplication.log_i(TAG,"Not all required parameters have been submitted.");
	 					
	 					break;
	 				case 401:
	 					NorrozaApplication.log_i(TAG,"The access_token is either invalid, has expired or does not match the user id.");
	 					
	 					break;
	 				case 500:
	 					NorrozaApplication.log_i(TAG,"Internal Server Error.");
	 					
	 					break;
	 				default:
	 					// Unlisted codes become 0 and reach the default branch in onPostExecute.
	 					status_code = 0;
	 					NorrozaApplication.log_i(TAG,"Something wrong.");
	 					
	 					break;
 				}
 				
 			}catch(SocketTimeoutException e){
 				status_code = 0;	
 				NorrozaApplication.log_i("Socket Timeout Exception: ",e.toString());
 			
 			}catch(FileNotFoundException e){
 				status_code = 0;
 				NorrozaApplication.log_i("File Not Found Exception: ",e.toString());
 			
 			}catch(Exception e){
 				status_code = 0;
 				NorrozaApplication.log_i("Exception: ",e.toString());
 			
 			}
 			
 			return status_code;
 		}
 		
 		@Override
 		protected void onPostExecute(Integer results) {
 			// Dismissed first, whatever the outcome, before any result dialog appears.
 			utilities.createLoadingProgressDialog(loadingProgressDialog,1);
 			
 			switch(results){
 				case 200:
 					//SINCE THIS IS THE FIRST TIME WE APPROVED A FACEBOOK USER TO BE CONNECTED TO A NORROZA ACCOUNT
 					//WE MUST PRINT OUT AN ALERT TO LET THE USER KNOW THAT FB ACCOUNT HAS BEEN LINKED
 					facebookLinearLayout.setVisibility(View.GONE);
 					
 					MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(Menu_Following.this);
 					materialDialog.iconRes(android.R.drawable.ic_dialog_info);
 		    		materialDialog.content(getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_facebook_account_connected_string));
 		    		materialDialog.positiveText(getApplicationContext().getResources().getString(android.R.string.ok));
 		    		materialDialog.positiveColorRes(R.color.dialogActionTextPositive);
 		    		materialDialog.buttonRippleColorRes(R.color.dialogRipple);
 		    		materialDialog.callback(new MaterialDialog.ButtonCallback(){
 		    			
 		    			@Override
 		    			public void onPositive(MaterialDialog dialog){
 		    				
 		    				//INSTANTIATE THE NECESSARY STUFF NEEDED FOR TO CALL THE followingGet() FUNCTION
 		    				SharedPreferences userData = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
 		    				
 		    				// Reloads the list from the server; followingGet shows and dismisses
 		    				// its own spinner.
 		    				new followingGet(userData).execute();
	    		    		
	    		    	}
 		    			
 		    		});
 		    		
 		    		// Back cannot dismiss this dialog, so the reload happens only through the OK
 		    		// button.
 		    		materialDialog.cancelable(false);
 		    		
 		    		materialDialog.show();
 					break;
 				case 400:
 					
 					// 400, 401, 500 and the default case all open the same retry dialog.
 					createFBUpgradeFailedDialog();
 					
 					break;
 				case 401:
 					
 					createFBUpgradeFailedDialog();
 					
 					break;
 				case 500:
 					
 					createFBUpgradeFailedDialog();
 					
 					break;
 				default:
 					
 					createFBUpgradeFailedDialog();
 					
 					break;
 			}
 			
 		}
 		
 		/**
 		 * Retry starts a new fbupgradePost with the same dialog reference and ids. Cancel, or
 		 * dismissing the dialog, closes the Facebook session and stores "null" in both id fields.
 		 */
 		private void createFBUpgradeFailedDialog(){
    		MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(Menu_Following.this);
    		materialDialog.iconRes(android.R.drawable.ic_dialog_info);
    		materialDialog.title(getApplicationContext().getResources().getString(R.string.something_wrong_title_string));
    		materialDialog.content(getApplicationContext().getResources().getString(R.string.something_wrong_message_string));
    		materialDialog.positiveText(getApplicationContext().getResources().getString(R.string.retry_button_string));
    		materialDialog.negativeText(getApplicationContext().getResources().getString(android.R.string.cancel));
    		materialDialog.positiveColorRes(R.color.dialogActionTextPositive);
    		materialDialog.negativeColorRes(R.color.dialogActionTextNegative);
    		materialDialog.buttonRippleColorRes(R.color.dialogRipple);
    		materialDialog.callback(new MaterialDialog.ButtonCallback(){
    			
    			@Override
    			public void onPositive(MaterialDialog dialog){
    				
    				new fbupgradePost(loadingProgressDialog, fb_id, fb_authtoken).execute();
    			}
    			
    			@Override
    			public void onNegative(MaterialDialog dialog){
    				
    				//LOG OUT THE FACEBOOK USER SINCE HE DID NOT WANT TO CONNECT HIS ACCOUNT
    				Session session = Session.getActiveSession();
    				
    				if(session !=null){
    					session.closeAndClearTokenInformation();
    				}
    				
    				userFBId = "null";
    				userFBAccessToken = "null";
    			}
    			
    		});
    		
    		materialDialog.cancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					//ON CANCEL DO THE SAME THING AS TAPPING CANCEL
    				//LOG OUT THE FACEBOOK USER SINCE HE DID NOT WANT TO CONNECT HIS ACCOUNT
    				Session session = Session.getActiveSession();
    				
    				if(session !=null){
    					session.closeAndClearTokenInformation();
    				}
    				
    				userFBId = "null";
    				userFBAccessToken = "null";
				}
			});
    		
    		materialDialog.show();
 		}
 	}
 	
 	/**
 	 * Fetches the accounts the user follows with a Basic-auth GET. doInBackground returns the body
 	 * on 200, "FOLLOWING_GET" on 401, "SW" for other codes and general exceptions, and "CTE" for a
 	 * socket timeout. The matching code is stored in status_code (0 for every failure), and
 	 * onPostExecute branches on that field, not on the returned text.
 	 */
 	private class followingGet extends AsyncTask<Void,Void,String> {
 		
 		String api = "FOLLOWING_GET";
 		
 		LoadingProgressDialog loadingProgressDialog;
 		
 		URL url;
 		
 		int status_code;
 		
 		MenuFollowingData []data;
 		
 		/**
 		 * Kept so the empty-list branch reads USER_FB_ID and USER_STATUS when results arrive, not
 		 * when the task starts.
 		 */
 		SharedPreferences userData;
 		
 		public followingGet(SharedPreferences userData) {
     		
 			this.userData = userData;
 			
     	}

 		@Override
 		protected void onPreExecute() {
 			loadingProgressDialog = new LoadingProgressDialog(Menu_Following.this);
 			utilities.createLoadingProgressDialog(loadingProgressDialog,0);
 				
 		}
 		
 		@Override
         protected String doInBackground(Void... params) {
 			
 			String webString = null;
 			
 			try{
 				
 				OkHttpClient client = new OkHttpClient();
 				client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
 				client.setReadTimeout(30000, TimeUnit.MILLISECONDS);
 				
 				url = new java.net.URL("https://api.service.example/api/following/");
 				
 				String credential = Credentials.basic(userId, password);
 				
 				com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
 					.url(url)
 					.addHeader("Authorization", credential)
 					.build();
 				
 				com.squareup.okhttp.Response response = client.newCall(request).execute();
 				status_code = response.code();
 				
 				switch (status_code){
 					case 200:
 						webString = response.body().string();

 						NorrozaApplication.log_i("STATUS_CODE_"+String.valueOf(status_code),"Get request successful.");
 						NorrozaApplication.log_i("JSON",webString);
 						
 						break;
 					case 401:
 						// The task label is returned as the text, so the 401 dialog receives both
 						// the code and that label.
 						webString = api;
 						
 						NorrozaApplication.log_i("STATUS_CODE_"+String.valueOf(status_code),"HTTP Basic Authentication failed.");
 						
 						break;
 					default:
 						NorrozaApplication.log_i("STATUS_CODE", String.valueOf(status_code));
 						
 						status_code = 0;
 						webString = "SW";
 						
 						NorrozaApplication.log_i("STATUS_CODE_"+String.valueOf(status_code),"Something went wrong.");
 						break;
 				}
 				
 			}catch(SocketTimeoutException e){
 				// This catch must precede IOException, which is a supertype of
 				// SocketTimeoutException, so timeouts get their own "CTE" marker.
 				webString = "CTE";
 				
 				status_code = 0;
 				
 				NorrozaApplication.log_i("Socket Timeout Exception: ",e.toString());
 			
 			}catch(IOException e){
 				webString = "SW";
 				
 				status_code = 0;
 				
 				NorrozaApplication.log_i("IOException: ",e.toString());
 			
 			}catch(Exception e){
 				webString = "SW";
 				
 				status_code = 0;
 				
 				NorrozaApplication.log_i("Exception: ",e.toString());
 			}
 			
 			return webString;
 		}
 		
 		@Override
         protected void onPostExecute(String results) {
 			utilities.createLoadingProgressDialog(loadingProgressDialog,1);
 			
 			if(results !=null){
 				// Branches on the status_code field set in doInBackground; 0 and 401 both hand the
 				// code and returned text to the response dialog.
 				switch(status_code){
 					case 0:
 						
 						//PRINT THE ERROR CODE
 						utilities.createHttpResponseDialog(status_code,results,Menu_Following.this,1,Menu_Following.this);
 							   			
 						break;
 					case 200:
 						// With the body [{...},{...}], the count is 2 and two rows are built; with
 						// [] it is 0 and the empty panel is shown.
 						following_count = jsonParser.getJSONArrayCount(results);
 						
 						if(following_count>0){
 							followingListView.setVisibility(View.VISIBLE);
 							noFollowingsTextView.setVisibility(View.GONE);
 							noFollowingsRelativeLayout.setVisibility(View.GONE);
 							
 							//REGARDLESS IF THE USER HAS A FB ACCOUNT IF HE IS FOLLOWING SOMEONE THE CONNECT TO FB BUTTON WILL NOT SHOW
 							facebookLinearLayout.setVisibility(View.GONE);
 							
 							try{
 								JSONArray jsonArray = new JSONArray(results);
 								
 								// Each array element is taken back out as a JSON string and mapped
 								// by gson onto MenuFollowingData.
 								data = new MenuFollowingData[following_count];
 								
 								for(int i=0;i<following_count;i++){
 									
 									data[i] = gson.fromJson(jsonArray.getString(i), MenuFollowingData.class);
 									
 									HashMap<String,String> map = new HashMap<String,String>();
 									
 									map.put("USER_ID", data[i].getUser_id());
 									map.put("USER_NAME", data[i].getUser_name());
 									map.put("USER_FB_ID", data[i].getUser_fb_id());
 									map.put("USER_COUNTRY", data[i].getUser_country());
 									map.put("USER_XP", data[i].getUser_xp());
 									map.put("USER_LEVEL", data[i].getUser_level());
 									map.put("USER_PROFILE_PIC", data[i].getUser_profile_pic());
 									// Every row here is a followed account, so each gets the same
 									// "following" status for the adapter.
 									map.put("FOLLOWING_STATUS", "following");
 									
 									followingList.add(map);
 								}
 							}catch(JSONException e) {				
 								NorrozaApplication.log_i(api+" JSONException", e.toString());
 							}
 							
 							// A new adapter is created over followingList each time results
 							// arrive.
 							adapter = new MenuFollowingListViewAdapter(Menu_Following.this,followingList);
 							followingListView.setAdapter(adapter);
 						
 						}else{
 							followingListView.setVisibility(View.GONE);
 							noFollowingsTextView.setVisibility(View.VISIBLE);
 							noFollowingsRelativeLayout.setVisibility(View.VISIBLE);
 							
 							// Falls back to "" for the Facebook id and "on_hold" for the status
 							// when the keys are missing.
 							userFBId = userData.getString("USER_FB_ID", "");
 							userStatus = userData.getString("USER_STATUS", "on_hold");
 							
 							//CHECK FOR USER_STATUS, ONLY USERS WITH ACTIVE STATUS CAN upgrade THEIR NORROZA ACCOUNT
 							
 							//IF USER STILL DOES NOT HAVE A FB CONNECTED TO HIS ACCOUNT
 	    					if(userFBId == null || userFBId.equals("") || userFBId.equals("null")){
 	    						
 	    						//SHOW THE CONNECT WITH FACEBOOK LAYOUT
 	    						//FIRST CHECK IF THE USER STATUS = ACTIVE
 	    						if(userStatus.equals("active")){
 	    							// Reached only with no followings, no linked Facebook id and
 	    							// an "active" status.
 	    							facebookLinearLayout.setVisibility(View.VISIBLE);
 		 							
 		 							connectWithFacebookLinearLayout.setOnClickListener(new View.OnClickListener() {
 		 								
 			 							@Override
 			 							public void onClick(View v) {
 			 							
 			 								//set Facebook connect button as clicked
 			 								isConnectToFacebookClicked = true;
 			 								
 											//CREATE A LOGIN BUTTON TO NEWLY REQUEST FOR PERMISSIONS REQUIRED
 			 								LoginButton facebookLoginButton = new LoginButton(Menu_Following.this);
 								        	// Asks for these read permissions. Clicking an
 								        	// unattached LoginButton starts the login, and its
 								        	// result returns through onActivityResult, uiHelper
 								        	// and statusCallback, where the flag set above allows
 								        	// linking.
 								        	facebookLoginButton.setReadPermissions(Arrays.asList("user_about_me","user_birthday","email","user_friends"));
 								        	facebookLoginButton.performClick();
 			 							}
 			 						});
 	    						}else{
 	    							facebookLinearLayout.setVisibility(View.GONE);
 	    						}
 	    						
 	    					}
 						}
 						
 						break;
 					case 401:
 						
 						//PRINT THE ERROR CODE
 						utilities.createHttpResponseDialog(status_code,results,Menu_Following.this,1,Menu_Following.this);
 							   			
 						break;
 						
 				}
 			}
 			
 		}	
 		
 	}

}
