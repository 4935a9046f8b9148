// Stand-in for the QuickBlox SDK's QBUser (QuickBlox is a host that is not rebuilt; the SDK is not
// served here): a call participant. The app only keeps lists of them.
package com.quickblox.users.model;

import java.io.Serializable;

public class QBUser implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer id;
	private String fullName;

	public QBUser() {
	}

	public QBUser(Integer id, String fullName) {
		this.id = id;
		this.fullName = fullName;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	@Override
	public String toString() {
		return "QBUser{id=" + id + ", fullName=" + fullName + "}";
	}
}
