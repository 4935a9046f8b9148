// Stand-in for the QuickBlox SDK's QBRTCClient (QuickBlox is a host that is not rebuilt; the SDK is not served here).
// QuickBlox's signalling server is played by the backend stand-in (https://api.quickblox.com/quickblox/..., routes in its
// BackendServer.java): a session tells it of its call being started, accepted and hung up (QBRTCSession), and deliver()
// fetches the signals waiting for the logged-in QuickBlox user (QBChatService) and turns them into the listeners' callbacks:
// another user's call into a new session (onReceiveNewSession), the call connected (onConnectedToUser), the other side's
// hang-up (onReceiveHangUpFromUser). The device's loop calls deliver() whenever the running app is idle (Screens). There is
// one client per application. No media.
package com.quickblox.videochat.webrtc;

import android.content.Context;
import android.util.Log;

import com.quickblox.chat.QBChatService;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class QBRTCClient {

	private static final String TAG = "QBRTCClient";
	private static final String SERVER = "https://api.quickblox.com/quickblox/";
	private static final Map<Context, QBRTCClient> CLIENTS = new WeakHashMap<>();
	/** The sessions of this device's calls that are not closed, by session id. */
	private static final Map<String, QBRTCSession> SESSIONS = new HashMap<>();

	private final List<QBRTCClientSessionCallbacks> listeners = new CopyOnWriteArrayList<>();

	public static synchronized QBRTCClient getInstance(Context context) {
		return CLIENTS.computeIfAbsent(context.getApplicationContext(), application -> new QBRTCClient());
	}

	public void addSessionCallbacksListener(QBRTCClientSessionCallbacks listener) {
		if (!listeners.contains(listener)) listeners.add(listener);
	}

	public void removeSessionCallbacksListener(QBRTCClientSessionCallbacks listener) {
		listeners.remove(listener);
	}

	/** Hands the signals waiting for the logged-in user to the listeners; returns how many there were. */
	public static int deliver(Context context) {
		QBRTCClient client = getInstance(context);
		QBUser user = QBChatService.getInstance().getUser();
		if (client.listeners.isEmpty() || user == null) return 0;
		String answer = send("GET", "signals/" + user.getId(), null);
		try {
			// A failed fetch arrives as null and is read as an empty list, so an unreachable
			// server looks the same as no waiting signals.
			JSONArray signals = new JSONArray(answer == null ? "[]" : answer);
			for (int i = 0; i < signals.length(); i++) client.handle(signals.getJSONObject(i));
			return signals.length();
		} catch (JSONException e) {
			Log.w(TAG, "signals not read: " + e);
			return 0;
		}
	}

	private void handle(JSONObject signal) throws JSONException {
		String kind = signal.getString("signal"), id = signal.getString("session_id");
		QBRTCSession session;
		synchronized (SESSIONS) {
			session = kind.equals("call") ? new QBRTCSession(description(signal)) : SESSIONS.get(id);
			if (kind.equals("call")) SESSIONS.put(id, session);
			if (kind.equals("hang_up")) SESSIONS.remove(id);
		}
		// A signal for a call this device does not have, or that changes nothing, is dropped.
		if (session == null || (kind.equals("connected") && !session.connected()) || (kind.equals("hang_up") && !session.closedByPeer())) return;
		Log.i(TAG, kind + " " + session);
		// Only these three callbacks are ever fired here, whereas the SDK also reports rejected
		// and unanswered calls to its session listeners.
		for (QBRTCClientSessionCallbacks listener : listeners) {
			if (kind.equals("call")) listener.onReceiveNewSession(session);
			else if (kind.equals("connected")) listener.onConnectedToUser(session);
			else listener.onReceiveHangUpFromUser(session);
		}
	}

	private static QBRTCSessionDescription description(JSONObject signal) throws JSONException {
		List<Integer> opponents = new ArrayList<>();
		JSONArray ids = signal.getJSONArray("opponents");
		for (int i = 0; i < ids.length(); i++) opponents.add(ids.getInt(i));
		Map<String, String> userInfo = new HashMap<>();
		JSONObject info = new JSONObject(signal.isNull("user_info") ? "{}" : signal.getString("user_info"));
		for (Iterator<String> keys = info.keys(); keys.hasNext(); ) {
			String key = keys.next();
			userInfo.put(key, info.getString(key));
		}
		return new QBRTCSessionDescription(signal.getString("session_id"), signal.getInt("caller_id"), opponents,
				signal.getInt("conference_type") == 1 ? QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO : QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO, userInfo);
	}

	/** A session of this device tells the server of its call: started, accepted or hung up. */
	static void signal(QBRTCSession session, String method, String path, String body) {
		synchronized (SESSIONS) {
			if (session.getState() == QBRTCSession.State.CLOSED) SESSIONS.remove(session.getSessionDescription().getSessionId());
			else SESSIONS.put(session.getSessionDescription().getSessionId(), session);
		}
		send(method, path, body);
	}

	/** One call to the server; the answer's body, or null when it failed (a call QuickBlox does not know is left to the app). */
	private static String send(String method, String path, String body) {
		RequestBody requestBody = body == null ? null : RequestBody.create(MediaType.parse(method.equals("PUT") ? "application/json" : "application/x-www-form-urlencoded"), body);
		try {
			Response response = new OkHttpClient().newCall(new Request.Builder().url(SERVER + path).method(method, requestBody).build()).execute();
			String answer = response.body().string();
			if (response.isSuccessful()) return answer;
			Log.w(TAG, method + " " + path + ": HTTP " + response.code());
		} catch (IOException e) {
			Log.w(TAG, "QuickBlox not reached: " + e);
		}
		return null;
	}
}
