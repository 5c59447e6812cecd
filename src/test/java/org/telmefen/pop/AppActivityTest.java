package org.telmefen.pop;

import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.view.WindowManager;

import com.sun.net.httpserver.HttpServer;
import configserver.ConfigServer;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAppActivity.class)
public class AppActivityTest {
	private static HttpServer config;
	private ActivityController<AppActivity> controller;

	@BeforeClass
	public static void startConfigServer() throws Exception {
		config = ConfigServer.start(0, "1");
	}

	@AfterClass
	public static void stopConfigServer() {
		config.stop(0);
	}

	@Before
	public void launch() {
		controller = Robolectric.buildActivity(AppActivity.class).setup();
		ShadowAppActivity.calls.clear();
	}

	private static boolean statusBarHidden(AppActivity activity) {
		int flags = activity.getWindow().getAttributes().flags;
		return (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	/** Waits for ICONManager's request to the config stand-in to end: "1" opens the switch. */
	private static void awaitSwitchOpen() throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!AppActivity.IconManager.getStatus() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue(AppActivity.IconManager.getStatus());
	}

	@Test
	public void startsFromTheManifestWithTheGameViewAndNoStatusBar() throws Exception {
		AppActivity activity = controller.get();
		assertTrue(RuntimeEnvironment.getApplication() instanceof myApplication);
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
		assertTrue(statusBarHidden(activity));

		controller.pause();
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		controller.resume();
		assertTrue(statusBarHidden(activity));
		awaitSwitchOpen();
	}
}
