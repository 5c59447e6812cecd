/*
 * Hosts the Cocos2d-x game view. On creation it stores itself in a static field, hides the status
 * bar, starts the remote status fetch and initialises the GameInterface billing SDK. Static
 * helpers bridge to native code. payGold maps a product index to a billing code, runs the purchase
 * on the UI thread and reports the outcome through payOK. IsMusicOn pushes the SDK music setting
 * and the fetched status through musicOn and setButtonForGift. exitGame shows the SDK exit dialog.
 */
package org.telmefen.pop;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import cn.cmgame.billing.api.GameInterface;

import org.cocos2d.ulit.ICONManager;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.tool.JniUtil;

@SuppressLint("NewApi")
public class AppActivity extends Cocos2dxActivity {
	static Activity context;
	/**
	 * Set in onCreate; IsMusicOn dereferences it, so it must run after onCreate.
	 */
	public static ICONManager IconManager = null; 
	/** 计费项名称 */
	static final String[] BUTTONS = { "", "新手礼包", "限时促销", "优惠礼包", "道具礼包", "3500金币",
		"7000金币", "20钻石", "65钻石", "90钻石", "120钻石", "180钻石", "250钻石" };

	 
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;// 得到本程序的Context
		JniUtil.setActivity(this);// 保存本程序的context
		JniUtil.hideStateBar();
		
		android.util.Log.w("calljava", "1111111111111111111111111111111");
		android.util.Log.w("calljava", "keycode_back0000000000");
		// Starts the background fetch whose result IsMusicOn later reads.
		IconManager = ICONManager.getICONManager(context);
		GameInterface.initializeApp(this);
	}
	
	public static native void payOK(int payNo);
 
	public static native void endGame();
 
	public static native void musicOn(int isOn);
	public static native void setButtonForGift(int isChangeButton);//发送切换调用参数
	
	 public Cocos2dxGLSurfaceView onCreateView() {
	        // Requests RGB 5-6-5, no alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
	        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
	        // AppActivity should use 16-bit depth buffer
	        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
	        return glSurfaceView;
	    }

	protected void onResume() {
		super.onResume();
		JniUtil.hideStateBar();
	}

	/** 购买 */
	@SuppressLint("NewApi")
	private static void payGold(final int index) {
		// Computed before the UI-thread hop; indexes outside 1..12 give an empty code.
		final String billingIndex = getBillingIndex(index);
		android.util.Log.w("calljava", "22222222222222222");
		context.runOnUiThread(new Runnable() {
			@Override
			@SuppressLint("NewApi")
			public void run() {
				GameInterface.doBilling(context, true, true, billingIndex, null,
						new GameInterface.IPayCallback() {
							@Override
							public void onResult(int resultCode, String arg1, Object arg2) {
								android.util.Log.w("calljava", "3333333333333333333");
								String result = null;
								// Only code 1 passes the product index to payOK; failure and every
								// other code send 0, and the toast names the product in each case.
								switch (resultCode) {
								case 1:
									result = "购买：[" + BUTTONS[index] + "] 成功！";
									payOK(index);
									break;
								case 2:
									result = "购买：[" + BUTTONS[index] + "] 失败！";
									payOK(0);
									break;
								default:
									result = "购买：[" + BUTTONS[index] + "] 取消！";
									payOK(0);
									break;
								}
								Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
							}
						});

			}
		});
	}

	/** 取计费需要的序列号 */
	private static String getBillingIndex(final int index) {
		String billingIndex = "";
		// Pads to three digits: index 7 gives "007", and 12 gives "012". Index 0 or 13 keeps the
		// empty string.
		if (index >= 1 && index < 10) {
			billingIndex = "00" + index;
		} else if (index >= 10 && index <= BUTTONS.length - 1) {
			billingIndex = "0" + index;
		}
		return billingIndex;
	}
	private static void IsMusicOn(){
		boolean isON = GameInterface.isMusicEnabled();
		if(isON){
			android.util.Log.w("calljava", "---------------musicOn----------------");
			musicOn(1);
		}else{
			android.util.Log.w("calljava", "---------------musicOff----------------");
			musicOn(0);
		}
		
		android.util.Log.w("calljava", GameInterface.isMusicEnabled()+"ISON");
		// False until the background fetch has finished, or when the server replied 1.
		boolean isChangeButtonForGift = IconManager.getStatus();
		if(isChangeButtonForGift)
		{
			android.util.Log.w("calljava", "----------------isChangeButtonForGigt----------->"+isChangeButtonForGift);
			setButtonForGift(1);
		}
		else
		{
			android.util.Log.w("calljava", "----------------isChangeButtonForGigt----------->"+isChangeButtonForGift);
			setButtonForGift(0);
		}
			
       
	}
	/** 退出游戏 */
	private static void exitGame() {
		android.util.Log.w("calljava", "---------------over----------------");
		GameInterface.exit(context, new GameInterface.GameExitCallback() {
			@Override
			public void onConfirmExit() {
				// Finishes the activity, notifies native code, then ends the process.
				context.finish();
				endGame();
				System.exit(0);
			}

			@Override
			public void onCancelExit() {
				Toast.makeText(context, "取消退出", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	
  
}
