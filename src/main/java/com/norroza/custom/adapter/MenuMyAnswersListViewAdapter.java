package com.norroza.custom.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norroza.BrowseUserProfile;
import com.norroza.R;
import com.norroza.utilities.Utilities;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class used as view adapter for custom_my_answers_list.xml
 */
public class MenuMyAnswersListViewAdapter extends BaseAdapter {
    private Activity activity;
    private ArrayList<HashMap<String, String>> data;

    /**
     * Unlike the message adapter, this one creates its own Utilities instance instead of receiving
     * one.
     */
    private Utilities utilities = new Utilities();

    /**
     * countriesName and countriesCode are parallel arrays: the name at index i belongs to the
     * two-letter code at index i.
     */
    private String[] countriesName;
    private String[] countriesCode;

    private class ViewHolder {
        ImageView askerPicImageView;
        TextView askerNameTextView;
        ImageView askerCountryFlagImageView;
        TextView askerCountryTextView;

        TextView questionTextTextView;

        LinearLayout questionPicAndAudioLinearLayout;
        ImageView questionPicImageView;
        ImageView questionAudioImageView;

        TextView information_1TextView;
        TextView information_2TextView;
    }

    /**
     * Constructor of the class
     */
    public MenuMyAnswersListViewAdapter(Activity activity, ArrayList<HashMap<String, String>> data) {
        this.activity = activity;
        this.data = data;

        try {
            countriesName = this.activity.getApplicationContext().getResources().getStringArray(R.array.countries_name);
            countriesCode = this.activity.getApplicationContext().getResources().getStringArray(R.array.countries_code_2_digits);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Function used to get the size of the ArrayList
     */
    @Override
    public int getCount() {
        return data.size();
    }

    /**
     * Function used to return object
     */
    @Override
    public Object getItem(int position) {
        // Returns the index, not the row map; row values are read through the get accessors below.
        return position;
    }

    /**
     * Function used to return ID
     */
    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable when rows are inserted or removed.
        return position;
    }

    /**
     * Function used to set each time the specific elements of the different XML resources
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final MenuMyAnswersListViewAdapter.ViewHolder viewHolder;

        // Views are inflated and their children looked up only once. Later calls reuse the holder
        // stored in the tag by setTag.
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.custom_my_answers_list, null);

            viewHolder = new MenuMyAnswersListViewAdapter.ViewHolder();

            viewHolder.askerPicImageView = (ImageView) convertView.findViewById(R.id.custom_my_answers_list_asker_image);

            viewHolder.askerNameTextView = (TextView) convertView.findViewById(R.id.custom_my_answers_list_askername_textview);

            viewHolder.askerCountryFlagImageView = (ImageView) convertView.findViewById(R.id.custom_my_answers_list_flag_imageview);
            viewHolder.askerCountryTextView = (TextView) convertView.findViewById(R.id.custom_my_answers_list_country_textview);

            viewHolder.questionTextTextView = (TextView) convertView.findViewById(R.id.custom_my_answers_list_question_content_textview);

            viewHolder.questionPicAndAudioLinearLayout = (LinearLayout) convertView.findViewById(R.id.custom_my_answers_list_linearlayout_3);
            viewHolder.questionPicImageView = (ImageView) convertView.findViewById(R.id.custom_my_answers_list_pic_imageview);
            viewHolder.questionAudioImageView = (ImageView) convertView.findViewById(R.id.custom_my_answers_list_audio_imageview);

            viewHolder.information_1TextView = (TextView) convertView.findViewById(R.id.custom_my_answers_list_information_1_textview);
            viewHolder.information_2TextView = (TextView) convertView.findViewById(R.id.custom_my_answers_list_information_2_textview);

            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (MenuMyAnswersListViewAdapter.ViewHolder) convertView.getTag();
        }

        // Question asker profile picture
        utilities.setUserPicture(data.get(position).get("QUESTION_ASKER_PROFILE_PIC"), data.get(position).get("QUESTION_ASKER_FB_ID"), viewHolder.askerPicImageView);

        // Listeners are set on every call, not only on inflation, so a recycled view opens the
        // profile for its current position rather than an earlier one. Both the name and the
        // picture open the same profile.
        viewHolder.askerNameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, BrowseUserProfile.class);
                Bundle bundle = new Bundle();
                bundle.putString("ID", data.get(position).get("QUESTION_ASKER_ID"));
                intent.putExtras(bundle);

                activity.startActivity(intent);
                activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
        viewHolder.askerPicImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, BrowseUserProfile.class);
                Bundle bundle = new Bundle();
                bundle.putString("ID", data.get(position).get("QUESTION_ASKER_ID"));
                intent.putExtras(bundle);

                activity.startActivity(intent);
                activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        // Question asker name
        if (data.get(position).get("QUESTION_ASKER_NAME") != null
                && !data.get(position).get("QUESTION_ASKER_NAME").equals("")
                && !data.get(position).get("QUESTION_ASKER_NAME").equals("null")) {
            // Throughout this method, null, the empty string and the literal text "null" all count
            // as a missing value.
            viewHolder.askerNameTextView.setText(data.get(position).get("QUESTION_ASKER_NAME"));
        }

        // Question asker country flag and name
        if (data.get(position).get("QUESTION_ASKER_COUNTRY") != null
                && !data.get(position).get("QUESTION_ASKER_COUNTRY").equals("")
                && !data.get(position).get("QUESTION_ASKER_COUNTRY").equals("null")) {

            // The flag is set from the raw code; the country name comes from the lookup below.
            utilities.setCountryFlag(data.get(position).get("QUESTION_ASKER_COUNTRY"), viewHolder.askerCountryFlagImageView);

            // Linear search over the codes. The loop has no break, so if a code appeared twice the
            // later name would be shown. If nothing matches, the text is not touched.
            for (int i = 0; i < countriesCode.length; i++) {
                if (data.get(position).get("QUESTION_ASKER_COUNTRY").equals(countriesCode[i])) {
                    viewHolder.askerCountryTextView.setText(countriesName[i]);
                }
            }
        }

        // Question text
        if (data.get(position).get("QUESTION_TEXT") != null
                && !data.get(position).get("QUESTION_TEXT").equals("")
                && !data.get(position).get("QUESTION_TEXT").equals("null")) {
            viewHolder.questionTextTextView.setText(data.get(position).get("QUESTION_TEXT"));
        }
        else {
            viewHolder.questionTextTextView.setText("");
        }

        // Question image
        if ((data.get(position).get("QUESTION_PIC") != null && !data.get(position).get("QUESTION_PIC").equals("") && !data.get(position).get("QUESTION_PIC").equals("null"))) {
            // INVISIBLE, not GONE, keeps the icon's space, so the row layout does not shift
            // between questions with and without media.
            viewHolder.questionPicImageView.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.questionPicImageView.setVisibility(View.INVISIBLE);
        }

        // Question audio
        if ((data.get(position).get("QUESTION_AUDIO") != null && !data.get(position).get("QUESTION_AUDIO").equals("") && !data.get(position).get("QUESTION_AUDIO").equals("null"))) {
            viewHolder.questionAudioImageView.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.questionAudioImageView.setVisibility(View.INVISIBLE);
        }

        // Answer time and status
        viewHolder.information_1TextView.setText("");
        viewHolder.information_2TextView.setText("");
        if ((data.get(position).get("ANSWER_STATUS") != null && !data.get(position).get("ANSWER_STATUS").equals("") && !data.get(position).get("ANSWER_STATUS").equals("null"))
                && (data.get(position).get("ANSWER_TIMESTAMP") != null && !data.get(position).get("ANSWER_TIMESTAMP").equals("") && !data.get(position).get("ANSWER_TIMESTAMP").equals("null"))) {

            // Reached only when both status and timestamp are present. ANSWER_TIMESTAMP must be a
            // decimal long; other text makes parseLong throw NumberFormatException.
            viewHolder.information_1TextView.setText(utilities.generateAnswerInformation(activity, Long.parseLong(data.get(position).get("ANSWER_TIMESTAMP"))));

            // Known statuses are helpful, not_helpful, flagged, read and unread; any other value
            // leaves information_2 empty. The label is wrapped in bold font-colour markup and
            // passed as the format argument, so Html.fromHtml colours only that word.
            if (data.get(position).get("ANSWER_STATUS").equals("helpful")) {
                viewHolder.information_2TextView.setText(Html.fromHtml(activity.getApplicationContext().getResources().getString(R.string.your_answer_was_classified_as_string, "<FONT COLOR=\"#32cd32\"><b>" + activity.getApplicationContext().getResources().getString(R.string.helpful_string) + "</b></FONT>")));
            } else if (data.get(position).get("ANSWER_STATUS").equals("not_helpful")) {
                // not_helpful shows the same text as read.
                viewHolder.information_2TextView.setText(activity.getApplicationContext().getResources().getString(R.string.your_answer_has_been_read_but_not_classfied_string));
            } else if (data.get(position).get("ANSWER_STATUS").equals("flagged")) {
                // flagged reuses the classified-as sentence with the spam label in a different
                // colour.
                viewHolder.information_2TextView.setText(Html.fromHtml(activity.getApplicationContext().getResources().getString(R.string.your_answer_was_classified_as_string, "<FONT COLOR=\"#dc143c\"><b>" + activity.getApplicationContext().getResources().getString(R.string.spam_string) + "</b></FONT>")));
            } else if (data.get(position).get("ANSWER_STATUS").equals("read")) {
                viewHolder.information_2TextView.setText(activity.getApplicationContext().getResources().getString(R.string.your_answer_has_been_read_but_not_classfied_string));
            } else if (data.get(position).get("ANSWER_STATUS").equals("unread")) {
                viewHolder.information_2TextView.setText(activity.getApplicationContext().getResources().getString(R.string.your_answer_has_not_been_read_yet_string));
            }
        }

        return convertView;
    }

    /**
     * Function used to get question ID from the ArrayList
     */
    public String getQuestionId(int position) {
        // Each accessor returns null when the row lacks the key and throws
        // IndexOutOfBoundsException for a position outside the list.
        return data.get(position).get("QUESTION_ID");
    }

    /**
     * Function used to get question type from the ArrayList
     */
    public String getQuestionType(int position) {
        return data.get(position).get("QUESTION_TYPE");
    }

    /**
     * Function used to get answer status from the ArrayList
     */
    public String getAnswerStatus(int position) {
        return data.get(position).get("ANSWER_STATUS");
    }

    /**
     * Function used to get answer timestamp from the ArrayList
     */
    public String getAnswerTimestamp(int position) {
        return data.get(position).get("ANSWER_TIMESTAMP");
    }

    /**
     * Function used to get question text from the ArrayList
     */
    public String getQuestionText(int position) {
        return data.get(position).get("QUESTION_TEXT");
    }

    /**
     * Function used to get question timestamp from the ArrayList
     */
    public String getQuestionTimestamp(int position) {
        return data.get(position).get("QUESTION_TIMESTAMP");
    }

    /**
     * Function used to get question status from the ArrayList
     */
    public String getQuestionStatus(int position) {
        return data.get(position).get("QUESTION_STATUS");
    }

    /**
     * Function used to get question answers from the ArrayList
     */
    public String getQuestionAnswers(int position) {
        return data.get(position).get("QUESTION_ANSWERS");
    }

    /**
     * Function used to get question unread answers from the ArrayList
     */
    public String getQuestionUnreadAnswers(int position) {
        return data.get(position).get("QUESTION_UNREAD_ANSWERS");
    }

    /**
     * Function used to get question pic from the ArrayList
     */
    public String getQuestionPic(int position) {
        return data.get(position).get("QUESTION_PIC");
    }

    /**
     * Function used to get question audio from the ArrayList
     */
    public String getQuestionAudio(int position) {
        return data.get(position).get("QUESTION_AUDIO");
    }

    /**
     * Function used to get question asker ID from the ArrayList
     */
    public String getQuestionAskerId(int position) {
        return data.get(position).get("QUESTION_ASKER_ID");
    }

    /**
     * Function used to get question asker name from the ArrayList
     */
    public String getQuestionAskerName(int position) {
        return data.get(position).get("QUESTION_ASKER_NAME");
    }

    /**
     * Function used to get question asker country from the ArrayList
     */
    public String getQuestionAskerCountry(int position) {
        return data.get(position).get("QUESTION_ASKER_COUNTRY");
    }

    /**
     * Function used to get question asker XP from the ArrayList
     */
    public String getQuestionAskerXP(int position) {
        return data.get(position).get("QUESTION_ASKER_XP");
    }

    /**
     * Function used to get question asker profile pic from the ArrayList
     */
    public String getQuestionAskerProfilePic(int position) {
        return data.get(position).get("QUESTION_ASKER_PROFILE_PIC");
    }

    /**
     * Function used to get question asker level from the ArrayList
     */
    public String getQuestionAskerLevel(int position) {
        return data.get(position).get("QUESTION_ASKER_LEVEL");
    }
}
