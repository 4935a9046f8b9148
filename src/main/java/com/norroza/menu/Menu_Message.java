/*
 * Shows the signed-in user's message threads in a swipe-to-refresh list, fetched from a web API
 * with HTTP Basic credentials read from the USER_DATA preferences. onCreate builds the views,
 * starts a first messagethreadGet when the network check passes, and registers MessageReceiver,
 * which starts another fetch whenever a GET_NEW_MESSAGE_ACTION broadcast of type MESSAGE arrives.
 * Each messagethreadGet does the HTTP call off the main thread, then on the main thread turns the
 * JSON array into one map per thread in messagesList and hands that list to the adapter. isInit,
 * messagesList and adapter are shared across these fetches, so the first completed fetch decides
 * which list object the adapter is built with.
 */
package com.norroza.menu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseActivity;
import com.norroza.custom.adapter.MenuMessageRecyclerViewAdapter;
import com.norroza.custom.dialog.LoadingProgressDialog;
import com.norroza.custom.drawer.InsetDividerItemDecoration;
import com.norroza.custom.manager.SmoothScrollLinearLayoutManager;
import com.norroza.gson.data.MenuMessageData;
import com.norroza.mainpage.MainPage;
import com.norroza.utilities.UserGet;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

public class Menu_Message extends NorrozaBaseActivity 
{
	private final String TAG = "Menu_Message";
	
	Resources getAppResources;
	
	/**
	 * Number of threads in the last 200 response, as reported by jsonParser; it sizes the parse
	 * loop and the data array.
	 */
	private int messages_list_count;
	private String userId;
	private String password;
	
	private String packageName;
	
	/**
	 * One map per thread, keyed MESSAGE_USER_ID, MESSAGE_USER_NAME and so on. It is created only
	 * in the first fetch's onPreExecute, and later fetches clear and refill this same object.
	 */
	private ArrayList<HashMap<String, String>> messagesList;
	
	private LinearLayout mainLinearLayout;
	private LinearLayout emptyViewLinearLayout;
	private SwipeRefreshLayout messageSwipeRefreshLayout;
	private RecyclerView messageRecyclerView;
	private MenuMessageRecyclerViewAdapter adapter;
	
	private MessageReceiver messageReceiver;
	private Thread messageReceiveThread;
	
	/**
	 * True until the first fetch finishes; it decides whether a fetch shows the loading dialog and
	 * allocates messagesList.
	 */
	private boolean isInit = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Registers this activity in the application's activity list; onDestroy removes it again.
		norrozaApplication.activities.add(this);
		
		setContentView( R.layout.activity_menu_message );
		
		getAppResources = getApplicationContext().getResources();
		
		initTitleBar();
		
		// Both values default to an empty string when nothing is stored and become the Basic auth
		// username and password of every request.
		SharedPreferences userData = getSharedPreferences("USER_DATA", MODE_PRIVATE);
		userId = userData.getString("USER_NORROZA_ID", "");
		password = userData.getString("USER_NORROZA_AUTHTOKEN", "");
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
		{
			packageName = bundle.getString("PACKAGE_NAME");
			// This extra clears the application's cached messagesJsonArray before any fetch runs.
			if (bundle.getBoolean("CLEAR_NOTIFICATION", false))
				norrozaApplication.messagesJsonArray = null;
		}
		
		titleBarTextview.setText(getApplicationContext().getResources().getString(R.string.title_activity_menu_message));
		// The title and the right button are turned into inert display elements on this screen.
		titleBarTextview.setEnabled(false);
		
		titleBarRightButton.setVisibility(View.INVISIBLE);
		titleBarRightButton.setEnabled(false);
		
