/*
 * Holds one shared set of image display options, which caches images in memory.
 */
package com.solvito.tiku.util;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class Utils {
	/** 图片加载的显示选项 */
	public static DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true).build();
}
