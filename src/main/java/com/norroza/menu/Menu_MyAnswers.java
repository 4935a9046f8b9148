/*
 * Shows the user's answered questions in two swipeable tabs, one for open and one for closed
 * questions. A background request fetches the answer list from the server using Basic auth built
 * from the stored user id and token. The reply is sorted into two static lists that the tab
 * fragments share. Each fragment is then told through its static handler whether its list has
 * entries. onCreate must set the credentials and create the lists before the first fetch. Later
 * fetches arrive through refreshHandler, whose message code picks which tab is signalled.
 */
package com.norroza.menu;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseActivity;
import com.norroza.custom.dialog.LoadingProgressDialog;
import com.norroza.custom.layout.SmoothViewPager;
import com.norroza.gson.data.MenuMyAnswersData;
import com.norroza.utilities.UserGet;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.OkHttpClient;
import com.viewpagerindicator.TabPageIndicator;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

public class Menu_MyAnswers extends NorrozaBaseActivity
{

	// CONSTANTS
	private final String TAG = "Menu_MyAnswers";

	/**
	 * Per-list cap: once a list holds 500 entries, further matching questions are still parsed but
	 * not added.
	 */
	private int max_questions_nb = 500;

	/**
	 * Action codes given to answerGet, either directly or as Message.what through refreshHandler;
	 * they pick which tab is signalled after a successful load.
	 */
	public static final int OPEN_ANSWER_ACTION = 0;
	public static final int CLOSE_ANSWER_ACTION = 1;
	
	// USER DATA
	public static String userId;
	/**
	 * Static so the background task can read the credentials; both default to an empty string when
	 * the preferences hold no value.
	 */
	public static String password;
	
	// HANDLERS
	public static Handler refreshHandler;

	// TABS
	private SmoothViewPager pager;
	private FragmentPagerAdapter fragmentPagerAdapter;
	private TabPageIndicator indicator;
	private String[] tabsTitle;

	// DATA
	public static ArrayList<HashMap<String, String>> openQuestionsList;
	/**
	 * Shared with the tab fragments through static access; each onCreate replaces them with new
	 * empty lists, and only a 200 response clears and refills them.
	 */
	public static ArrayList<HashMap<String, String>> closedQuestionsList;
	private int questions_count;
	/**
	 * Allocated only when the reply holds at least one element; otherwise it keeps whatever an
	 * earlier load left, and the parse loop does not touch it.
	 */
	private MenuMyAnswersData[] data;

	// OTHERS
	public static boolean isRefresh = false;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Registered in the application's activity list; onDestroy removes it again.
		norrozaApplication.activities.add(this);

		setContentView(R.layout.activity_menu_my_answers);

		// INITIALIZE CUSTOM TITLE BAR
		initTitleBar();

		// GET USER DATA
		SharedPreferences prefs = getSharedPreferences("USER_DATA", MODE_PRIVATE);
		userId = prefs.getString("USER_NORROZA_ID", "");
		password = prefs.getString("USER_NORROZA_AUTHTOKEN", "");
		
		// INITIALIZE QUESTION LISTS
		openQuestionsList = new ArrayList<HashMap<String, String>>();
		closedQuestionsList = new ArrayList<HashMap<String, String>>();

		// TITLE BAR
		titleBarTextview.setText(getApplicationContext().getResources()
				.getString(R.string.title_activity_menu_my_answers));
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

		// INITIALIZE LOADING DIALOG
		loadingProgressDialog = new LoadingProgressDialog(this);

		tabsTitle = getApplicationContext().getResources().getStringArray(
				R.array.menu_my_questions_and_my_answers_tabs_name);

		indicator = (TabPageIndicator) findViewById(R.id.menu_my_answers_tab_page_indicator);

		pager = (SmoothViewPager) findViewById(R.id.menu_my_answers_tab_view_pager);

		// The adapter is set on the pager before the indicator is bound to it, because the
		// indicator builds its tabs from the pager's adapter.
		fragmentPagerAdapter = new ActivityTabAdapter(getSupportFragmentManager());

		pager.setAdapter(fragmentPagerAdapter);

		indicator.setViewPager(pager);
		
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageScrollStateChanged(int state)
			{
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}

