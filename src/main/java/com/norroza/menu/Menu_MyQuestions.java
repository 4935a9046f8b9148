/*
 * Shows the signed-in user's own questions in a two-tab pager, with active questions on the first
 * tab and closed ones on the second. The stored credentials are read in onCreate and used for an
 * HTTP Basic request that runs in the myquestionsGet background task. That task sorts the returned
 * questions by status into two static lists. It then signals each tab fragment through its static
 * getQuestionListHandler: 0 means the list has items, 1 means it is empty, and 2 means a refresh
 * was requested. A reload can be started with an action code through the public static
 * refreshHandler, or by setting refreshListAction, which onResume then sends. onDestroy resets all
 * of the static lists and flags.
 */
package com.norroza.menu;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseActivity;
import com.norroza.custom.dialog.LoadingProgressDialog;
import com.norroza.custom.layout.SmoothViewPager;
import com.norroza.gson.data.MenuMyQuestionsData;
import com.norroza.utilities.UserGet;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.viewpagerindicator.TabPageIndicator;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

public class Menu_MyQuestions extends NorrozaBaseActivity {
	private final String TAG = "Menu_MyQuestions";
	private TabPageIndicator indicator;
	private SmoothViewPager smoothViewPager;
	private String[] tabsTitle;
	private FragmentPagerAdapter fragmentPagerAdapter;
	
	/**
	 * Parsed questions from the latest successful response, rebuilt only when the response holds
	 * at least one element; both classification passes index it from 0 to questions_count - 1.
	 */
	private MenuMyQuestionsData[] data;
	/**
	 * Element count of the response array as reported by jsonParser; it is the bound for the parse
	 * loop and for both classification loops.
	 */
	private int questions_count;
	/**
	 * Caps each list separately. The closed list is filled by two passes, waiting items first and
	 * closed items second, so the cap covers both together: with 450 waiting and 100 closed
	 * questions, only the first 50 closed ones fit.
	 */
	private int max_questions_nb = 500;
	
	/**
	 * Read from shared preferences in onCreate and used both for the Basic auth header and for the
	 * UserGet call in onDestroy.
	 */
	public String userId, password;
	
	/**
	 * Action codes are passed to myquestionsGet, directly or as msg.what through refreshHandler,
	 * and decide which tab is selected and notified after a load. Any other value still fills the
	 * lists but sends no tab message.
	 */
	public static final int OPEN_QUESTION_ACTION = 0;
	public static final int CLOSE_QUESTION_ACTION = 1;
	public static final int DEFAULT_ACTION = 3;
	/**
	 * -1 means no reload is pending; onResume sends any value of 0 or above once and then resets
	 * it to -1.
	 */
	public static int refreshListAction = -1;
	
	/**
	 * Static so other code can post to them, but they are only assigned in onCreate and keep
	 * pointing at the latest instance's handlers.
	 */
	public static Handler handler, refreshHandler;
	/**
	 * Shared with the tab fragments; each map is one question keyed by QUESTION_* strings and
	 * values taken from the parsed data. They are created in onCreate and set to null in
	 * onDestroy.
	 */
	public static ArrayList<HashMap<String, String>> activatedQuestionsList, closedQuestionsList;
	/**
	 * isRefresh makes a load also send message 2 to the notified tab and is then cleared;
	 * isNewChooseBestAnswer is true after a load that met any waiting_for_credit_distribution
	 * item; isRunning is true from onCreate to onDestroy.
	 */
	public static boolean isRefresh = false, isNewChooseBestAnswer = false, isRunning = false;
	
	@SuppressLint("HandlerLeak")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the removal at the end of onDestroy.
        norrozaApplication.activities.add(this);
        setContentView(R.layout.activity_menu_my_questions);
        this.initTitleBar();
        this.isRunning = true;
        
        // Missing keys fall back to empty strings, which are then sent as the Basic auth user and
        // password.
        SharedPreferences userData = getSharedPreferences("USER_DATA", android.content.Context.MODE_PRIVATE);
		this.userId = userData.getString("USER_NORROZA_ID", "");
		this.password = userData.getString("USER_NORROZA_AUTHTOKEN", "");
        
