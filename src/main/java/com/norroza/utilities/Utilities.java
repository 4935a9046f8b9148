/*
 * Shared helpers for the app's screens, adapters and background tasks, written as instance methods
 * that keep no state of their own. Each call reads the USER_DATA preferences or an Android system
 * service as needed. Private helpers (isSet, pictureURL, userPictureURL, timeAgo, realTimeStamp,
 * alphabeticalOrder, findActivity) feed the public methods, so missing-value checks, picture URLs
 * and time labels are built the same way everywhere. Picture loading goes through the shared image
 * loader in NorrozaApplication and wraps the caller's listener. The GCM upload runs in an
 * AsyncTask that writes its outcome back to USER_DATA on the main thread, and a 401 seen by
 * createHttpResponseDialog leads to logOut, which wipes the session and restarts at Entrance.
 */
package com.norroza.utilities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.Session;
import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.config.NorrozaConfig;
import com.norroza.custom.dialog.LoadingProgressDialog;
import com.norroza.custom.drawer.CircularProgressWheel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.Collator;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Helpers shared by the screens, adapters and tasks: dialogs, toasts and snackbars, pictures,
 * times, languages and countries, files and the GCM registration upload. Screens that are
 * started from here are named by class name, so this class does not depend on them.
 */
public class Utilities {

	/**
	 * Log tag for the messages this class writes through NorrozaApplication.log_i.
	 */
	private static final String TAG									= "Utilities";

	/**
	 * Base of every backend request and of every picture that is given as a bare file name;
	 * pictureURL appends one of the folder paths below to it.
	 */
	private static final String BACKEND_URL							= "https://api.example";
	/**
	 * Folder segments placed between BACKEND_URL and a file name, e.g. user picture "a.jpg"
	 * becomes BACKEND_URL + "/pic/users/a.jpg".
	 */
	private static final String USER_PICTURE_PATH					= "/pic/users/";
	private static final String QUESTION_PICTURE_PATH				= "/pic/questions/";
	private static final String ANSWER_PICTURE_PATH					= "/pic/answers/";
	/**
	 * Target of getOpenFacebookIntent, either wrapped in the app link form or opened as a plain
	 * web URL.
	 */
	private static final String FACEBOOK_FAN_PAGE_URL				= "https://www.facebook.com/norroza";

	/**
	 * These screens are started with Intent.setClassName, so a renamed or moved activity class
	 * must be renamed here too; a wrong name shows up only when startActivity runs and finds no
	 * such activity.
	 */
	private static final String ENTRANCE_ACTIVITY					= "com.norroza.Entrance";
	private static final String FULL_SCREEN_PICTURE_ACTIVITY		= "com.norroza.ShowFullScreenPicture";
	private static final String CONVERSATION_ACTIVITY				= "com.norroza.mainpage.MainPage_Conversation";
	private static final String CONVERSATION_ANSWER_ACTIVITY		= "com.norroza.mainpage.MainPage_ConversationAnswer";

	// USER_DATA key of the level list, the JSON array "Levels" of GET /api/configuration/:
	// [{"level": n, "max_contacts_day": m, ...}].
	private static final String LEVEL_CONFIGURATION_KEY				= "CONFIGURATION_DATA_LEVELS_JSON";
	// Id under which GCMIntentService posts message notifications.
	private static final int MESSAGE_NOTIFICATION_ID				= 1;

