/*
 * Renders the user's follower list, one row per follower map showing picture, name, country flag
 * and name, and a block or unblock button. Pressing the button either asks for confirmation (to
 * block) or goes straight to the request (to unblock). The request runs in the blockPut AsyncTask.
 * The task flips the row's FOLLOWER_STATUS and button at once, sends an authenticated PUT, and on
 * failure restores the earlier status. The adapter's data list is the shared state: getView reads
 * FOLLOWER_STATUS to pick the button, and blockPut writes it before and after the request and
 * calls notifyDataSetChanged so rows redraw.
 */
package com.norroza.custom.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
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
 * Each element of data is one follower keyed by USER_ID, USER_NAME, USER_PROFILE_PIC, USER_FB_ID,
 * USER_COUNTRY and FOLLOWER_STATUS, whose expected values are "not_blocked" and "blocked". The
 * list is held by reference, not copied, so status changes made here are visible to whoever passed
 * it in.
 */
public class MenuFollowerListViewAdapter extends BaseAdapter {
	private Activity activity;
	private ArrayList<HashMap<String, String>> data;

    private JSONParser jsonParser = new JSONParser();
    private Utilities utilities = new Utilities();

    /**
     * Parallel arrays from resources: countriesCode[i] is the two-letter code whose display name
     * is countriesName[i], so both must stay the same length and order.
     */
    private String[] countriesName;
    private String[] countriesCode;

    /**
     * Read once in the constructor and used as the HTTP Basic credentials for every block request;
     * they default to empty strings when nothing is stored under USER_DATA.
     */
    private String userId;
    private String password;