		titleBarLeftButton.setImageResource(R.drawable.ic_arrow_back_white_48dp);
		titleBarLeftButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});	
		
		loadingProgressDialog = new LoadingProgressDialog(this);
		
		mainLinearLayout = (LinearLayout) findViewById(R.id.menu_message_main_linearlayout);
		
		messageSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.menu_message_swipe_refresh_layout);
		messageSwipeRefreshLayout.setColorSchemeColors(getAppResources.getColor(R.color.swipeRefreshProgress1), getAppResources.getColor(R.color.swipeRefreshProgress2), getAppResources.getColor(R.color.swipeRefreshProgress3));
		
		messageRecyclerView = (RecyclerView) findViewById(R.id.menu_message_recyclerview);
		messageRecyclerView.setLayoutManager(new SmoothScrollLinearLayoutManager(this));
		messageRecyclerView.setItemAnimator(new DefaultItemAnimator());
		messageRecyclerView.addItemDecoration(new InsetDividerItemDecoration(this));
		
		messageSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() 
		{
			@Override
			public void onRefresh() 
			{
				// A pull with no network stops the spinner at once. Otherwise the spinner stays on
				// until a 200 response is handled.
				if (utilities.isConnectedToNetwork(Menu_Message.this, mainLinearLayout, true))
					new messagethreadGet().execute();
				else
					messageSwipeRefreshLayout.setRefreshing (false);
			}
		});
		
		emptyViewLinearLayout = (LinearLayout) findViewById(R.id.custom_no_items_messages_and_picture_view_main_linearlayout);
		emptyViewLinearLayout.setVisibility(View.GONE);
		TextView emptyMessageTextView = (TextView) findViewById(R.id.custom_no_items_messages_and_picture_view_textview);
		emptyMessageTextView.setText(getApplicationContext().getResources().getString(R.string.menu_message_no_messages_message));
		
		// The first load runs only when the connectivity check passes; with no network the list
		// stays empty until the user pulls to refresh.
		if (utilities.isConnectedToNetwork(Menu_Message.this, mainLinearLayout, true))
			new messagethreadGet().execute();
		
		messageReceiveThread = new Thread(new Runnable() 
		{	
			@Override
			public void run() 
			{
				messageReceiver = new MessageReceiver();
				IntentFilter filter = new IntentFilter();
				filter.addAction("GET_NEW_MESSAGE_ACTION");
				registerReceiver(messageReceiver, filter);
			}
		});
		
		// run() is called directly rather than start(), so the Runnable executes on the current
		// (main) thread and the receiver is registered before onCreate returns.
		messageReceiveThread.run();
		
		// Removes the message notification from the status bar once the user is looking at the
		// message list.
		utilities.deleteMessageNotificationFromStatusBar(this);
	}
	
	private void initTitleBar()
	{
		titleBarRelativeLayout = (RelativeLayout) findViewById(R.id.custom_title_bar_relativelayout);
		titleBarTextview = (TextView) findViewById(R.id.custom_title_bar_title_textview);
		titleBarLeftButton = (ImageView) findViewById(R.id.custom_title_bar_left_imageview_button);
		titleBarRightButton = (ImageView) findViewById(R.id.custom_title_bar_right_imageview_button);
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		NorrozaApplication.log_i(TAG, "onDestroy");
		
		// The receiver is unregistered only if it was created, which pairs it with the
		// registerReceiver call in onCreate.
		if (messageReceiver != null)
			unregisterReceiver(messageReceiver);
		
		// Starts a UserGet task with the stored credentials as the activity goes away.
		new UserGet(TAG, getSharedPreferences("USER_DATA", MODE_PRIVATE), utilities, userId, password).execute();
		
		norrozaApplication.activities.remove(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean bReturn = true;
		
		// Back goes to MainPage (CLEAR_TOP, home category) when the launching package name differs
		// from this app's own, for example when the screen was opened from outside the app.
		// Otherwise it just finishes with a fade. Both paths consume the key by returning true;
		// any other key goes to the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (!packageName.equals(getPackageName())))
		{
			NorrozaApplication.log_i("PACKAGENAME", packageName);
			Intent intent = new Intent(this, MainPage.class);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			finish();
			startActivity(intent);
		}
		else if ((keyCode == KeyEvent.KEYCODE_BACK) && (packageName.equals(getPackageName())))
		{
			NorrozaApplication.log_i("PACKAGENAME", packageName);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			finish();
		}
		else
		{
			// Non-back keys keep default handling, and its return value is passed on.
			bReturn = super.onKeyDown(keyCode, event);
		}
	    
	    return bReturn;
	}
	
	/**
	 * Reacts only to broadcasts whose TYPE extra is MESSAGE, and reloads the whole thread list
	 * rather than inserting the single new message.
	 */
	class MessageReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String msg_type = intent.getExtras().getString("TYPE");
			if (msg_type.equals("MESSAGE"))
			{
				NorrozaApplication.log_i("MESSAGE_IN_ACTIVITY", "YES");
				NorrozaApplication.log_i(TAG, "onReceive - message action received!");
				
				if (utilities.isConnectedToNetwork(Menu_Message.this, mainLinearLayout, true))
					new messagethreadGet().execute();
			}
		}
	}
	
	/**
	 * Fetches the message-thread list. doInBackground maps the outcome to a result string plus
	 * status_code, and onPostExecute chooses its UI from that pair: 200 fills the list, while 0
	 * and 401 show a response dialog.
	 */
	private class messagethreadGet extends AsyncTask<Void, Void, String>
	{
		/**
		 * Returned as the result on a 401 and used as a prefix in JSON error logs.
		 */
		String api = "MESSAGETHREAD_GET";
		MenuMessageData[] data;
		
		/**
		 * A per-task dialog, created in onPreExecute, so each fetch opens and closes its own
		 * instance.
		 */
		LoadingProgressDialog loadingProgressDialog;
		
		URL url;
		
		/**
		 * Written in doInBackground and read in onPostExecute; 0 stands for any failure other than
		 * 401.
		 */
		int status_code;
		
		@Override
		protected void onPreExecute()
		{
			NorrozaApplication.log_i(TAG, "messagethreadGet::onPreExecute");
			
			loadingProgressDialog = new LoadingProgressDialog(Menu_Message.this);
			
			// Only the first fetch shows the dialog and allocates messagesList; later fetches,
			// from swipe or broadcast, reuse the existing list.
			if (isInit)
			{
				utilities.createLoadingProgressDialog(loadingProgressDialog, 0);
				
				messagesList = new ArrayList<HashMap<String,String>>();
			}
		}
		
		@Override
		protected String doInBackground(Void... params) 
		{
			NorrozaApplication.log_i(TAG, "messagethreadGet::doInBackground");
			
			String result = null;
        	
        	try
    		{
        		OkHttpClient client = new OkHttpClient();
        		// Connect waits at most 10 seconds and reads at most 30 seconds; exceeding either
        		// usually ends in the SocketTimeoutException branch below.
        		client.setConnectTimeout(10000L, TimeUnit.MILLISECONDS);
        		client.setReadTimeout(30000L, TimeUnit.MILLISECONDS);
        		
        		url = new URL("https://api.messaging-service.example/api/messagethread/");
        		// Builds the Authorization header value from userId and password, which are loaded
        		// in onCreate.
        		String basicAuthString = Credentials.basic(userId, password);
        		Request request = new Request.Builder()
        		.url(url)
        		.addHeader("Authorization", basicAuthString)
        		.build();
        		Response response = client.newCall(request).execute();
        		status_code = response.code();
        		switch (status_code)
            	{
	        		case 200: // OK
	    				result = response.body().string();
	    				NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Get request successful.");
	    				NorrozaApplication.log_i("MESSAGE_JSON", result);
	    				break;
	        		case 401:
	        			// A 401 result carries the api name instead of a body, and status_code
	        			// stays 401 so onPostExecute shows the authentication dialog.
	        			result = api;
	        			NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "HTTP Basic Authentication failed.");
	        			break;
	        		default:
	    				NorrozaApplication.log_i("STATUS_CODE", String.valueOf(status_code));
	    				NorrozaApplication.log_i("entity", response.body().string());
	        			// Any code besides 200 and 401 is folded into 0 with result SW, so
	        			// onPostExecute handles it like a network failure; for example, a 500 logs
	        			// its body and then becomes status 0.
	        			status_code = 0;
	        			result = "SW";
	    				NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Something wrong.");
	        			break;
            	}
    		}
        	catch (SocketTimeoutException stex)
        	{
        		// Timeouts get their own result string CTE, while all other failures share SW;
        		// both are handed to the status-0 dialog.
        		status_code = 0;
        		result = "CTE";
            	NorrozaApplication.log_i("Socket Timeout Exception: ", stex.toString());
        	}
        	catch (IOException ioex)
        	{
        		status_code = 0;
        		result = "SW";
            	NorrozaApplication.log_i("IOException: ", ioex.toString());
        	}
        	catch (Exception ex)
        	{
        		status_code = 0;
        		result = "SW";
            	NorrozaApplication.log_i("Exception: ", ex.toString());
        	}
        	
        	// Each path sets result to a non-null value, so onPostExecute skips its switch only if
        	// something unexpected left result null.
        	return result;
		}
		
		@Override
		protected void onPostExecute(String results)
		{
			NorrozaApplication.log_i(TAG, "messagethreadGet::onPostExecute");
			
			// The dialog is dismissed only for the first load, whether or not it is a swipe refresh.
			// Clearing isInit here keeps later loads from showing it again.
			if (isInit)
			{
				utilities.createLoadingProgressDialog(loadingProgressDialog, 1);
				isInit = false;
			}
			else
				NorrozaApplication.log_i("ISINIT", String.valueOf(isInit));
			
			// The dialog above is dismissed before this check, so even an ignored result closes
			// the first-load spinner.
			if (results != null)
			{
				switch (status_code)
	    		{
					case 0:
						utilities.createHttpResponseDialog(status_code, results, Menu_Message.this, 1, Menu_Message.this);
						break;
					case 200: // OK
						// The count comes from jsonParser; for a body holding three thread objects
						// it is 3, producing three maps and a three-element data array.
						messages_list_count = jsonParser.getJSONArrayCount(results);
						
						if (messages_list_count > 0)
						{
							emptyViewLinearLayout.setVisibility(View.GONE);
							// Clearing before refilling stops a refresh from appending duplicates
							// of threads already shown.
							messagesList.clear();
							
							try
							{
								JSONArray jArray = new JSONArray(results);
								// Each element is read back as a JSON string and mapped by Gson
								// onto MenuMessageData, whose getters fill the map keys.
								data = new MenuMessageData[messages_list_count];
								
								// A JSONException partway through ends the loop, leaving the maps
								// added so far; the adapter below is still refreshed with them.
								for (int i = 0; i < messages_list_count; i++)
								{
									data[i] = gson.fromJson(jArray.getString(i), MenuMessageData.class);
									HashMap<String, String> map = new HashMap<String, String>();
									
									map.put("MESSAGE_USER_ID", data[i].getUser_id());
									map.put("MESSAGE_USER_NAME", data[i].getUser_name());
									map.put("MESSAGE_USER_FB_ID", data[i].getUser_fb_id());
									map.put("MESSAGE_USER_PROFILE_PIC", data[i].getUser_profile_pic());
									map.put("MESSAGE_UNREAD_MESSAGES", data[i].getUnread_messages());
									map.put("MESSAGE_LAST_MESSAGE", data[i].getLast_message());
									messagesList.add(map);
									
									NorrozaApplication.log_i(TAG, "unread messages at " + i + ": " + data[i].getUnread_messages());
								}
							}
							catch (JSONException jex)
							{
								NorrozaApplication.log_i(api + " JSONException", jex.toString());
							}
							catch (ArrayIndexOutOfBoundsException aioobe)
							{
								aioobe.printStackTrace();
							}
							
							// The adapter is created once with messagesList; later fetches refill
							// that same list and only call notifyDataSetChanged.
							if (adapter == null)
							{
								adapter = new MenuMessageRecyclerViewAdapter(Menu_Message.this, messagesList, utilities);
								messageRecyclerView.setAdapter(adapter);
							}
							else
								adapter.notifyDataSetChanged();
						}
						else
						{
							// An empty array shows the no-messages view and clears any rows left
							// from a previous fetch.
							emptyViewLinearLayout.setVisibility(View.VISIBLE);
							messagesList.clear();
							
							if (adapter == null)
							{
								adapter = new MenuMessageRecyclerViewAdapter(Menu_Message.this, messagesList, utilities);
								messageRecyclerView.setAdapter(adapter);
							}
							else
								adapter.notifyDataSetChanged();
						}
						
						// The swipe spinner is stopped only on this 200 path.
						if (messageSwipeRefreshLayout.isRefreshing())
							messageSwipeRefreshLayout.setRefreshing(false);
						break;
					// An authentication failure gets the same dialog call as status 0, but passes
					// the api name as its result text.
					case 401:
	        			utilities.createHttpResponseDialog(status_code, results, Menu_Message.this, 1, Menu_Message.this);
	        			break;
				}
			}
		}
	}
}
