/*
 * Loads the native megjb library when the application process starts.
 */
package org.telmefen.pop;

import android.app.Application;

public class myApplication extends Application {

	@Override
	public void onCreate() {
		try {
			System.loadLibrary("megjb");// 加载我的库
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
