// Stand-in for the Gensee SDK's chat resources (the SDK is not served by any registry); nothing here shows chat.
package com.gensee.rtlib;

import android.content.Context;

public class ChatResource {
	public static void initChatResource(Context context) {
	}
}
