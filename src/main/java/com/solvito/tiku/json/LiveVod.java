/*
 * Plain holder for a recording's status text and its local file path.
 */
package com.solvito.tiku.json;

/**
 * 直播回放（录制件）记录
 */
public class LiveVod {
	public String status;
	public String localPath;
}
