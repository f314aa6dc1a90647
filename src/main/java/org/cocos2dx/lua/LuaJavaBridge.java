/*
 * Connects the Lua/C++ game layer to Android through static methods. callPlatformFunc parses a
 * JSON command and, on the UI thread, dispatches on its "func" field to PlatformSDK.
 * pushPlatformFunc sends a string back to the Lua function whose id setPlatfromListener stored.
 * Shared state is the activity captured in mContext at class load and the Lua handler id in
 * platformListener. Most of the remaining helpers delegate to YileUtil or string resources and do
 * nothing, or return "" or 0, when mContext is null.
 */
package org.cocos2dx.lua;

import android.util.DisplayMetrics;
import android.util.Log;

import com.qiqu.dzsc.q7gw.R;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 这个类的实现必须为C++调用的目标
 *
 */
public class LuaJavaBridge {

	private static String TAG = "Legend";
	
	/**
	 * Read once during static initialization and never reassigned here, so a null context at that
	 * moment turns every guarded method into a no-op for the life of the class.
	 */
	private static Cocos2dxActivity mContext = (Cocos2dxActivity) AppActivity.getContext(); 
	
    /**
     * 必须要保证这里传入的参数类型是Cocos2C++那边配置的
     */
    //===================调用平台接口=======================
    public static void callPlatformFunc(String dict) {
    	Log.e(TAG, "---callPlatformFunc--");
    	if(mContext!=null){
	        try {
				// Parsing runs on the calling thread, so malformed JSON or a missing "func" key is
				// logged by the outer catch and nothing is posted to the UI thread.
				final JSONObject jsonObject = new JSONObject(dict);
				final String func = jsonObject.getString("func");
				
				// The runnable captures the final jsonObject and func; a func value that matches
				// no branch is silently ignored.
				mContext.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						try {
							Log.e(TAG, "---callPlatformFunc is:--->"+func);
							if(func.equals("login")){			//登陆
								PlatformSDK.loginSDK(mContext);
							}else if(func.equals("testlogin")){
								// Skips the SDK login and passes the "account" value straight to
								// onLogin with an empty token.
								String unionId = jsonObject.optString("account");
								PlatformSDK.onLogin(unionId, "");
							}else if(func.equals("relogin")){	//切换账号
								PlatformSDK.reloginSDK(mContext);
							}else if(func.equals("showExit")){	//退出游戏
								PlatformSDK.showExit(mContext, true);
							}else if(func.equals("pay")){		//购买钻石
								// optString and optInt yield "" and 0 for absent keys, so a pay
								// command without these fields still reaches payForVcoin with
								// empty or zero values.
								String goodsName = jsonObject.optString("goodsname");
								int goodsPrice = jsonObject.optInt("goodsprice");
								int goodsNumber = jsonObject.optInt("goodsnumber");
								
								PlatformSDK.payForVcoin(mContext, goodsName, goodsPrice, goodsNumber);
							}else if(func.equals("submitExtendData")){ //提交角色数据
								// All nine keys are read with getString, so one missing key aborts
								// the whole submission in this inner catch, and the role data
								// cached by an earlier submission stays unchanged.
								try {
									String subType = jsonObject.getString("subType");
									String roleId = jsonObject.getString("roleId");
									String roleName = jsonObject.getString("roleName");
									String roleLevel = jsonObject.getString("roleLevel");
									String zoneId = jsonObject.getString("zoneId");
									String zoneName = jsonObject.getString("zoneName");
									String roleGender = jsonObject.getString("roleGender");
									String roleJob = jsonObject.getString("roleJob");
									String roleVip = jsonObject.getString("roleVip");
									
									PlatformSDK.submitExtendData(mContext, subType, roleId, roleName, roleLevel, zoneId, zoneName, roleGender, roleJob, roleVip);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}else if(func.equals("alert")){
								// getString and getInt throw when "msg" or "time" is absent; the
								// outer catch below logs it.
								String msg = jsonObject.getString("msg");
								int time = jsonObject.getInt("time");
								PlatformSDK.showAlert(mContext, msg, time);
							}else if(func.equals("showToolBar")){
								PlatformSDK.switchToolBar(mContext, true);
							}else if(func.equals("hideToolBar")){
								PlatformSDK.switchToolBar(mContext, false);
							}
						} catch (Exception e) {
							Log.e(TAG, "出错了");
							e.printStackTrace();
						}
					}
				});
			} catch (JSONException e) {
				Log.e(TAG, "Json解析错误");
				e.printStackTrace();
			}
    	}
    }
    //===============调用平台函数接口 END=====================
    
    //===============向Lua推送平台的参数信息=====================	 
    /**
     * Lua方法ID
     */
    private static int platformListener = 0;
    
    /**
     * 向Lua注册回调的入口函数，注册回调成功后，SDK初始化完成
     */
    public static void setPlatfromListener(int handler) {
    	Log.e(TAG, "----setPlatfromListener---");
    	// Stored before initToLua runs because initToLua pushes the "onInit" message, which is
    	// delivered only if a non-zero handler is present when the GL-thread runnable executes.
    	platformListener = handler;
    	PlatformSDK.initToLua(AppActivity.instance);
    }
    
    public static void pushPlatformFunc(final String dict) {
    	if(mContext!=null){
			// The Lua call runs on the GL thread. The handler is checked when the runnable
			// executes, so a push made before registration is dropped.
			mContext.runOnGLThread(new Runnable() {
				
				@Override
				public void run() {
		            if (platformListener != 0) {
		            	Cocos2dxLuaJavaBridge.callLuaFunctionWithString(platformListener, dict);
		            }
				}
			});
    	}
    }
    
    //================向Lua推送平台参数信息END=====================
    
    
    //=====================平台常规接口=========================
    
    //显示屏幕中心加载标记，带有提示文字。
    //[示例]showActivityIndicator("正在登录中...");
    public static void showActivityIndicator(String message) {
        if(mContext!=null){
        	YileUtil.showActivityIndicator(mContext, message);
        }
    }
    
    //隐藏加载标记
    //[示例]hideActivityIndicator();
    public static void hideActivityIndicator() {
    	if(mContext!=null){
    		YileUtil.hideActivityIndicator(mContext);
    	}
    }

    //打开指定的URL
    //[示例]openURL("http://www.baidu.com");
    public static void openURL(String urlString) {
    	if(mContext!=null){
    		YileUtil.openURL(mContext, urlString);
    	}
    }

    //显示提示信息，不过这个是浮动框
    //[示例]showToast("请检查网络是否正常连接", 3000);
    public static void showToast(String msg, int time) {
    	if(mContext!=null){
    		YileUtil.showToast(mContext, msg, time);
    	}
    }

    //判断是否有SD卡
    //[示例]existSDCard();
    public static boolean existSDCard() {
        // Unlike most helpers here, this and getSDCardPath do not depend on mContext.
        return YileUtil.existSDCard();
    }

    //获取SD卡的路径
    //[示例]getSDCardPath();
    public static String getSDCardPath() {
        return YileUtil.getSDCardPath();
    }

    //安装指定路径下的APK
    //[示例]installApk();
    public static void installApk(String path) {
    	if(mContext!=null)
    		YileUtil.installApk(mContext, path);
    }

    //杀掉进程并重新启动
    //[示例]restartApp();
    public static void restartApp() {
    	if(mContext!=null)
    		YileUtil.restartApp(mContext);
    }

    //获取版本号
    //[示例]getVersion();
    public static String getVersion() {
    	if(mContext == null)
    		return "";
    	return YileUtil.getVersion(mContext);
    }
    
    //获取版本号
    //[示例]getVersionCode();
    public static int getVersionCode() {
    	if(mContext == null)
    		return 0;
    	return YileUtil.getVersionCode(mContext);
    }

    //获取自定义的字符串
    //[示例]getConfigString("user_id");
    public static String getConfigString(String key) {
    	// Keys are matched exactly. An unknown key, or a null mContext, yields "".
    	String result = "";
    	if(mContext == null){
        	result = "";
        }else if(key.equals("system_code")) {
    		result = YileUtil.getUUID(mContext);
        }else if(key.equals("system_name")){
        	result = YileUtil.getSystemName();
        }else if(key.equals("platform_name")){
        	result = mContext.getString(R.string.platform_name);
        }else if(key.equals("platform_tag")){
        	result = mContext.getString(R.string.platform_tag);
        }else if(key.equals("platform_id")){
        	result = mContext.getString(R.string.platform_id);
        }else if(key.equals("app_sku")){
            result = mContext.getString(R.string.app_sku);
        }else if (key.equals("version")) {
        	result = mContext.getString(R.string.game_version);
		}else if(key.equals("version_code")){
			result = mContext.getString(R.string.game_version_code);
		}else if(key.equals("assets_code")){
			//TODO#方法尚未完成
		}else if(key.equals("device_size")){
			DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
			// Width and height are joined with "|", for example 1080 by 1920 pixels gives
			// "1080|1920".
			result = dm.widthPixels+"|"+dm.heightPixels;
		}
        return result;
    }

    //获取网络状态
    //[示例]getNetState();
    public static int getNetState() {
    	if(mContext == null)
    		return 0;
        return YileUtil.getNetState(mContext);
    }
}
