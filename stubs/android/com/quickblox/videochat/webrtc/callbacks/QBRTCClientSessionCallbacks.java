// Stand-in for the QuickBlox SDK's session callbacks (QuickBlox is a host that is not rebuilt; the SDK is not served here):
// what QBRTCClient tells the screens that take calls, on the main thread.
package com.quickblox.videochat.webrtc.callbacks;

import com.quickblox.videochat.webrtc.QBRTCSession;

public interface QBRTCClientSessionCallbacks {

	/** Another user calls this one. */
	void onReceiveNewSession(QBRTCSession session);

	/** The call is connected: taken by the user called, or taken here. */
	void onConnectedToUser(QBRTCSession session);

	/** The other user hung up or refused the call. */
	void onReceiveHangUpFromUser(QBRTCSession session);
}
