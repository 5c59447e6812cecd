/*
 * Lazily creates one shared instance whose constructor sets up NHttpClient and starts a background
 * thread that fetches a number from a fixed URL. getStatus reports open unless the reply is HTTP
 * 200 with a body that trims to 1.
 */
package org.cocos2d.ulit;

import android.content.Context;

import org.apache.http.HttpStatus;

public class ICONManager {
	private static ICONManager iconManager;
	public static boolean Status_OPEN = true;
	public static boolean Status_CLOSE = false;
	private String URL = "http://config.example/appproxy/240.jsp";
	/**
	 * Starts closed and is written only by the background thread, so getStatus returns false until
	 * the fetch finishes.
	 */
	private boolean status = Status_CLOSE;

	private Context context;

	private ICONManager(Context context) {
		this.context = context;
		NHttpClient.setup(context);
		http();
	}

	public static ICONManager getICONManager(Context context) {

		// Not synchronized; once created, the context passed to later calls is ignored.
		if (iconManager == null) {
			iconManager = new ICONManager(context);
		}

		return iconManager;
	}

	private void http() {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				NHttpResult result = NHttpClient.get(URL, null);
				if (result != null && result.getStatus() == HttpStatus.SC_OK) {
					String content = result.getContent();
					if (content != null) {
						// parseInt throws on a non-numeric body, which ends the thread before
						// status is written, so status stays closed.
						int count = Integer.parseInt(content.trim());
						if (count == 1) {
							status = Status_CLOSE;
							return;
						}
					}
				}
				android.util.Log.w("calljava", "--------------------Thread--------------");
				status = Status_OPEN;
			}
		});
		thread.start();
	}

	public boolean getStatus() {
		return status;
	}

}
