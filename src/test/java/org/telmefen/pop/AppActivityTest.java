/*
 * Launches AppActivity under Robolectric, with ShadowAppActivity recording the calls AppActivity
 * makes to the game's native methods. A ConfigServer answering "0" is up for the whole class.
 * Private static methods are called by reflection as the game would call them, and the main looper
 * is then idled so posted toasts and dialogs exist before the asserts. The recorded calls are
 * cleared after setup, so each test sees only its own.
 */
package org.telmefen.pop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;

import cn.cmgame.billing.api.GameInterface;
import com.sun.net.httpserver.HttpServer;
import configserver.ConfigServer;

import java.lang.reflect.Method;
import java.util.Arrays;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAppActivity.class)
public class AppActivityTest {
	private static HttpServer config;
	private ActivityController<AppActivity> controller;

	@BeforeClass
	public static void startConfigServer() throws Exception {
		// Started once for the class. It sets the proxy properties that send ICONManager's config
		// request here.
		config = ConfigServer.start(0, "0");
	}

	@AfterClass
	public static void stopConfigServer() {
		config.stop(0);
	}

	@Before
	public void launch() {
		controller = Robolectric.buildActivity(AppActivity.class).setup();
		// Cleared after setup, so calls made during launch don't count.
		ShadowAppActivity.calls.clear();
	}

	/** Calls a private static method of AppActivity, as the game's native code does. */
	private static Object callFromGame(String name, Object... args) throws Exception {
		Class<?>[] types = new Class<?>[args.length];
		// Every method the tests call takes only int parameters, so all types are int, and a call
		// with no arguments looks up a method with none.
		Arrays.fill(types, int.class);
		Method method = AppActivity.class.getDeclaredMethod(name, types);
		method.setAccessible(true);
		Object result = method.invoke(null, args);
		// Idling runs the work the method posted to the main thread, such as toasts.
		shadowOf(Looper.getMainLooper()).idle();
		return result;
	}

	private static boolean statusBarHidden(AppActivity activity) {
		// The status bar counts as hidden when FLAG_FULLSCREEN is set on the window.
		int flags = activity.getWindow().getAttributes().flags;
		return (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	/** Waits for ICONManager's request to the config stand-in to end: "0" opens the switch. */
	private static void awaitSwitchOpen() throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// Polls for up to 10 s until the background request opens the switch.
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

		// Clearing the flag while paused checks that resuming sets it again.
		controller.pause();
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		controller.resume();
		assertTrue(statusBarHidden(activity));
		awaitSwitchOpen();
	}

	@Test
	public void purchaseReportsPaidUnpaidAndCancelled() throws Exception {
		// Result 1 counts as paid: item 5 is reported to the game with payOK(5).
		GameInterface.setNextBillingResult(1);
		callFromGame("payGold", 5);
		assertEquals("购买：[3500金币] 成功！", ShadowToast.getTextOfLatestToast());

		// The billing code returns to unpaid (2) after one call, so this purchase fails and
		// reports payOK(0).
		callFromGame("payGold", 1);
		assertEquals("购买：[新手礼包] 失败！", ShadowToast.getTextOfLatestToast());

		// Result 3 counts as cancelled, which also reports payOK(0).
		GameInterface.setNextBillingResult(3);
		callFromGame("payGold", 12);
		assertEquals("购买：[250钻石] 取消！", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("payOK(5)", "payOK(0)", "payOK(0)"), ShadowAppActivity.calls);
	}

	@Test
	public void billingCodeIsTheIndexInThreeDigitsWithinTheItems() throws Exception {
		// The index is zero-padded to three digits, so 1 becomes "001" and 12 becomes "012".
		// Indexes 0 and 13, outside 1 to 12, give "".
		assertEquals("001", callFromGame("getBillingIndex", 1));
		assertEquals("012", callFromGame("getBillingIndex", 12));
		assertEquals("", callFromGame("getBillingIndex", 0));
		assertEquals("", callFromGame("getBillingIndex", 13));
	}

	@Test
	public void musicAndGiftStateReachTheGame() throws Exception {
		// The switch must be open first, since each musicOn is expected to be followed by
		// setButtonForGift(1).
		awaitSwitchOpen();
		GameInterface.setMusicEnabled(true);
		// The billing music setting reaches the game as musicOn(1) or musicOn(0).
		callFromGame("IsMusicOn");
		GameInterface.setMusicEnabled(false);
		callFromGame("IsMusicOn");
		assertEquals(Arrays.asList("musicOn(1)", "setButtonForGift(1)", "musicOn(0)",
				"setButtonForGift(1)"), ShadowAppActivity.calls);
	}

	@Test
	public void cancelledExitKeepsTheGame() throws Exception {
		// exitGame shows the billing exit dialog. Its negative button leads to onCancelExit.
		callFromGame("exitGame");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("取消退出", ShadowToast.getTextOfLatestToast());
		assertFalse(controller.get().isFinishing());
		// A cancelled exit must not leave the activity finishing or call endGame.
		assertTrue(ShadowAppActivity.calls.isEmpty());
	}
}
