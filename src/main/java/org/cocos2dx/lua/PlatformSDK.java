/*
 * Android side of the platform SDK integration, driven by LuaJavaBridge. initToLua resolves the
 * platform id, pushes an "onInit" message to Lua, then initSDK registers a login listener with the
 * SDK. A successful SDK login leads to onLogin, which posts device and account data to the game's
 * "/playerauth" endpoint, saves any announcement and server list to private files, and pushes
 * "onLogin|" plus the returned key. submitExtendData caches role and zone fields in static state
 * that payForVcoin reads when it builds the order and payment parameters, so a role must be
 * submitted before paying. The other methods wrap single SDK calls or show an exit dialog.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.hg6kwan.mergeSdk.HG6kwanSDK;
import com.hg6kwan.mergeSdk.merge.param.OrderParams;
import com.hg6kwan.mergeSdk.merge.param.PayParams;
import com.hg6kwan.mergeSdk.merge.param.UserExtraData;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.qiqu.dzsc.q7gw.R;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformSDK {

	private static String TAG = "Legend";
	
	private static boolean mShowExit = false;
	
	/**
	 * Written only by submitExtendData and read by payForVcoin; all stay null until the first
	 * successful role submission.
	 */
	private static String mRoleId = null;
	private static String mRoleName = null;
	private static String mRoleLevel = null;
	private static String mZoneId = null;
	private static String mZoneName = null;
	
	//initToLua得到的平台id，登录时发送
	private static String mPlatformId = null;

	/**
	 * Both flags are cleared by initToLua; loginSDK sets bAutoLogin.
	 */
	public static boolean bInit = false;
	public static boolean bAutoLogin = false;
	
	public static void initSDK(final Activity activity){
		// On SDK login success the uid is stored on AppActivity, where payForVcoin later parses it
		// as an int, and the user name and token go to onLogin for the server check.
		HG6kwanSDK.getInstance().wdInit(activity, new HG6kwanSDK.LoginListener() {
			@Override
			public void onLoginSuccess(String uid, String userName, String token) {
				AppActivity.uid = uid;
				onLogin(userName, token);
			}
		});
	}
	
	public static void initToLua(final Activity activity){
		Log.e(TAG, "Lua初始化完成");
		
		String sku = activity.getString(R.string.app_sku);
        String platformName = activity.getString(R.string.platform_name);
        String platformId = activity.getString(R.string.platform_id);
        
        // parseInt throws if the resource is not numeric. When it equals 9999 the id is replaced
        // by the manifest meta-data "platform_id"; if the package lookup fails, the resource value
        // is kept.
        if(Integer.parseInt(platformId) == 9999){
        	ApplicationInfo appInfo;
			try {
				appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
				platformId = appInfo.metaData.getString("platform_id");
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
        }
        
        // Kept for onLogin, which sends it to the server as "dist".
        mPlatformId = platformId;
        
        // Fields are joined with "|" in a fixed order: tag, platform name, platform id, sku, OS
        // release, manufacturer, device id, model and login URL; any value containing "|" would
        // shift the later fields.
        LuaJavaBridge.pushPlatformFunc("onInit|"+platformName+"|"+platformId+"|"+sku+"|"+Build.VERSION.RELEASE+"|"+Build.MANUFACTURER+"|"+YileUtil.getUUID(AppActivity.instance)+"|"+Build.MODEL+"|"+activity.getString(R.string.userlogin_url));
		
		bInit = false;
		bAutoLogin = false;
		// Registers the login listener only after the onInit push has been queued.
		initSDK(activity);
	}
	
	public static void loginSDK(Activity activity){
		// The login result does not come back here; it arrives through the listener registered in
		// initSDK.
		bAutoLogin = true;
		HG6kwanSDK.getInstance().wdLogin();
    }
	
	public static void onLogin(String userName,String token){
		final Activity sActivity = AppActivity.instance;
		try {
			JSONObject dict = new JSONObject();
			dict.put("deviceOs", Build.VERSION.RELEASE);
			dict.put("deviceVender",Build.MANUFACTURER);
			dict.put("deviceId",YileUtil.getUUID(sActivity));
			dict.put("deviceType",Build.MODEL);
			dict.put("token", token);
			dict.put("accountId",userName);
			dict.put("sku",sActivity.getString(R.string.app_sku));
			// Locally stored versions are sent, "0" when none has been saved yet; a successful
			// response overwrites "anncVersion".
			dict.put("serverVersion",YileUtil.getStringForKey(sActivity, "serverVersion", "0"));
			dict.put("anncVersion",YileUtil.getStringForKey(sActivity, "anncVersion", "0"));
			dict.put("dist",mPlatformId);

			AsyncHttpClient client = new AsyncHttpClient();
			client.addHeader("Content-Type", "application/json");
			// The indicator is shown before posting. It is hidden in the JSONObject success callback
			// and in the JSONObject and String failure callbacks.
			YileUtil.showActivityIndicator(sActivity, "正在登录中...");
			// The same base URL was sent to Lua in the onInit message; "/playerauth" is appended
			// here.
			String loginUrl = sActivity.getString(R.string.userlogin_url) +"/playerauth";
			client.post(sActivity, loginUrl, new StringEntity(dict.toString()),"application/json",new JsonHttpResponseHandler(){

		        @Override
		        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)  
		        {  
		        	super.onFailure(statusCode, headers, throwable, errorResponse);
		        	YileUtil.hideActivityIndicator(sActivity);
		        	Log.d(TAG,"failure"+statusCode);
		        } 

		        @Override
		        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)  
		        {  
		        	super.onFailure(statusCode, headers, responseString, throwable);
		        	YileUtil.hideActivityIndicator(sActivity);
		        	Log.d(TAG,"failure"+statusCode);
		        } 

				@Override
				public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					YileUtil.hideActivityIndicator(sActivity);
					Log.d(TAG,response.toString());

					try {
						// A code of 0 means success. Any other code shows the response's "message"
						// as a long toast, for example {"code":1,"message":"..."} shows that text
						// and pushes nothing to Lua.
						int code = response.getInt("code");
						if(0 == code){
							JSONObject data = response.optJSONObject("data");
							//公告版本
							String anncVersion = YileUtil.getStringForKey(sActivity, "anncVersion", "0");
                            //如果有公告
                            if(!data.isNull("anncInfo")) {
                            	JSONObject anncInfo = data.optJSONObject("anncInfo");
								
								String aVersion = anncInfo.optString("version");
	                            String aContent = anncInfo.optString("annc");
								
								//保存公告版本和内容
	                            YileUtil.setStringForKey(sActivity, "anncVersion", aVersion);
								FileOutputStream outputStream = sActivity.openFileOutput("annc.json", Context.MODE_PRIVATE);
								outputStream.write(aContent.getBytes());
								outputStream.close();
                            }
                            
                            // The "servers" array is written as JSON text to the private file
                            // serverList.json, replacing any earlier list.
                            if(!data.isNull("serverInfo")){
                            	JSONObject serverInfo = data.optJSONObject("serverInfo");
                            	
                            	String serverVersion = serverInfo.optString("version");
                            	JSONArray serverList = serverInfo.optJSONArray("servers");
                            	
                            	Log.e(TAG, serverList.toString());
                            	
                            	FileOutputStream outputStream = sActivity.openFileOutput("serverList.json", Context.MODE_PRIVATE);
								outputStream.write(serverList.toString().getBytes());
								outputStream.close();
                            }
                            
                            //获取唯一标识，并登录
                            JSONObject player = data.optJSONObject("player");
							String loginKey = player.optString("loginKey");
                            
                            // Only a non-empty loginKey is pushed, as "onLogin|<key>"; with an
                            // empty key Lua receives no login message.
                            if(loginKey.length()>0){
                            	//向LUA发送登录结果
                            	LuaJavaBridge.pushPlatformFunc("onLogin|"+loginKey);
                            }
						}else{
							Toast.makeText(sActivity,response.getString("message"), Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}		
			});
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}	
	}

	public static void payForVcoin(final Activity activity, String gName, int price, int count){
		String gameOrder = System.currentTimeMillis()+"";
		// No separator is placed between role id and timestamp, for example zone "3", role
		// "s3_1001" and time 123456 give "3|s3_1001123456".
		String orderDesc = ""+mZoneId+"|"+mRoleId+gameOrder;
		
		String productDesc = "获得"+ gName+"元宝";
		// Takes the part after the first "_", so "s3_1001" gives "1001". A role id without "_"
		// throws ArrayIndexOutOfBoundsException, and a null one throws NullPointerException.
		String roleID = mRoleId.split("_")[1];
		
		final OrderParams orderParams = new OrderParams();
        orderParams.setNums(1);
        // Money and total are the price times 100, so a price of 6 gives 600. AppActivity.uid must
        // be a numeric string for the next line.
        orderParams.setMoney(price*100);
        orderParams.setTotal(price*100);
        orderParams.setUid(Integer.parseInt(AppActivity.uid));
        orderParams.setGameOrder(gameOrder);
        orderParams.setIsClientPay("1");
        orderParams.setProductID("0");
        orderParams.setProductName(productDesc);
        orderParams.setNotifyUrl("");
        orderParams.setRoleID(roleID);
        orderParams.setRoleName(mRoleName);
        orderParams.setServerID(mZoneId);
        orderParams.setServerName(mZoneName);
        orderParams.setExtension(orderDesc);
        
        try {
            // The order is requested synchronously. A null result skips payment without any
            // message; a state code other than 1 shows the order's "msg" as a toast.
            final String orderStr = HG6kwanSDK.getInstance().wdOrder(orderParams);
            if(orderStr!=null){
            	//获取订单号
            	JSONObject dict = new JSONObject(orderStr);
            	// The order response is expected to hold a "state" object with "code" and "msg"
            	// and a "data" object with "orderID".
            	JSONObject stateObj = dict.optJSONObject("state");
            	JSONObject dataObj = dict.optJSONObject("data");
            	
            	int code = stateObj.optInt("code",0);
            	if(1 == code){
            		// The SDK's order id is passed into the payment parameters so the payment is
            		// linked to the order just created.
            		String orderID= dataObj.optString("orderID");
            		//调用平台的充值接口
                    PayParams payParams = new PayParams();
                    payParams.setCoinNum(0);   //元宝数量
                    payParams.setRatio(100);   //元宝和充值金额比例
                    payParams.setProductID("0");
                    payParams.setProductName(gName);
                    payParams.setProductDesc(productDesc);
                    payParams.setPrice(price);   //商品价格
                    payParams.setBuyNum(1);
                    payParams.setRoleID(roleID);
                    payParams.setRoleName(mRoleName);
                    // The cached role level must be numeric, or parseInt throws before wdPay is
                    // reached.
                    payParams.setRoleLevel(Integer.parseInt(mRoleLevel));
                    payParams.setServerID(mZoneId);
                    payParams.setServerName(mZoneName);
                    payParams.setVip("0");
                    payParams.setPayNotifyUrl("");
                    payParams.setExtension(orderDesc);
                    payParams.setOrderID(orderID);
                    HG6kwanSDK.getInstance().wdPay(payParams);
            	}else{
            		String message= stateObj.optString("msg","获取订单失败");
            		Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            		return ;
            	}
	        }
        } catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	public static void logout(Activity activity){
	}
	
	public static void reloginSDK(Activity activity){
		// An account switch is done as an SDK logout; the cached role and zone fields are not
		// cleared here.
		HG6kwanSDK.getInstance().wdLogout();
	}
	
	public static void showAlert(Activity activity,String msg,int time){
		YileUtil.showToast(activity, msg, time);
	}
	
	public static void switchToolBar(Activity activity,boolean show){
		HG6kwanSDK.getInstance().wdShowToolBar(show);
	}
	
	public static void showExit(final Activity sActivity,boolean isInGame){
		// Uses the SDK's exit flow when it has one. Otherwise a cancelable dialog appears: the
		// positive button only dismisses it, and the neutral button finishes the activity and ends
		// the process.
		if (HG6kwanSDK.getInstance().wdIsSupportExit()) {
			HG6kwanSDK.getInstance().wdExit();
        } else {
        	AlertDialog.Builder builder = new AlertDialog.Builder(sActivity);
        	builder.setTitle("退出确认");
        	builder.setMessage("现在还早，要不要再玩一会？");
         	builder.setCancelable(true);
         	builder.setPositiveButton("好吧", new DialogInterface.OnClickListener() {
         		public void onClick(DialogInterface dialog, int which) {
         		}
         	});
         	builder.setNeutralButton("一会再玩", new DialogInterface.OnClickListener() {
         		public void onClick(DialogInterface dialog, int which) {
         			sActivity.finish();
         		   	System.exit(0);
         		}
         	});
         	builder.show();
        }
	}
	
	public static void submitExtendData(Activity activity,String subType,String roleId,String roleName,String roleLevel,String zoneId,String zoneName,String roleGender,String roleJob,String roleVip){
		// Throws NumberFormatException for a non-numeric subType; the exception reaches the catch
		// in callPlatformFunc before any field is cached.
		int type = Integer.parseInt(subType);
		
		// Role fields are cached for every type, including 5, which updates the cache without
		// reporting anything to the SDK.
		mRoleId = roleId;
		mRoleName = roleName;
		mRoleLevel = roleLevel;
		mZoneId = zoneId;
		mZoneName = zoneName;
		
	
		if(type !=5){
			UserExtraData userExtraData = new UserExtraData();
			
			// Types 1 to 4 are passed through as the data type; any other value except 5 is still
			// submitted with the data type left at its default.
			if(type == 1){
				userExtraData.setDataType(1);
			}else if (type == 2){
				userExtraData.setDataType(2);			
			}else if (type == 3){
				userExtraData.setDataType(3);			
			}else if (type ==4){
				userExtraData.setDataType(4);
			}
			userExtraData.setUserID("");

			userExtraData.setRoleID(mRoleId);
			userExtraData.setRoleName(mRoleName);
			userExtraData.setRoleLevel(mRoleLevel);
			userExtraData.setRoleCTime(20170609L);
			userExtraData.setPayLevel(roleVip);
			// The zone id must parse as an int, or the submission fails after the fields have
			// already been cached.
			userExtraData.setServerID(Integer.parseInt(mZoneId));
			userExtraData.setServerName(mZoneName);
			userExtraData.setUserName("");
			userExtraData.setExtension("");
			HG6kwanSDK.getInstance().wdSubmitExtraData(userExtraData);
		}
	}
	
}
