/*
 * Serializable, so a list of these can travel as a broadcast extra. Its fields are public and have
 * no accessors.
 */
package com.solvito.tiku.live.vod;

import java.io.Serializable;

/**
 * 下载列表中的一项，可随广播传递
 */
public class VodDownEntity implements Serializable {
	private static final long serialVersionUID = 1L;
	public int getnStatus;
	public String getVodSubject;
	public int getnPercent;
	public String getDownloadId;
	public long getnLength;
}
