/*
 * Shows the user's active questions as a list that grows in chunks while scrolling, and lets the
 * user open, refresh or close a question. Data arrive through the static getQuestionListHandler:
 * message 0 splits Menu_MyQuestions.activatedQuestionsList into sublists and shows the first,
 * message 1 shows the empty view, and message 2 stops the refresh spinner. The scroll listener
 * appends the next sublist once the last row is visible, then rebuilds the adapter and restores
 * the saved scroll offset. A long press leads to a chooser and then a confirmation dialog. On OK,
 * the questionPut task sends an HTTP PUT with the new question_status and acts on the returned
 * status code.
 */
package com.norroza.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.custom.adapter.MenuMyQuestionsListViewAdapter;
import com.norroza.custom.dialog.LoadingProgressDialog;
import com.norroza.json.JSONParser;
import com.norroza.utilities.Utilities;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Menu_MyQuestions_ActiveQuestions.java
 * Purpose: This fragment is called from Menu_MyQuestions.java 
 * 			and shows a list of all active questions of the users own questions
 **/

@SuppressLint("HandlerLeak")
public class Menu_MyQuestions_ActiveQuestions extends Fragment {
	private final String TAG = "Menu_MyQuestions_ActiveQuestions";
	/**
	 * Bundle key under which mContent is saved in onSaveInstanceState and read back in onCreate.
	 */
	private static final String KEY_CONTENT = "TestFragment:Content";
	/**
	 * Keeps "???" when neither newInstance nor a saved state supplied a value.
	 */
	private String mContent = "???";

	// Utilities
	private Utilities utilities = new Utilities();
	
	// Handler
	public static Handler getQuestionListHandler;
	
	// JSON parsing
	private JSONParser jsonParser = new JSONParser();

	// Content view
	private LinearLayout emptyViewLinearLayout;
	private SwipeRefreshLayout questionSwipeRefreshLayout;
	private ListView questionListView;
	/**
	 * Replaced with a new instance whenever the list is reloaded or grows; the click handlers read
	 * question id, type and answer count by row position from whichever instance is current.
	 */
	private MenuMyQuestionsListViewAdapter adapter;
	/**
	 * Shown by questionPut before the request and dismissed after it, through
	 * Utilities.createLoadingProgressDialog with mode 0 and then 1.
	 */
	private LoadingProgressDialog loadingProgressDialog;
	
	Resources getAppResources;

	// TO SAVE LAST POSITION
	private int lastItemPosition = 0;
	/**
	 * Pixel offset of the first visible row's top edge, paired with lastItemPosition so
	 * setSelectionFromTop can put the list back where it was after an adapter swap.
	 */
	private int lastItemPositionFromTop = 0;
	
	// CREATE PARTITIONING FOR LISTVIEW
	public int partitionActiveQuestionsNb = 50;
	/**
	 * Number of sublists produced from activatedQuestionsList in handler case 0.
	 */
	private int activeQuestionsPartitions_count;
	/**
	 * Index of the last sublist already copied into activeQuestionsListFinal; reset to 0 on every
	 * reload.
	 */
	private int currentActiveQuestionsPartitions;
	List<List<HashMap<String, String>>> activeQuestionsListPartitions;
	/**
	 * The list actually shown: the first sublist after a reload, with each later sublist appended
	 * on scroll.
	 */
	public ArrayList<HashMap<String, String>> activeQuestionsListFinal;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restores mContent only when a saved bundle holds the key, so a value set by newInstance
		// survives recreation.
		if ((savedInstanceState != null)
				&& savedInstanceState.containsKey(KEY_CONTENT)) {
			mContent = savedInstanceState.getString(KEY_CONTENT);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View rootView = inflater.inflate(
				R.layout.activity_menu_my_questions_open_questions, container,
				false);

		// Application resources are cached here for the refresh colors; the fragment must already
		// be attached to an activity at this point.
		getAppResources = getActivity().getApplicationContext().getResources();

		// LoadingProgressDialog
		loadingProgressDialog = new LoadingProgressDialog(getActivity());

		// SwipeReFreshLayout with its progress colors
		questionSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.menu_my_questions_open_questions_swipe_refresh_layout);
		questionSwipeRefreshLayout.setColorSchemeColors(
				getAppResources.getColor(R.color.swipeRefreshProgress1), 
				getAppResources.getColor(R.color.swipeRefreshProgress2),
				getAppResources.getColor(R.color.swipeRefreshProgress3));