        // Created before the pager and the first fetch because both onPageSelected and the task's
        // onPostExecute read their sizes.
        activatedQuestionsList = new ArrayList<HashMap<String, String>>();
        closedQuestionsList = new ArrayList<HashMap<String, String>>();
        
		titleBarTextview.setText(getApplicationContext().getResources().getString(R.string.title_activity_menu_my_questions));
		titleBarTextview.setEnabled(false);
		titleBarRightButton.setVisibility(View.INVISIBLE);
		titleBarRightButton.setEnabled(false);
		titleBarLeftButton.setImageResource(R.drawable.ic_arrow_back_white_48dp);
		titleBarLeftButton.setOnClickListener(new View.OnClickListener(){
			@Override
		    public void onClick(View v){
				Menu_MyQuestions.this.finish();
		    }
		});
		
		this.loadingProgressDialog = new LoadingProgressDialog(this);
        this.tabsTitle = getApplicationContext().getResources().getStringArray(R.array.menu_my_questions_and_my_answers_tabs_name);
        this.indicator = (TabPageIndicator) findViewById(R.id.menu_my_questions_tab_page_indicator);
        this.smoothViewPager = (SmoothViewPager) findViewById(R.id.menu_my_questions_tab_view_pager);
        // With only two tabs, a limit of 2 keeps both fragments attached when the user swipes
        // between them.
        this.smoothViewPager.setOffscreenPageLimit(2);
        
