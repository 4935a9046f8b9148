package com.norroza;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.Session;
import com.google.android.gcm.GCMConnection;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import device.MediaProviderStandIn;

/**
 * Drives the app as the system would in Robolectric: starts the activities the app starts, hands
 * back results, finishes and resumes them, runs the services it starts, and lets the main looper and background tasks run;
 * while the app is idle, GCM's pushes and QuickBlox's call signals come in (their stand-ins), and its notifications can be
 * opened. Used by the start (com.norroza.start) and by the tests.
 */
public class Screens {

	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<Integer> requestCodes = new ArrayList<>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private int startCommands;
	/** The phone's home screen is in front; the app's task, if any, is behind it. */
	private boolean home;
	/** Where the phone's clock stood when it was set to keep to the wall clock (wallStart -1: it moves only as settle runs it). */
	private long wallStart = -1, phoneStart;
	private static final AtomicInteger running = new AtomicInteger();

	static {
		// The phone's URL connections are OkHttp's, as Android's own are, not the JVM's, which for one refuses a GET set to
		// chunked streaming, as the Facebook SDK sets its requests. A JVM takes one such factory: a second class loader finds it set.
		try {
			URL.setURLStreamHandlerFactory(new OkUrlFactory(new OkHttpClient()));
		} catch (Error alreadySet) {
		}
	}