		// Content view
		questionListView = (ListView) rootView.findViewById(R.id.menu_my_questions_open_questions_listview);

		// Empty view
		emptyViewLinearLayout = (LinearLayout) rootView.findViewById(R.id.custom_no_items_messages_and_picture_view_main_linearlayout);
		TextView emptyViewTextView = (TextView) rootView.findViewById(R.id.custom_no_items_messages_and_picture_view_textview);
		emptyViewTextView.setText(getActivity().getApplicationContext().getResources().getString(R.string.no_active_questions_string));
		// The empty view starts hidden; handler case 1 shows it and case 0 hides it again.
		emptyViewLinearLayout.setVisibility(View.GONE);

		// LISTVIEW PARTITIONING
		questionListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            	// Position is saved and more rows are loaded only once scrolling stops, not on
            	// every scroll frame.
            	if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
	                if (view != null) {
	                	lastItemPosition = questionListView.getFirstVisiblePosition();
	                	// An empty list has no child views, so the offset falls back to 0.
	                	if(view.getChildAt(0) != null){
	                		lastItemPositionFromTop = view.getChildAt(0).getTop();
	            		} else {
	            			lastItemPositionFromTop = 0;
	            		}
	                	
	                	// CHECK IF LIST HAS REACHED THE END
		                if (view.getLastVisiblePosition() == view.getCount() - 1) {
		                    // check if Question list is not empty
		                    if(adapter != null
		                    && Menu_MyQuestions.activatedQuestionsList != null 
		                    && Menu_MyQuestions.activatedQuestionsList.size() != 0){
		                    	// Appends only while a later sublist exists. With 3 sublists and
		                    	// current at 0, reaching the end adds sublist 1 (current becomes
		                    	// 1), then sublist 2 (current becomes 2). After that, 2 < 2 fails
		                    	// and nothing more is added.
		                    	if(currentActiveQuestionsPartitions < (activeQuestionsPartitions_count - 1)){
		                    		// add data to adapter by currentQuestionPartitions + 1
		                    		NorrozaApplication.log_i(TAG, "Add partition "+(currentActiveQuestionsPartitions + 1));
		                    		for(int k = 0; k<activeQuestionsListPartitions.get(currentActiveQuestionsPartitions + 1).size(); k++){
		                    			activeQuestionsListFinal.add(activeQuestionsListPartitions.get(currentActiveQuestionsPartitions + 1).get(k));
		                    		}
		                    		NorrozaApplication.log_i(TAG, "activeQuestionsListFinal.size(): "+activeQuestionsListFinal.size());
		                    		// A fresh adapter is set instead of notifying the old one,
		                    		// which resets the scroll, so the saved position is reapplied
		                    		// right after.
		                    		adapter = new MenuMyQuestionsListViewAdapter(getActivity(), activeQuestionsListFinal);
		                			questionListView.setAdapter(adapter);
		                			questionListView.setSelectionFromTop(lastItemPosition, lastItemPositionFromTop);
		                    		// Advanced only after the rows are added, so the next
		                    		// end-of-list event picks the following sublist.
		                    		currentActiveQuestionsPartitions++;
		                    	}
		                    }
		                }
	                }
	            } 
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                
            }
        });
		
		// Listen for ListView item click
		questionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// Taps are ignored when Utilities reports no network connection.
				if (utilities.isConnectedToNetwork(getActivity(), getActivity().findViewById(R.id.menu_my_questions_main_linearlayout), true)) {
					
					int position = pos;
					NorrozaApplication.log_i("POD: " + String.valueOf(position), adapter.getQuestionId(position));
					
					// How to change the view from a fragment
					Intent i = new Intent(getActivity(), Menu_MyQuestions_ActiveQuestions_ShowOwnQuestion.class);
					Bundle bundle = new Bundle();
					// The detail screen receives the question id and type under these keys and is
					// started for a result with request code 0.
					bundle.putString("QUESTION_ID", adapter.getQuestionId(position));
					bundle.putString("QUESTION_TYPE", adapter.getQuestionType(position));
					i.putExtras(bundle);
					startActivityForResult(i, 0);
					getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			}
		});
		
		// LONGLIST FOR CLOSING / CHOOSE BEST ANSWER QUESTIONS
		questionListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int pos, long id) {
				if (utilities.isConnectedToNetwork(getActivity(), getActivity().findViewById(R.id.menu_my_questions_main_linearlayout), true)) {
					int position = pos;
					// The adapter's answer-count string is parsed to an int, and that number
					// decides which close option the dialog offers.
					createLongClickQuestionDialog(Integer.parseInt(adapter.getQuestionAnswers(position)), adapter.getQuestionId(position), adapter.getQuestionType(position));
				}
				// Returning true consumes the long press, so no item click follows.
				return true;
			}
		});

		// SwipeReFreshLayout for updating questions
		questionSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			public void onRefresh() {
				if (utilities.isConnectedToNetwork(getActivity(), getActivity().findViewById(R.id.menu_my_questions_main_linearlayout), true)) {
					// The isRefresh flag in Menu_MyQuestions keeps a second reload from being
					// requested while one is pending. The spinner keeps running until message 2
					// reaches getQuestionListHandler.
					if(!Menu_MyQuestions.isRefresh){
						Menu_MyQuestions.isRefresh = true;
						Menu_MyQuestions.refreshHandler.sendEmptyMessage(Menu_MyQuestions.OPEN_QUESTION_ACTION);
					}
				} else {
					// When offline, the spinner started by the swipe is stopped at once because no
					// reload is requested.
					questionSwipeRefreshLayout.setRefreshing(false);
				}
			}
		});
		
		// HANDLER FOR REFRESHING LIST
		getQuestionListHandler = new Handler() {
			// Messages arrive through the static getQuestionListHandler. It is reassigned every
			// time the view is created, so senders reach the newest view's handler.
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {	
					case 0:
						emptyViewLinearLayout.setVisibility(View.GONE);
						NorrozaApplication.log_i("Menu_MyQuestions_OpenQuestions", "HANDLER");
						
						// Splits the shared question list, passing partitionActiveQuestionsNb as
						// the chunk size. The get(0) below needs at least one sublist to exist.
						activeQuestionsListPartitions = utilities.splitListToSubList(Menu_MyQuestions.activatedQuestionsList, partitionActiveQuestionsNb);
						activeQuestionsPartitions_count = activeQuestionsListPartitions.size();
						NorrozaApplication.log_i(TAG, "activeQuestionsPartitions_count: "+activeQuestionsPartitions_count);
						currentActiveQuestionsPartitions = 0;
						// The first sublist is copied into a new ArrayList, so appending later
						// sublists changes only this copy, not the sublist.
						activeQuestionsListFinal = new ArrayList<HashMap<String, String>>(activeQuestionsListPartitions.get(0));
						
						adapter = new MenuMyQuestionsListViewAdapter(getActivity(), activeQuestionsListFinal);
						questionListView.setSelectionFromTop(lastItemPosition, lastItemPositionFromTop);
						questionListView.setAdapter(adapter);
						adapter.notifyDataSetChanged();
						break;
					case 1:
						// Case 1 shows the empty view. It keeps the existing adapter if there is
						// one; otherwise it builds one directly over activatedQuestionsList.
						emptyViewLinearLayout.setVisibility(View.VISIBLE);
						if (adapter != null) {
							questionListView.setAdapter(adapter);
							questionListView.setSelectionFromTop(lastItemPosition, lastItemPositionFromTop);
							adapter.notifyDataSetChanged();
						} else {
							adapter = new MenuMyQuestionsListViewAdapter(
									getActivity(),
									Menu_MyQuestions.activatedQuestionsList);
							questionListView.setAdapter(adapter);
							adapter.notifyDataSetChanged();
						}
						break;
					case 2:
						// Case 2 only stops the swipe refresh spinner.
						questionSwipeRefreshLayout.setRefreshing(false);
						break;
				}
			}
		};
		return rootView;
	}

	/**
	 * Builds mContent by repeating content 20 times with single spaces between copies;
	 * deleteCharAt drops the trailing space. For example, "ab" yields 20 copies joined by 19
	 * spaces, 59 characters in all.
	 */
	public static Menu_MyQuestions_ActiveQuestions newInstance(String content) {
		Menu_MyQuestions_ActiveQuestions fragment = new Menu_MyQuestions_ActiveQuestions();

		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < 20; i++) {
			builder.append(content).append(" ");
		}
		builder.deleteCharAt(builder.length() - 1);
		fragment.mContent = builder.toString();

		return fragment;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_CONTENT, mContent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/************************ FUNCTIONS ******************************/

	// CREATE DIALOG WITH ITEMS TO CLOSE
	private void createLongClickQuestionDialog(int question_answers, final String question_id, final String question_type) {
		// Offers one option based on the answer count. With more than 0 answers, it offers closing
		// and choosing a best answer, which leads to status waiting_for_credit_distribution. With
		// exactly 0 answers, it offers plain closing with status closed. A negative count sets no
		// items and no callback.
		String close_question = getActivity().getApplicationContext().getResources().getString(R.string.close_this_question_string);
		String close_q_and_choose_best_answer = getActivity().getApplicationContext().getResources().getString(R.string.close_this_question_and_choose_best_answer_string);
		MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(getActivity());
		if(question_answers > 0){
			final CharSequence[] items = {close_q_and_choose_best_answer};
			materialDialog.items(items);
			materialDialog.listSelector(R.drawable.custom_ripple_background_white);
			
			materialDialog.itemsCallback(new MaterialDialog.ListCallback() {
				@Override
				public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
					// The single entry is matched by its text, so only that option opens the
					// confirmation dialog.
					if(items[which].equals(close_q_and_choose_best_answer)){
						NorrozaApplication.log_i("ITEM", items[which].toString()); 
						createCheckCloseQuestionDialog(close_q_and_choose_best_answer, getActivity().getApplicationContext().getResources().getString(R.string.do_you_really_want_to_close_this_question_and_choose_best_answer_string), question_id, question_type, "waiting_for_credit_distribution");
					}
				}
			});
		} else if(question_answers == 0){
			final CharSequence[] items = {close_question};
			materialDialog.items(items);
			materialDialog.listSelector(R.drawable.custom_ripple_background_white);
			
			materialDialog.itemsCallback(new MaterialDialog.ListCallback() {
				@Override
				public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
					if(items[which].equals(close_question)){
						NorrozaApplication.log_i("ITEM", items[which].toString());
						createCheckCloseQuestionDialog(close_question, getActivity().getApplicationContext().getResources().getString(R.string.do_you_really_want_to_close_this_question_string), question_id, question_type, "closed");
					}
				}
			});
		}
		
		materialDialog.cancelable(true);
		materialDialog.show();
	}
	
	// CHECK DIALOG IF USER REALLY WANTS TO CLOSE THIS QUESTION
	private void createCheckCloseQuestionDialog(String title, String message, final String question_id, final String question_type, final String question_status){
		// Confirmation step: only the positive button has a handler, so Cancel or dismissing the
		// dialog leaves the question unchanged.
		MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(getActivity());
		materialDialog.iconRes(android.R.drawable.ic_menu_info_details);
		materialDialog.title(title);
		materialDialog.content(message);
		materialDialog.positiveText(getActivity().getApplicationContext().getResources().getString(android.R.string.ok));
		materialDialog.negativeText(getActivity().getApplicationContext().getResources().getString(android.R.string.cancel));
		
		materialDialog.positiveColorRes(R.color.dialogActionTextPositive);
		materialDialog.negativeColorRes(R.color.dialogActionTextNegative);
		materialDialog.buttonRippleColorRes(R.color.dialogRipple);
		
		materialDialog.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog dialog) {
				
				// Credentials are read from the USER_DATA preferences at the moment of
				// confirmation and passed to the task together with the target status.
				new questionPut(getActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE), question_id, question_type, question_status).execute();
			}
		});
		
		materialDialog.cancelable(true);
		materialDialog.show();
	}

	// API CALL FOR CLOSING QUESTION OR CHOOSE BEST ANSWER
	private class questionPut extends AsyncTask<Void, Void, String> {
		/**
		 * Basic-auth user id and token; missing preference entries give empty strings.
		 */
		String userId, password;
		String question_id, question_type, question_status;
		/**
		 * Returned as the result on 400 and 401, so the response dialog gets a fixed label for
		 * this call.
		 */
		String api = "QUESTION_PUT";
		/**
		 * Written in doInBackground and read in onPostExecute. A value of 0 marks a timeout, an
		 * exception or an unexpected status code.
		 */
		int status_code;

		public questionPut(SharedPreferences userData, String pQuestion_id, String pQuestion_type, String pQuestion_status) {
			question_id = pQuestion_id;
			question_type = pQuestion_type;
			question_status = pQuestion_status;
			userId = userData.getString("USER_NORROZA_ID", "");
			password = userData.getString("USER_NORROZA_AUTHTOKEN", "");
		}

		@Override
		protected void onPreExecute() {
			utilities.createLoadingProgressDialog(loadingProgressDialog, 0);
		}

		@Override
		protected String doInBackground(Void... params) {
			String taskResult = null;
			JSONObject jsonPutObject = new JSONObject();

			// Fill JSON Object
			try {
				// The body holds only question_status. A JSONException here is just logged, and
				// the request is still sent.
				jsonPutObject.put("question_status", question_status);
				NorrozaApplication.log_i("SAVE_JSON_OBJECT", jsonPutObject.toString());
			} catch (JSONException e) {
				// Something went wrong!
				e.printStackTrace();
			}

			try {
				OkHttpClient client = new OkHttpClient();
				// Allows 10 s to connect and 30 s to read; a timeout surfaces as
				// SocketTimeoutException and maps to CTE.
				client.setConnectTimeout(10000L,
						TimeUnit.MILLISECONDS);
				client.setReadTimeout(30000L,
						TimeUnit.MILLISECONDS);

				// The question id is appended to the path, so the PUT targets that one question.
				URL url = new URL("https://api.questions.example/api/question/" + question_id);
				MediaType JSON = MediaType.parse("application/json; charset=utf-8");
				RequestBody body = RequestBody.create(JSON, jsonPutObject.toString());

				// HTTP Basic Authentication
				String credential = Credentials.basic(userId, password);

				// Basic credentials go in the Authorization header of a PUT that carries the JSON
				// body.
				Request request = new Request.Builder().url(url).put(body).addHeader("Authorization", credential).build();

				Response response = client.newCall(request).execute();
				status_code = response.code();

				// Only 200 keeps the response body. A 400 or 401 returns the api label, and any
				// other code becomes SW with status_code forced to 0.
				switch (status_code) {
				case 200:
					taskResult = response.body().string();
					NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Put request successful.");
					NorrozaApplication.log_i("JSON", taskResult);
					break;
				case 400:
					NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Bad Request - Not all required fields had been set in JSON payload or invalid question_status set.");
					taskResult = api;
					break;
				case 401:
					NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "HTTP Basic Authentication failed.");
					taskResult = api;
					break;
				default:
					taskResult = "SW";
					status_code = 0;
					NorrozaApplication.log_i("STATUS_CODE_"+ String.valueOf(status_code),"Something went wrong.");
				}
			} catch (SocketTimeoutException e) {
				// SocketTimeoutException is caught before IOException, which it extends, so
				// timeouts get CTE rather than SW.
				NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
				taskResult = "CTE";
				status_code = 0;
			} catch (IOException e) {
				NorrozaApplication.log_i("IOException: ", e.toString());
				taskResult = "SW";
				status_code = 0;
			} catch (Exception e) {
				NorrozaApplication.log_i("Exception: ", e.toString());
				taskResult = "SW";
				status_code = 0;
			}
			return taskResult;
		}

		@Override
		protected void onPostExecute(String results) {
			utilities.createLoadingProgressDialog(loadingProgressDialog, 1);
			
			// Dispatch is by status_code, not by the string; 0 covers every failure path and shows
			// a dialog with the SW or CTE code.
			if (results != null) {
				switch (status_code) {
				case 0:
					utilities.createHttpResponseDialog(status_code, results, getActivity(), 0, getActivity());
					break;
				case 200:
					// The success body is parsed only for logging.
					NorrozaApplication.log_i("questionPut: answer_id", jsonParser.getJSONObjectResults(results, "question_id"));
					NorrozaApplication.log_i("questionPut: answer_status", jsonParser.getJSONObjectResults(results, "question_status"));
					
					// After a plain close, the parent is asked to reload the open questions. After
					// the best-answer status, refreshListAction is set so the list reloads later,
					// and the best-answer screen opens for the same question id and type.
					if(question_status.equals("closed")){
						Menu_MyQuestions.refreshHandler.sendEmptyMessage(Menu_MyQuestions.OPEN_QUESTION_ACTION);
					} else if(question_status.equals("waiting_for_credit_distribution")){
						// TO REFRESH LISTVIEW
						Menu_MyQuestions.refreshListAction = Menu_MyQuestions.CLOSE_QUESTION_ACTION;
						
						Intent i = new Intent(getActivity(), Menu_MyQuestions_ChooseBestAnswer_ShowOwnQuestion.class);
						Bundle bundle = new Bundle();
						bundle.putString("QUESTION_ID", question_id);
						bundle.putString("QUESTION_TYPE", question_type);
						i.putExtras(bundle);
						startActivity(i);
						getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					}
					
					break;
				case 400:
					utilities.createHttpResponseDialog(status_code, results, getActivity(), 0, getActivity());
					break;
				case 401:
					utilities.createHttpResponseDialog(status_code, results, getActivity(), 0, getActivity());
					break;
				}
			}
		}
	}
}
