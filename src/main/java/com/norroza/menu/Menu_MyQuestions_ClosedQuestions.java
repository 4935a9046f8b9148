/*
 * Android support-library fragment that lists the user's closed questions with pull-to-refresh and
 * loads them in chunks. The static handler built in onCreateView receives messages 0 to 3: case 0
 * splits the shared Menu_MyQuestions.closedQuestionsList into partitions and shows the first one,
 * case 1 shows the empty view, and cases 2 and 3 stop the spinner or hide the empty view. When
 * scrolling stops at the bottom, the scroll listener appends the next partition, rebuilds the
 * adapter and restores the saved scroll position. Pulling to refresh asks
 * Menu_MyQuestions.refreshHandler to reload, and tapping a row opens one of two activities
 * depending on the question's status.
 */
package com.norroza.menu;

import android.annotation.SuppressLint;
import android.content.Context;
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
import com.norroza.custom.adapter.MenuMyQuestionsListViewAdapter;
import com.norroza.utilities.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Menu_MyQuestions_ClosedQuestions extends Fragment  
{
	/**
	 * Bundle key under which mContent is saved in onSaveInstanceState and read back in onCreate.
	 */
	private static final String KEY_CONTENT = "TestFragment:Content";
	private static String TAG = Menu_MyQuestions_ClosedQuestions.class.getSimpleName();

	/**
	 * Starts as "???" until newInstance sets it or onCreate restores it from saved state.
	 */
	private String mContent = "???";
	/**
	 * Filled in onCreateView from the application context and used for the refresh colours.
	 */
	Resources getAppResources;
	private SwipeRefreshLayout questionSwipeRefreshLayout;
	private ListView questionListView;
	private LinearLayout emptyViewLinearLayout;

	/**
	 * Stays null until the handler's case 0 or 1 runs, which is why the scroll listener checks it.
	 * It is replaced by a new instance each time a partition is appended.
	 */
	private MenuMyQuestionsListViewAdapter adapter;
	
	//CONTENT UTILITIES
	protected Utilities utilities = new Utilities();
	
	//Store sections of questions
	public ArrayList<HashMap<String, String>> closedQuestionsListFinal;
	/**
	 * Sublists produced by utilities.splitListToSubList with partitionClosedQuestionsNb as the
	 * chunk size, rebuilt on every case 0 message.
	 */
	List<List<HashMap<String, String>>> closedQuestionsListPartitions;
	
	//Control partitions
	private int currentClosedQuestionsPartitions;
	/**
	 * currentClosedQuestionsPartitions is the index of the last partition appended to
	 * closedQuestionsListFinal. With 3 partitions it goes 0, 1, 2 and stops when it reaches
	 * count-1 = 2.
	 */
	private int closedQuestionsPartitions_count;
	
	//Store last position
	private int lastItemPosition = 0;
	/**
	 * Saved when scrolling goes idle and reapplied after every setAdapter call, because setting an
	 * adapter sends the list back to its top.
	 */
	private int lastItemPositionFromTop = 0;
	
	private LinearLayout actionNeededInfoLinearLayout;
	/**
	 * Header row kept at list position 0, so click positions are shifted by one relative to
	 * adapter indexes.
	 */
	private View actionNeededHeader;
	
	//MAIN PARAMETER
	public int partitionClosedQuestionsNb = 50;
	
	/**
	 * Static so other classes can post messages to it. Each onCreateView replaces it with a
	 * handler bound to the newest views, so messages only reach a fragment whose view has been
	 * created.
	 */
	public static Handler getQuestionListHandler;

	/**
	 * Repeats content 20 times with a space after each copy, then deleteCharAt drops the final
	 * space. For "ab" the result is "ab ab … ab", 20 copies and 59 characters.
	 */
	public static Menu_MyQuestions_ClosedQuestions newInstance(String content) 
	{
		Menu_MyQuestions_ClosedQuestions fragment = new Menu_MyQuestions_ClosedQuestions();
		StringBuilder builder = new StringBuilder();
	    for (int i = 0; i < 20; i++)
	    {
	    	builder.append(content).append(" ");
	    }
	    
	    builder.deleteCharAt(builder.length() - 1);
	    fragment.mContent = builder.toString();

		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// The saved value is used only when the key is present; otherwise the value from
		// newInstance or the default is kept.
		if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) 
		{
			mContent = savedInstanceState.getString(KEY_CONTENT);
		}
	}
	
	@SuppressLint("HandlerLeak")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		final View rootView = inflater.inflate(R.layout.activity_menu_my_questions_closed_questions, container, false);
		
		getAppResources = this.getActivity().getApplicationContext().getResources();
		
		//SWIPE REFRESH LAYOUT
		questionSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.menu_my_questions_closed_questions_swipe_refresh_layout);
		// Three colours that the refresh spinner cycles through.
		questionSwipeRefreshLayout.setColorSchemeColors(getAppResources.getColor(R.color.swipeRefreshProgress1), getAppResources.getColor(R.color.swipeRefreshProgress2), getAppResources.getColor(R.color.swipeRefreshProgress3));
		
		//LISTVIEW
		questionListView = (ListView) rootView.findViewById(R.id.menu_my_questions_closed_questions_listview);
		
		//EMPTY VIEW FOR ALL QUESTIONS
		//CUSTOM NO ITEMS INCLUDE
		emptyViewLinearLayout = (LinearLayout) rootView.findViewById(R.id.custom_no_items_messages_and_picture_view_main_linearlayout);
		TextView noItemMessageTextView = (TextView) rootView.findViewById(R.id.custom_no_items_messages_and_picture_view_textview);
		noItemMessageTextView.setText(this.getActivity().getApplicationContext().getResources().getString(R.string.no_closed_questions_string));
		// The empty view stays hidden until the handler receives message 1.
		emptyViewLinearLayout.setVisibility(View.GONE);
		
		//ACTION NEEDED HEADER
		//LayoutInflater to add the header to the list
		final LayoutInflater layoutInflater = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with a null parent because the ListView attaches it itself as a header.
		actionNeededHeader = layoutInflater.inflate(R.layout.custom_closed_question_action_needed_listview_header_layout, null);
		actionNeededInfoLinearLayout = (LinearLayout) actionNeededHeader.findViewById(R.id.custom_closed_question_action_needed_info_linearlayout);
		
		//ADD HEADERS TO THE LIST
		questionListView.addHeaderView(actionNeededHeader);
				
		//LISTVIEW SCROLL LISTENER
		questionListView.setOnScrollListener(new AbsListView.OnScrollListener() 
		{
		    @Override
		    public void onScrollStateChanged(AbsListView absListView, int scrollState)
		    {
		        // Work is done only when scrolling stops, so at most one partition is appended per
		        // stop instead of one per onScroll callback.
		        if (scrollState == SCROLL_STATE_IDLE) 
		        {
		            if (absListView != null)
		            {
		            	//STORE LAST POSITION
		            	lastItemPosition = questionListView.getFirstVisiblePosition();
		            	
		                // getChildAt(0) is null when no rows are laid out; the offset then falls
		                // back to 0.
		                if (absListView.getChildAt(0) != null)
		                {
		                	lastItemPositionFromTop = absListView.getChildAt(0).getTop();
		                }
		                else
		                {
		                	lastItemPositionFromTop = 0;
		                }
		                
		        		//detect when the last item of the list is displayed on the screen
		        		if(absListView.getLastVisiblePosition() == (absListView.getCount()-1)) 
			    		{
			    			// Nothing is appended before a list has been loaded, meaning the
			    			// adapter exists and the shared list is non-empty.
			    			if(adapter != null && Menu_MyQuestions.closedQuestionsList != null && Menu_MyQuestions.closedQuestionsList.size() != 0)
			    			{
			    				//ADD NEW PARTITION
		    					if(currentClosedQuestionsPartitions < closedQuestionsPartitions_count-1)
		    					{
		    						NorrozaApplication.log_i(TAG, "Add partition "+(currentClosedQuestionsPartitions+1));
		    						// Copies every entry of the next partition onto the end of
		    						// closedQuestionsListFinal, which the new adapter below then
		    						// shows.
		    						for(int i = 0 ; i < closedQuestionsListPartitions.get(currentClosedQuestionsPartitions+1).size(); i++)
		    						{
		    							closedQuestionsListFinal.add(closedQuestionsListPartitions.get(currentClosedQuestionsPartitions+1).get(i));
		    						}
		    						
		    						NorrozaApplication.log_i(TAG, "closedQuestionsListFinal.size(): "+closedQuestionsListFinal.size());
		    						
		    						//SWAP PARTITION LISTS
		    						adapter = new MenuMyQuestionsListViewAdapter(getActivity(), closedQuestionsListFinal);
		    						
		    						//Add adapter is useful to add the new partition to the listview
		    						questionListView.setAdapter(adapter);

		    				    	//SET LAST ITEM POSITION
		    				    	questionListView.setSelectionFromTop(lastItemPosition, lastItemPositionFromTop);
		    						
		    				    	// Advanced only after a successful append, so the next idle
		    				    	// stop at the bottom takes the partition after it.
		    				    	currentClosedQuestionsPartitions++;
		    					}
			    			}
			    		}
		            }
		        }
		        //END OF SCROLL STATE IDLE (IS NOT SCROLLING)
		    }
		
		    @Override
		    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		    {
		    }
		
		}
		);
		
		//LISTVIEW ITEM CLICK
		questionListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// Taps are ignored when utilities.isConnectedToNetwork returns false.
				if(utilities.isConnectedToNetwork(getActivity(), getActivity().findViewById(R.id.menu_my_questions_main_linearlayout), true))
				{
					//Subtract header position
					position = position-1;
					
					//Header row has no question
					if(position < 0)
					{
						return;
					}
					
					NorrozaApplication.log_i("POD: "+String.valueOf(position), adapter.getQuestionId(position));
					
					//WAITING FOR BEST ANSWER CHOICE
					if(adapter.getQuestionStatus(position).equals("waiting_for_credit_distribution"))
					{
						Intent intent = new Intent(getActivity(), Menu_MyQuestions_ChooseBestAnswer_ShowOwnQuestion.class);
						Bundle bundle = new Bundle();
						bundle.putString("QUESTION_ID", adapter.getQuestionId(position));
						bundle.putString("QUESTION_TYPE", adapter.getQuestionType(position));
						intent.putExtras(bundle);
						startActivityForResult(intent, 0);
						getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					}
					//CLOSED QUESTION
					else if(adapter.getQuestionStatus(position).equals("closed"))
					{
						Intent intent = new Intent(getActivity(), Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion.class);
						Bundle bundle = new Bundle();
						bundle.putString("QUESTION_ID", adapter.getQuestionId(position));
						bundle.putString("QUESTION_TYPE", adapter.getQuestionType(position));
						intent.putExtras(bundle);
						startActivityForResult(intent, 0);
						getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					}
				}
			}
	    });
		
		
		questionSwipeRefreshLayout.setOnRefreshListener
			( 
				new SwipeRefreshLayout.OnRefreshListener() 
				{
	                @Override
	                public void onRefresh() 
	                {
	                	if(utilities.isConnectedToNetwork(getActivity(), getActivity().findViewById(R.id.menu_my_questions_main_linearlayout), true))
	    		    	{
	                		// The shared isRefresh flag is set before sending, so extra pulls
	                		// while it is true send no second CLOSE_QUESTION_ACTION request.
	                		if(!Menu_MyQuestions.isRefresh)
	                		{
	                			Menu_MyQuestions.isRefresh = true;
	                			Menu_MyQuestions.refreshHandler.sendEmptyMessage(Menu_MyQuestions.CLOSE_QUESTION_ACTION);
	                		}
	    		    	}
	    		    	else
	    				{
	    		    		//REMOVE SWIPE REFRESH PROGRESS ICON
	    		    		questionSwipeRefreshLayout.setRefreshing(false);
	    				}
	                }
	             }
			)
		;
		
		/*
		 * HANDLERS
		 */
		//MAIN GET QUESTION LIST HANDLER (ALL QUESTIONS) DEFINED STATICALLY
		getQuestionListHandler = new Handler() 
		{
			@Override
			public void handleMessage(Message message) 
			{
				super.handleMessage(message);
				
				switch (message.what)
				{
					//LOAD QUESTION LIST
					case 0:
					{
						NorrozaApplication.log_i(TAG, "HANDLER");
						
						//HIDE EMPTY VIEW
						emptyViewLinearLayout.setVisibility(View.GONE);
						
						// Partitions are rebuilt from scratch each time, and the paging index is
						// reset just below. get(0) further down needs the split to produce at
						// least one partition.
						closedQuestionsListPartitions = utilities.splitListToSubList(Menu_MyQuestions.closedQuestionsList, partitionClosedQuestionsNb);
						closedQuestionsPartitions_count = closedQuestionsListPartitions.size();
						NorrozaApplication.log_i(TAG, "closedQuestionsPartitions_count: "+closedQuestionsPartitions_count);
						
						//LAST POSITION IS DEFINED IN THE LISTVIEW SCROLL STATE IDLE
						
						currentClosedQuestionsPartitions = 0;

						// A new ArrayList copy of the first partition, so later appends grow this
						// list and leave the partition itself unchanged.
						closedQuestionsListFinal = new ArrayList<>(closedQuestionsListPartitions.get(0));
						
						adapter = new MenuMyQuestionsListViewAdapter(getActivity(), closedQuestionsListFinal);

						//SHOW ACTION NEEDED HEADER ONLY IF THERE IS A NEW PENDING CHOOSE BEST ANSWER
						if(Menu_MyQuestions.isNewChooseBestAnswer)
						{
							actionNeededInfoLinearLayout.setVisibility(View.VISIBLE);
						}
						else
						{
							actionNeededInfoLinearLayout.setVisibility(View.GONE);
						}
						
						questionListView.setAdapter(adapter);
						
				    	//SET LAST ITEM POSITION
				    	questionListView.setSelectionFromTop(lastItemPosition, lastItemPositionFromTop);

						adapter.notifyDataSetChanged();
				    	
					}
					break;
					
					// Shows the empty view. An existing adapter is reattached; otherwise a new one
					// is built directly over the whole shared closedQuestionsList, with no
					// partitioning.
					case 1:
					{
						//SHOW EMPTY VIEW
						emptyViewLinearLayout.setVisibility(View.VISIBLE);
						
						if(adapter != null)
						{
							questionListView.setAdapter(adapter);
							
					    	//SET LAST ITEM POSITION
					    	questionListView.setSelectionFromTop(lastItemPosition, lastItemPositionFromTop);

							adapter.notifyDataSetChanged();
						}
						else
						{
							adapter = new MenuMyQuestionsListViewAdapter(getActivity(), Menu_MyQuestions.closedQuestionsList);
							
							//SHOW ACTION NEEDED HEADER ONLY IF THERE IS A NEW PENDING CHOOSE BEST ANSWER
							if(Menu_MyQuestions.isNewChooseBestAnswer)
							{
								actionNeededInfoLinearLayout.setVisibility(View.VISIBLE);
							}
							else
							{
								actionNeededInfoLinearLayout.setVisibility(View.GONE);
							}
							
							questionListView.setAdapter(adapter);
							
					    	//SET LAST ITEM POSITION
					    	questionListView.setSelectionFromTop(lastItemPosition, lastItemPositionFromTop);

							adapter.notifyDataSetChanged();
						}
					}
					break;
					
					// Stops the refresh spinner that was started by the pull gesture.
					case 2:
					{
						//REMOVE SWIPE REFRESH PROGRESS ICON
						questionSwipeRefreshLayout.setRefreshing(false);
					}
					break;
					
					//HIDE EMPTY VIEW
					case 3:
					{
						emptyViewLinearLayout.setVisibility(View.GONE);
					}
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
		// Pairs with the restore in onCreate so mContent survives recreation.
		outState.putString(KEY_CONTENT, mContent);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		// Adds nothing beyond the superclass behaviour.
		super.onConfigurationChanged(newConfig);
	}
}
