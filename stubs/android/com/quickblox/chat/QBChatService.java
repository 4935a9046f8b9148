// Stand-in for the QuickBlox SDK's QBChatService (QuickBlox is a host that is not rebuilt; the SDK is not served here): the
// chat log-in, which makes the calls of that QuickBlox user reach this device (QBRTCClient).
package com.quickblox.chat;

import com.quickblox.users.model.QBUser;

public class QBChatService {

	private static final QBChatService INSTANCE = new QBChatService();

	private QBUser user;

	public static QBChatService getInstance() {
		return INSTANCE;
	}

	public synchronized void login(QBUser user) {
		// This only remembers the user, and no chat server is contacted, unlike the SDK's login.
		this.user = user;
	}

	/** The logged-in user, or null. */
	public synchronized QBUser getUser() {
		return user;
	}
}
