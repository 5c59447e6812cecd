/*
 * Stand-in for the billing SDK, with only the members the game calls. Billing answers unpaid
 * (result code 2); only a test's own call to setNextBillingResult gives another code, once.
 */
package cn.cmgame.billing.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class GameInterface {
	public interface IPayCallback {
		void onResult(int resultCode, String billingIndex, Object obj);
	}

	public interface GameExitCallback {
		void onConfirmExit();

		void onCancelExit();
	}

	private static final int UNPAID = 2;
	private static int nextResult = UNPAID;
	private static boolean musicEnabled = true;

	public static void initializeApp(Activity activity) {
	}

	public static void doBilling(Context context, boolean useSms, boolean repeated,
			String billingIndex, String cpParam, IPayCallback callback) {
		int result = nextResult;
		nextResult = UNPAID;
		callback.onResult(result, billingIndex, null);
	}

	/** For tests: the result code of the next doBilling call. */
	public static void setNextBillingResult(int resultCode) {
		nextResult = resultCode;
	}

	public static boolean isMusicEnabled() {
		return musicEnabled;
	}

	/** The user's sound choice. */
	public static void setMusicEnabled(boolean enabled) {
		musicEnabled = enabled;
	}

	public static void exit(Context context, final GameExitCallback callback) {
		new AlertDialog.Builder(context).setMessage("Exit?")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						callback.onConfirmExit();
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						callback.onCancelExit();
					}
				}).show();
	}
}