        fragmentPagerAdapter = new ActivityTabAdapter(getSupportFragmentManager());
        this.smoothViewPager.setAdapter(fragmentPagerAdapter);
        indicator.setViewPager(this.smoothViewPager);
        
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
		    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){}
		    
			@Override
		    public void onPageScrollStateChanged(int position){}
		    
			@Override
		    public void onPageSelected(int position){
				NorrozaApplication.log_i("VIEW_POSITION", String.valueOf(position));
				switch(position){
				case 0:
					if(activatedQuestionsList.size() > 0){
						Menu_MyQuestions_ActiveQuestions.getQuestionListHandler.sendEmptyMessage(0);
					}else{
						Menu_MyQuestions_ActiveQuestions.getQuestionListHandler.sendEmptyMessage(1);
					}
					if(isRefresh){
						Menu_MyQuestions_ActiveQuestions.getQuestionListHandler.sendEmptyMessage(2);
					}
					break;
				case 1:
					if(closedQuestionsList.size() > 0){
						Menu_MyQuestions_ClosedQuestions.getQuestionListHandler.sendEmptyMessage(0);
					}else{
						Menu_MyQuestions_ClosedQuestions.getQuestionListHandler.sendEmptyMessage(1);
					}
					if(isRefresh){
						Menu_MyQuestions_ClosedQuestions.getQuestionListHandler.sendEmptyMessage(2);
					}
					break;
				}
		    }
		});
		
		// The first load uses DEFAULT_ACTION, so the closed tab opens if any question is waiting
		// for credit distribution. It starts once the pager has laid out its tabs, whose handlers
		// take the result.
		this.smoothViewPager.post(new Runnable(){
			@Override
			public void run(){
				new myquestionsGet(DEFAULT_ACTION).execute();
			}
		});
		
		// Each message starts a new fetch with msg.what as the action. The handler is created on
		// the main thread, so handleMessage runs there, and AsyncTask.execute is called from the
		// UI thread as it requires.
		this.refreshHandler = new Handler(){
			@Override
		    public void handleMessage(Message msg){
		        super.handleMessage(msg);
		        new myquestionsGet(msg.what).execute();
		    }
		};
        
		// Only what == 0 is handled, and it closes this screen.
		this.handler = new Handler(){
			@Override
		    public void handleMessage(Message msg){
				super.handleMessage(msg);
				switch(msg.what){
				case 0:
					Menu_MyQuestions.this.finish();
					break;
				}
			}
		};
    }
	
	private void initTitleBar(){
		titleBarRelativeLayout = (RelativeLayout) findViewById(R.id.custom_title_bar_relativelayout);
		titleBarTextview = (TextView) findViewById(R.id.custom_title_bar_title_textview);
		titleBarLeftButton = (ImageView) findViewById(R.id.custom_title_bar_left_imageview_button);
		titleBarRightButton = (ImageView) findViewById(R.id.custom_title_bar_right_imageview_button);
	}
	
	@Override
	protected void onStart(){
		super.onStart();
	    EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
    public void onResume(){
        super.onResume();
        // Consumes a reload request left while the screen was not in front, so it runs once on
        // return.
        if(refreshListAction >= 0){
        	refreshHandler.sendEmptyMessage(refreshListAction);
        	refreshListAction = -1;
        }
        NorrozaApplication.log_i("MAIN_PAGE", "ONRESUME");
    }
    
    @Override
    protected void onPause(){
        super.onPause();
    }
    
    @Override
    protected void onStop(){
    	super.onStop();
    	EasyTracker.getInstance(this).activityStop(this);
    }
    
    @Override
    public void onDestroy(){
        super.onDestroy();
        
        // Started with the same stored credentials before the static state is cleared.
        new UserGet(TAG, getSharedPreferences("USER_DATA", android.content.Context.MODE_PRIVATE), utilities, this.userId, this.password).execute();
        
        // Clearing the static lists makes a task that finishes after destruction stop at its null
        // check in onPostExecute instead of filling stale lists.
        this.activatedQuestionsList = null;
        this.closedQuestionsList = null;
        this.isRunning = false;
        this.isRefresh = false;
        this.isNewChooseBestAnswer = false;
        this.refreshListAction = -1;
		norrozaApplication.activities.remove(this);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState){
    	super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
      super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Both buttons first call killAllActivitiesAndBackToMainPage, then start their target screen,
     * then dismiss the dialog. The dialog is 98% of the display width, so a 1080 px screen gives
     * (int) 1058.4 = 1058 px, and it spans the full height.
     */
    private void showOutOfCreditsDialog(){
        final Dialog dialog = new Dialog(this, R.style.FullScreenDialog);
        dialog.setContentView(R.layout.custom_out_of_credits_dialog_layout);

        LinearLayout purchaseCreditsButton = (LinearLayout) dialog.findViewById(R.id.custom_out_of_credits_dialog_layout_purchase_credits_linearlayout); 
        purchaseCreditsButton.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v) {
        		final Intent intent = new Intent(Menu_MyQuestions.this, Menu_Store.class);
				Menu_MyQuestions.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				Menu_MyQuestions.this.norrozaApplication.killAllActivitiesAndBackToMainPage();
				Menu_MyQuestions.this.startActivity(intent);
				dialog.dismiss();
        	}
        });
        
        LinearLayout earnFreeCreditsButton = (LinearLayout) dialog.findViewById(R.id.custom_out_of_credits_dialog_layout_earn_free_credits_linearlayout); 
        earnFreeCreditsButton.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v) {
        		final Intent intent = new Intent(Menu_MyQuestions.this, Menu_EarnFreeCredits.class);
				Menu_MyQuestions.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				Menu_MyQuestions.this.norrozaApplication.killAllActivitiesAndBackToMainPage();
				Menu_MyQuestions.this.startActivity(intent);
				dialog.dismiss();
        	}
        });
        
        Window window = dialog.getWindow();
        DisplayMetrics dimens = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dimens);
    	window.setLayout((int)(dimens.widthPixels * 0.98), android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        window.getAttributes().alpha = 1.0f;
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
    
    /**
     * getItem builds fragments only for positions 0 (active) and 1 (closed) and returns null for
     * any other position. The page count is the length of tabsTitle, and the modulo keeps title
     * lookups inside the array.
     */
    class ActivityTabAdapter extends FragmentPagerAdapter{
    	public ActivityTabAdapter(FragmentManager fm){
    		super(fm);
    	}
    	
		@Override
        public Fragment getItem(int position){
            Fragment fragment = null;
            switch(position){
            case 0:
            	fragment = Menu_MyQuestions_ActiveQuestions.newInstance(tabsTitle[position % tabsTitle.length]);
            	break;
            case 1:
            	fragment = Menu_MyQuestions_ClosedQuestions.newInstance(tabsTitle[position % tabsTitle.length]);
            	break;
            }
            return fragment;
        }
    	
		@Override
        public CharSequence getPageTitle(int position){
            return tabsTitle[position % tabsTitle.length];
        }
 
        @Override
        public int getCount(){
            return tabsTitle.length;
        }
    }
    
    /**
     * doInBackground runs the request off the UI thread and onPostExecute handles the result on
     * it. The status_code field carries the outcome between the two, and action picks which tab is
     * selected afterwards.
     */
    private class myquestionsGet extends AsyncTask<Void, Void, String> {
    	int status_code;
    	URL url;
    	String api = "MYQUESTIONS_GET";
    	int action;
    	
    	public myquestionsGet(int action){
    		this.action = action;
    	}
    	
        @Override
        protected void onPreExecute(){}
        
        @Override
        protected String doInBackground(Void... params){
            String results = null;
            
        	try{
        		// A new client is built for each call, with a 10 s connect timeout and a 30 s read
        		// timeout.
        		OkHttpClient client = new OkHttpClient();
        		client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
        		client.setReadTimeout(30000, TimeUnit.MILLISECONDS);
        		url = new URL("https://questions-host.example/api/myquestions/");
	        	// OkHttp's Credentials.basic encodes user:password in Base64 with a "Basic "
	        	// prefix for the Authorization header.
	        	String credential = Credentials.basic(userId, password);
	        	Request request = new Request.Builder().url(url).addHeader("Authorization", credential).build();
	        	Response response = client.newCall(request).execute();
	        	
	        	status_code = response.code();
	        	// Outcome mapping: 200 keeps the body as JSON, 401 returns the api name as a
	        	// marker, and any other code becomes status 0 with "SW".
	        	switch(status_code){
	        	case 200:
	        		results = response.body().string();
	        		NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Get request successful.");
	            	NorrozaApplication.log_i("JSON", results);
	                break;
	            case 401:
	            	results = api;
	            	NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "HTTP Basic Authentication failed.");
	                break;
	            default:
	            	status_code = 0;
	            	NorrozaApplication.log_i("STATUS_CODE", String.valueOf(status_code));
	            	results = "SW";
	            	NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Something went wrong.");
	            	break;			
	        	}
        	}catch(SocketTimeoutException e){
        		NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
            	status_code = 0;
        		results = "CTE";
        	}catch(IOException e){
        		NorrozaApplication.log_i("IOException: ", e.toString());
            	status_code = 0;
                results = "SW";
            }catch(Exception e){
                NorrozaApplication.log_i("Exception: ", e.toString());
            	status_code = 0;
                results = "SW";
            }     	
            return results;
        }
        
        @Override
        protected void onPostExecute(String results){
        	// Status 0 (timeouts, errors, unexpected codes) and 401 both go to
        	// utilities.createHttpResponseDialog with the marker string; only 200 is parsed.
        	if(results != null){
		        switch (status_code){
		        case 0:
					utilities.createHttpResponseDialog(status_code, results, Menu_MyQuestions.this, 0, Menu_MyQuestions.this);
		        	break;
		        case 200:
		        	// If onDestroy has already nulled the lists, the result is dropped here.
		        	questions_count = jsonParser.getJSONArrayCount(results);
		        	if(activatedQuestionsList == null || closedQuestionsList == null)
		        		break;
		        	
		        	//清空内容
		        	if(activatedQuestionsList != null)
		        		activatedQuestionsList.clear();
		        	if(closedQuestionsList != null)
		        		closedQuestionsList.clear();
		            
		        	try{
		        		// Each array element is re-serialized by getString and mapped with Gson.
		        		// When the count is 0, data is not rebuilt and the loops below do not run,
		        		// so both lists stay cleared.
		        		if(questions_count > 0){
		        			JSONArray jsonArray = new JSONArray(results);
				            data = new MenuMyQuestionsData[questions_count];
				            for(int i = 0; i < questions_count; i++){
					           	 data[i] = gson.fromJson(jsonArray.getString(i), MenuMyQuestionsData.class);
				            }
		        		}
		        	}catch(JSONException e){
		        		NorrozaApplication.log_i(api + " JSONException", e.toString());
		        	}
		        	// Reset before the loop so the flag reflects only this response.
		        	isNewChooseBestAnswer = false;
		        
					/*问答分类，生成一个HashMap，用来加入到ArrayList*/
		        	HashMap<String, String> hashMap;
		        	// The first pass routes waiting_for_credit_distribution items to the closed
		        	// list and distributed items to the active list; other statuses are skipped
		        	// here. A missing question type is stored as "question".
		        	for(int i = 0; i < questions_count; i++){
		        		hashMap = new HashMap<String, String>();
		        		hashMap.put("QUESTION_ID", data[i].getQuestion_id());
		        		if(data[i].getQuestion_type() != null){
		        			hashMap.put("QUESTION_TYPE", data[i].getQuestion_type());
		        		}else{
		        			hashMap.put("QUESTION_TYPE", "question");
		        		}
		        		hashMap.put("QUESTION_STATUS", data[i].getStatus());
		        		hashMap.put("QUESTION_TEXT", data[i].getQuestion_text());
		        		hashMap.put("QUESTION_TIME_STAMP", data[i].getQuestion_timestamp());
		        		hashMap.put("QUESTION_ANSWERS", data[i].getQuestion_answers());
		        		hashMap.put("QUESTION_UNREAD_ANSWERS", data[i].getQuestion_unread_answers());
		        		hashMap.put("QUESTION_PIC", data[i].getQuestion_pic());
		        		hashMap.put("QUESTION_AUDIO", data[i].getQuestion_audio());
		        		hashMap.put("QUESTION_TARGET_LANGUAGE", data[i].getQuestion_target_language());
		        		hashMap.put("QUESTION_COMMENTS", data[i].getQuestion_comments());
		        		hashMap.put("UPVOTES", data[i].getUpvotes());
		            	hashMap.put("DOWNVOTES", data[i].getDownvotes());
		            	hashMap.put("VALUE", data[i].getValue());
		            	
		        		// For a response [closed A, waiting B, distributed C], this pass gives
		        		// closed = [B] and active = [C], and the second pass appends A, so closed
		        		// = [B, A]. Waiting items always come before closed ones.
		        		if(data[i].getStatus().equals("waiting_for_credit_distribution")){
		        			if(closedQuestionsList.size() < max_questions_nb){
		        				NorrozaApplication.log_i("Menu_MyQuestions", "closedQuestionsList.add(hashMap)");
		        				closedQuestionsList.add(hashMap);	
		        			}
		        			NorrozaApplication.log_i("waiting_for_credit_distribution", String.valueOf(i));
		        		
		        			//我的问题内容出现新的问题答案
		        			isNewChooseBestAnswer = true;
		        		}else if(data[i].getStatus().equals("distributed")){
		        			NorrozaApplication.log_i("distributed", String.valueOf(i));
		        			try{
			        			if(activatedQuestionsList.size() < max_questions_nb){
			        				NorrozaApplication.log_i("Menu_MyQuestions", "activatedQuestionsList.add(hashMap)");
			        				activatedQuestionsList.add(hashMap);	
			        			}
		        			}catch(NullPointerException e){
		        				e.printStackTrace();
		        			}
		        		}
		        	}
		        	
		        	// The second pass appends items with status closed after the waiting ones.
		        	// Here QUESTION_TYPE is stored exactly as parsed, without the "question"
		        	// default.
		        	for(int i = 0; i < questions_count; i++){
		        		hashMap = new HashMap<String, String>();
		        		hashMap.put("QUESTION_ID", data[i].getQuestion_id());
		            	hashMap.put("QUESTION_TYPE", data[i].getQuestion_type());
	        			hashMap.put("QUESTION_STATUS", data[i].getStatus());
	        			hashMap.put("QUESTION_TEXT", data[i].getQuestion_text());
	        			hashMap.put("QUESTION_TIME_STAMP", data[i].getQuestion_timestamp());
	        			hashMap.put("QUESTION_ANSWERS", data[i].getQuestion_answers());
	        			hashMap.put("QUESTION_UNREAD_ANSWERS", data[i].getQuestion_unread_answers());
	        			hashMap.put("QUESTION_PIC", data[i].getQuestion_pic());
	        			hashMap.put("QUESTION_AUDIO", data[i].getQuestion_audio());
	        			hashMap.put("QUESTION_TARGET_LANGUAGE", data[i].getQuestion_target_language());
	        			hashMap.put("QUESTION_COMMENTS", data[i].getQuestion_comments());
		            	hashMap.put("UPVOTES", data[i].getUpvotes());
		            	hashMap.put("DOWNVOTES", data[i].getDownvotes());
		            	hashMap.put("VALUE", data[i].getValue());
		        		 
		        		if(data[i].getStatus().equals("closed")){
		        			NorrozaApplication.log_i("closed", String.valueOf(i));
		        			try{
		        				if(closedQuestionsList.size() < max_questions_nb){
		        					NorrozaApplication.log_i("Menu_MyQuestions", "closedQuestionsList.add(hashMap)");
		        					closedQuestionsList.add(hashMap);	
		        				}
		        			}catch(NullPointerException e){
		        				e.printStackTrace();
		        			}
	        			}
		        	}
		        	
		            // For each action, the tab is switched only when its list is non-empty. The
		            // fragment still gets 0 or 1, plus 2 with isRefresh cleared when a refresh was
		            // requested.
		            switch(action){
		            case OPEN_QUESTION_ACTION:
		            	if(activatedQuestionsList.size() > 0){
		            		indicator.setCurrentItem(0);
		            		Menu_MyQuestions_ActiveQuestions.getQuestionListHandler.sendEmptyMessage(0);
		            	}else{
		            		Menu_MyQuestions_ActiveQuestions.getQuestionListHandler.sendEmptyMessage(1);
		            	}
		            	if(isRefresh){
		            		isRefresh = false;
		            		Menu_MyQuestions_ActiveQuestions.getQuestionListHandler.sendEmptyMessage(2);
		            	}
		            	break;
		            case CLOSE_QUESTION_ACTION:
		            	if(closedQuestionsList.size() > 0){
		            		NorrozaApplication.log_i("closedQuestionList", String.valueOf(closedQuestionsList.size()));
		            		indicator.setCurrentItem(1);
		            		Menu_MyQuestions_ClosedQuestions.getQuestionListHandler.sendEmptyMessage(0);
		            	}else{
		            		Menu_MyQuestions_ClosedQuestions.getQuestionListHandler.sendEmptyMessage(1);
		            	}
		            	if(isRefresh){
		            		Menu_MyQuestions_ClosedQuestions.getQuestionListHandler.sendEmptyMessage(2);
		            		isRefresh = false;
		            	}
		            	break;
		            // When any waiting item was seen, the closed tab is handled and the switch
		            // exits. Because the flag is set only after an add or with the list at 500,
		            // the closed list is non-empty in that branch. Otherwise the active tab is
		            // handled.
		            case DEFAULT_ACTION:
		            	//我的答疑内容出现新的问题答案，默认选择打开我的问题页码
		            	if(isNewChooseBestAnswer){
		            		//打开我的问题的closed分页
		            		if(closedQuestionsList.size() > 0){
			            		indicator.setCurrentItem(1);
		            			Menu_MyQuestions_ClosedQuestions.getQuestionListHandler.sendEmptyMessage(0);
		            		}else{
			            		Menu_MyQuestions_ClosedQuestions.getQuestionListHandler.sendEmptyMessage(1);
		            		}
			            	if(isRefresh){
			            		Menu_MyQuestions_ClosedQuestions.getQuestionListHandler.sendEmptyMessage(2);
			            		isRefresh = false;
			            	}
		            		break;
		            	}
		            	
		            	try{
			            	if(activatedQuestionsList.size() > 0){
			            		indicator.setCurrentItem(0);
			            		Menu_MyQuestions_ActiveQuestions.getQuestionListHandler.sendEmptyMessage(0);
			            	}else{
			            		Menu_MyQuestions_ActiveQuestions.getQuestionListHandler.sendEmptyMessage(1);
			            	}
			            	if(isRefresh){
			            		Menu_MyQuestions_ActiveQuestions.getQuestionListHandler.sendEmptyMessage(2);
			            		isRefresh = false;
			            	}
			            	break;
		            	}catch(NullPointerException e){
		            		e.printStackTrace();
		            	}
		            }
		        	break;
		        // On 401, results holds "MYQUESTIONS_GET", which is passed to the response dialog
		        // together with the code.
		        case 401:
		        	utilities.createHttpResponseDialog(status_code, results, Menu_MyQuestions.this, 0, Menu_MyQuestions.this);
		        	break;
		        }
        	}
        }
    }
}