	public MenuFollowerListViewAdapter(Activity activity, ArrayList<HashMap<String, String>> data) {
		this.activity = activity;
		this.data = data;

        SharedPreferences userDataSharedPreferences = this.activity.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
        this.userId = userDataSharedPreferences.getString("USER_NORROZA_ID", "");
        this.password = userDataSharedPreferences.getString("USER_NORROZA_AUTHTOKEN", "");

        this.countriesName = this.activity.getApplicationContext().getResources().getStringArray(R.array.countries_name);
        this.countriesCode = this.activity.getApplicationContext().getResources().getStringArray(R.array.countries_code_2_digits);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the follower map, so callers of getItem get an Integer
		// back.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

    /**
     * Caches the row's child views in the row's tag so recycled rows skip findViewById.
     */
    private class ViewHolder {
        RelativeLayout mainRelativeLayout;
        LinearLayout userLinearLayout;
        ImageView userImageView;
        TextView userNameTextView;
        ImageView userCountryFlagImageView;
        TextView userCountryTextView;
        Button blockUnblockButton;
    }

	/**
	 * Binds one row. A new layout is inflated only when the list gives no view to reuse, otherwise
	 * the cached holder is taken from the tag. Every field is set again on each call because a
	 * reused row still shows the previous follower.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.custom_follower_list, null);

			holder = new ViewHolder();
			holder.mainRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.custom_follower_list_relativelayout_1);
            holder.userLinearLayout = (LinearLayout) convertView.findViewById(R.id.custom_follower_list_user_name_and_country_linearlayout);
            holder.userImageView = (ImageView) convertView.findViewById(R.id.custom_follower_list_user_image);
            holder.userNameTextView = (TextView) convertView.findViewById(R.id.custom_follower_list_username_textview);
            holder.userCountryFlagImageView = (ImageView) convertView.findViewById(R.id.custom_follower_list_flag_imageview);
            holder.userCountryTextView = (TextView) convertView.findViewById(R.id.custom_follower_list_country_textview);
            holder.blockUnblockButton = (Button) convertView.findViewById(R.id.custom_follower_list_block_or_unblock_button);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
       
		//set picture
		utilities.setUserPicture(data.get(position).get("USER_PROFILE_PIC"), data.get(position).get("USER_FB_ID"), holder.userImageView);
		//set name
        holder.userNameTextView.setText(data.get(position).get("USER_NAME"));
        //set country
        utilities.setCountryFlag(data.get(position).get("USER_COUNTRY"), holder.userCountryFlagImageView);
        // Linear scan with no early exit, so if a code appears twice the later name wins; if none
        // matches, the text is not set here.
        for (int i = 0; i < countriesCode.length; i++) {
            if (data.get(position).get("USER_COUNTRY").equals(countriesCode[i])) {
                holder.userCountryTextView.setText(countriesName[i]);
            }
        }
        //set button
        if ((data.get(position).get("FOLLOWER_STATUS")).equals("not_blocked")) {
            holder.blockUnblockButton.setText(this.activity.getApplicationContext().getResources().getString(R.string.block_string));
            holder.blockUnblockButton.setBackgroundResource(R.drawable.custom_follower_button_status_block);
        } else if ((data.get(position).get("FOLLOWER_STATUS")).equals("blocked")) {
            holder.blockUnblockButton.setText(this.activity.getApplicationContext().getResources().getString(R.string.unblock_string));
            holder.blockUnblockButton.setBackgroundResource(R.drawable.custom_follower_button_status_unblock);
        }
        // Captured in a final local so the anonymous listener and the later AsyncTask update this
        // exact button.
        final Button tempBlockUnblockButton = holder.blockUnblockButton;
        holder.blockUnblockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing happens when the network check fails; the third argument is passed
                // through to Utilities unchanged.
                if (utilities.isConnectedToNetwork(activity, activity.findViewById(R.id.custom_follower_list_relativelayout_1), true)) {
                    // Status is read at click time, not bind time, so a pending flip made by
                    // blockPut.onPreExecute decides which path runs. Blocking needs the dialog's
                    // confirmation; unblocking sends the request immediately.
                    if ((data.get(position).get("FOLLOWER_STATUS")).equals("not_blocked")) {
                        createBlockUserAlertDialog(tempBlockUnblockButton, position);
                    } else if ((data.get(position).get("FOLLOWER_STATUS")).equals("blocked")) {
                        new blockPut(data.get(position).get("USER_ID"), position, tempBlockUnblockButton).execute();
                    }
                }
            }
        });

		return convertView;
	}
	
	/**
	 * Builds the confirmation dialog, with the follower's name inserted once into the title and
	 * twice into the content format string. Only the positive button starts blockPut; cancel just
	 * dismisses.
	 */
	private void createBlockUserAlertDialog(final Button button, final int position) {
		MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(activity);
		materialDialog.iconRes(android.R.drawable.ic_dialog_info);
		materialDialog.title(
                activity.getApplicationContext().getResources().getString(R.string.block_dialog_title_string, data.get(position).get("USER_NAME"))
        );
		materialDialog.content(
                activity.getApplicationContext().getResources().getString(R.string.if_you_block_someone_can_not_see_your_activities_anymore_string, data.get(position).get("USER_NAME"), data.get(position).get("USER_NAME"))
        );
		materialDialog.positiveText(this.activity.getApplicationContext().getResources().getString(R.string.block_string));
		materialDialog.negativeText(activity.getApplicationContext().getResources().getString(android.R.string.cancel));
    	materialDialog.positiveColorRes(R.color.dialogActionTextPositive);
        materialDialog.negativeColorRes(R.color.dialogActionTextNegative);
        materialDialog.buttonRippleColorRes(R.color.dialogRipple);
        materialDialog.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog dialog) {
				new blockPut(data.get(position).get("USER_ID"), position, button).execute();
			}
		});
		materialDialog.show();
	}

	/**
	 * One toggle request per instance, because an AsyncTask can only be executed once.
	 * onPreExecute runs on the UI thread, doInBackground off it, and onPostExecute back on the UI
	 * thread.
	 */
	private class blockPut extends AsyncTask<Void, Void, String> {
    	private String api = "BLOCK_PUT";
    	/**
    	 * Left at 0 for every failure path so onPostExecute treats timeouts, IO errors and
    	 * unexpected codes alike.
    	 */
    	private int status_code;

        private String user_id;
        private int position;
        private Button blockUnblockButton;
        /**
         * The status as it was before the optimistic flip. doInBackground derives the requested
         * status from it, and onPostExecute restores it on failure.
         */
        private String before_block_status;

        public blockPut(String user_id, int position, Button blockUnblockButton) {
            this.user_id = user_id;
            this.position = position;
            this.blockUnblockButton = blockUnblockButton;
        }

    	@Override
    	protected void onPreExecute() {
    		// Captured before the flip below; onPreExecute finishes before doInBackground starts,
    		// so the background thread sees this value.
    		this.before_block_status = data.get(this.position).get("FOLLOWER_STATUS");

            if ((data.get(this.position).get("FOLLOWER_STATUS")).equals("not_blocked")) {
                this.blockUnblockButton.setText(activity.getApplicationContext().getResources().getString(R.string.unblock_string));
                this.blockUnblockButton.setBackgroundResource(R.drawable.custom_follower_button_status_unblock);
                data.get(this.position).put("FOLLOWER_STATUS","blocked");
            } else if ((data.get(this.position).get("FOLLOWER_STATUS")).equals("blocked")) {
                this.blockUnblockButton.setText(activity.getApplicationContext().getResources().getString(R.string.block_string));
                this.blockUnblockButton.setBackgroundResource(R.drawable.custom_follower_button_status_block);
                data.get(this.position).put("FOLLOWER_STATUS","not_blocked");
            }
            // The map is changed in place, so this redraw makes any other row bound to the same
            // position show the new status right away.
            notifyDataSetChanged();
    	}
    	
        @Override
        protected String doInBackground(Void... params) {
            // Building Parameters
            JSONObject jsonObject = new JSONObject();
            try {
            	// Sends the opposite of the old status. For example, before "not_blocked" gives
            	// the body {"block_status":"blocked"}. If before_block_status is neither known
            	// value, the body is an empty object.
            	if (this.before_block_status.equals("blocked")) {
                    jsonObject.put("block_status", "not_blocked");
            	} else if (this.before_block_status.equals("not_blocked")) {
                    jsonObject.put("block_status", "blocked");
            	}
                NorrozaApplication.log_i("SAVE_JSON_OBJECT", jsonObject.toString());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            
            String text;
            try {
                OkHttpClient client = new OkHttpClient();
                
                // A new client per request with a 10 s connect timeout and a 30 s read timeout;
                // exceeding either surfaces as SocketTimeoutException below.
                client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
                client.setReadTimeout(30000, TimeUnit.MILLISECONDS);

                URL url = new URL("https://api.example/api/block/" + this.user_id);
                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                RequestBody body = RequestBody.create(JSON, jsonObject.toString());
                // OkHttp's helper that builds the "Basic ..." header value from the stored user id
                // and token.
                String basicAuthString = Credentials.basic(userId, password);
                Request request = new Request.Builder()
                    .url(url)
                    .put(body)
                    .addHeader("Authorization", basicAuthString)
                    .build();

                Response response = client.newCall(request).execute();
                status_code = response.code();
                
                // Only 200 keeps the server's body. 400 and 401 keep their own code and return the
                // api tag, so onPostExecute still reaches its matching case.
                switch (status_code) {
				    case 200:
				    	text = response.body().string();
                        NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Put request successful.");
				    	NorrozaApplication.log_i("JSON", text);
				        break;
				    case 400:
				    	text = api;
                        NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Bad Request - Not all required fields had been set in JSON payload or invalid following_status set.");
				        break;
				    case 401:
				    	text = api;
                        NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "HTTP Basic Authentication failed.");
				        break;
				    default:
				    	text = "SW";
                        // Any other HTTP code is folded into 0 so onPostExecute reverts, as it
                        // does for exceptions.
                        status_code = 0;
				    	NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Something went wrong.");
				        break;
                }
            } catch (SocketTimeoutException e) {
            	text = "CTE";
                status_code = 0;
            	NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
            } catch (IOException e) {
            	text = "SW";
                status_code = 0;
            	NorrozaApplication.log_i("IOException: ", e.toString());
            } catch (Exception e) {
            	text = "SW";
                status_code = 0;
            	NorrozaApplication.log_i("Exception: ", e.toString());
            }
            // Every path assigns text, and only the 200 path can return the server body; that body
            // is read from response.body().string().
            return text;
        }

        @Override
        protected void onPostExecute(String results) {
            // Reverts and redraws only for a non-null result. Any status code outside 0, 200, 400
            // and 401 skips the switch but still redraws.
            if(results != null) {
            	switch (status_code) {
	            	// Rolls back the optimistic flip. For example, old "not_blocked" with a
	            	// timeout restores "not_blocked" in the map and the block label and
	            	// background.
	            	case 0:
                        data.get(this.position).put("FOLLOWER_STATUS", this.before_block_status);
	            		if (this.before_block_status.equals("not_blocked")) {
	                        this.blockUnblockButton.setText(activity.getApplicationContext().getResources().getString(R.string.block_string));
	                        this.blockUnblockButton.setBackgroundResource(R.drawable.custom_follower_button_status_block);
	            		} else if (this.before_block_status.equals("blocked")) {
	                        this.blockUnblockButton.setText(activity.getApplicationContext().getResources().getString(R.string.unblock_string));
	                        this.blockUnblockButton.setBackgroundResource(R.drawable.custom_follower_button_status_unblock);
	            		}
	            		break;
	            	// The server's block_status sets the button, but the data map keeps the value
	            	// onPreExecute wrote. A later getView therefore redraws from that flipped
	            	// value, not from the response.
	            	case 200:
	                    String userId = jsonParser.getJSONObjectResults(results, "user_id");
	                    String targetUserId = jsonParser.getJSONObjectResults(results, "target_user_id");
	                    String blockStatus = jsonParser.getJSONObjectResults(results, "block_status");
	                    NorrozaApplication.log_i("userId", userId);
	                    NorrozaApplication.log_i("targetUserId", targetUserId);
	                    NorrozaApplication.log_i("blockStatus", blockStatus);
	                    if (blockStatus.equals("blocked")) {
	                        this.blockUnblockButton.setText(activity.getApplicationContext().getResources().getString(R.string.unblock_string));
	                        this.blockUnblockButton.setBackgroundResource(R.drawable.custom_follower_button_status_unblock);
	                    } else if (blockStatus.equals("not_blocked")) {
	                        this.blockUnblockButton.setText(activity.getApplicationContext().getResources().getString(R.string.block_string));
	                        this.blockUnblockButton.setBackgroundResource(R.drawable.custom_follower_button_status_block);
	                    }
	            		break;
	            	// 400 and 401 roll back exactly like status 0: the map and the button return
	            	// to before_block_status.
	            	case 400:
                        data.get(this.position).put("FOLLOWER_STATUS", this.before_block_status);
	            		if (this.before_block_status.equals("not_blocked")) {
	                        this.blockUnblockButton.setText(activity.getApplicationContext().getResources().getString(R.string.block_string));
	                        this.blockUnblockButton.setBackgroundResource(R.drawable.custom_follower_button_status_block);
	            		} else if (this.before_block_status.equals("blocked")) {
	                        this.blockUnblockButton.setText(activity.getApplicationContext().getResources().getString(R.string.unblock_string));
	                        this.blockUnblockButton.setBackgroundResource(R.drawable.custom_follower_button_status_unblock);
	            		}
	            		break;
	            	case 401:
                        data.get(this.position).put("FOLLOWER_STATUS", this.before_block_status);
	            		if (this.before_block_status.equals("not_blocked")) {
	                        this.blockUnblockButton.setText(activity.getApplicationContext().getResources().getString(R.string.block_string));
	                        this.blockUnblockButton.setBackgroundResource(R.drawable.custom_follower_button_status_block);
	            		} else if (this.before_block_status.equals("blocked")) {
	                        this.blockUnblockButton.setText(activity.getApplicationContext().getResources().getString(R.string.unblock_string));
	                        this.blockUnblockButton.setBackgroundResource(R.drawable.custom_follower_button_status_unblock);
	            		}
	            		break;
	            }
            
            	// Rebinds all visible rows from data, so the final button state on screen follows
            	// the map, not just the direct button edits above.
            	notifyDataSetChanged();
            }
        }
    }
}