	/**
	 * The blank profile square is shown while loading, for an empty URI and on failure, so a
	 * recycled row shows the blank face rather than a stale picture; results are cached in memory
	 * and on disc.
	 */
	private static final DisplayImageOptions userPictureOptions	= new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.com_facebook_profile_picture_blank_square)
			.showImageForEmptyUri(R.drawable.com_facebook_profile_picture_blank_square)
			.showImageOnFail(R.drawable.com_facebook_profile_picture_blank_square)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.build();

	/**
	 * Used when a content-picture caller passes null options: caching only, with no placeholder,
	 * since the progress wheel covers loading and a failure hides the view.
	 */
	private static final DisplayImageOptions contentPictureOptions	= new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.build();

	/**
	 * There are no fields to set up; callers create an instance only to reach the helpers.
	 */
	public Utilities() {
	}

	// ---------------------------------------------------------------- device

	public static boolean isTablet(Context context) {
		// Keeps only the screen-size bits of the configuration; LARGE and XLARGE both count as a
		// tablet because their constants are ordered above SMALL and NORMAL.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public boolean checkDeviceCamera(Context context) {
		// FEATURE_CAMERA_ANY is true for a front, back or external camera, not only a back one.
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
	}

	public boolean isExternalStorageAvailable() {
		// Only the read-write mounted state counts; storage that is mounted read-only returns
		// false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public void createNorrozaExternalTempFolder() {
		File folder = new File(NorrozaConfig.NORROZA_TEMP_PATH);
		// mkdirs is tried only when the folder is missing; a failure is logged but not reported,
		// so later writes into NORROZA_TEMP_PATH must still expect the folder to be absent.
		if (!folder.exists() && !folder.mkdirs()) {
			NorrozaApplication.log_i(TAG, "Could not create " + folder);
		}
	}

	/**
	 * Internal fallback for the temp files when there is no external storage.
	 */
	public File createLineappInternalTempFile(Context context, String fileName) {
		// Only builds the File object in the cache directory; nothing exists on disk until the
		// caller writes to it, and the system may remove cache files when storage runs low.
		return new File(context.getCacheDir(), fileName);
	}

	/**
	 * Applies the app language chosen in Settings_AppLanguage (APP_LANGUAGE in USER_DATA) to the
	 * context's resources; nothing changes while none is chosen.
	 */
	public void checkAppLanguage(Context context) {
		// An empty value means no language was chosen, and the early return leaves Locale and
		// resources as the system set them.
		String language = context.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE).getString("APP_LANGUAGE", "");
		if (language.equals("")) {
			return;
		}

		Locale locale;
		// Chinese is given the TW region, so region-qualified resources are picked instead of the
		// plain zh ones.
		if (language.equals("zh")) {
			locale = new Locale("zh", "TW");
		} else if (language.equals("id")) {
			// Java's Locale knows Indonesian by its legacy code.
			locale = new Locale("in");
		} else {
			locale = new Locale(language);
		}

		// setDefault reaches beyond resources: timeAgo and realTimeStamp format dates with the
		// default locale, so they follow the chosen language after this call.
		Locale.setDefault(locale);
		Resources resources = context.getResources();
		// Copies the current configuration so only the locale changes; updateConfiguration applies
		// it to the resources of this context.
		Configuration configuration = new Configuration(resources.getConfiguration());
		configuration.locale = locale;
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
	}

	/**
	 * True when connected; otherwise, if asked, says so in a snackbar on the given view.
	 */
	public boolean isConnectedToNetwork(Context context, View view, boolean showSnackbar) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no network at all, which counts as not
		// connected.
		boolean connected = networkInfo != null && networkInfo.isConnected();

		if (!connected && showSnackbar) {
			// Snackbar.make searches upward from view for a parent that can host the bar, so view
			// must be attached to a layout.
			Snackbar.make(view, R.string.utilities_no_internet_connection_string, Snackbar.LENGTH_LONG).show();
		}
		return connected;
	}

	/**
	 * True when one of this app's tasks has the activity at its bottom or on its top.
	 */
	public boolean isActivityRunning(Activity activity, Class<?> activityClass) {
		// Both public variants share the same task scan; this one is for callers that hold an
		// activity, the next for services.
		return isInRunningTasks(activity, activityClass);
	}

	public boolean isActivityRunningFromService(Context context, Class<?> activityClass) {
		return isInRunningTasks(context, activityClass);
	}

	@SuppressWarnings("deprecation")
	private boolean isInRunningTasks(Context context, Class<?> activityClass) {
		// getRunningTasks is deprecated, and on newer Android versions it returns only the
		// caller's own tasks; Integer.MAX_VALUE asks for as many tasks as are given.
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningTaskInfo task : activityManager.getRunningTasks(Integer.MAX_VALUE)) {
			// Only the base and top activity of each task are compared by class name, so an
			// activity in the middle of a back stack is not found.
			if ((task.baseActivity != null && task.baseActivity.getClassName().equals(activityClass.getName()))
					|| (task.topActivity != null && task.topActivity.getClassName().equals(activityClass.getName()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Cancels only the notification with MESSAGE_NOTIFICATION_ID; other notifications from the app
	 * stay.
	 */
	public void deleteMessageNotificationFromStatusBar(Activity activity) {
		((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(MESSAGE_NOTIFICATION_ID);
	}

	/**
	 * Converts a length in pixels to density-independent pixels.
	 */
	public float getDPFromPX(Context context, float px) {
		// For example, 300 px at density 2.0 gives 150 dp.
		return px / context.getResources().getDisplayMetrics().density;
	}

	// ---------------------------------------------------------------- dialogs and messages

	/**
	 * 0 shows the dialog, 1 dismisses it. A dialog whose activity is finishing is not shown, and
	 * one whose activity is gone is not dismissed.
	 */
	public void createLoadingProgressDialog(LoadingProgressDialog loadingProgressDialog, int action) {
		// The dialog's context is often a wrapper around the activity; findActivity unwraps it,
		// and when no activity is found the lifecycle checks below are skipped.
		Activity owner = findActivity(loadingProgressDialog.getContext());

		// Any action other than 0 is handled as a dismiss, e.g. 2 dismisses as well.
		if (action == 0) {
			// Showing a window for a finishing activity can fail with a BadTokenException, hence
			// the isFinishing check.
			if (!loadingProgressDialog.isShowing() && (owner == null || !owner.isFinishing())) {
				loadingProgressDialog.show();
			}
		} else if (loadingProgressDialog.isShowing() && (owner == null || !owner.isDestroyed())) {
			loadingProgressDialog.dismiss();
		}
	}

	/**
	 * The dialog of a failed request. results is "CTE" (timeout) or "SW" with status 0, else the
	 * api name of the call. A 401 means the stored id and authtoken were refused, so OK logs the
	 * user out and restarts at Entrance; only the Facebook look-up's 401 is about the Facebook
	 * token instead. Otherwise, finishActivity 1 closes activityToFinish on OK (its content could
	 * not be loaded or changed), 0 leaves it open.
	 */
	public void createHttpResponseDialog(int status_code, String results, final Activity activity, final int finishActivity, final Activity activityToFinish) {
		// A dialog for an activity that is already finishing is dropped, since its OK actions
		// would act on a screen that is on its way out.
		if (activity.isFinishing()) {
			return;
		}
		Resources resources = activity.getApplicationContext().getResources();
		String title;
		String content;
		boolean logOut = false;

		if (status_code == 0 && "CTE".equals(results)) {
			title = resources.getString(R.string.utilities_timeout_title_string);
			content = resources.getString(R.string.utilities_timeout_message_string);
		} else if (status_code == 0 || results == null) {
			title = resources.getString(R.string.utilities_something_wrong_title_string);
			content = resources.getString(R.string.utilities_something_wrong_message_string);
		} else if (status_code == 401 && results.equals("FB_USER_GET")) {
			title = resources.getString(R.string.utilities_authentication_failed_title_string);
			content = resources.getString(R.string.utilities_facebook_authentication_failed_message_string);
		} else if (status_code == 401) {
			title = resources.getString(R.string.utilities_authentication_failed_title_string);
			content = resources.getString(R.string.utilities_session_expired_message_string);
			logOut = true;
		} else if (status_code == 402 && results.equals("NATIVELANGUAGE_PUT")) {
			title = resources.getString(R.string.utilities_native_language_already_changed_title_string);
			content = resources.getString(R.string.utilities_native_language_already_changed_message_string);
		} else {
			title = resources.getString(R.string.utilities_request_failed_title_string);
			// The api name and status fill the message, e.g. results "GCM_POST" with 400 gives the
			// request-failed text formatted with those two values.
			content = resources.getString(R.string.utilities_request_failed_message_string, results, status_code);
		}
		NorrozaApplication.log_i(TAG, "createHttpResponseDialog: " + status_code + " " + results);

		// Copied into a final local so the anonymous callback can read it.
		final boolean logOutOnOk = logOut;
		MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(activity);
		materialDialog.iconRes(android.R.drawable.ic_dialog_alert);
		materialDialog.title(title);
		materialDialog.content(content);
		materialDialog.positiveText(resources.getString(android.R.string.ok));
		materialDialog.positiveColorRes(R.color.dialogActionTextPositive);
		materialDialog.buttonRippleColorRes(R.color.dialogRipple);
		// Not cancelable, so OK is the only way out, and that is where the logout or finish
		// happens.
		materialDialog.cancelable(false);
		materialDialog.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog dialog) {
				if (logOutOnOk) {
					// logOut finishes every tracked activity itself, so finishActivity is not
					// looked at on this path.
					logOut(activity);
				} else if (finishActivity == 1) {
					// activityToFinish must be non-null whenever finishActivity is 1.
					activityToFinish.finish();
					activityToFinish.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			}
		});
		materialDialog.show();
	}

	/**
	 * Forgets the session like the logout does (preferences, cached data, Facebook session) and
	 * starts again at Entrance in a new task.
	 */
	private void logOut(Activity activity) {
		// The Facebook session's tokens are cleared as well, so the next login does not reuse
		// them.
		Session session = Session.getActiveSession();
		if (session != null) {
			session.closeAndClearTokenInformation();
		}
		// commit writes synchronously, so the preferences are empty before Entrance starts and
		// reads them.
		activity.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE).edit().clear().commit();

		NorrozaApplication norrozaApplication = (NorrozaApplication) activity.getApplication();
		norrozaApplication.clearApplicationData();
		// Iterates over a copy, so changes to the activities list while screens finish do not
		// disturb the loop.
		for (Activity openActivity : new ArrayList<Activity>(norrozaApplication.activities)) {
			openActivity.finish();
		}

		Intent intent = new Intent();
		intent.setClassName(activity, ENTRANCE_ACTIVITY);
		// CLEAR_TASK, which only works together with NEW_TASK, drops the whole back stack, so Back
		// cannot return to a logged-in screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
		activity.finish();
		activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * Facebook log-in answered 202: the account's e-mail already has an e-mail account here.
	 */
	public void createFBUserGetResponse_202_Dialog(Activity activity) {
		// Delegates to createResultAlertDialog, giving an info dialog with an OK button and no
		// action behind it.
		Resources resources = activity.getApplicationContext().getResources();
		createResultAlertDialog(activity, resources.getString(R.string.utilities_fb_user_202_title_string),
				resources.getString(R.string.utilities_fb_user_202_message_string));
	}

	public void createResultAlertDialog(Activity activity, String title, String message) {
		MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(activity);
		materialDialog.iconRes(android.R.drawable.ic_dialog_info);
		materialDialog.title(title);
		materialDialog.content(message);
		materialDialog.positiveText(activity.getApplicationContext().getResources().getString(android.R.string.ok));
		materialDialog.positiveColorRes(R.color.dialogActionTextPositive);
		materialDialog.buttonRippleColorRes(R.color.dialogRipple);
		materialDialog.show();
	}

	/**
	 * Shown instead of the permission request when the user refused it before: explains why the
	 * permissions are needed and offers the app's settings page, where they can be granted.
	 */
	public void createPermissionExplanationDialog(final Activity activity) {
		Resources resources = activity.getApplicationContext().getResources();
		MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(activity);
		materialDialog.iconRes(android.R.drawable.ic_dialog_info);
		materialDialog.title(resources.getString(R.string.utilities_permission_title_string));
		materialDialog.content(resources.getString(R.string.utilities_permission_message_string));
		materialDialog.positiveText(resources.getString(R.string.utilities_permission_settings_button_string));
		materialDialog.negativeText(resources.getString(android.R.string.cancel));
		materialDialog.positiveColorRes(R.color.dialogActionTextPositive);
		materialDialog.negativeColorRes(R.color.dialogActionTextNegative);
		materialDialog.buttonRippleColorRes(R.color.dialogRipple);
		materialDialog.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog dialog) {
				// The package URI opens this app's own details page in the system settings, where
				// permissions can be granted.
				activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
						Uri.fromParts("package", activity.getPackageName(), null)));
			}
		});
		materialDialog.show();
	}

	public void createToastMessage(Context context, String message, int duration) {
		// duration is Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
		Toast.makeText(context, message, duration).show();
	}

	public void showBookmarkQuestionSnackbar(Activity activity, View view) {
		Snackbar.make(view, activity.getApplicationContext().getResources().getString(R.string.utilities_question_bookmarked_string),
				Snackbar.LENGTH_SHORT).show();
	}

	/**
	 * A long press on the text view copies the text to the clipboard.
	 */
	public void copyTextAction(final Context context, TextView textView, final String text) {
		// The text is captured here, so the clipboard gets this string even if the view later
		// shows something else.
		textView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				// The same text is used as the clip's label and its content.
				clipboardManager.setPrimaryClip(ClipData.newPlainText(text, text));
				createToastMessage(context, context.getResources().getString(R.string.utilities_text_copied_string), Toast.LENGTH_SHORT);
				// Returning true consumes the long press, so no other long-click handling follows.
				return true;
			}
		});
	}

	public void removeCopyTextAction(TextView textView) {
		// Setting the listener to null does not by itself clear long-clickability, so that flag is
		// turned off on the next line.
		textView.setOnLongClickListener(null);
		textView.setLongClickable(false);
	}

	public Intent getOpenFacebookIntent(Context context) {
		try {
			// getPackageInfo throws NameNotFoundException when that package is not installed,
			// which selects the plain web URL below.
			context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
			return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://facewebmodal/f?href=" + FACEBOOK_FAN_PAGE_URL));
		} catch (PackageManager.NameNotFoundException e) {
			return new Intent(Intent.ACTION_VIEW, Uri.parse(FACEBOOK_FAN_PAGE_URL));
		}
	}

	/**
	 * Sends the account's confirmation e-mail again; the resend text view is hidden once it is sent.
	 */
	public void sendAuthenticationEmail(Activity activity, TextView resendTextView, String email) {
		new AuthenticationemailGet(activity, resendTextView, email).execute();
	}

	// ---------------------------------------------------------------- user data

	/**
	 * USER_STATUS of USER_DATA ("active" once the e-mail is confirmed); "on_hold" when unknown.
	 */
	public String checkUserStatus(Activity activity) {
		// The "on_hold" default applies only when the key is missing from USER_DATA.
		return activity.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE).getString("USER_STATUS", "on_hold");
	}

	/**
	 * The configuration of one user level, from the level list in USER_DATA; an empty object when
	 * the level is not there.
	 */
	public JSONObject getLevelConfigurationJSONObject(int user_level, SharedPreferences userData) {
		try {
			// The "[]" default makes a missing key an empty list, which ends in the empty object
			// below.
			JSONArray levels = new JSONArray(userData.getString(LEVEL_CONFIGURATION_KEY, "[]"));
			for (int i = 0; i < levels.length(); i++) {
				// An entry without "level" counts as -1, so it only matches a request for level
				// -1.
				if (levels.getJSONObject(i).optInt("level", -1) == user_level) {
					// With duplicate levels, the first entry wins.
					return levels.getJSONObject(i);
				}
			}
		} catch (JSONException e) {
			// Malformed JSON is only logged; the caller still gets an empty object, so readers of
			// its fields should use the opt methods.
			NorrozaApplication.log_i(TAG, "getLevelConfigurationJSONObject: " + e);
		}
		return new JSONObject();
	}

	/**
	 * Facebook birthdays are MM/dd/yyyy; the app sends yyyy/MM/dd. A birthday without its year is
	 * no birthday (null), so sign-up asks for it.
	 */
	public String birthdayFormat(String facebookBirthday) {
		// For example "05/21/1990" splits into three parts and gives "1990/05/21", while "05/21"
		// has two parts and gives null; the parts are not checked to be numbers.
		String[] parts = facebookBirthday.split("/");
		if (parts.length != 3) {
			return null;
		}
		return parts[2] + "/" + parts[0] + "/" + parts[1];
	}

	// ---------------------------------------------------------------- pictures

	public String createFacebookUserPicURL(String user_fb_id) {
		// The Graph API picture endpoint is asked for the large size.
		return "https://graph.facebook.com/" + user_fb_id + "/picture?type=large";
	}

	/**
	 * A bare file name is a picture on the backend; a full URL (Facebook friends) is kept.
	 */
	public String createNotFacebookUserPicURL(String user_profile_pic) {
		return pictureURL(USER_PICTURE_PATH, user_profile_pic);
	}

	/**
	 * The own profile picture if there is one, else the Facebook picture, else the blank face.
	 */
	public void setUserPicture(String user_profile_pic, String user_fb_id, ImageView imageView) {
		// The own profile picture is preferred over the Facebook one.
		String url = userPictureURL(user_fb_id, user_profile_pic);
		if (url == null) {
			// Cancelling first stops a pending load for the view's earlier URL from replacing the
			// blank face when it completes.
			NorrozaApplication.imageLoader.cancelDisplayTask(imageView);
			imageView.setImageResource(R.drawable.com_facebook_profile_picture_blank_square);
		} else {
			// All user pictures share userPictureOptions and the application's
			// animateFirstListener.
			NorrozaApplication.imageLoader.displayImage(url, imageView, userPictureOptions, NorrozaApplication.animateFirstListener);
		}
	}

	/**
	 * The sender's picture for a notification, downloaded on the calling (worker) thread; null
	 * when there is none or it cannot be loaded.
	 */
	public Bitmap setNotificationUserPicture(Context context, String user_fb_id, String user_profile_pic) {
		// execute() below blocks, so this must run off the main thread, where Android would throw
		// NetworkOnMainThreadException.
		String url = userPictureURL(user_fb_id, user_profile_pic);
		if (url == null) {
			return null;
		}
		try {
			OkHttpClient client = new OkHttpClient();
			// 10 s to connect, 30 s to read the picture.
			client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
			client.setReadTimeout(30000, TimeUnit.MILLISECONDS);
			Response response = client.newCall(new Request.Builder().url(new URL(url)).build()).execute();
			// Only a 200 is decoded; decodeStream itself returns null when the body is not an
			// image, so null covers that case too.
			if (response.code() == 200) {
				return BitmapFactory.decodeStream(response.body().byteStream());
			}
			NorrozaApplication.log_i(TAG, "setNotificationUserPicture: " + response.code() + " " + url);
		} catch (IOException e) {
			NorrozaApplication.log_i(TAG, "setNotificationUserPicture: " + e);
		}
		return null;
	}

	/**
	 * Picture of a question (type 0) or an answer (type 1) on its own screen, at most
	 * pictureMaxWidth wide; a tap shows it full screen. No picture hides the views.
	 */
	public void setQuestionOrAnswerPicture(int type, final Activity activity, final String picture, ImageView imageView,
			CircularProgressWheel progressWheel, DisplayImageOptions options, ImageLoadingListener imageLoadingListener, float pictureMaxWidth) {
		if (!isSet(picture)) {
			imageView.setVisibility(View.GONE);
			progressWheel.setVisibility(View.GONE);
			return;
		}
		// Any type other than 0 is treated as an answer picture.
		final String url = pictureURL(type == 0 ? QUESTION_PICTURE_PATH : ANSWER_PICTURE_PATH, picture);
		// The tap opens the full-screen viewer with the resolved URL and the raw picture name.
		displayContentPicture(url, imageView, progressWheel, options, imageLoadingListener, pictureMaxWidth, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClassName(activity, FULL_SCREEN_PICTURE_ACTIVITY);
				intent.putExtra("PICTURE_URL", url);
				intent.putExtra("PICTURE_NAME", picture);
				activity.startActivity(intent);
				activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});
	}

	/**
	 * Question picture in a list row; a tap opens the question like the row does.
	 */
	public void setQuestionPicture(final Activity activity, String picture, ImageView imageView, CircularProgressWheel progressWheel,
			final String questionId, DisplayImageOptions options, ImageLoadingListener imageLoadingListener, float pictureMaxWidth) {
		if (!isSet(picture)) {
			imageView.setVisibility(View.GONE);
			progressWheel.setVisibility(View.GONE);
			return;
		}
		displayContentPicture(pictureURL(QUESTION_PICTURE_PATH, picture), imageView, progressWheel, options, imageLoadingListener,
				pictureMaxWidth, new View.OnClickListener() {
			// The tap opens the conversation screen for questionId, the same target as the row
			// itself.
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClassName(activity, CONVERSATION_ACTIVITY);
				intent.putExtra("QUESTION_ID", questionId);
				activity.startActivity(intent);
				activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});
	}

	/**
	 * Answer picture in a list row; a tap opens the answer, with the same ANSWER_* extras as the
	 * answer screens of the own questions.
	 */
	public void setAnswerPicture(final Activity activity, String picture, ImageView imageView, CircularProgressWheel progressWheel,
			String answerId, String answerStatus, String answerText, String answerTimestamp, String answerPic, String answerAudio,
			String answerUserId, String answerUserName, String answerUserFBId, String answerUserCountry, String answerUserXP,
			String answerUserLevel, String answerUserProfilePic, DisplayImageOptions options, ImageLoadingListener imageLoadingListener,
			float pictureMaxWidth) {
		if (!isSet(picture)) {
			imageView.setVisibility(View.GONE);
			progressWheel.setVisibility(View.GONE);
			return;
		}
		// The extras are filled once while the row is bound, so a tap passes the values the row
		// had at that time.
		final Bundle extras = new Bundle();
		extras.putString("ANSWER_ID", answerId);
		extras.putString("ANSWER_STATUS", answerStatus);
		extras.putString("ANSWER_TEXT", answerText);
		extras.putString("ANSWER_TIMESTAMP", answerTimestamp);
		extras.putString("ANSWER_PIC", answerPic);
		extras.putString("ANSWER_AUDIO", answerAudio);
		extras.putString("ANSWER_USER_ID", answerUserId);
		extras.putString("ANSWER_USER_NAME", answerUserName);
		extras.putString("ANSWER_USER_FB_ID", answerUserFBId);
		extras.putString("ANSWER_USER_COUNTRY", answerUserCountry);
		extras.putString("ANSWER_USER_XP", answerUserXP);
		extras.putString("ANSWER_USER_LEVEL", answerUserLevel);
		extras.putString("ANSWER_USER_PROFILE_PIC", answerUserProfilePic);

		displayContentPicture(pictureURL(ANSWER_PICTURE_PATH, picture), imageView, progressWheel, options, imageLoadingListener,
				pictureMaxWidth, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClassName(activity, CONVERSATION_ANSWER_ACTIVITY);
				intent.putExtras(extras);
				activity.startActivity(intent);
				activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});
	}

	/**
	 * Loads a question or answer picture with the wheel turning meanwhile, then sizes the view to
	 * the picture, scaled down to maxWidth when wider. A picture that fails to load is hidden.
	 * The caller's listener hears every event.
	 */
	private void displayContentPicture(String url, final ImageView imageView, final CircularProgressWheel progressWheel,
			DisplayImageOptions options, final ImageLoadingListener listener, final float maxWidth, View.OnClickListener onClickListener) {
		// Both views are shown first because a recycled view may still be hidden from an earlier
		// empty or failed picture.
		imageView.setVisibility(View.VISIBLE);
		progressWheel.setVisibility(View.VISIBLE);
		// The click listener is set before loading starts, so a tap works even while the picture
		// is still loading.
		imageView.setOnClickListener(onClickListener);

		// Null options fall back to contentPictureOptions; the wrapping listener does its own view
		// work, then forwards each event to listener, which must not be null.
		NorrozaApplication.imageLoader.displayImage(url, imageView, options != null ? options : contentPictureOptions, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				progressWheel.setVisibility(View.VISIBLE);
				listener.onLoadingStarted(imageUri, view);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				NorrozaApplication.log_i(TAG, "Picture failed: " + imageUri);
				progressWheel.setVisibility(View.GONE);
				imageView.setVisibility(View.GONE);
				listener.onLoadingFailed(imageUri, view, failReason);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				progressWheel.setVisibility(View.GONE);
				if (loadedImage != null) {
					// Never scales up: maxWidth 600 with a 1200x800 bitmap gives scale 0.5 and
					// 600x400, while a 400x300 bitmap gives min(1, 1.5) = 1 and keeps 400x300.
					float scale = Math.min(1f, maxWidth / loadedImage.getWidth());
					// getLayoutParams is null until the view has been placed in a layout, so the
					// view must already be in one.
					ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
					layoutParams.width = Math.round(loadedImage.getWidth() * scale);
					layoutParams.height = Math.round(loadedImage.getHeight() * scale);
					imageView.setLayoutParams(layoutParams);
				}
				listener.onLoadingComplete(imageUri, view, loadedImage);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				progressWheel.setVisibility(View.GONE);
				listener.onLoadingCancelled(imageUri, view);
			}
		});
	}

	private String userPictureURL(String user_fb_id, String user_profile_pic) {
		if (isSet(user_profile_pic)) {
			return createNotFacebookUserPicURL(user_profile_pic);
		}
		if (isSet(user_fb_id)) {
			return createFacebookUserPicURL(user_fb_id);
		}
		// Null when neither value is set; callers then show the blank face or no picture at all.
		return null;
	}

	private String pictureURL(String path, String picture) {
		// Any value containing "http" anywhere is used as it is; otherwise, e.g. "b.jpg" with the
		// question path becomes BACKEND_URL + "/pic/questions/b.jpg".
		return picture.contains("http") ? picture : BACKEND_URL + path + picture;
	}

	/**
	 * Rotation in degrees recorded by the camera in the picture's EXIF data (0 when none).
	 */
	public int getCameraPhotoOrientation(Activity activity, Uri uri, String picturePath) {
		try {
			ExifInterface exifInterface;
			// A file path is read directly; without one, the content URI's stream is read instead.
			if (picturePath != null) {
				exifInterface = new ExifInterface(picturePath);
			} else {
				InputStream inputStream = activity.getContentResolver().openInputStream(uri);
				try {
					exifInterface = new ExifInterface(inputStream);
				} finally {
					// The stream is closed once the constructor has read the tags, also when that
					// constructor throws.
					inputStream.close();
				}
			}
			// Mirrored and transposed orientations fall to the default and count as 0.
			switch (exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
				default:
					return 0;
			}
		} catch (IOException e) {
			NorrozaApplication.log_i(TAG, "getCameraPhotoOrientation: " + e);
			// An unreadable picture is treated as not rotated.
			return 0;
		}
	}

	/**
	 * The largest centred square of the bitmap, for the round user picture.
	 */
	public Bitmap cropBitmap(Bitmap bitmap) {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		// For example 800x600 gives size 600 and offsets (100, 0); an odd difference rounds down,
		// so 801x600 starts at x = 100 and leaves 101 columns on the right.
		return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
	}

	// ---------------------------------------------------------------- labels and icons

	/**
	 * Green for a positive score, red for a negative one, grey for none.
	 */
	public void setUpDownvoteImageView(String value, ImageView imageView) {
		// A missing value counts as 0 and shows neutral; text that is set but not a number throws
		// NumberFormatException.
		int score = isSet(value) ? Integer.parseInt(value) : 0;
		if (score > 0) {
			imageView.setImageResource(R.drawable.up_downvote_positive);
		} else if (score < 0) {
			imageView.setImageResource(R.drawable.up_downvote_negative);
		} else {
			imageView.setImageResource(R.drawable.up_downvote_neutral);
		}
	}

	/**
	 * Every country shows the same flag placeholder; an empty or unknown country hides it.
	 */
	public void setCountryFlag(String countryCode, ImageView imageView) {
		// The code list is loaded from resources on every call.
		String[] countriesCode = imageView.getContext().getResources().getStringArray(R.array.countries_code_2_digits);
		// contains uses equals, so the match is case-sensitive.
		if (isSet(countryCode) && Arrays.asList(countriesCode).contains(countryCode)) {
			imageView.setImageResource(R.drawable.country_flag_placeholder);
			// The country code becomes the content description, since the image itself is the same
			// for every country.
			imageView.setContentDescription(countryCode);
			imageView.setVisibility(View.VISIBLE);
		} else {
			imageView.setVisibility(View.GONE);
		}
	}

	public void setCountryTextView(String[] countriesCode, String[] countriesName, String countryCode, TextView textView) {
		// The two arrays are aligned by index; the first matching code wins, and an unknown code
		// clears the text.
		for (int i = 0; i < countriesCode.length; i++) {
			if (countriesCode[i].equals(countryCode)) {
				textView.setText(countriesName[i]);
				return;
			}
		}
		textView.setText("");
	}

	/**
	 * The reward label of a question. A language exchange request ("lxr") shows its icon only; a
	 * question shows its credits (none: no label), the VIP icon from vipCredits on, and the
	 * maximum colour at maxCreditsQuestion. The asker's name gives way to the label.
	 */
	public void setCreditsLabel(Activity activity, int maxCreditsQuestion, int vipCredits, String question_credits,
			RelativeLayout creditsRelativeLayout, ImageView creditsVIPImageView, LinearLayout creditsLXRLinearLayout,
			TextView creditsTextView, TextView userNameTextView, boolean showSettingsIcon, String questionType,
			ImageView settingsIconImageView) {
		// The settings icon is shown or hidden independently of the reward label.
		settingsIconImageView.setVisibility(showSettingsIcon ? View.VISIBLE : View.GONE);
		userNameTextView.setSingleLine(true);
		// Kept to one ellipsized line so the name gives way when the label is shown beside it.
		userNameTextView.setEllipsize(TextUtils.TruncateAt.END);

		// questionType must be non-null; the lxr branch returns before the credits are parsed, so
		// lxr rows need no numeric credits.
		if (questionType.equals("lxr")) {
			creditsRelativeLayout.setVisibility(View.VISIBLE);
			creditsLXRLinearLayout.setVisibility(View.VISIBLE);
			creditsVIPImageView.setVisibility(View.GONE);
			creditsTextView.setVisibility(View.GONE);
			return;
		}

		// Non-numeric credits throw NumberFormatException here.
		int credits = Integer.parseInt(question_credits);
		creditsLXRLinearLayout.setVisibility(View.GONE);
		// Zero or negative credits hide the whole label.
		if (credits <= 0) {
			creditsRelativeLayout.setVisibility(View.GONE);
			return;
		}
		Resources resources = activity.getApplicationContext().getResources();
		creditsRelativeLayout.setVisibility(View.VISIBLE);
		creditsTextView.setVisibility(View.VISIBLE);
		creditsTextView.setText(resources.getQuantityString(R.plurals.utilities_credits_plurals, credits, credits));
		// A maxCreditsQuestion of 0 or less turns the max colour off; with 50, credits 50 get the
		// max colour and 49 the normal one.
		creditsTextView.setTextColor(resources.getColor(maxCreditsQuestion > 0 && credits >= maxCreditsQuestion
				? R.color.creditsLabelMaxText : R.color.creditsLabelText));
		// For example, vipCredits 20 with 25 credits shows the VIP icon; a vipCredits of 0 or less
		// shows it for every positive amount.
		creditsVIPImageView.setVisibility(credits >= vipCredits ? View.VISIBLE : View.GONE);
	}

	// ---------------------------------------------------------------- times (Unix seconds)

	public long getCurrentUnixTimeStamp() {
		// Whole seconds, the unit the server timestamps use and timeAgo compares against.
		return System.currentTimeMillis() / 1000L;
	}

	public String generateAskInformation(Activity activity, long timestamp) {
		// The four generate methods below differ only in the template that wraps the timeAgo text;
		// comments and the own question list share the same template.
		return activity.getApplicationContext().getResources().getString(R.string.utilities_asked_string, timeAgo(activity, timestamp));
	}

	public String generateAnswerInformation(Activity activity, long timestamp) {
		return activity.getApplicationContext().getResources().getString(R.string.utilities_answered_string, timeAgo(activity, timestamp));
	}

	public String generateCommentPosted(Activity activity, long timestamp) {
		return activity.getApplicationContext().getResources().getString(R.string.utilities_posted_string, timeAgo(activity, timestamp));
	}

	public String generateMyQuestionListPosted(Activity activity, long timestamp) {
		return activity.getApplicationContext().getResources().getString(R.string.utilities_posted_string, timeAgo(activity, timestamp));
	}

	/**
	 * "Asked 5 minutes ago · 3 answers".
	 */
	public String generateQuestionInformation(Activity activity, long timestamp, String questionAnswers) {
		Resources resources = activity.getApplicationContext().getResources();
		// The answer count arrives as text and must be numeric, otherwise parseInt throws.
		int answers = Integer.parseInt(questionAnswers);
		return resources.getString(R.string.utilities_question_information_string, timeAgo(activity, timestamp),
				resources.getQuantityString(R.plurals.utilities_answers_plurals, answers, answers));
	}

	/**
	 * Status line of a friend's stream item: type 1 a question was asked, 0 an answer given.
	 */
	public String generateMainFriendActivityListStatusInformation(Activity activity, int type, long timestamp) {
		// Any type other than 1 is reported as an answer.
		return activity.getApplicationContext().getResources().getString(
				type == 1 ? R.string.utilities_friend_asked_string : R.string.utilities_friend_answered_string, timeAgo(activity, timestamp));
	}

	/**
	 * Clock time of a chat message or notification; the date goes on a line above it unless the
	 * time is today.
	 */
	public String getRealTimeStampForMessage(long timestamp) {
		// The separator decides whether the date goes above the clock ("\n") or before it on the
		// same line (" ").
		return realTimeStamp(timestamp, "\n");
	}

	public String getRealTimeStampForMessageSameLine(long timestamp) {
		return realTimeStamp(timestamp, " ");
	}

	/**
	 * Seconds since the live-help request was delivered, on the server's clock.
	 */
	public long norrozaLiveLobbyTimestampComputation(long timestamp_delivered, long timestamp_server) {
		// Both values come from the server's clock, so a wrong device clock does not change the
		// result; e.g. delivered 1000 and server 1090 give 90 s.
		return timestamp_server - timestamp_delivered;
	}

	/**
	 * "mm:ss", or "h:mm:ss" from one hour on.
	 */
	public String milliSecondsToTimer(long milliseconds) {
		// For example 3,725,000 ms gives 1 h, 125,000 ms left, so 2 min and 5 s: "1:02:05"; 65,000
		// ms gives "01:05".
		long hours = milliseconds / 3600000L;
		long minutes = (milliseconds % 3600000L) / 60000L;
		long seconds = (milliseconds % 60000L) / 1000L;
		if (hours > 0) {
			// Locale.US keeps the digits ASCII whatever language the app uses.
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%02d:%02d", minutes, seconds);
	}

	private String timeAgo(Activity activity, long timestamp) {
		Resources resources = activity.getApplicationContext().getResources();
		// A timestamp ahead of the device clock gives a negative elapsed, which falls in the first
		// branch and reads as just now.
		long elapsed = getCurrentUnixTimeStamp() - timestamp;

		if (elapsed < 60) {
			return resources.getString(R.string.utilities_just_now_string);
		} else if (elapsed < 3600) {
			// Counts are rounded down: 7,300 s is below 86,400, so it reads as 2 hours (7300 /
			// 3600).
			return resources.getQuantityString(R.plurals.utilities_minutes_ago_plurals, (int) (elapsed / 60), (int) (elapsed / 60));
		} else if (elapsed < 86400) {
			return resources.getQuantityString(R.plurals.utilities_hours_ago_plurals, (int) (elapsed / 3600), (int) (elapsed / 3600));
		} else if (elapsed < 30 * 86400) {
			return resources.getQuantityString(R.plurals.utilities_days_ago_plurals, (int) (elapsed / 86400), (int) (elapsed / 86400));
		}
		// From 30 days (2,592,000 s) on, the date is shown in the default locale's medium format,
		// with seconds turned into milliseconds first.
		return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(timestamp * 1000L));
	}

	private String realTimeStamp(long timestamp, String separator) {
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(timestamp * 1000L);
		Calendar now = Calendar.getInstance();
		// HH:mm always gives a 24-hour clock, whatever the device setting.
		String clock = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(time.getTime());

		// Year and day of year are compared in the device time zone, so a message from yesterday
		// in the same year shows "MMM d" plus the clock, and one from last December, read on 1
		// January, also carries the year.
		if (time.get(Calendar.YEAR) == now.get(Calendar.YEAR) && time.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
			return clock;
		}
		String datePattern = time.get(Calendar.YEAR) == now.get(Calendar.YEAR) ? "MMM d" : "MMM d, yyyy";
		return new SimpleDateFormat(datePattern, Locale.getDefault()).format(time.getTime()) + separator + clock;
	}

	// ---------------------------------------------------------------- lists and arrays

	public String getLanguageNameFromLanguageCode(String languageCode, String[] languagesCode, String[] languagesName) {
		// The arrays are aligned by index; the first match wins, and an unknown code gives an
		// empty string.
		for (int i = 0; i < languagesCode.length; i++) {
			if (languagesCode[i].equals(languageCode)) {
				return languagesName[i];
			}
		}
		return "";
	}

	/**
	 * Sorts the names alphabetically, in place, and keeps the codes aligned with them. Names with
	 * no entry (null) go last.
	 */
	public void sortLanguagesByAlphabetical(String[] languagesName, String[] languagesCode) {
		// The sort works on indices, then rewrites both arrays from clones, because writing into
		// an array while still reading from it would overwrite entries not yet moved;
		// languagesCode must be at least as long as languagesName.
		Integer[] order = alphabeticalOrder(languagesName);
		String[] names = languagesName.clone();
		String[] codes = languagesCode.clone();
		for (int i = 0; i < order.length; i++) {
			languagesName[i] = names[order[i]];
			languagesCode[i] = codes[order[i]];
		}
	}

	/**
	 * Like sortLanguagesByAlphabetical for the three aligned country arrays.
	 */
	public void sortCountriesWithMainLanguageByAlphabetical(String[] countries_name, String[] countries_code, String[] language_in_countries_code) {
		Integer[] order = alphabeticalOrder(countries_name);
		String[] names = countries_name.clone();
		String[] codes = countries_code.clone();
		String[] languages = language_in_countries_code.clone();
		for (int i = 0; i < order.length; i++) {
			countries_name[i] = names[order[i]];
			countries_code[i] = codes[order[i]];
			language_in_countries_code[i] = languages[order[i]];
		}
	}

	/**
	 * The Collator follows the default locale, so accented names sort next to their base letters
	 * rather than after z.
	 */
	private Integer[] alphabeticalOrder(final String[] names) {
		final Collator collator = Collator.getInstance();
		Integer[] order = new Integer[names.length];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		// Sorting an object array is stable, so equal names keep their original order.
		Arrays.sort(order, new Comparator<Integer>() {
			@Override
			public int compare(Integer a, Integer b) {
				if (names[a] == null || names[b] == null) {
					// A null counts as greater than any name, which moves it to the end; two nulls
					// are equal.
					return names[a] == null ? (names[b] == null ? 0 : 1) : -1;
				}
				return collator.compare(names[a], names[b]);
			}
		});
		return order;
	}

	public String[] mergeStringArray(String[] first, String[] second) {
		// copyOf pads the new array with nulls, and arraycopy then fills them with second, e.g. 2
		// + 3 entries end up at indices 0-1 and 2-4.
		String[] merged = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, merged, first.length, second.length);
		return merged;
	}

	/**
	 * Consecutive pieces of at most size items, in order (e.g. 120 items by 50: 50, 50, 20).
	 */
	public List<List<HashMap<String, String>>> splitListToSubList(ArrayList<HashMap<String, String>> list, int size) {
		List<List<HashMap<String, String>>> parts = new ArrayList<List<HashMap<String, String>>>();
		// size must be positive: with 0, i never advances and the loop never ends.
		for (int i = 0; i < list.size(); i += size) {
			// Each piece is copied out of the subList view, so the pieces stay valid when the
			// source list is changed later.
			parts.add(new ArrayList<HashMap<String, String>>(list.subList(i, Math.min(i + size, list.size()))));
		}
		return parts;
	}

	// ---------------------------------------------------------------- GCM

	/**
	 * Registers this device's GCM id for the user: POST /api/gcm/ with the id. On success
	 * IS_REGISTERED_GCM is set in USER_DATA.
	 */
	public void sendGCMRegistrationIDToServer(String username, String password, Context context, String registrationID) {
		// Only the application context is handed on, so the running task holds no activity.
		new GCMPost(username, password, context.getApplicationContext(), registrationID).execute();
	}

	/**
	 * A static nested class, so the task keeps no reference to a Utilities instance.
	 */
	private static class GCMPost extends AsyncTask<Void, Void, String> {

		/**
		 * Returned as results for 400 and 401, following the api-name convention that
		 * createHttpResponseDialog reads.
		 */
		String api = "GCM_POST";
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
		 * writes visible to the main thread.
		 */
		int status_code;
		String userId;
		String password;
		Context context;
		String reg_id;

		GCMPost(String userId, String password, Context context, String reg_id) {
			this.userId = userId;
			this.password = password;
			this.context = context;
			this.reg_id = reg_id;
		}

		@Override
		protected String doInBackground(Void... params) {
			String results;
			try {
				OkHttpClient client = new OkHttpClient();
				client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
				client.setReadTimeout(30000, TimeUnit.MILLISECONDS);

				// A multipart form with a single reg_id part.
				RequestBody body = new MultipartBuilder()
						.type(MultipartBuilder.FORM)
						.addFormDataPart("reg_id", reg_id)
						.build();
				// Basic authentication is built from the user id and password on every request.
				Request request = new Request.Builder()
						.url(new URL(BACKEND_URL + "/api/gcm/"))
						.post(body)
						.addHeader("Authorization", Credentials.basic(userId, password))
						.build();

				Response response = client.newCall(request).execute();
				status_code = response.code();

				// 200 reads the body; 400 and 401 return the api name; every other status
				// collapses to 0 with "SW".
				switch (status_code) {
					case 200:
						results = response.body().string();
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "GCM registration id stored.");
						break;
					case 400:
						results = api;
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Bad Request - reg_id missing.");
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
			// A service shows no dialog; a failed upload leaves IS_REGISTERED_GCM as it was.
			if (status_code == 200) {
				// Only a 200 sets the flag; commit writes it before the method returns.
				context.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE).edit().putBoolean("IS_REGISTERED_GCM", true).commit();
			} else {
				NorrozaApplication.log_i(api, String.valueOf(status_code) + " " + results);
			}
		}
	}

	// ---------------------------------------------------------------- small helpers

	/**
	 * The server marks a missing value with an empty string or the text "null".
	 */
	private static boolean isSet(String value) {
		// For example "null" and "" count as missing, while " " (a space) counts as set.
		return value != null && !value.equals("") && !value.equals("null");
	}

	private static Activity findActivity(Context context) {
		// Activity is itself a ContextWrapper, so it is tested inside the loop; an application
		// context unwraps to a base that is not a wrapper, which ends the loop with null.
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) {
				return (Activity) context;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}
}
