/*
 * Shows a list of users, each with a picture, name, country and a block/unblock button, and sends
 * each toggle of that button to the server. getView binds one row map from the shared list and
 * wires its clicks. The picture, the name and the name area open the profile screen. The button
 * either asks for confirmation (when blocking) or starts blockPut at once (when unblocking).
 * blockPut flips the row's BLOCKED_STATUS and button straight away, sends a PUT with HTTP Basic
 * credentials read in the constructor, and restores the earlier status on any reply other than
 * 200.
 */
package com.norroza.custom.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.norroza.BrowseUserProfile;
import com.norroza.R;
import com.norroza.application.NorrozaApplication;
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
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * List adapter over a list owned by the caller; status changes replace entries in that same list,
 * so the caller's copy follows every toggle.
 */
public class SettingsBlockedUsersListViewAdapter extends BaseAdapter{

    private Activity activity;
    /**
     * Each row is keyed by USER_ID, USER_NAME, USER_FB_ID, USER_COUNTRY, USER_XP, USER_LEVEL,
     * USER_PROFILE_PIC and BLOCKED_STATUS, where BLOCKED_STATUS is compared only against "blocked"
     * and "not_blocked"; any other value leaves the button as it was and makes its click do
     * nothing.
     */
    private ArrayList<HashMap<String, String>> data;
    private Utilities utilities = new Utilities();
    private JSONParser jsonParser = new JSONParser();
    /**
     * Together with password, read once in the constructor and sent as HTTP Basic credentials on
     * every PUT; each falls back to an empty string when the preference is absent.
     */
    private String userId;
    private String password;

    /**
     * Parallel to countriesCode: the name at index j belongs to the two-letter code at index j, so
     * both resources must keep the same order and length.
     */
    private String[] countriesName;
    private String[] countriesCode;

