/*
 * Shows the user's closed questions as a list that grows one page at a time, drawing its rows from
 * the static Menu_MyAnswers.closedQuestionsList. The parent screen drives the display through the
 * static getQuestionListHandler: message 0 splits the list into pages of
 * partitionClosedQuestionsNb rows and shows the first, 1 shows the empty view, 2 stops the refresh
 * spinner and 3 hides the empty view. Each time scrolling stops at the last row, the next page is
 * appended. Pull-to-refresh asks the parent's refreshHandler to reload, and tapping a row opens
 * the answer screen for that question.
 */
package com.norroza.menu;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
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

import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.custom.adapter.MenuMyAnswersListViewAdapter;
import com.norroza.utilities.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Menu_MyAnswers_ClosedQuestions extends Fragment {

	private final String TAG = "Menu_MyAnswers_ClosedQuestions";
	
	private static final String KEY_CONTENT = "TestFragment:Content";
	
	/**
	 * Saved under KEY_CONTENT in onSaveInstanceState and read back in onCreate, so it survives the
	 * fragment being recreated.
	 */
	private String mContent = "???";
	
	private ListView questionListView;
	
	private SwipeRefreshLayout questionSwipeRefreshLayout;
	
	private LinearLayout emptyViewLinearLayout;
	
	protected Utilities utilities = new Utilities();
	
	private MenuMyAnswersListViewAdapter adapter;
	
	/**
	 * Static and reassigned by every onCreateView, so it always refers to the widgets of the most
	 * recently created view, and it is null until the first view exists.
	 */
	public static Handler getQuestionListHandler;
	
	Resources getAppResources;
	
	/**
	 * First visible adapter position, saved whenever scrolling stops and reapplied after every
	 * setAdapter, because a new adapter resets the list to the top.
	 */
	private int lastItemPosition = 0;
	
	/**
	 * Pixel offset of the first visible row's top edge, paired with lastItemPosition for
	 * setSelectionFromTop.
	 */
	private int lastItemPositionFromTop = 0;
	
	/**
	 * Page size passed to splitListToSubList.
	 */
	public int partitionClosedQuestionsNb = 50;
	
	/**
	 * Index of the last page appended to closedQuestionsListFinal; reset to 0 by handler message
	 * 0.
	 */
	private int currentClosedQuestionsPartitions;
	
	private int closedQuestionsPartitions_count;
	
	List<List<HashMap<String, String>>> closedQuestionsListPartitions;
	
	/**
	 * Rows currently backing the adapter; starts as a copy of page 0 and grows by one page per
	 * load.
	 */
	public  ArrayList<HashMap<String, String>> closedQuestionsListFinal;
 
    /**
     * Repeats content 20 times with single spaces, then deleteCharAt drops the trailing space,
     * e.g. "a" becomes twenty "a"s joined by spaces, 39 characters in all.
     */
    public static Menu_MyAnswers_ClosedQuestions newInstance(String content) {
    	Menu_MyAnswers_ClosedQuestions fragment = new Menu_MyAnswers_ClosedQuestions();
        
    	StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            builder.append(content).append(" ");
        }
        builder.deleteCharAt(builder.length() - 1);
        fragment.mContent = builder.toString();
        
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The key is checked first so a bundle without it keeps the default value.
        if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
            mContent = savedInstanceState.getString(KEY_CONTENT);
        }
    }
    
    @SuppressLint("HandlerLeak")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        
        View view = inflater.inflate(R.layout.activity_menu_my_answers_closed_questions, container, false);
        
        getAppResources = getActivity().getApplicationContext().getResources();
        
		questionSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.menu_my_questions_closed_questions_swipe_refresh_layout);
		questionSwipeRefreshLayout.setColorSchemeColors(getAppResources.getColor(R.color.swipeRefreshProgress1),
														getAppResources.getColor(R.color.swipeRefreshProgress2),
														getAppResources.getColor(R.color.swipeRefreshProgress3)
														);
		questionListView = (ListView) view.findViewById(R.id.menu_my_questions_closed_questions_listview);
       
		emptyViewLinearLayout = (LinearLayout) view.findViewById(R.id.custom_no_items_messages_and_picture_view_main_linearlayout);
		
        TextView noMessagesTextView = (TextView) view.findViewById(R.id.custom_no_items_messages_and_picture_view_textview);
        noMessagesTextView.setText(getActivity().getApplicationContext().getResources().getString(R.string.no_closed_questions_string));
        
        // Stays hidden until the handler receives message 1.
        emptyViewLinearLayout.setVisibility(View.GONE);
        
        questionListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Acts only when scrolling comes to rest, so a page is added at most once per
                // gesture, not on every scroll frame.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                	
                	if (view != null) {
                		
                		 /**
                         * Save current position info
                         */
                        lastItemPosition = questionListView.getFirstVisiblePosition();
                        // With no children yet (an empty list) there is no top row to measure, so
                        // the offset falls back to 0.
                        if (view.getChildAt(0) != null) {
                        	lastItemPositionFromTop = view.getChildAt(0).getTop();
                        }
                        else {
							lastItemPositionFromTop = 0;
						}
                        
                        
                        // Loads only when the last row is visible, an adapter exists, the source
                        // list has items and a further page remains. With 120 questions the pages
                        // hold 50, 50 and 20 rows (count 3), so loads happen from page 0 and page
                        // 1, stopping at 120 rows.
                        if(view.getLastVisiblePosition() == view.getCount() - 1 && adapter != null 
                        		&& Menu_MyAnswers.closedQuestionsList != null && Menu_MyAnswers.closedQuestionsList.size() != 0
                        		&& currentClosedQuestionsPartitions < closedQuestionsPartitions_count - 1) {
                        	
                            NorrozaApplication.log_i(TAG, "Add partition " + (currentClosedQuestionsPartitions + 1));
                            int i;
                            for (i = 0; i < closedQuestionsListPartitions.get(currentClosedQuestionsPartitions + 1).size(); i++) {
                            	closedQuestionsListFinal.add(closedQuestionsListPartitions.get(currentClosedQuestionsPartitions + 1).get(i));
							}
                            NorrozaApplication.log_i(TAG, "closedQuestionsListFinal.size(): " +closedQuestionsListFinal.size());
                            // The whole adapter is replaced rather than notified, so the saved
                            // position is restored right after.
                            adapter = new MenuMyAnswersListViewAdapter(getActivity(), closedQuestionsListFinal);
                            questionListView.setAdapter(adapter);
                            questionListView.setSelectionFromTop(lastItemPosition, lastItemPositionFromTop);
                            // Advanced only after the append, so the next check looks at the
                            // following page.
                            currentClosedQuestionsPartitions++;
                        }
                        
                	}
                	
                }
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
			}
		});
        
        questionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pod, long id) {
				// The row opens only when the utility reports a connection; it is given the
				// parent's root layout to work with.
				if (utilities.isConnectedToNetwork(getActivity(), 
						getActivity().findViewById(R.id.menu_my_answers_main_linearlayout), true)) {
					
					NorrozaApplication.log_i("POD: " + String.valueOf(pod), adapter.getQuestionId(pod));
					
					Intent intent = new Intent(getActivity(), Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer.class);
					Bundle bundle = new Bundle();
					// pod is the tapped position, used to read the question's id and type from the
					// adapter into the extras.
					bundle.putString("QUESTION_ID", adapter.getQuestionId(pod));
					bundle.putString("QUESTION_TYPE", adapter.getQuestionType(pod));
					intent.putExtras(bundle);
					startActivity(intent);
					getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					
				}
						
			}
		});
		
        questionSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				if (utilities.isConnectedToNetwork(getActivity(), 
						getActivity().findViewById(R.id.menu_my_answers_main_linearlayout), true)) {
					
					// The shared isRefresh flag is set before sending, so repeated pulls send only
					// one request while it stays true.
					if (!Menu_MyAnswers.isRefresh) {
						Menu_MyAnswers.isRefresh = true;
						Menu_MyAnswers.refreshHandler.sendEmptyMessage(Menu_MyAnswers.CLOSE_ANSWER_ACTION);
					}
					
				}
				else {
					// Without a connection no reload is requested, so the spinner is stopped at
					// once.
					questionSwipeRefreshLayout.setRefreshing(false);
				}
				
			}
		});
        
        getQuestionListHandler = new Handler() {
        	
        	@Override
        	public void handleMessage(Message msg) {
        		super.handleMessage(msg);
        		
        		switch (msg.what) {
				case 0:
					NorrozaApplication.log_i(TAG, "HANDLER");
					emptyViewLinearLayout.setVisibility(View.GONE);
					
					// Re-splits the full list and starts again from page 0, so pages appended
					// earlier are no longer shown.
					closedQuestionsListPartitions = utilities.splitListToSubList(Menu_MyAnswers.closedQuestionsList, partitionClosedQuestionsNb);
					closedQuestionsPartitions_count = closedQuestionsListPartitions.size();
					
					NorrozaApplication.log_i(TAG, "closedQuestionsPartitions_count: " + closedQuestionsPartitions_count);
					
					currentClosedQuestionsPartitions = 0;
					
					// Copies page 0 into a new list, so later appends add to the copy and leave
					// the partitions as they are; this requires at least one partition.
					closedQuestionsListFinal = new ArrayList<HashMap<String,String>>(closedQuestionsListPartitions.get(0));
					
					adapter = new MenuMyAnswersListViewAdapter(getActivity(),
								closedQuestionsListFinal
							);
					
					/**
					 * Display ListView
					 */
					questionListView.setAdapter(adapter);
					
					// Reapplies the last saved scroll position to the fresh list.
					questionListView.setSelectionFromTop(lastItemPosition, lastItemPositionFromTop);
					break;
					
				case 1:
					// Shows the empty view but still sets an adapter, reusing the existing one or,
					// if none exists yet, building one directly over the whole
					// closedQuestionsList.
					emptyViewLinearLayout.setVisibility(View.VISIBLE);
					
					if (adapter != null) {
						questionListView.setAdapter(adapter);
						questionListView.setSelectionFromTop(lastItemPosition, lastItemPositionFromTop);
					}
					else {
						adapter = new MenuMyAnswersListViewAdapter(getActivity(),
								Menu_MyAnswers.closedQuestionsList
							);
						questionListView.setAdapter(adapter);
						questionListView.setSelectionFromTop(lastItemPosition, lastItemPositionFromTop);
					}
					
					break;
					
				case 2:
					// Sent when the parent's reload has finished, ending the pull-to-refresh
					// animation.
					questionSwipeRefreshLayout.setRefreshing(false);
					break;

				case 3:
					emptyViewLinearLayout.setVisibility(View.GONE);
					break;
					
				default:
					break;
				}
        		
        	};
        };
       
        return view;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate.
        outState.putString(KEY_CONTENT, mContent);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only defers to the superclass; the fragment keeps its views and state as they are.
        super.onConfigurationChanged(newConfig);
    }
}
