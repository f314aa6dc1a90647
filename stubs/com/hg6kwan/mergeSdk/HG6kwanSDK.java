// Stand-in for the platform's sign-in and payment SDK, which is not here. It signs in one local
// account, answers orders, takes payments unpaid (a billing stand-in) and logs every call under
// the tag "HG6kwanSDK".
package com.hg6kwan.mergeSdk;

import android.app.Activity;
import android.util.Log;

import com.hg6kwan.mergeSdk.merge.param.OrderParams;
import com.hg6kwan.mergeSdk.merge.param.PayParams;
import com.hg6kwan.mergeSdk.merge.param.UserExtraData;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class HG6kwanSDK {

	private static final String TAG = "HG6kwanSDK";
	private static final String LOCAL_UID = "10001";
	private static final HG6kwanSDK instance = new HG6kwanSDK();

	/** Told of each sign-in. */
	public interface LoginListener {
		void onLoginSuccess(String uid, String userName, String token);
	}

	private LoginListener listener;
	private boolean signedIn = false;

	public static HG6kwanSDK getInstance() {
		return instance;
	}

	public void wdInit(Activity activity, LoginListener listener) {
		Log.i(TAG, "wdInit " + activity.getPackageName());
		this.listener = listener;
	}

	public void wdLogin() {
		signedIn = true;
		String token = UUID.randomUUID().toString();
		Log.i(TAG, "wdLogin uid=" + LOCAL_UID + " token=" + token);
		listener.onLoginSuccess(LOCAL_UID, "player" + LOCAL_UID, token);
	}

	public void wdLogout() {
		Log.i(TAG, "wdLogout");
		signedIn = false;
	}

	public String wdOrder(OrderParams params) throws JSONException {
		Log.i(TAG, "wdOrder " + params);
		JSONObject state = new JSONObject().put("code", signedIn ? 1 : 0);
		JSONObject answer = new JSONObject().put("state", state);
		if (signedIn) {
			state.put("msg", "ok");
			answer.put("data", new JSONObject().put("orderID", params.get("uid") + "-" + params.get("gameOrder")));
		} else {
			state.put("msg", "not signed in");
		}
		return answer.toString();
	}

	public void wdPay(PayParams params) {
		Log.i(TAG, "wdPay " + params + ": unpaid");
	}

	public boolean wdIsSupportExit() {
		return false;
	}

	public void wdExit() {
		Log.i(TAG, "wdExit");
	}

	public void wdSubmitExtraData(UserExtraData data) {
		Log.i(TAG, "wdSubmitExtraData " + data);
	}

	public void wdShowToolBar(boolean show) {
		Log.i(TAG, "toolbar " + (show ? "shown" : "hidden"));
	}
}
