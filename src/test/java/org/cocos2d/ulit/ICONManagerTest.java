/*
 * Checks ICONManager's switch against a local config server answering "0", "1" and "closed".
 * Before and after each test, reflection clears the static iconManager field and NHttpClient's
 * shared client is shut down, so every getICONManager call builds a new manager. Each case starts
 * a ConfigServer first, because start sets the HTTP proxy properties that route the config request
 * to it. Each case then waits for the background work before asserting.
 */
package org.cocos2d.ulit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import configserver.ConfigServer;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ICONManagerTest {

	/** Forgets the switch and the shared client, as a new process would start. */
	@Before
	@After
	public void newProcess() throws Exception {
		// Without clearing this static, getICONManager would return the manager from the earlier
		// case, and no new request would be made.
		Field instance = ICONManager.class.getDeclaredField("iconManager");
		instance.setAccessible(true);
		instance.set(null, null);
		// Shutting the shared client down means no connection from an earlier case is reused.
		NHttpClient.shutdownHttpClient();
	}

	@Test
	public void opensOnANumberButOneAndStaysClosedOnOneOrAnythingElse() throws Exception {
		HttpServer server = ConfigServer.start(0, "0");
		ICONManager manager = ICONManager.getICONManager(RuntimeEnvironment.getApplication());
		// Polls for up to 10 s, because the switch is opened by background work and the loop ends
		// as soon as it opens.
		long end = System.currentTimeMillis() + 10000;
		while (!manager.getStatus() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		server.stop(0);
		assertTrue(manager.getStatus());

		newProcess();
		server = ConfigServer.start(0, "1");
		// With "1" the status never changes, so polling can't show when the request ended.
		// Instead, the threads started by getICONManager are found by comparing against this
		// snapshot, and each is joined.
		Set<Thread> running = Thread.getAllStackTraces().keySet();
		manager = ICONManager.getICONManager(RuntimeEnvironment.getApplication());
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!running.contains(thread)) {
				thread.join(10000);
			}
		}
		server.stop(0);
		assertFalse(manager.getStatus());

		newProcess();
		CountDownLatch failed = new CountDownLatch(1);
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// With "closed", the expected failure is a NumberFormatException on a worker thread, which
		// only the default handler sees. The latch lets the test wait for exactly that.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			if (e instanceof NumberFormatException) {
				failed.countDown();
			}
		});
		try {
			server = ConfigServer.start(0, "closed");
			manager = ICONManager.getICONManager(RuntimeEnvironment.getApplication());
			assertTrue(failed.await(10, TimeUnit.SECONDS));
			server.stop(0);
			assertFalse(manager.getStatus());
		} finally {
			// Restores the earlier handler so later tests don't have their uncaught exceptions
			// swallowed.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
