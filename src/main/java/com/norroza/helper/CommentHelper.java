/*
 * Each instance is tied to one question or answer id and to the user's stored credentials.
 * showCommentsDialog builds the dialog, wires the send button and starts commentsGet. commentsGet
 * fetches the list and fills the ListView and the title. commentPost sends a new comment, passes
 * the server's new total to updateCallerComments, then runs commentsGet again to refresh the
 * dialog. Both tasks use the endpoint from commentsURL with HTTP Basic credentials. The dialog
 * views and callerActivity are fields set by showCommentsDialog, so the tasks only work after it
 * has run.
 */
package com.norroza.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norroza.AnswerQuestion;
import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseActivity;
import com.norroza.custom.adapter.CommentAdapter;
import com.norroza.custom.adapter.MainPageQuestionsRecyclerViewAdapter;
import com.norroza.custom.dialog.LoadingProgressDialog;
import com.norroza.json.JSONParser;
import com.norroza.mainpage.MainPage;
import com.norroza.mainpage.MainPage_Conversation;
import com.norroza.mainpage.MainPage_ConversationAnswer;
import com.norroza.menu.Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer_Answer;
import com.norroza.menu.Menu_MyAnswers_OpenQuestions_ShowOwnAnswer_Answer;
import com.norroza.utilities.Utilities;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.MultipartBuilder;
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

/**
 * The comments of one question ("COMMENT_QUESTION") or one answer ("COMMENT_ANSWER"): a dialog
 * listing them through CommentAdapter, with a field to post a new one. After a post the new count
 * goes back to the screen that opened the dialog.
 */
public class CommentHelper {

	private static final String TAG = "CommentHelper";

	/**
	 * Used for the preferences in the constructor and the resources in setCommentsTitle; the
	 * dialog and the tasks use callerActivity.
	 */
	private Activity activity;
	/**
	 * "COMMENT_QUESTION" selects the question endpoint, form field and task name; any other value
	 * is treated as an answer everywhere.
	 */
	private String commentType;
	private String id;

	private String userId, password;

	private Utilities utilities = new Utilities();
	private JSONParser jsonParser = new JSONParser();

	private NorrozaBaseActivity callerActivity;
	/**
	 * Stays -1 unless the three-argument overload is used; only MainPage_Conversation's answer
	 * branch reads it.
	 */
	private int position = -1;
	/**
	 * Starts from the caller's number so the title can show at once; each successful commentsGet
	 * then replaces it with the server's count.
	 */
	private int commentCount;

	private Dialog commentsDialog;
	private TextView commentsTitleTextView;
	private TextView noCommentsTextView;
	private ListView commentsListView;
	private EditText commentEditText;
	private ImageView commentSendImageView;
	/**
	 * Reused across loads: cleared and refilled on each successful get, and passed to each new
	 * CommentAdapter.
	 */
	private ArrayList<HashMap<String, String>> commentsList = new ArrayList<HashMap<String, String>>();

	public CommentHelper(Activity activity, String commentType, String id) {
		this.activity = activity;
		this.commentType = commentType;
		this.id = id;

		// The id and token are read once, here, so an instance doesn't see later changes to them.
		SharedPreferences userData = activity.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
		userId = userData.getString("USER_NORROZA_ID", "");
		password = userData.getString("USER_NORROZA_AUTHTOKEN", "");
	}

	public void showCommentsDialog(NorrozaBaseActivity norrozaBaseActivity, int commentCount) {
		// Question screens and single-answer screens need no row position, hence -1.
		showCommentsDialog(norrozaBaseActivity, -1, commentCount);
	}

