// Stand-in for the QuickBlox SDK's QBRTCSession (QuickBlox is a host that is not rebuilt; the SDK is
// not served here): one call, with no media. It records starting, accepting and hanging up, and tells
// QuickBlox's server of them (QBRTCClient), which passes them to the other user's device; and it
// records the microphone, camera, camera-side and audio-output switches, in fields the call screens
// and tests can read.
package com.quickblox.videochat.webrtc;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class QBRTCSession {

	private static final String TAG = "QBRTCSession";

	public enum State { NEW, CALLING, ACTIVE, CLOSED }

	private final QBRTCSessionDescription description;
	private State state = State.NEW;
	private boolean outgoing;
	private Map<String, String> userInfo;
	private Map<String, String> hangUpInfo;
	private boolean audioEnabled = true;
	private boolean videoEnabled;
	private boolean frontCamera = true;
	private boolean speakerOn;

	/** A call as described; getUserInfo() is the description's user info until the call is started or accepted. */
	public QBRTCSession(QBRTCSessionDescription description) {
		if (description == null) throw new NullPointerException("description");
		this.description = description;
		this.userInfo = description.getUserInfo();
		boolean video = description.getConferenceType() == QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO;
		this.videoEnabled = video;
		this.speakerOn = video;
	}

	public QBRTCSessionDescription getSessionDescription() {
		return description;
	}

	public QBRTCTypes.QBConferenceType getConferenceType() {
		return description.getConferenceType();
	}

	public synchronized State getState() {
		return state;
	}

	/** The user info the call was started or accepted with (before that, the one it was described with). */
	public synchronized Map<String, String> getUserInfo() {
		return userInfo;
	}

	/** The user info given to hangUp, or null while the call is not hung up. */
	public synchronized Map<String, String> getHangUpInfo() {
		return hangUpInfo;
	}

	/** Calls the opponents (outgoing call). Only a new session can be started. */
	public synchronized void startCall(Map<String, String> userInfo) {
		if (state != State.NEW) {
			Log.w(TAG, "startCall ignored in state " + state);
			return;
		}
		this.userInfo = copy(userInfo);
		state = State.CALLING;
		outgoing = true;
		Log.i(TAG, "startCall " + description.getSessionId() + " " + this.userInfo);
		StringBuilder opponents = new StringBuilder();
		for (Integer opponent : description.getOpponents()) opponents.append(opponents.length() == 0 ? "" : ",").append(opponent);
		QBRTCClient.signal(this, "POST", "session", "session_id=" + encode(description.getSessionId()) + "&caller_id=" + description.getCallerID()
				+ "&opponents=" + encode(opponents.toString()) + "&conference_type=" + description.getConferenceType().getValue()
				+ "&user_info=" + encode(new JSONObject(this.userInfo).toString()));
	}

	/** Answers the call (incoming call). Only a new session can be accepted. */
	public synchronized void acceptCall(Map<String, String> userInfo) {
		if (state != State.NEW) {
			Log.w(TAG, "acceptCall ignored in state " + state);
			return;
		}
		this.userInfo = copy(userInfo);
		state = State.ACTIVE;
		Log.i(TAG, "acceptCall " + description.getSessionId() + " " + this.userInfo);
		tell("accepted");
	}

	/** Ends the call; a session that is already closed stays as it was. */
	public synchronized void hangUp(Map<String, String> userInfo) {
		if (state == State.CLOSED) {
			Log.w(TAG, "hangUp ignored: already closed");
			return;
		}
		hangUpInfo = copy(userInfo);
		state = State.CLOSED;
		Log.i(TAG, "hangUp " + description.getSessionId() + " " + hangUpInfo);
		tell("hung_up");
	}

	/** The call is connected (QBRTCClient): true unless it is not taken or is over. */
	synchronized boolean connected() {
		if (state == State.NEW || state == State.CLOSED) return false;
		state = State.ACTIVE;
		return true;
	}

	/** The other user hung up (QBRTCClient): true unless the call was over already. */
	synchronized boolean closedByPeer() {
		if (state == State.CLOSED) return false;
		state = State.CLOSED;
		return true;
	}

	/** Tells QuickBlox's server what this side of the call did: this side is the caller of an outgoing call, else the one called. */
	private void tell(String what) {
		Integer user = outgoing || description.getOpponents().isEmpty() ? description.getCallerID() : description.getOpponents().get(0);
		QBRTCClient.signal(this, "PUT", "session/" + encode(description.getSessionId()), "{\"user_id\":" + user + ",\"state\":\"" + what + "\"}");
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public synchronized void setAudioEnabled(boolean enabled) {
		audioEnabled = enabled;
		Log.i(TAG, "audio " + (enabled ? "on" : "off"));
	}

	public synchronized boolean isAudioEnabled() {
		return audioEnabled;
	}

	public synchronized void setVideoEnabled(boolean enabled) {
		videoEnabled = enabled;
		Log.i(TAG, "video " + (enabled ? "on" : "off"));
	}

	public synchronized boolean isVideoEnabled() {
		return videoEnabled;
	}

	/** Swaps front and back camera; done is run on the main looper afterwards. */
	public void switchCapturePosition(Runnable done) {
		synchronized (this) {
			frontCamera = !frontCamera;
			Log.i(TAG, "camera " + (frontCamera ? "front" : "back"));
		}
		if (done != null) new Handler(Looper.getMainLooper()).post(done);
	}

	public synchronized boolean isFrontCamera() {
		return frontCamera;
	}

	/** Swaps between loudspeaker and earpiece (video calls start on the loudspeaker). */
	public synchronized void switchAudioOutput() {
		speakerOn = !speakerOn;
		Log.i(TAG, "audio output " + (speakerOn ? "speaker" : "earpiece"));
	}

	public synchronized boolean isSpeakerOn() {
		return speakerOn;
	}

	private static Map<String, String> copy(Map<String, String> map) {
		return map == null ? Collections.<String, String>emptyMap() : Collections.unmodifiableMap(new HashMap<>(map));
	}

	@Override
	public String toString() {
		return "QBRTCSession{" + description.getSessionId() + ", " + state + "}";
	}
}
