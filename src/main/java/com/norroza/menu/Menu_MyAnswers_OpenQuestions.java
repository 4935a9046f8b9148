/*
 * Shows the user's open questions in a swipe-to-refresh list, fed from the shared
 * Menu_MyAnswers.openQuestionsList. Messages to the static getQuestionListHandler set the screen
 * state: 0 loads data, 1 shows the empty view, 2 stops the refresh spinner and 3 hides the empty
 * view. Loaded data is split into partitions, and only the first is bound at first. The scroll
 * listener appends the next partition each time the bottom is reached. A swipe asks Menu_MyAnswers
 * to reload through its refreshHandler, and a tapped row opens that question's own answer in a new
 * activity.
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

public class Menu_MyAnswers_OpenQuestions extends Fragment
{
    /**
     * Log tag passed to every NorrozaApplication.log_i call in this class except the item-click
     * log.
     */
    private final String TAG = "Menu_MyAnswers_OpenQuestions";

	private ListView questionListView;
	private LinearLayout emptyViewLinearLayout;
	private MenuMyAnswersListViewAdapter adapter;
	private SwipeRefreshLayout questionSwipeRefreshLayout;
	/**
	 * Set in onCreateView and used there to read the three refresh spinner colours.
	 */
	Resources getAppResources;

	/**
	 * Bundle key that carries mContent through onSaveInstanceState and back into onCreate.
	 */
	private static final String KEY_CONTENT = "TestFragment:Content";
	private String mContent = "???";

	/**
	 * Static so other classes can send it messages; it is replaced each time onCreateView runs.
	 */
	public static Handler getQuestionListHandler;
	
	protected Utilities utilities = new Utilities();
	// avoid scrolling to top on list when refreshing
    private int lastItemPosition = 0;
    private int lastItemPositionFromTop = 0;
    /**
     * Sublists built from Menu_MyAnswers.openQuestionsList by splitListToSubList with
     * partitionOpenQuestionsNb as the size argument.
     */
    List<List<HashMap<String, String>>> openQuestionsListPartitions;
    /**
     * Number of partitions, used as the upper bound when deciding whether another page can be
     * appended.
     */
    private int openQuestionsPartitions_count;
    /**
     * Index of the last partition appended; openQuestionsListFinal holds partitions 0 through this
     * index in order.
     */
    private int currentOpenQuestionsPartitions;
    public int partitionOpenQuestionsNb = 50;
    public ArrayList<HashMap<String, String>> openQuestionsListFinal;

    /**
     * Builds the fragment with mContent set to content repeated 20 times and joined by single
     * spaces; deleteCharAt drops the trailing space, so "a" gives 20 copies of "a" in 39
     * characters.
     */
    public static Menu_MyAnswers_OpenQuestions newInstance(String content)
	{
		Menu_MyAnswers_OpenQuestions fragment = new Menu_MyAnswers_OpenQuestions();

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

		// A saved value overrides whatever newInstance stored, so mContent survives recreation.
		if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
			mContent = savedInstanceState.getString(KEY_CONTENT);
		}
	}

	@SuppressLint("HandlerLeak")
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		View rootView = inflater.inflate(
				R.layout.activity_menu_my_answers_open_questions, container,
				false);

		// Must run before the colour scheme below, which reads colours through this field.
		getAppResources = getActivity().getApplicationContext().getResources();

		questionSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.menu_my_answers_open_questions_swipe_refresh_layout);
        questionSwipeRefreshLayout.setColorSchemeColors( 
                getAppResources.getColor(R.color.swipeRefreshProgress1),
                getAppResources.getColor(R.color.swipeRefreshProgress2),
                getAppResources.getColor(R.color.swipeRefreshProgress3));
		
		questionListView = (ListView)rootView.findViewById(R.id.menu_my_answers_open_questions_listview);
		
		emptyViewLinearLayout = (LinearLayout)rootView.findViewById(R.id.custom_no_items_messages_and_picture_view_main_linearlayout);
		TextView emptyViewTextView = (TextView)rootView.findViewById(R.id.custom_no_items_messages_and_picture_view_textview);
		emptyViewTextView.setText(getActivity().getApplicationContext().getResources().getString(R.string.no_active_questions_string));
	    
		// Hidden until the handler receives message 1.
		emptyViewLinearLayout.setVisibility(View.GONE);
	    
        questionListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Position and offset are recorded only once the list is at rest.
                if(scrollState==SCROLL_STATE_IDLE && view!=null)
                {
                    // The first visible row and its pixel offset are later passed to
                    // setSelectionFromTop to restore the scroll position after each rebind.
                    lastItemPosition = questionListView.getFirstVisiblePosition();
                    if(view.getChildAt(0) != null)
                        lastItemPositionFromTop = view.getChildAt(0).getTop();
                    else
                        lastItemPositionFromTop = 0;
                    
                    // True only when the final row of the current adapter is on screen, which is
                    // the trigger for paging.
                    if(view.getLastVisiblePosition()==view.getCount()-1)
                    {
                        if(Menu_MyAnswers.openQuestionsList!=null)
                        {
                            // Appends only while a later partition exists; with 3 partitions and
                            // current index 2, 2 < 2 fails and nothing more is added.
                            if(adapter!=null && Menu_MyAnswers.openQuestionsList.size()!=0 && currentOpenQuestionsPartitions<openQuestionsPartitions_count-1)
                            {
                                NorrozaApplication.log_i(TAG,"Add partition " + (currentOpenQuestionsPartitions+1));
                                // Add a new partition of items when scrolling down
                                for (int i = 0; i < openQuestionsListPartitions.get(currentOpenQuestionsPartitions+1).size(); i++)
                                {   
                                    openQuestionsListFinal.add(openQuestionsListPartitions.get(currentOpenQuestionsPartitions+1).get(i));
                                }
                                NorrozaApplication.log_i(TAG,"openQuestionsListFinal.size(): " + openQuestionsListFinal.size());
                                // A new adapter is bound rather than notified, so the saved
                                // position must be reapplied on the next line or the list jumps to
                                // the top.
                                adapter = new MenuMyAnswersListViewAdapter(getActivity(), openQuestionsListFinal);
                                questionListView.setAdapter(adapter);
                                questionListView.setSelectionFromTop(lastItemPosition, lastItemPositionFromTop);
                                // Advanced only after the append, so the same partition is never
                                // added twice.
                                currentOpenQuestionsPartitions = (currentOpenQuestionsPartitions+1);
                            }
                        }
                    }
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
        });
       
		questionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
			{
				// Nothing opens unless isConnectedToNetwork returns true.
				if(utilities.isConnectedToNetwork(getActivity(),(getActivity().findViewById(R.id.menu_my_answers_main_linearlayout)), true))
				{
					int position = pos;
					
					NorrozaApplication.log_i("POD: " + String.valueOf(position), adapter.getQuestionId(position));
					
					Intent intent = new Intent(getActivity(), Menu_MyAnswers_OpenQuestions_ShowOwnAnswer.class);
					Bundle bundle = new Bundle();
					// Id and type come from the adapter row at the tapped position and reach the
					// detail activity as the QUESTION_ID and QUESTION_TYPE extras.
					bundle.putString("QUESTION_ID", adapter.getQuestionId(position));
					bundle.putString("QUESTION_TYPE", adapter.getQuestionType(position));
					intent.putExtras(bundle);
					startActivity(intent);
					getActivity().overridePendingTransition (android.R.anim.fade_in, android.R.anim.fade_out);
				}
			}
		});
		
		questionSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
	        @Override
	        public void onRefresh()
	        {
	        	if(utilities.isConnectedToNetwork(getActivity(),(getActivity().findViewById(R.id.menu_my_answers_main_linearlayout)), true))
        		{
        			// The shared isRefresh flag blocks a second request while one is pending; this
        			// method sets it and never clears it.
        			if (!Menu_MyAnswers.isRefresh)
        			{
        				Menu_MyAnswers.isRefresh = true;
        				// Refresh data
        				Menu_MyAnswers.refreshHandler.sendEmptyMessage(Menu_MyAnswers.OPEN_ANSWER_ACTION);
    				}
        		}
	        	else
				{
					// Offline swipes stop the spinner at once; otherwise it keeps running until
					// message 2 arrives.
					questionSwipeRefreshLayout.setRefreshing(false);
				}        	
	        }
	    });
		
	    getQuestionListHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg1)
            {
                super.handleMessage(msg1);
   
                switch (msg1.what)
                {
	                case 0:
	                    emptyViewLinearLayout.setVisibility(View.GONE);
	                    NorrozaApplication.log_i(TAG, "HANDLER");
	                    // Each load restarts paging from the first partition, so partitions
	                    // appended earlier are dropped and the user must scroll again to reach
	                    // them.
	                    openQuestionsListPartitions = utilities.splitListToSubList(Menu_MyAnswers.openQuestionsList, partitionOpenQuestionsNb);
	                    openQuestionsPartitions_count = openQuestionsListPartitions.size();
	                    NorrozaApplication.log_i(TAG,"openQuestionsPartitions_count: " + openQuestionsPartitions_count);
	                    currentOpenQuestionsPartitions = 0;
	                    // Copied into a new list so later appends do not change partition 0
	                    // itself.
	                    openQuestionsListFinal   = new ArrayList<HashMap<String, String>>(openQuestionsListPartitions.get(0));
                        adapter = new MenuMyAnswersListViewAdapter(getActivity(), openQuestionsListFinal);
                        questionListView.setAdapter(adapter);
                        // Reapplies the last recorded scroll position so a refresh does not return
                        // the list to the top.
                        questionListView.setSelectionFromTop(lastItemPosition, lastItemPositionFromTop);
	                    break;
	
	                case 1:
	                    emptyViewLinearLayout.setVisibility(View.VISIBLE);
	                    // An existing adapter is notified and rebound, keeping its current data.
	                    if (adapter != null)
	                    {
	                        adapter.notifyDataSetChanged();
	                        questionListView.setAdapter(adapter);
	                        questionListView.setSelectionFromTop(lastItemPosition, lastItemPositionFromTop);
	                    }
	                    else
	                    {
		                    // With no adapter yet, the list is bound directly to the shared list
		                    // rather than to a partitioned copy.
		                    adapter = new MenuMyAnswersListViewAdapter(getActivity(), Menu_MyAnswers.openQuestionsList);
		                    questionListView.setAdapter(adapter);
		                    questionListView.setSelectionFromTop(lastItemPosition, lastItemPositionFromTop);
	                    }
	                    break;
	                    
	                case 2:
	                	// Ends the spinner started by a swipe.
	                	questionSwipeRefreshLayout.setRefreshing(false);
	                	break;
	                
	                case 3:
                		emptyViewLinearLayout.setVisibility(View.GONE);
	                	break;
	                
	                default:
	                    break;
                }
            }
        };

		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Stores mContent so onCreate can restore it when the fragment is recreated.
		outState.putString(KEY_CONTENT, mContent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Adds nothing beyond the superclass call.
		super.onConfigurationChanged(newConfig);
	}
}