	/**
	 * position is the answer's place on the caller's screen, for a screen that lists answers; -1
	 * otherwise.
	 */
	public void showCommentsDialog(NorrozaBaseActivity norrozaBaseActivity, int position, int commentCount) {
		this.callerActivity = norrozaBaseActivity;
		this.position = position;
		this.commentCount = commentCount;

		// Each call builds a new dialog and rebinds all the view fields, so the fields and tasks
		// always refer to the latest dialog.
		commentsDialog = new Dialog(norrozaBaseActivity, R.style.CommentDialog);
		commentsDialog.setContentView(R.layout.custom_comment_dialog_layout);
		commentsTitleTextView = (TextView) commentsDialog.findViewById(R.id.custom_comment_dialog_title_textview);
		noCommentsTextView = (TextView) commentsDialog.findViewById(R.id.custom_comment_dialog_no_comments_textview);
		commentsListView = (ListView) commentsDialog.findViewById(R.id.custom_comment_dialog_listview);
		commentEditText = (EditText) commentsDialog.findViewById(R.id.custom_comment_dialog_edittext);
		commentSendImageView = (ImageView) commentsDialog.findViewById(R.id.custom_comment_dialog_send_imageview);

		setCommentsTitle();

		commentSendImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A blank comment is not sent, as a blank answer is not.
				if (!commentEditText.getText().toString().trim().equals("")
						&& utilities.isConnectedToNetwork(callerActivity, commentsListView, true)) {
					// The text is sent as typed, untrimmed; commentPost disables the button while
					// it runs.
					new commentPost(commentEditText.getText().toString()).execute();
				}
			}
		});

		Window window = commentsDialog.getWindow();
		DisplayMetrics metrics = new DisplayMetrics();
		norrozaBaseActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// 90% of the screen in each direction; for example, 1080×1920 gives 972×1728.
		window.setLayout((int) (metrics.widthPixels * 0.9), (int) (metrics.heightPixels * 0.9));
		commentsDialog.setCanceledOnTouchOutside(true);
		commentsDialog.show();

		// Started after show, so the dialog appears with the caller's count while the list loads.
		new commentsGet().execute();
	}

	private void setCommentsTitle() {
		// commentCount picks the plural form and is also its format argument.
		commentsTitleTextView.setText(activity.getApplicationContext().getResources().getQuantityString(
				R.plurals.comment_dialog_title_plurals, commentCount, commentCount));
	}

	/**
	 * Hands the new count to the screen that opened the dialog.
	 */
	private void updateCallerComments(String comments) {
		// Dispatch is by the caller's class; the first matching instanceof wins, and a caller not
		// listed gets no update.
		if (callerActivity instanceof AnswerQuestion) {
			((AnswerQuestion) callerActivity).updateQuestionComments(comments);
		} else if (callerActivity instanceof MainPage_Conversation) {
			// This screen shows both the question and its answers, so the type decides which count
			// changes, and position picks the answer row.
			if (commentType.equals("COMMENT_QUESTION")) {
				((MainPage_Conversation) callerActivity).updateQuestionComments(comments);
			} else {
				((MainPage_Conversation) callerActivity).updateAnswerItemComments(position, comments);
			}
		} else if (callerActivity instanceof MainPage_ConversationAnswer) {
			((MainPage_ConversationAnswer) callerActivity).updateAnswerComments(comments);
		} else if (callerActivity instanceof Menu_MyAnswers_OpenQuestions_ShowOwnAnswer_Answer) {
			((Menu_MyAnswers_OpenQuestions_ShowOwnAnswer_Answer) callerActivity).updateAnswerComments(comments);
		} else if (callerActivity instanceof Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer_Answer) {
			((Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer_Answer) callerActivity).updateAnswerComments(comments);
		} else if (callerActivity instanceof MainPage) {
			// A feed row: the row that holds this helper takes the count and is drawn again.
			RecyclerView feed = (RecyclerView) callerActivity.findViewById(R.id.main_questions_recyclerview);
			// Rows are matched by COMMENTS_HELPER identity, so only rows holding this exact helper
			// change. The loop does not stop at the first match.
			ArrayList<HashMap<String, Object>> rows = ((MainPageQuestionsRecyclerViewAdapter) feed.getAdapter()).getData();
			for (int i = 0; i < rows.size(); i++) {
				if (rows.get(i).get("COMMENTS_HELPER") == this) {
					rows.get(i).put("COMMENTS", comments);
					feed.getAdapter().notifyItemChanged(i);
				}
			}
		}
	}

	/**
	 * The GET appends the id to this base; the POST uses the base as is.
	 */
	private String commentsURL() {
		return commentType.equals("COMMENT_QUESTION")
				? "https://api.example/api/questioncomment/"
				: "https://api.example/api/answercomment/";
	}

	/**
	 * Lists the comments, oldest first.
	 */
	private class commentsGet extends AsyncTask<Void, Void, String> {
		/**
		 * On 400 and 401 this name is returned as results and passed with status_code to
		 * createHttpResponseDialog.
		 */
		String api = commentType.equals("COMMENT_QUESTION") ? "QUESTIONCOMMENT_GET" : "ANSWERCOMMENT_GET";
		/**
		 * Set in doInBackground and read in onPostExecute. It is forced to 0 for any code other
		 * than 200, 400 or 401, and on exceptions.
		 */
		int status_code;

		@Override
		protected String doInBackground(Void... params) {
			String results;
			// SocketTimeoutException is an IOException, so its catch must come first to report
			// timeouts as "CTE" rather than "SW".
			try {
				OkHttpClient client = new OkHttpClient();
				// 10 s to connect and 30 s to read; exceeding either ends in the timeout catch.
				client.setConnectTimeout(10000L, TimeUnit.MILLISECONDS);
				client.setReadTimeout(30000L, TimeUnit.MILLISECONDS);
				URL url = new URL(commentsURL() + id);
				String credential = Credentials.basic(userId, password);
				Request request = new Request.Builder()
						.url(url)
						.addHeader("Authorization", credential)
						.build();
				// A synchronous call, which is allowed because doInBackground runs off the main
				// thread.
				Response response = client.newCall(request).execute();
				status_code = response.code();
				switch (status_code) {
					case 200:
						results = response.body().string();
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Get request successful.");
						NorrozaApplication.log_i("JSON", results);
						break;
					case 400:
						results = api;
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Unknown question or answer.");
						break;
					case 401:
						results = api;
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "HTTP Basic Authentication failed.");
						break;
					default:
						// Other codes become 0 with "SW", the same pair an IOException gives.
						status_code = 0;
						results = "SW";
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Something went wrong.");
						break;
				}
			} catch (SocketTimeoutException e) {
				NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
				status_code = 0;
				results = "CTE";
			} catch (IOException e) {
				NorrozaApplication.log_i("IOException: ", e.toString());
				status_code = 0;
				results = "SW";
			}
			return results;
		}

		@Override
		protected void onPostExecute(String results) {
			switch (status_code) {
				case 200:
					// Cleared first, so a reload replaces the list rather than appending to it.
					commentsList.clear();
					// count bounds the loop over the field arrays, which share indexes; each array
					// needs at least count entries.
					int count = jsonParser.getJSONArrayCount(results);
					String[] user_id = jsonParser.getJSONArrayResults(results, "user_id");
					String[] user_name = jsonParser.getJSONArrayResults(results, "user_name");
					String[] user_fb_id = jsonParser.getJSONArrayResults(results, "user_fb_id");
					String[] user_profile_pic = jsonParser.getJSONArrayResults(results, "user_profile_pic");
					String[] user_country = jsonParser.getJSONArrayResults(results, "user_country");
					String[] comment_text = jsonParser.getJSONArrayResults(results, "comment_text");
					String[] comment_timestamp = jsonParser.getJSONArrayResults(results, "comment_timestamp");
					for (int i = 0; i < count; i++) {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("USER_ID", user_id[i]);
						map.put("USER_NAME", user_name[i]);
						map.put("USER_FB_ID", user_fb_id[i]);
						map.put("USER_PROFILE_PIC", user_profile_pic[i]);
						map.put("USER_COUNTRY", user_country[i]);
						map.put("COMMENT_TEXT", comment_text[i]);
						map.put("COMMENT_TIMESTAMP", comment_timestamp[i]);
						commentsList.add(map);
					}
					// A new adapter is set on every load, so the list is drawn from the refilled
					// commentsList.
					commentsListView.setAdapter(new CommentAdapter(callerActivity, commentsList, utilities));
					// Jumps to the last row of the list.
					commentsListView.setSelection(commentsList.size() - 1);
					noCommentsTextView.setVisibility(count > 0 ? View.GONE : View.VISIBLE);
					// Once loaded, the title follows the server's list rather than the number the
					// caller passed in.
					commentCount = count;
					setCommentsTitle();
					break;
				default:
					// Any failure closes the comments dialog first, then shows the error dialog
					// built from status_code and results.
					commentsDialog.dismiss();
					utilities.createHttpResponseDialog(status_code, results, callerActivity, 0, callerActivity);
					break;
			}
		}
	}

	/**
	 * Posts one comment (multipart: question_id or answer_id, comment_text), then lists the
	 * comments again.
	 */
	private class commentPost extends AsyncTask<Void, Void, String> {
		String api = commentType.equals("COMMENT_QUESTION") ? "QUESTIONCOMMENT_POST" : "ANSWERCOMMENT_POST";
		int status_code;
		String text;
		/**
		 * Built when the task is created, with the caller's activity as its context.
		 */
		LoadingProgressDialog loadingProgressDialog = new LoadingProgressDialog(callerActivity);

		public commentPost(String text) {
			this.text = text;
		}

		@Override
		protected void onPreExecute() {
			// Disabled until onPostExecute, so another tap can't start a second post while this
			// one runs.
			commentSendImageView.setEnabled(false);
			utilities.createLoadingProgressDialog(loadingProgressDialog, 0);
		}

		@Override
		protected String doInBackground(Void... params) {
			String results;
			try {
				OkHttpClient client = new OkHttpClient();
				client.setConnectTimeout(10000L, TimeUnit.MILLISECONDS);
				client.setReadTimeout(30000L, TimeUnit.MILLISECONDS);
				// POSTs to the base URL; the id goes in the form instead of the path.
				URL url = new URL(commentsURL());
				RequestBody body = new MultipartBuilder()
						.type(MultipartBuilder.FORM)
						.addFormDataPart(commentType.equals("COMMENT_QUESTION") ? "question_id" : "answer_id", id)
						.addFormDataPart("comment_text", text)
						.build();
				String credential = Credentials.basic(userId, password);
				Request request = new Request.Builder()
						.url(url)
						.post(body)
						.addHeader("Authorization", credential)
						.build();
				Response response = client.newCall(request).execute();
				status_code = response.code();
				switch (status_code) {
					case 200:
						results = response.body().string();
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "A new comment has been successfully posted.");
						NorrozaApplication.log_i("JSON", results);
						break;
					case 400:
						results = api;
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Not all required parameters have been submitted.");
						break;
					case 401:
						results = api;
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "HTTP Basic Authentication failed.");
						break;
					default:
						status_code = 0;
						results = "SW";
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Something went wrong.");
						break;
				}
			} catch (SocketTimeoutException e) {
				NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
				status_code = 0;
				results = "CTE";
			} catch (IOException e) {
				NorrozaApplication.log_i("IOException: ", e.toString());
				status_code = 0;
				results = "SW";
			}
			return results;
		}

		@Override
		protected void onPostExecute(String results) {
			// The loading dialog closes and the button comes back before the status switch, so
			// both are restored on success and failure alike.
			utilities.createLoadingProgressDialog(loadingProgressDialog, 1);
			commentSendImageView.setEnabled(true);
			switch (status_code) {
				case 200:
					// The reply carries the new total under "comments", which is passed to the
					// caller as a string.
					String comments = jsonParser.getJSONObjectResults(results, "comments");
					NorrozaApplication.log_i(TAG, commentType + " " + id + " comments: " + comments);
					// Cleared only on success, so a failed post keeps the text for another try.
					commentEditText.setText("");
					updateCallerComments(comments);
					// A fresh get redraws the list and the title while the dialog stays open.
					new commentsGet().execute();
					break;
				default:
					// Unlike a failed get, a failed post leaves the comments dialog open.
					utilities.createHttpResponseDialog(status_code, results, callerActivity, 0, callerActivity);
					break;
			}
		}
	}
}
