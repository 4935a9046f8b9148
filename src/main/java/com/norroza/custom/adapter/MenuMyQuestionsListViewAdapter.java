package com.norroza.custom.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norroza.R;
import com.norroza.utilities.Utilities;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Binds each question map in data to one row of custom_my_questions_list. getItem and getItemId
 * both return the position itself.
 */
public class MenuMyQuestionsListViewAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<HashMap<String, String>> data;
	
	private Utilities utilities = new Utilities();
	
	/**
	 * Badge size in pixels, read once from resources. It is the badge height and also the base
	 * width that longer counts add to.
	 */
	private int unreadAnswersRelativeLayoutSize;
	
	public MenuMyQuestionsListViewAdapter(Activity activity, ArrayList<HashMap<String, String>> data) {

		this.activity = activity;
		this.data = data;
		unreadAnswersRelativeLayoutSize = this.activity.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.menuMyquestionListUnreadRelativeLayoutHeight);
		
	}

	@Override
	public int getCount() {
		return data.size();	
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.activity
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.custom_my_questions_list,
					null);

			holder = new ViewHolder();
			holder.mainRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.custom_my_questions_list_main_relativeLayout);
			holder.textTextView = (TextView) convertView.findViewById(R.id.custom_my_questions_list_question_text_textview);
			holder.unReadAnswersRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.custom_my_questions_list_unread_answer_relativelayout);
			holder.unReadAnswersTextView = (TextView) convertView.findViewById(R.id.custom_my_questions_list_unread_answer_textview);
			holder.totalAnswersTextView = (TextView) convertView.findViewById(R.id.custom_my_questions_list_question_total_answers_textview);
			holder.informationTextView = (TextView) convertView.findViewById(R.id.custom_my_questions_list_question_information_textview);
			holder.picImageView = (ImageView) convertView.findViewById(R.id.custom_my_questions_list_question_pic_imageview);
			holder.audioImageView = (ImageView) convertView.findViewById(R.id.custom_my_questions_list_question_audio_imageview);
			holder.upvoteTextView = (TextView) convertView.findViewById(R.id.custom_my_questions_list_question_upvote_textview);
			holder.downvoteTextView = (TextView) convertView.findViewById(R.id.custom_my_questions_list_question_downvote_textview);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A field counts as missing when it is null, empty or the literal text "null". A missing
		// text field empties the view's text.
		if (data.get(position).get("QUESTION_TEXT") != null
				&& !(data.get(position).get("QUESTION_TEXT").equals(""))
				&& !data.get(position).get("QUESTION_TEXT").equals("null")) {
			holder.textTextView.setText(data.get(position).get("QUESTION_TEXT"));
		} else {
			holder.textTextView.setText("");
		}
		
		if (data.get(position).get("QUESTION_UNREAD_ANSWERS") != null
				&& !(data.get(position).get("QUESTION_UNREAD_ANSWERS")
						.equals(""))
				&& !data.get(position).get("QUESTION_UNREAD_ANSWERS")
						.equals("null")) {

			// The count must be a decimal integer string, or parseInt throws
			// NumberFormatException.
			if (Integer.parseInt(data.get(position).get("QUESTION_UNREAD_ANSWERS")) > 0) {
				holder.unReadAnswersTextView.setText(data.get(position).get("QUESTION_UNREAD_ANSWERS"));
				// Only counts of three or four characters resize the badge. One or two characters
				// keep its current size.
				if (data.get(position).get("QUESTION_UNREAD_ANSWERS").length() > 1 && data.get(position).get("QUESTION_UNREAD_ANSWERS").length() != 2) {
					if (data.get(position).get("QUESTION_UNREAD_ANSWERS").length() == 3) {
						// Three digits make the badge one and a half sizes wide, using integer
						// division: size 40 gives 60 by 40, size 41 gives 61 by 41.
						// LinearLayout.LayoutParams assumes the badge's parent is a LinearLayout.
						holder.unReadAnswersRelativeLayout.setLayoutParams(new LinearLayout.LayoutParams(unreadAnswersRelativeLayoutSize+(unreadAnswersRelativeLayoutSize/2), unreadAnswersRelativeLayoutSize));
					} else if (data.get(position).get("QUESTION_UNREAD_ANSWERS").length() == 4) {
						// Four digits show only the first digit plus "...", so "1234" becomes
						// "1...". The width adds two halves, so size 41 gives 41+20+20 = 81 by 41.
						holder.unReadAnswersTextView.setText(data.get(position).get("QUESTION_UNREAD_ANSWERS").substring(0, 1)+"...");
						holder.unReadAnswersRelativeLayout.setLayoutParams(new LinearLayout.LayoutParams(unreadAnswersRelativeLayoutSize+(unreadAnswersRelativeLayoutSize/2)+(unreadAnswersRelativeLayoutSize/2), unreadAnswersRelativeLayoutSize));
					}
				}
				holder.unReadAnswersRelativeLayout.setVisibility(View.VISIBLE);
			} else if (Integer.parseInt(data.get(position).get("QUESTION_UNREAD_ANSWERS")) == 0) {
				holder.unReadAnswersTextView.setText("0");
				// INVISIBLE rather than GONE keeps the badge's space, so rows with and without
				// unread answers line up.
				holder.unReadAnswersRelativeLayout.setVisibility(View.INVISIBLE);
			}
		}
		
		if (data.get(position).get("QUESTION_ANSWERS") != null
				&& !(data.get(position).get("QUESTION_ANSWERS").equals(""))
				&& !data.get(position).get("QUESTION_ANSWERS").equals("null")) {
			// Exactly 1 uses the singular string. Every other count, including 0, uses the plural
			// one.
			if (Integer.parseInt(data.get(position).get("QUESTION_ANSWERS")) == 1) {
				holder.totalAnswersTextView.setText(this.activity.getApplicationContext().getResources().getString(R.string.count_answer_string, data.get(position).get("QUESTION_ANSWERS")));
			} else {
				holder.totalAnswersTextView.setText(this.activity.getApplicationContext().getResources().getString(R.string.count_answers_string, data.get(position).get("QUESTION_ANSWERS")));
			}
		}
		
		if (data.get(position).get("QUESTION_TIME_STAMP") != null
				&& !(data.get(position).get("QUESTION_TIME_STAMP").equals(""))
				&& !data.get(position).get("QUESTION_TIME_STAMP").equals("null")) {
			// The time stamp must parse as a long. Turning it into text is left to Utilities.
			holder.informationTextView.setText(utilities.generateMyQuestionListPosted(this.activity, Long.parseLong(data.get(position).get("QUESTION_TIME_STAMP"))));
		}
		
		if (data.get(position).get("QUESTION_PIC") != null
				&& !(data.get(position).get("QUESTION_PIC").equals(""))
				&& !data.get(position).get("QUESTION_PIC").equals("null")) {
			holder.picImageView.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the icon's space, so the other row views do not move when a picture
			// is absent.
			holder.picImageView.setVisibility(View.INVISIBLE);
		}
		
		if (data.get(position).get("QUESTION_AUDIO") != null
				&& !(data.get(position).get("QUESTION_AUDIO").equals(""))
				&& !data.get(position).get("QUESTION_AUDIO").equals("null")) {
			holder.audioImageView.setVisibility(View.VISIBLE);
		} else {
			// Same rule as the picture icon, for audio.
			holder.audioImageView.setVisibility(View.INVISIBLE);
		}
		
		// Only these two statuses change the background. Any other status leaves the background as
		// it was.
		if(data.get(position).get("QUESTION_STATUS").equals("waiting_for_credit_distribution")) {
			holder.mainRelativeLayout.setBackgroundResource(R.drawable.custom_item_normal_bg);
		} else if (data.get(position).get("QUESTION_STATUS").equals("closed")) {
			holder.mainRelativeLayout.setBackgroundColor(this.activity.getResources().getColor(R.color.item_gray_color));
		} 
		
		if (data.get(position).get("UPVOTES") != null && !(data.get(position).get("UPVOTES").equals("")) && !data.get(position).get("UPVOTES").equals("null")) {
			holder.upvoteTextView.setText(data.get(position).get("UPVOTES"));
        }
        
        if (data.get(position).get("DOWNVOTES") != null && !(data.get(position).get("DOWNVOTES").equals("")) && !data.get(position).get("DOWNVOTES").equals("null")) {
        	holder.downvoteTextView.setText(data.get(position).get("DOWNVOTES"));
        }
		
		return convertView;
		
	}
	
	/**
	 * These accessors return the raw map value, which is null when the key is absent and may be
	 * the text "null".
	 */
	public String getQuestionId(int position) {
    	return data.get(position).get("QUESTION_ID");
	}
	
	public String getQuestionType(int position) {
    	return data.get(position).get("QUESTION_TYPE");
	}
	
	public String getQuestionStatus(int position) {
    	return data.get(position).get("QUESTION_STATUS");
	}
	
	public String getQuestionText(int position) {
    	return data.get(position).get("QUESTION_TEXT");
	}
	
	public String getQuestionTimeStamp(int position) {
    	return data.get(position).get("QUESTION_TIME_STAMP");
	}
	
	public String getQuestionAnswers(int position) {
    	return data.get(position).get("QUESTION_ANSWERS");
	}
	
	public String getQuestionUnReadAnswers(int position) {
    	return data.get(position).get("QUESTION_UNREAD_ANSWERS");
	}
	
	public String getQuestionPic(int position) {
    	return data.get(position).get("QUESTION_PIC");
	}
	
	public String getQuestionAudio(int position) {
    	return data.get(position).get("QUESTION_AUDIO");
	}
	
	/**
	 * Holds the child views found once per inflated row.
	 */
	private class ViewHolder {
		RelativeLayout mainRelativeLayout;
		TextView textTextView;
		RelativeLayout unReadAnswersRelativeLayout;
		TextView unReadAnswersTextView;
		TextView totalAnswersTextView;
		TextView informationTextView;
		ImageView picImageView;
		ImageView audioImageView;
		TextView upvoteTextView;
		TextView downvoteTextView;
	}
	
}