			@Override
			public void onPageSelected(int position)
			{
				NorrozaApplication.log_i("PAGE", tabsTitle[position]);

				// Whenever a tab becomes visible, its fragment is told the state of its list:
				// message 0 if the list has entries, 1 if it is empty. For example, swiping to tab
				// 1 while closedQuestionsList is empty sends 1 to the closed-questions handler.
				switch (position)
				{
					case 0:
						if(Menu_MyAnswers.openQuestionsList.size() > 0)
						{
							Menu_MyAnswers_OpenQuestions.getQuestionListHandler.sendEmptyMessage(0);
						}
						else
						{
							Menu_MyAnswers_OpenQuestions.getQuestionListHandler.sendEmptyMessage(1);
						}
						break;
						
					case 1:
						if(Menu_MyAnswers.closedQuestionsList.size() > 0)
						{
							Menu_MyAnswers_ClosedQuestions.getQuestionListHandler.sendEmptyMessage(0);
						}
						else
						{
							Menu_MyAnswers_ClosedQuestions.getQuestionListHandler.sendEmptyMessage(1);
						}
						break;
				}
			}
			
		});
		
		// Started once the pager has laid out its tabs, whose handlers take the result
		pager.post(new Runnable()
		{
			@Override
			public void run()
			{
				// The first load always uses OPEN_ANSWER_ACTION, so only the open-questions tab is
				// signalled and possibly selected.
				new answerGet(OPEN_ANSWER_ACTION).execute();
			}
		});

		// Any Message's what value is passed straight to answerGet as its action. Sending
		// CLOSE_ANSWER_ACTION therefore refetches the whole list and signals the closed tab. Other
		// values refill the lists but signal no tab.
		refreshHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				new answerGet(msg.what).execute();
			}
		};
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
	protected void onStop()
	{
		super.onStop();

		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// On destroy, a UserGet task starts with the stored credentials. isRefresh is static, so
		// it is reset here so that a pending flag does not carry over to the next instance.
		new UserGet(TAG,
				getSharedPreferences("USER_DATA", MODE_PRIVATE), utilities, userId, password)
				.execute();

		isRefresh = false;

		norrozaApplication.activities.remove(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Supplies the two tab fragments, each with its title. getCount follows the length of the
	 * title array, but getItem builds fragments only for positions 0 and 1 and returns null for
	 * any other position.
	 */
	class ActivityTabAdapter extends FragmentPagerAdapter
	{
		public ActivityTabAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int position)
		{

			Fragment fragment = null;

			switch (position)
			{
				case 0:
					// The modulo keeps the title index within the array even if a position exceeds
					// its length.
					fragment = Menu_MyAnswers_OpenQuestions.newInstance(tabsTitle[position
							% tabsTitle.length]);
					break;
				case 1:
					fragment = Menu_MyAnswers_ClosedQuestions.newInstance(tabsTitle[position
							% tabsTitle.length]);
					break;
			}

			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			return tabsTitle[position % tabsTitle.length];
		}

		@Override
		public int getCount()
		{
			return tabsTitle.length;
		}
	}

	/**
	 * Performs one authenticated GET per instance. The returned string, together with the
	 * status_code field, decides which branch onPostExecute takes.
	 */
	private class answerGet extends AsyncTask<Void, Void, String>
	{
		// CONNECTION
		private String api = "ANSWER_GET";
		URL url;
		int status_code;

		// ACTION
		int action;

		public answerGet(int action)
		{
			this.action = action;
		}

		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected String doInBackground(Void... params)
		{
			String result = null;

			try
			{
				OkHttpClient okHttpClient = new OkHttpClient();
				// The connection times out after 10 seconds and reading the reply after 30
				// seconds; a timeout is caught below as SocketTimeoutException.
				okHttpClient.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
				okHttpClient.setReadTimeout(30000, TimeUnit.MILLISECONDS);

				url = new URL("https://dynamic.api-host.example/api/answer/");

				String basicAuth = Credentials.basic(userId, password);

				com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
						.url(url).addHeader("Authorization", basicAuth).build();

				com.squareup.okhttp.Response response = okHttpClient.newCall(request).execute();

				status_code = response.code();

				// Every outcome is mapped to one of three statuses for onPostExecute. 200 keeps
				// the body. 401 keeps the api name as the result string. Any other code, and every
				// exception, sets status_code to 0 with result "SW", or "CTE" for a socket
				// timeout.
				switch (status_code)
				{
					case 200:
						result = response.body().string();
						NorrozaApplication.log_i("answerGetSTATUS_CODE_" + String.valueOf(status_code),
								"Get request successful.");
						NorrozaApplication.log_i("answerGetJSON", result);
						break;

					case 401:
						result = this.api;
						NorrozaApplication.log_i("answerGetSTATUS_CODE_" + String.valueOf(status_code),
								"HTTP Basic Authentication failed.");
						break;

					default:
						NorrozaApplication.log_i("answerGetSTATUS_CODE", String.valueOf(status_code));
						// The real code is logged first, because this assignment overwrites it
						// with 0.
						status_code = 0;
						result = "SW";
						NorrozaApplication.log_i("answerGetSTATUS_CODE_" + String.valueOf(status_code),
								"Something went wrong.");
						break;

				}
			}
			catch (SocketTimeoutException e)
			{
				NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
				status_code = 0;
				result = "CTE";
			}
			catch (IOException e)
			{
				NorrozaApplication.log_i("IOException: ", e.toString());
				status_code = 0;
				result = "SW";
			}
			catch (Exception e)
			{
				NorrozaApplication.log_i("Exception: ", e.toString());
				status_code = 0;
				result = "SW";
			}

			return result;
		}

		@Override
		protected void onPostExecute(String results)
		{
			if (results != null)
			{
				switch (status_code)
				{
					case 200:

						// The element count comes from the raw string through jsonParser and sizes
						// the data array. The JSONArray below is parsed separately from the same
						// string.
						questions_count = jsonParser.getJSONArrayCount(results);

						// Clearing before parsing makes a refetch replace the lists instead of
						// appending duplicates.
						openQuestionsList.clear();
						closedQuestionsList.clear();

						try
						{
							JSONArray jArray = new JSONArray(results);

							if (questions_count > 0)
							{
								data = new MenuMyAnswersData[questions_count];
							}

							for (int i = 0; i < questions_count; i++)
							{
								// Each array element is read back as a JSON string and converted
								// by gson into a MenuMyAnswersData object.
								data[i] = gson.fromJson(jArray.getString(i),
										MenuMyAnswersData.class);
								
								NorrozaApplication.log_i("questionId", data[i].getQuestion_id());
								NorrozaApplication.log_i("questionType", data[i].getQuestion_type());
								NorrozaApplication.log_i("answerStatus", data[i].getStatus());
								NorrozaApplication.log_i("answerTimestamp", data[i].getTimestamp());
								NorrozaApplication.log_i("questionText", data[i].getQuestion_text());
								NorrozaApplication.log_i("questionTimestamp", data[i].getQuestion_timestamp());
								NorrozaApplication.log_i("questionStatus", data[i].getQuestion_status());
								NorrozaApplication.log_i("questionAnswers", data[i].getQuestion_answers());
								NorrozaApplication.log_i("questionUnreadAnswers", data[i].getQuestion_unread_answers());
								NorrozaApplication.log_i("questionPic", data[i].getQuestion_pic());
								NorrozaApplication.log_i("questionAudio", data[i].getQuestion_audio());
								NorrozaApplication.log_i("questionAskerId", data[i].getUser_id());
								NorrozaApplication.log_i("questionAskerName", data[i].getUser_name());
								NorrozaApplication.log_i("questionAskerFBId", data[i].getUser_fb_id());
								NorrozaApplication.log_i("questionAskerCountry", data[i].getUser_country());
								NorrozaApplication.log_i("questionAskerXP", data[i].getUser_xp());
								NorrozaApplication.log_i("questionAskerLevel", data[i].getUser_level());
								NorrozaApplication.log_i("questionAskerProfilePic", data[i].getUser_profile_pic());
								
								// Each question is copied into a flat string map under upper-case
								// keys; this map is the only form the shared lists hold.
								HashMap<String, String> hashMap = new HashMap<String, String>();
								
								hashMap.put("QUESTION_ID", data[i].getQuestion_id());
								hashMap.put("QUESTION_TYPE", data[i].getQuestion_type());
								hashMap.put("ANSWER_STATUS", data[i].getStatus());
								hashMap.put("ANSWER_TIMESTAMP", data[i].getTimestamp());
								hashMap.put("QUESTION_TEXT", data[i].getQuestion_text());
								hashMap.put("QUESTION_TIMESTAMP", data[i].getQuestion_timestamp());
								hashMap.put("QUESTION_STATUS", data[i].getQuestion_status());
								hashMap.put("QUESTION_ANSWERS", data[i].getQuestion_answers());
								hashMap.put("QUESTION_UNREAD_ANSWERS", data[i].getQuestion_unread_answers());
								hashMap.put("QUESTION_PIC", data[i].getQuestion_pic());
								hashMap.put("QUESTION_AUDIO", data[i].getQuestion_audio());
								hashMap.put("QUESTION_ASKER_ID", data[i].getUser_id());
								hashMap.put("QUESTION_ASKER_NAME", data[i].getUser_name());
								hashMap.put("QUESTION_ASKER_FB_ID", data[i].getUser_fb_id());
								hashMap.put("QUESTION_ASKER_COUNTRY", data[i].getUser_country());
								hashMap.put("QUESTION_ASKER_XP", data[i].getUser_xp());
								hashMap.put("QUESTION_ASKER_LEVEL", data[i].getUser_level());
								hashMap.put("QUESTION_ASKER_PROFILE_PIC", data[i].getUser_profile_pic());

								// The question status sorts each entry.
								// "waiting_for_credit_distribution" or "distributed" go to the
								// open list, "closed" goes to the closed list, and any other
								// status is dropped. For example, three elements with statuses
								// distributed, closed and pending give one open entry and one
								// closed entry.
								if (data[i].getQuestion_status().equals(
										"waiting_for_credit_distribution")
										|| data[i].getQuestion_status().equals("distributed"))
								{
									NorrozaApplication.log_i("OPEN QUESTION", String.valueOf(i));
									
									if(openQuestionsList.size() < max_questions_nb)
									{
										NorrozaApplication.log_i(TAG, "openQuestionsList.add(hashMap)");
										openQuestionsList.add(hashMap);
									}
								}
								else
								{
									if(data[i].getQuestion_status().equals("closed"))
									{
										NorrozaApplication.log_i("CLOSED QUESTION", String.valueOf(i));
										
										if(closedQuestionsList.size() < max_questions_nb)
										{
											NorrozaApplication.log_i(TAG, "closedQuestionsList.add(hashMap)");
											closedQuestionsList.add(hashMap);
										}
									}
								}
							}
						}
						catch (JSONException e)
						{
							NorrozaApplication.log_i(api + " JSONException", e.toString());
						}

						// Only the tab named by the action is signalled. When its list is
						// non-empty, the indicator also switches to that tab before message 0 is
						// sent; otherwise message 1 is sent.
						switch (action)
						{
							case OPEN_ANSWER_ACTION:
								if(openQuestionsList.size() > 0)
								{
									NorrozaApplication.log_i("openQuestionsList", String.valueOf(openQuestionsList.size()));
									indicator.setCurrentItem(0);
									Menu_MyAnswers_OpenQuestions.getQuestionListHandler.sendEmptyMessage(0);
								}
								else
								{
									if(Menu_MyAnswers.this != null)
									Menu_MyAnswers_OpenQuestions.getQuestionListHandler.sendEmptyMessage(1);
								}
								
								// isRefresh is a static flag set outside this file. It is consumed
								// once here, and the fragment then gets an extra message 2 after
								// its list message.
								if(isRefresh)
								{
									isRefresh = false;
									Menu_MyAnswers_OpenQuestions.getQuestionListHandler.sendEmptyMessage(2);
								}
								break;
								
							case CLOSE_ANSWER_ACTION:
								if(closedQuestionsList.size() > 0)
								{
									NorrozaApplication.log_i("closedQuestionsList", String.valueOf(closedQuestionsList.size()));
									indicator.setCurrentItem(1);
									Menu_MyAnswers_ClosedQuestions.getQuestionListHandler.sendEmptyMessage(0);
								}
								else
								{
									Menu_MyAnswers_ClosedQuestions.getQuestionListHandler.sendEmptyMessage(1);
								}
								
								// Same one-shot consumption as the open branch, but the follow-up
								// message 2 goes to the closed-questions handler.
								if(isRefresh)
								{
									isRefresh = false;
									Menu_MyAnswers_ClosedQuestions.getQuestionListHandler.sendEmptyMessage(2);
								}
								break;
						}

						break;

					case 401:
						// A 401 shows a response dialog, passing the status and the api name held
						// in results.
						utilities.createHttpResponseDialog(status_code, results, Menu_MyAnswers.this, 0, Menu_MyAnswers.this);
						break;

					case 0:
						// Status 0 covers every non-200, non-401 reply and every exception. The
						// dialog receives "SW" or "CTE" as the result string.
						utilities.createHttpResponseDialog(status_code, results, Menu_MyAnswers.this, 0, Menu_MyAnswers.this);
						break;
				}
			}
		}
	}
}