	/**
	 * Counts the AsyncTasks in flight, so that settle() knows when they are done; the media player knows every clip (3 s each);
	 * the phone has a camera and a media store.
	 */
	public Screens() {
		// The manifest's normal permissions, which a phone grants at install
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.GET_TASKS, Manifest.permission.WAKE_LOCK, Manifest.permission.VIBRATE);
		// Nor has a new phone a Facebook session (the SDK keeps the active one in a static)
		Session.setActiveSession(null);
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			running.incrementAndGet();
			AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
				try { task.run(); } finally { running.decrementAndGet(); }
			});
		});
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		Robolectric.setupContentProvider(MediaProviderStandIn.class, MediaStore.AUTHORITY);
	}

	/** Logs in as GET /api/login/ does and stores the id and token in USER_DATA, as SignUp_LogIn does. */
	public static String logIn(String email, String password) throws Exception {
		Response response = new OkHttpClient().newCall(new Request.Builder().url("https://api.example/api/login/")
				.addHeader("Authorization", Credentials.basic(email, password)).build()).execute();
		JSONObject user = new JSONObject(response.body().string());
		RuntimeEnvironment.getApplication().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE).edit()
				.putString("USER_NORROZA_ID", user.getString("id"))
				.putString("USER_NORROZA_AUTHTOKEN", user.getString("norroza_authtoken")).commit();
		return user.getString("id");
	}

	public Activity start(Class<? extends Activity> activityClass, Intent intent) {
		push(activityClass, intent, -1);
		settle();
		return front();
	}

	public Activity front() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** The dialog in front of the activity: the last shown of those still showing. */
	public Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing()) return shown.get(i);
		}
		return null;
	}

	public View window() {
		Dialog dialog = dialog();
		return dialog != null ? dialog.getWindow().getDecorView() : front().getWindow().getDecorView();
	}

	/** Runs the main looper, the background loopers and tasks until all are quiet, following activities. */
	public void settle() {
		long end = System.currentTimeMillis() + 30000;
		int quiet = 0;
		while (quiet < 3 && System.currentTimeMillis() < end) {
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
			}
			run(100);
			if (!stack.isEmpty()) computeScroll(window());
			boolean moved = follow();
			boolean busy = running.get() > 0;
			quiet = busy || moved || !shadowOf(Looper.getMainLooper()).isIdle() ? 0 : quiet + 1;
			// The phone's connections: GCM's pushes and QuickBlox's call signals come in while the running app is idle.
			Context app = RuntimeEnvironment.getApplication();
			if (quiet == 3 && (!stack.isEmpty() || home) && GCMConnection.deliver(app) + QBRTCClient.deliver(app) > 0) quiet = 0;
			if (busy) {
				try { Thread.sleep(20); } catch (InterruptedException e) { return; }
			}
		}
	}

	/** From now on the phone's clock keeps to the wall clock, as the start's does: settle runs the app for the time that has passed. */
	public void keepToWallClock() {
		wallStart = System.currentTimeMillis();
		phoneStart = SystemClock.uptimeMillis();
	}

	/** Runs the main looper for ms of the phone's time; on a clock that keeps to the wall clock, waits for ms to pass and runs all that has passed. */
	private void run(long ms) {
		if (wallStart >= 0) {
			long behind;
			while ((behind = System.currentTimeMillis() - wallStart - (SystemClock.uptimeMillis() - phoneStart)) < ms) {
				try { Thread.sleep(ms - behind); } catch (InterruptedException e) { return; }
			}
			ms = behind;
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the scroll and drawer animations as a drawn frame would. */
	private static void computeScroll(View view) {
		view.computeScroll();
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) computeScroll(group.getChildAt(i));
		}
	}

	private boolean follow() {
		boolean moved = false;
		// Robolectric hands the latest first: the activities are started in the order they were asked for (startActivities too).
		// It keeps one list for the app's screens, services and notifications, which any activity's shadow reads.
		List<ShadowActivity.IntentForResult> started = new ArrayList<>();
		ShadowActivity.IntentForResult pending;
		ShadowActivity starts = shadowOf(stack.isEmpty() ? new Activity() : front());
		while ((pending = starts.getNextStartedActivityForResult()) != null) started.add(0, pending);
		for (ShadowActivity.IntentForResult next : started) {
			Intent intent = next.intent;
			if (intent.getComponent() == null) {
				if (answer(next)) moved = true;
				else System.out.println("(leaves the app: " + intent + ")");
				continue;
			}
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
				for (ActivityController<? extends Activity> controller : stack) {
					controller.get().finish();
				}
				while (!stack.isEmpty()) pop(false);
			}
			try {
				int instance = indexOf(intent.getComponent().getClassName());
				// FLAG_ACTIVITY_REORDER_TO_FRONT brings a running instance to the front with the new intent.
				if (instance >= 0 && (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) reorder(instance, intent);
				else push(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent, next.requestCode);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			moved = true;
		}
		Intent service;
		while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// As on a device, a service the manifest does not declare is not started.
			if (service.getComponent() == null || RuntimeEnvironment.getApplication().getPackageManager().resolveService(service, 0) == null) continue;
			try {
				// A service once created takes the next intents too, in turn.
				ServiceController<? extends Service> controller = services.get(service.getComponent().getClassName());
				if (controller == null) {
					controller = Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service).create();
					services.put(service.getComponent().getClassName(), controller);
				}
				controller.withIntent(service).startCommand(0, ++startCommands);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			moved = true;
		}
		if (!stack.isEmpty() && front().isFinishing()) {
			// One at a time: the activity below may start another and finish when it gets the
			// result, and what it starts is followed first.
			pop(true);
			return true;
		}
		for (int i = stack.size() - 2; i >= 0; i--) {
			if (stack.get(i).get().isFinishing()) {
				stack.remove(i).destroy();
				requestCodes.remove(i);
				tasks();
				moved = true;
			}
		}
		return moved;
	}

	/**
	 * Answers as the phone's own screens would: the permission dialog as a user who allows, the gallery (a chooser for it too)
	 * with its picture, the camera with the picture it takes (both the placeholder picture in stubs/device).
	 */
	private boolean answer(ShadowActivity.IntentForResult next) {
		ActivityController<? extends Activity> controller = stack.get(stack.size() - 1);
		Intent asked = Intent.ACTION_CHOOSER.equals(next.intent.getAction()) ? next.intent.getParcelableExtra(Intent.EXTRA_INTENT) : next.intent;
		Intent result = new Intent();
		try {
			if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(asked.getAction())) {
				String[] names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
				// The user allows: each result is PERMISSION_GRANTED (0).
				shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
				controller.windowFocusChanged(false).pause();
				shadowOf(controller.get()).internalCallDispatchActivityResult("@android:requestPermissions:", next.requestCode, Activity.RESULT_OK,
						result.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
								.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]));
				controller.resume().windowFocusChanged(true);
				return true;
			} else if (Intent.ACTION_PICK.equals(asked.getAction()) || Intent.ACTION_GET_CONTENT.equals(asked.getAction())) {
				File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				pictures.mkdirs();
				File picture = new File(pictures, "picture.png");
				Files.copy(Paths.get("stubs/device/picture.png"), picture.toPath(), StandardCopyOption.REPLACE_EXISTING);
				result.setData(Uri.fromFile(picture));
			} else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(asked.getAction())) {
				try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
					Files.copy(Paths.get("stubs/device/picture.png"), out);
				}
			} else {
				return false;
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		inFront(controller, false).pause().stop();
		shadowOf(controller.get()).receiveResult(next.intent, Activity.RESULT_OK, result);
		inFront(controller.restart().resume(), true);
		return true;
	}

	private void push(Class<? extends Activity> activityClass, Intent intent, int requestCode) {
		Activity caller = front();
		if (caller != null && !home) inFront(stack.get(stack.size() - 1), false).pause().stop();
		home = false;
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent);
		// An activity started for a result knows its caller, as on a phone.
		if (caller != null && requestCode >= 0) {
			shadowOf(controller.get()).setCallingActivity(caller.getComponentName());
			shadowOf(controller.get()).setCallingPackage(caller.getPackageName());
		}
		stack.add(controller);
		requestCodes.add(requestCode);
		tasks();
		inFront(controller.setup(), true);
	}

	/** Tells the activity's window what the window manager would: shown and in focus in front, hidden behind another. */
	private static ActivityController<? extends Activity> inFront(ActivityController<? extends Activity> controller, boolean front) {
		ViewRootImpl root = controller.get().getWindow().getDecorView().getViewRootImpl();
		if (root != null) root.dispatchAppVisibility(front);
		return controller.windowFocusChanged(front);
	}

	private int indexOf(String activityClass) {
		for (int i = stack.size() - 1; i >= 0; i--) if (stack.get(i).get().getClass().getName().equals(activityClass)) return i;
		return -1;
	}

	/** Moves the activity at index to the front, where it gets the intent (onNewIntent) and resumes. */
	private void reorder(int index, Intent intent) {
		ActivityController<? extends Activity> controller = stack.get(index);
		if (!home) inFront(stack.get(stack.size() - 1), false).pause();
		if (index < stack.size() - 1 || home) {
			if (!home) stack.get(stack.size() - 1).stop();
			home = false;
			stack.add(stack.remove(index));
			requestCodes.add(requestCodes.remove(index));
			tasks();
			controller.restart();
		}
		inFront(controller.newIntent(intent).resume(), true);
	}

	/**
	 * Tells ActivityManager.getRunningTasks what the system would: the app's task, from the first activity to the one in front,
	 * behind the home screen's when that is in front.
	 */
	private void tasks() {
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
		if (home) {
			ActivityManager.RunningTaskInfo launcher = new ActivityManager.RunningTaskInfo();
			launcher.topActivity = launcher.baseActivity = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
			tasks.add(launcher);
		}
		if (!stack.isEmpty()) {
			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			task.baseActivity = new ComponentName(RuntimeEnvironment.getApplication(), stack.get(0).get().getClass());
			task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), front().getClass());
			tasks.add(task);
		}
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
	}

	private void pop(boolean resumeBelow) {
		ActivityController<? extends Activity> top = stack.remove(stack.size() - 1);
		int requestCode = requestCodes.remove(requestCodes.size() - 1);
		// Out of the last screen, the phone shows its home screen.
		boolean stopped = home;
		home |= stack.isEmpty();
		tasks();
		Activity finished = top.get();
		(stopped ? top : top.pause().stop()).destroy();
		if (!stack.isEmpty() && resumeBelow && !home) {
			ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
			if (requestCode >= 0) {
				shadowOf(below.get()).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
			}
			inFront(below.restart().resume(), true);
		}
	}

	/** The phone's home button: the home screen is in front, the app's task behind it, until the app starts an activity. */
	public void home() {
		if (!home && !stack.isEmpty()) inFront(stack.get(stack.size() - 1), false).pause().stop();
		home = true;
		tasks();
		settle();
	}

	/** The phone's dark theme switched on or off: the activity in front is recreated, unless its manifest entry handles the change. */
	public void dark() {
		if (home) return;
		RuntimeEnvironment.setQualifiers(RuntimeEnvironment.getQualifiers().contains("-night-") ? "+notnight" : "+night");
		ActivityController<? extends Activity> controller = stack.get(stack.size() - 1).configurationChange();
		// A recreated activity's window is shown anew.
		if (controller.get().getWindow().getDecorView().getViewRootImpl() == null) inFront(controller.visible(), true);
		settle();
	}

	/** The pop-up list showing over the window (an AutoCompleteTextView's suggestions, a Spinner's list), or null. */
	private static View popup() {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return popup != null && popup.isShowing() ? popup.getContentView() : null;
	}

	/** Finds the visible view whose id is named so (or, failing that, whose text is so), the index-th one: first in the pop-up list. */
	public View find(String name, int index) {
		if (home) return null;
		View popup = popup();
		if (popup != null) {
			List<View> found = matching(popup, name);
			if (found.size() <= index && scrollTo(popup, name, index)) found = matching(popup, name);
			if (index < found.size()) return found.get(index);
		}
		List<View> found = matching(window(), name);
		if (found.size() <= index && scrollTo(window(), name, index)) found = matching(window(), name);
		return index < found.size() ? found.get(index) : null;
	}

	/** The visible views under root whose id is named so, or failing that, whose text is so. */
	private static List<View> matching(View root, String name) {
		List<View> found = new ArrayList<>();
		collect(root, name, found, false);
		if (found.isEmpty()) collect(root, name, found, true);
		return found;
	}

	/** Scrolls the lists on the screen, row by row, until the view shows, as a finger would. */
	private boolean scrollTo(View view, String name, int index) {
		if (view.getVisibility() != View.VISIBLE) return false;
		if (view instanceof AbsListView) {
			AbsListView list = (AbsListView) view;
			for (int position = 0; position < list.getCount(); position++) {
				list.setSelection(position);
				shadowOf(Looper.getMainLooper()).idle();
				if (matching(list, name).size() > index) return true;
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) if (scrollTo(group.getChildAt(i), name, index)) return true;
		}
		return false;
	}

	public View find(String name) {
		return find(name, 0);
	}

	private static void collect(View view, String name, List<View> found, boolean byText) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (byText ? view instanceof TextView && name.equals(String.valueOf(((TextView) view).getText())) : name.equals(idName(view))) {
			found.add(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), name, found, byText);
		}
	}

	static String idName(View view) {
		if (view.getId() == View.NO_ID) return null;
		try {
			return view.getResources().getResourceEntryName(view.getId());
		} catch (RuntimeException e) {
			return null;
		}
	}

	public void click(String name) {
		click(name, 0);
	}

	/**
	 * Clicks the view as a finger would: the tap goes to the first view from it up that takes taps, else to the list that holds
	 * its row; a disabled view takes no click.
	 */
	public void click(String name, int index) {
		View view = need(name, index);
		if (refused(view, name)) return;
		View row = view;
		while (!row.isClickable() && row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
		if (!row.isClickable() && row.getParent() instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) row.getParent();
			int position = list.getPositionForView(row);
			list.performItemClick(row, position, list.getItemIdAtPosition(position));
		} else {
			(row.isClickable() ? row : view).performClick();
		}
		settle();
	}

	public void press(String name) {
		press(name, 0);
	}

	/** Long-presses the view as a finger would: the first that takes a long press, or the list row that holds it. */
	public void press(String name, int index) {
		View view = need(name, index);
		if (refused(view, name)) return;
		while (!view.isLongClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) view = (View) view.getParent();
		view.performLongClick();
		settle();
	}

	/** As on a phone, a disabled view does nothing when touched; the screen says so. */
	private static boolean refused(View view, String name) {
		if (view.isEnabled()) return false;
		System.out.println("(" + name + " is disabled)");
		return true;
	}

	/** Swipes the list (or other scrolling view) that holds the view to its end, as a finger would, letting each swipe settle. */
	public void scroll(String name) {
		View view = need(name, 0);
		View list = view;
		while (!list.canScrollVertically(1) && !list.canScrollVertically(-1) && list.getParent() instanceof View) list = (View) list.getParent();
		if (!(list.getParent() instanceof View)) list = view;
		for (int swipe = 0; swipe < 100; swipe++) {
			swipe(list);
			if (!list.canScrollVertically(1)) return;
		}
	}

	/** A finger drawn up the view from near its foot to near its head, resting before it lifts (so the list does not fling on). */
	private void swipe(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, from = at[1] + view.getHeight() * 0.8f, to = at[1] + view.getHeight() * 0.2f;
		long down = SystemClock.uptimeMillis();
		View root = view.getRootView();
		root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, from, 0));
		for (int step = 1; step <= 10; step++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, from + (to - from) * step / 10, 0));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, to, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, to, 0));
		settle();
	}

	/** Types into the field, which a tap has given the focus first. */
	public void type(String name, String text) {
		EditText field = (EditText) need(name, 0);
		field.requestFocus();
		field.setText(text);
		settle();
	}

	public void back() {
		if (home) return;
		Dialog dialog = dialog();
		if (dialog != null) dialog.onBackPressed();
		else {
			// The back key as a phone sends it, down then up, so that an activity's onKeyDown sees it.
			Activity activity = front();
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
		settle();
	}

	private View need(String name, int index) {
		View view = find(name, index);
		if (view == null) throw new IllegalArgumentException("no visible view " + name + " on " + (home ? "the home screen" : front().getClass().getSimpleName()) + "\n" + describe());
		return view;
	}

	/** Every visible view with an id or a text, one a line, indented by depth. */
	public String describe() {
		if (home) return "== home screen (" + (stack.isEmpty() ? "the app is closed" : "the app is behind it") + ")\n";
		StringBuilder out = new StringBuilder("== " + front().getClass().getName() + (dialog() != null ? " (dialog)" : "") + "\n");
		describe(window(), 0, out);
		if (popup() != null) {
			out.append("-- pop-up list\n");
			describe(popup(), 1, out);
		}
		return out.toString();
	}

	private static void describe(View view, int depth, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) return;
		String id = idName(view);
		String text = view instanceof TextView ? String.valueOf(((TextView) view).getText()) : "";
		if (view instanceof EditText && text.isEmpty() && ((EditText) view).getHint() != null) text = "(" + ((EditText) view).getHint() + ")";
		if (view instanceof CompoundButton) text += ((CompoundButton) view).isChecked() ? " [x]" : " [ ]";
		if (id != null || !text.isEmpty()) {
			out.append("  ".repeat(depth)).append(view.getClass().getSimpleName());
			if (id != null) out.append(" #").append(id);
			if (!text.isEmpty()) out.append(" \"").append(text.replace("\n", "\\n")).append('"');
			out.append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), depth + 1, out);
		}
	}

	/** The notifications the app has posted (latest time first), a numbered line each: title and text, as the status bar shows them. */
	public String notifications() {
		StringBuilder out = new StringBuilder();
		List<StatusBarNotification> posted = posted();
		for (int i = 0; i < posted.size(); i++) {
			Notification notification = posted.get(i).getNotification();
			out.append(i == 0 ? "-- notifications\n" : "").append("  ").append(i + 1).append(". ").append(notification.extras.getCharSequence(Notification.EXTRA_TITLE))
					.append(": ").append(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
		}
		return out.toString();
	}

	/** Taps the number-th notification as listed: it goes if it cancels itself, and its intent is sent. */
	public void open(int number) {
		StatusBarNotification tapped = posted().get(number - 1);
		if ((tapped.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) statusBar().cancel(tapped.getTag(), tapped.getId());
		try {
			tapped.getNotification().contentIntent.send();
		} catch (PendingIntent.CanceledException e) {
			throw new IllegalStateException(e);
		}
		settle();
	}

	private static NotificationManager statusBar() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static List<StatusBarNotification> posted() {
		List<StatusBarNotification> posted = new ArrayList<>(Arrays.asList(shadowOf(statusBar()).getActiveNotifications()));
		posted.sort((a, b) -> Long.compare(b.getNotification().when, a.getNotification().when));
		return posted;
	}

	/** Draws the window in front into a PNG file. */
	public void savePicture(String path) throws Exception {
		if (home) return;
		View view = window();
		if (view.getWidth() == 0 || view.getHeight() == 0) return;
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
