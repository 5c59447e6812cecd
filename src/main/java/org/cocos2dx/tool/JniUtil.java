package org.cocos2dx.tool;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Keeps the game's activity for calls that need it.
 */
public class JniUtil {
	private static Activity activity;

	public static void setActivity(Activity a) {
		activity = a;
	}

	/** 隐藏状态栏 */
	public static void hideStateBar() {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
}
