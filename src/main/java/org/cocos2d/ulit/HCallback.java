/*
 * Callback interface for requests: a work step, progress updates, a finishing result, and the
 * request method.
 */
package org.cocos2d.ulit;

/**
 * 请求回调接口
 */
public interface HCallback {

	/**
	 * 请求方式：POST.GET
	 */
	public enum Method {
		POST, GET
	}

	Object onWork(Object msg);

	void onProgress(Integer progress);

	void onFinish(Object msg);

}
