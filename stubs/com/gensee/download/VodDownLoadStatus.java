// Stand-in for the Gensee SDK's download states (the SDK is not served by any registry).
package com.gensee.download;

public enum VodDownLoadStatus {
	BEGIN, START, WAIT, DENY, STOP, FINISH, FAILED;

	public int getStatus() {
		return ordinal();
	}
}
