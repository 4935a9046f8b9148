/*
 * Created once per process before any screen. onCreate stores the instance for getInstance, opens
 * USER_DATA, takes the notification service and sets up the shared image loader. Screens add
 * themselves to activities in onCreate and remove themselves in onDestroy, which lets
 * killAllActivitiesAndBackToMainPage close them all at once, and clearApplicationData drops what
 * belongs to one user.
 */
package com.norroza.application;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.norroza.utilities.AnimateFirstDisplayListener;

import org.json.JSONArray;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide state: the open activities, the JSON caches of notifications and messages, the
 * last known location, flags shared by screens, and the image loader.
 */
public class NorrozaApplication extends Application {

	/**
	 * Null until onCreate runs.
	 */
	private static NorrozaApplication instance;

	public static ImageLoader imageLoader							= ImageLoader.getInstance();
	public static ImageLoadingListener animateFirstListener		= new AnimateFirstDisplayListener();

	public List<Activity> activities								= new ArrayList<Activity>();

	public SharedPreferences userData;
	public NotificationManager notificationNotificationManager;
	public NotificationManager messageNotificationManager;
	public JSONArray notificationsJsonArray;
	public JSONArray messagesJsonArray;

	public boolean isAnswerFromMainPage;
	public boolean isNotificationNeedUpdate;
	public boolean isProfilePictureChanged;
	public int mainPagePosition;
	public String menu_message_chat_partner_user_id;

	public String lastKnownCity;
	public String lastKnownCountryCode;
	public String lastKnownLatitude;
	public String lastKnownLongitude;

	public static NorrozaApplication getInstance() {
		return instance;
	}

	public static void log_i(String tag, String message) {
		// String.valueOf turns a null message into the text null, so the logger never gets null.
		Log.i(tag, String.valueOf(message));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		userData = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
		notificationNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Both fields hold the same service instance.
		messageNotificationManager = notificationNotificationManager;
		// The loader is a process-wide singleton; the check keeps it from being initialized twice.
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		}
	}

	/**
	 * Finishes every screen above the main page, which is not in the list.
	 */
	public void killAllActivitiesAndBackToMainPage() {
		// Iterates a copy, so the loop stays valid if the list changes while screens finish.
		for (Activity activity : new ArrayList<Activity>(activities)) {
			activity.finish();
		}
		// Emptied at once; each screen's later remove in onDestroy then finds nothing and does
		// nothing.
		activities.clear();
	}

	/**
	 * Forgets the cached lists and files of the user who logs out; the log-in e-mail list stays.
	 */
	public void clearApplicationData() {
		notificationsJsonArray = null;
		messagesJsonArray = null;
		getSharedPreferences("CACHE_DATA", Context.MODE_PRIVATE).edit().remove("CACHE_DATA_QUESTIONS").remove("CACHE_DATA_PEOPLE")
				.remove("CACHE_DATA_NOTIFICATIONS").remove("CACHE_DATA_LEADERBOARDS").commit();
		// Only the contents go; the cache directory itself is kept.
		deleteFiles(getCacheDir());
		imageLoader.clearMemoryCache();
	}

	private static void deleteFiles(File dir) {
		File[] files = dir.listFiles();
		// listFiles gives null for a plain file or a read failure, which ends the recursion.
		if (files == null) return;
		for (File file : files) {
			// Children are removed first because a directory must be empty before delete succeeds.
			deleteFiles(file);
			file.delete();
		}
	}
}
