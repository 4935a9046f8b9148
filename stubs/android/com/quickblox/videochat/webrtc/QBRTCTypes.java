// Stand-in for the QuickBlox SDK's QBRTCTypes (QuickBlox is a host that is not rebuilt; the SDK is
// not served here): the kind of a call. The app sends it as an int, 1 meaning video.
package com.quickblox.videochat.webrtc;

public final class QBRTCTypes {

	private QBRTCTypes() {
	}

	public enum QBConferenceType {
		QB_CONFERENCE_TYPE_VIDEO(1),
		QB_CONFERENCE_TYPE_AUDIO(2);

		private final int value;

		QBConferenceType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
}
