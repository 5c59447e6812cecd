/*
 * Replaces AppActivity's four native-facing static methods with ones that append "name(value)"
 * strings to a list, so tests can check call order and arguments.
 */
package org.telmefen.pop;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Records what AppActivity hands to the game's native code, in order, as "name(value)". */
@Implements(AppActivity.class)
public class ShadowAppActivity extends ShadowActivity {
	/**
	 * Static and shared across tests, so AppActivityTest clears it after each launch.
	 */
	static final List<String> calls = new ArrayList<>();

	@Implementation
	protected static void payOK(int payNo) {
		calls.add("payOK(" + payNo + ")");
	}

	@Implementation
	protected static void endGame() {
		calls.add("endGame()");
	}

	@Implementation
	protected static void musicOn(int isOn) {
		calls.add("musicOn(" + isOn + ")");
	}

	@Implementation
	protected static void setButtonForGift(int isChangeButton) {
		calls.add("setButtonForGift(" + isChangeButton + ")");
	}
}
