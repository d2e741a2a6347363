// Stand-in for the Gensee SDK's download task (the SDK is not served by any registry): one recording in
// VodDownLoader's list.
package com.gensee.download;

public class VodDownLoadEntity {
	final String downLoadId;
	int nStatus;
	int nPercent;
	long nLength;
	String vodSubject;
	String nickName;

	VodDownLoadEntity(String downLoadId) {
		this.downLoadId = downLoadId;
	}

	public String getDownLoadId() {
		return downLoadId;
	}

	public int getnStatus() {
		return nStatus;
	}

	public int getnPercent() {
		return nPercent;
	}

	public long getnLength() {
		return nLength;
	}

	public String getVodSubject() {
		return vodSubject;
	}

	public String getNickName() {
		return nickName;
	}
}
