// Stand-in for the QuickBlox SDK's QBRTCSessionDescription (QuickBlox is a host that is not
// rebuilt; the SDK is not served here): what is known of a call before it is answered, handed to
// the incoming-call screens as a Serializable argument.
package com.quickblox.videochat.webrtc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QBRTCSessionDescription implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String sessionId;
	private final Integer callerId;
	private final ArrayList<Integer> opponents;
	private final QBRTCTypes.QBConferenceType conferenceType;
	private final HashMap<String, String> userInfo;

	public QBRTCSessionDescription(String sessionId, Integer callerId, List<Integer> opponents,
			QBRTCTypes.QBConferenceType conferenceType, Map<String, String> userInfo) {
		if (sessionId == null || conferenceType == null) throw new NullPointerException("sessionId and conferenceType are needed");
		this.sessionId = sessionId;
		this.callerId = callerId;
		this.opponents = opponents == null ? new ArrayList<Integer>() : new ArrayList<>(opponents);
		this.conferenceType = conferenceType;
		this.userInfo = userInfo == null ? new HashMap<String, String>() : new HashMap<>(userInfo);
	}

	public String getSessionId() {
		return sessionId;
	}

	public Integer getCallerID() {
		return callerId;
	}

	public List<Integer> getOpponents() {
		return Collections.unmodifiableList(opponents);
	}

	public QBRTCTypes.QBConferenceType getConferenceType() {
		return conferenceType;
	}

	public Map<String, String> getUserInfo() {
		return Collections.unmodifiableMap(userInfo);
	}

	@Override
	public String toString() {
		return "QBRTCSessionDescription{sessionId=" + sessionId + ", callerId=" + callerId + ", opponents=" + opponents
				+ ", conferenceType=" + conferenceType + ", userInfo=" + userInfo + "}";
	}
}