    public SettingsBlockedUsersListViewAdapter(Activity a, ArrayList<HashMap<String, String>> list)
    {
        activity = a;
        data = list;

        // Credentials are read only here, so a change to the stored values is seen only by an
        // adapter built afterwards.
        SharedPreferences settings = activity.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
        userId = settings.getString("USER_NORROZA_ID", "");
        password = settings.getString("USER_NORROZA_AUTHTOKEN", "");

        countriesName = activity.getApplicationContext().getResources().getStringArray(R.array.countries_name);
        countriesCode = activity.getApplicationContext().getResources().getStringArray(R.array.countries_code_2_digits);

    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the index itself, not the row map; callers wanting the row must read the list
        // directly.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // A recycled row reuses its ViewHolder from the tag, so the findViewById lookups run only
        // once per inflated view.
        if (convertView == null)
        {
            LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = vi.inflate(R.layout.custom_blocked_users_list, null);

            holder = new ViewHolder();

            holder.userLinearLayout = (LinearLayout) convertView.findViewById(R.id.custom_blocked_users_list_user_name_and_country_linearlayout);
            holder.userImageView = (ImageView) convertView.findViewById(R.id.custom_blocked_users_list_user_image);
            holder.userNameTextView = (TextView) convertView.findViewById(R.id.custom_blocked_users_list_username_textview);
            holder.userCountryFlagImageView = (ImageView) convertView.findViewById(R.id.custom_blocked_users_list_flag_imageview);
            holder.userCountryTextView = (TextView) convertView.findViewById(R.id.custom_blocked_users_list_country_textview);
            holder.blockUnblockButton = (Button) convertView.findViewById(R.id.custom_blocked_users_list_block_or_unblock_button);

            convertView.setTag(holder);

        }
        else
        {
            holder = (ViewHolder)convertView.getTag();
        }


        // The picture is chosen from the stored profile picture or the Facebook id by the shared
        // utilities helper.
        utilities.setUserPicture(data.get(position).get("USER_PROFILE_PIC"),
                                 data.get(position).get("USER_FB_ID"),
                                 holder.userImageView);


        // OPEN USER'S PROFILE
        holder.userImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToUserProfile(position);
            }
        });
        holder.userNameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToUserProfile(position);
            }
        });
        holder.userLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToUserProfile(position);
            }
        });
        holder.userNameTextView.setText(data.get(position).get("USER_NAME"));


        //  SET COUNTRY FLAG
        utilities.setCountryFlag(data.get(position).get("USER_COUNTRY"), holder.userCountryFlagImageView);

        //  SET COUNTRY TEXT
        for (int j = 0; j < countriesCode.length; j++)
        {
            if (data.get(position).get("USER_COUNTRY").equals(countriesCode[j]))
            {
                holder.userCountryTextView.setText(countriesName[j]);
            }
        }


        //  SET BUTTON STATUS
        if (data.get(position).get("BLOCKED_STATUS").equals("blocked"))
        {
            holder.blockUnblockButton.setText(activity.getApplicationContext().getResources().getString(R.string.unblock_string));
            holder.blockUnblockButton.setBackgroundResource(R.drawable.custom_follower_button_status_unblock);
        }
        else if (data.get(position).get("BLOCKED_STATUS").equals("not_blocked"))
        {
            holder.blockUnblockButton.setText(activity.getApplicationContext().getResources().getString(R.string.block_string));
            holder.blockUnblockButton.setBackgroundResource(R.drawable.custom_follower_button_status_block);
        }


        //  PERFORM ACTIONS FOR BLOCK
        final Button tempBlockUnblockButton = holder.blockUnblockButton;
        holder.blockUnblockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                NorrozaApplication.log_i("BLOCK STATUS", data.get(position).get("BLOCKED_STATUS"));

                // Status is read at click time, not bind time, so a row already flipped by a
                // running blockPut toggles back the other way on the next tap.
                if (data.get(position).get("BLOCKED_STATUS").equals("not_blocked"))
                {
                    // Blocking asks for confirmation first
                    createBlockUserAlertDialog(data.get(position).get("USER_ID"),
                                               data.get(position).get("USER_NAME"),
                                               tempBlockUnblockButton,
                                               position);
                }
                else if (data.get(position).get("BLOCKED_STATUS").equals("blocked"))
                {
                    // Unblocking skips the confirmation dialog and sends the request at once.
                    new blockPut(data.get(position).get("USER_ID"), position, tempBlockUnblockButton, data).execute();
                }
            }
        });


        return convertView;
    }


    /**
     * Holds the row's child views; stored as the row view's tag so recycled views skip the
     * lookups.
     */
    private class ViewHolder {
        LinearLayout userLinearLayout;
        ImageView userImageView;
        TextView userNameTextView;
        ImageView userCountryFlagImageView;
        TextView userCountryTextView;
        Button blockUnblockButton;
    }



    /**
     * Builds a confirmation dialog whose title and body are formatted with user_name; only the
     * positive button starts blockPut, so cancelling or dismissing leaves the row and server
     * untouched.
     */
    private void createBlockUserAlertDialog(final String user_id,
                                                final String user_name,
                                                final Button button,
                                                final int position)
    {

        MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(activity);

        materialDialog.iconRes(android.R.drawable.ic_dialog_info);

        materialDialog.title(activity.getApplicationContext().getResources().getString(R.string.block_dialog_title_string, user_name));
        materialDialog.content(activity.getApplicationContext().getResources().getString(R.string.if_you_block_someone_can_not_see_your_activities_anymore_string, user_name, user_name));

        materialDialog.positiveText(activity.getApplicationContext().getResources().getString(R.string.block_string));
        materialDialog.negativeText(activity.getApplicationContext().getResources().getString(android.R.string.cancel));

        materialDialog.positiveColorRes(R.color.dialogActionTextPositive);
        materialDialog.negativeColorRes(R.color.dialogActionTextNegative);

        //  For button ripple colour
        materialDialog.buttonRippleColorRes(R.color.dialogRipple);

        materialDialog.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {

                // Uses the position captured when the button was clicked, so the task changes
                // whichever row sits at that index when it runs.
                new blockPut(user_id, position, button, data).execute();
            }
        });

        materialDialog.show();
    }


    /**
     * Opens the profile screen, passing the row's USER_ID under the key "ID".
     */
    private void goToUserProfile(int position)
    {
        Intent browseUserProfile = new Intent(activity, BrowseUserProfile.class);
        Bundle bundle = new Bundle();
        bundle.putString("ID", data.get(position).get("USER_ID"));
        browseUserProfile.putExtras(bundle);
        activity.startActivity(browseUserProfile);
        // Replaces the default window animation with a fade in and out.
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }



    /**
     * Lifecycle order is relied on: onPreExecute runs on the UI thread before doInBackground, so
     * beforeBlockedStatus is always set before the request is built, and onPostExecute reads
     * status_code after doInBackground has written it.
     */
    private class blockPut extends AsyncTask<Void, Void, String> {

        String user_id;
        /**
         * Returned as the result for 400 and 401 so onPostExecute gets a non-null string for those
         * codes.
         */
        String api;
        String beforeBlockedStatus;
        /**
         * 0 stands for every failure other than 400 and 401: unexpected codes, timeouts and
         * exceptions.
         */
        int status_code;
        int position;
        Button button;
        /**
         * Same list object as the adapter's data, passed in by the caller; writes here change the
         * rows the adapter shows.
         */
        ArrayList<HashMap<String, String>> data;

        public blockPut(String id, int pos, Button b, ArrayList<HashMap<String, String>> d)
        {
            user_id = id;
            api = "FOLLOW_PUT";
            position = pos;
            button = b;
            data = d;
        }

        @Override
        protected void onPreExecute() {



            // Snapshot of the status before the flip; doInBackground uses it to choose the new
            // value and onPostExecute uses it to restore the row.
            beforeBlockedStatus = data.get(position).get("BLOCKED_STATUS");



            // Optimistic update: the row and button show the new state before the server answers,
            // and onPostExecute undoes it on failure.
            if (beforeBlockedStatus.equals("blocked"))
            {
                // A fresh map copies the seven fields and sets the new status; any other key the
                // row held is not carried over.
                HashMap<String, String> model = new HashMap<String, String>();
                model.put("USER_ID", data.get(position).get("USER_ID"));
                model.put("USER_NAME", data.get(position).get("USER_NAME"));
                model.put("USER_FB_ID", data.get(position).get("USER_FB_ID"));
                model.put("USER_COUNTRY", data.get(position).get("USER_COUNTRY"));
                model.put("USER_XP", data.get(position).get("USER_XP"));
                model.put("USER_LEVEL", data.get(position).get("USER_LEVEL"));
                model.put("USER_PROFILE_PIC", data.get(position).get("USER_PROFILE_PIC"));
                model.put("BLOCKED_STATUS", "not_blocked");

                // Replaces the list entry rather than editing the old map.
                data.set(position, model);


                button.setText(activity.getApplicationContext().getResources().getString(R.string.block_string));
                button.setBackgroundResource(R.drawable.custom_follower_button_status_block);
            }
            else if (beforeBlockedStatus.equals("not_blocked"))
            {
                HashMap<String, String> model = new HashMap<String, String>();
                model.put("USER_ID", data.get(position).get("USER_ID"));
                model.put("USER_NAME", data.get(position).get("USER_NAME"));
                model.put("USER_FB_ID", data.get(position).get("USER_FB_ID"));
                model.put("USER_COUNTRY", data.get(position).get("USER_COUNTRY"));
                model.put("USER_XP", data.get(position).get("USER_XP"));
                model.put("USER_LEVEL", data.get(position).get("USER_LEVEL"));
                model.put("USER_PROFILE_PIC", data.get(position).get("USER_PROFILE_PIC"));
                model.put("BLOCKED_STATUS", "blocked");

                data.set(position, model);

                button.setText(activity.getApplicationContext().getResources().getString(R.string.unblock_string));
                button.setBackgroundResource(R.drawable.custom_follower_button_status_unblock);
            }

            // Triggers a rebind of the visible rows so the list matches the changed entry.
            notifyDataSetChanged();

        }

        @Override
        protected String doInBackground(Void... params) {

            // Assigned on every path through the switch and the catch blocks below, so the return
            // always has a value.
            String json_results;

            //CREATE JSONOBJECT WITH THE NEW BLOCK STATUS
            JSONObject message = new JSONObject();

            // If beforeBlockedStatus is neither known value, neither put runs and the body sent is
            // an empty JSON object.
            try {
                if (beforeBlockedStatus.equals("blocked"))
                {
                    message.put("block_status", "not_blocked");
                }
                else if (beforeBlockedStatus.equals("not_blocked"))
                {
                    message.put("block_status", "blocked");
                }


                NorrozaApplication.log_i("SAVE_JSON_OBJECT", message.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {

                OkHttpClient okHttpClient = new OkHttpClient();

                // 10 seconds to connect and 30 seconds to read; passing either limit raises
                // SocketTimeoutException, reported as "CTE".
                okHttpClient.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
                okHttpClient.setReadTimeout(30000, TimeUnit.MILLISECONDS);


                URL url = new URL("https://api.example/api/block/" + user_id);


                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                RequestBody body = RequestBody.create(JSON, message.toString());

                // Credentials.basic builds the "Basic" header value from the id and token loaded
                // in the constructor.
                String userCredentials = Credentials.basic(userId, password);

                Request request = new Request.Builder()
                        .url(url)
                        .put(body)
                        .addHeader("Authorization", userCredentials)
                        .build();


                // Synchronous call; safe here only because doInBackground runs off the UI thread.
                Response response = okHttpClient.newCall(request).execute();

                status_code = response.code();

                // Maps the reply to a result string and code, for example 404 goes to default and
                // yields "SW" with status_code 0, which onPostExecute treats like a network
                // failure.
                switch(status_code)
                {
                    case 200:
                        // Only a 200 reply has its body read; onPostExecute parses it as JSON.
                        json_results = response.body().string();
                        NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Put request successful.");
                        NorrozaApplication.log_i("JSON", json_results);

                        break;

                    case 400:

                        json_results = api;
                        NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Bad Request - Not all required fields had been set in JSON payload or invalid following_status set.");
                        break;

                    case 401:

                        json_results = api;
                        NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "HTTP Basic Authentication failed.");
                        break;

                    default:
                        json_results = "SW";
                        // Set before logging, so unexpected codes are logged as STATUS_CODE_0.
                        status_code = 0;
                        NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Something went wrong.");
                        break;
                }

            } catch (SocketTimeoutException e) {
                json_results = "CTE";
                NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
                status_code = 0;
            } catch (IOException e) {
                json_results = "SW";
                NorrozaApplication.log_i("IOException: ", e.toString());
                status_code = 0;
            } catch (Exception e) {
                json_results = "SW";
                NorrozaApplication.log_i("Exception: ", e.toString());
                status_code = 0;
            }


            return json_results;
        }


        @Override
        protected void onPostExecute(String results) {
            // A null result would skip all handling, leaving the optimistic state in place.
            if (results != null)
            {
                switch (status_code)
                {
                    // Failure path: for example a row that was not_blocked is flipped to blocked
                    // in onPreExecute; a timeout gives "CTE" and status 0, so a dialog is shown
                    // and the row and button go back to not_blocked and Block.
                    case 0:
                        utilities.createHttpResponseDialog(status_code, results, activity, 0, activity);

                        // Restores beforeBlockedStatus, mirroring the flip done in onPreExecute.
                        if (beforeBlockedStatus.equals("blocked"))
                        {
                            HashMap<String, String> model = new HashMap<String, String>();
                            model.put("USER_ID", data.get(position).get("USER_ID"));
                            model.put("USER_NAME", data.get(position).get("USER_NAME"));
                            model.put("USER_FB_ID", data.get(position).get("USER_FB_ID"));
                            model.put("USER_COUNTRY", data.get(position).get("USER_COUNTRY"));
                            model.put("USER_XP", data.get(position).get("USER_XP"));
                            model.put("USER_LEVEL", data.get(position).get("USER_LEVEL"));
                            model.put("USER_PROFILE_PIC", data.get(position).get("USER_PROFILE_PIC"));
                            model.put("BLOCKED_STATUS", "blocked");

                            data.set(position, model);

                            button.setText(activity.getApplicationContext().getResources().getString(R.string.unblock_string));
                            button.setBackgroundResource(R.drawable.custom_follower_button_status_unblock);
                        }
                        else if (beforeBlockedStatus.equals("not_blocked"))
                        {
                            HashMap<String, String> model = new HashMap<String, String>();
                            model.put("USER_ID", data.get(position).get("USER_ID"));
                            model.put("USER_NAME", data.get(position).get("USER_NAME"));
                            model.put("USER_FB_ID", data.get(position).get("USER_FB_ID"));
                            model.put("USER_COUNTRY", data.get(position).get("USER_COUNTRY"));
                            model.put("USER_XP", data.get(position).get("USER_XP"));
                            model.put("USER_LEVEL", data.get(position).get("USER_LEVEL"));
                            model.put("USER_PROFILE_PIC", data.get(position).get("USER_PROFILE_PIC"));
                            model.put("BLOCKED_STATUS", "not_blocked");

                            data.set(position, model);

                            button.setText(activity.getApplicationContext().getResources().getString(R.string.block_string));
                            button.setBackgroundResource(R.drawable.custom_follower_button_status_block);
                        }

                        // Rebinds so the restored row shows its original label and background.
                        notifyDataSetChanged();
                        break;

                    // Success keeps the optimistic state; the reply's fields are parsed only for
                    // logging and are not compared with the row.
                    case 200:
                        String json_user_id = jsonParser.getJSONObjectResults(results, "user_id");
                        String json_target_user_id = jsonParser.getJSONObjectResults(results, "target_user_id");
                        String json_block_status = jsonParser.getJSONObjectResults(results, "block_status");


                        NorrozaApplication.log_i("userId", json_user_id);
                        NorrozaApplication.log_i("targetUserId", json_target_user_id);
                        NorrozaApplication.log_i("blockStatus", json_block_status);

                        break;

                    // A bad request is handled like case 0: show the dialog with "FOLLOW_PUT" as
                    // the result, then restore the earlier status.
                    case 400:
                        utilities.createHttpResponseDialog(status_code, results, activity, 0, activity);

                        if (beforeBlockedStatus.equals("blocked"))
                        {
                            HashMap<String, String> model = new HashMap<String, String>();
                            model.put("USER_ID", data.get(position).get("USER_ID"));
                            model.put("USER_NAME", data.get(position).get("USER_NAME"));
                            model.put("USER_FB_ID", data.get(position).get("USER_FB_ID"));
                            model.put("USER_COUNTRY", data.get(position).get("USER_COUNTRY"));
                            model.put("USER_XP", data.get(position).get("USER_XP"));
                            model.put("USER_LEVEL", data.get(position).get("USER_LEVEL"));
                            model.put("USER_PROFILE_PIC", data.get(position).get("USER_PROFILE_PIC"));
                            model.put("BLOCKED_STATUS", "blocked");

                            data.set(position, model);

                            button.setText(activity.getApplicationContext().getResources().getString(R.string.unblock_string));
                            button.setBackgroundResource(R.drawable.custom_follower_button_status_unblock);
                        }
                        else if (beforeBlockedStatus.equals("not_blocked"))
                        {
                            HashMap<String, String> model = new HashMap<String, String>();
                            model.put("USER_ID", data.get(position).get("USER_ID"));
                            model.put("USER_NAME", data.get(position).get("USER_NAME"));
                            model.put("USER_FB_ID", data.get(position).get("USER_FB_ID"));
                            model.put("USER_COUNTRY", data.get(position).get("USER_COUNTRY"));
                            model.put("USER_XP", data.get(position).get("USER_XP"));
                            model.put("USER_LEVEL", data.get(position).get("USER_LEVEL"));
                            model.put("USER_PROFILE_PIC", data.get(position).get("USER_PROFILE_PIC"));
                            model.put("BLOCKED_STATUS", "not_blocked");

                            data.set(position, model);

                            button.setText(activity.getApplicationContext().getResources().getString(R.string.block_string));
                            button.setBackgroundResource(R.drawable.custom_follower_button_status_block);
                        }

                        notifyDataSetChanged();
                        break;

                    // Failed authentication takes the same restore path as 400, so the row ends up
                    // as it was before the tap.
                    case 401:
                        utilities.createHttpResponseDialog(status_code, results, activity, 0, activity);

                        if (beforeBlockedStatus.equals("blocked"))
                        {
                            HashMap<String, String> model = new HashMap<String, String>();
                            model.put("USER_ID", data.get(position).get("USER_ID"));
                            model.put("USER_NAME", data.get(position).get("USER_NAME"));
                            model.put("USER_FB_ID", data.get(position).get("USER_FB_ID"));
                            model.put("USER_COUNTRY", data.get(position).get("USER_COUNTRY"));
                            model.put("USER_XP", data.get(position).get("USER_XP"));
                            model.put("USER_LEVEL", data.get(position).get("USER_LEVEL"));
                            model.put("USER_PROFILE_PIC", data.get(position).get("USER_PROFILE_PIC"));
                            model.put("BLOCKED_STATUS", "blocked");

                            data.set(position, model);

                            button.setText(activity.getApplicationContext().getResources().getString(R.string.unblock_string));
                            button.setBackgroundResource(R.drawable.custom_follower_button_status_unblock);
                        }
                        else if (beforeBlockedStatus.equals("not_blocked"))
                        {
                            HashMap<String, String> model = new HashMap<String, String>();
                            model.put("USER_ID", data.get(position).get("USER_ID"));
                            model.put("USER_NAME", data.get(position).get("USER_NAME"));
                            model.put("USER_FB_ID", data.get(position).get("USER_FB_ID"));
                            model.put("USER_COUNTRY", data.get(position).get("USER_COUNTRY"));
                            model.put("USER_XP", data.get(position).get("USER_XP"));
                            model.put("USER_LEVEL", data.get(position).get("USER_LEVEL"));
                            model.put("USER_PROFILE_PIC", data.get(position).get("USER_PROFILE_PIC"));
                            model.put("BLOCKED_STATUS", "not_blocked");

                            data.set(position, model);

                            button.setText(activity.getApplicationContext().getResources().getString(R.string.block_string));
                            button.setBackgroundResource(R.drawable.custom_follower_button_status_block);
                        }

                        notifyDataSetChanged();
                        break;
                }
            }
        }
    }

}
