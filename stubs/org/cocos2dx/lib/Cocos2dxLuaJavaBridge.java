// Stand-in for the cocos2d-x engine's Lua bridge: the Lua side's receiving end, which is not
// here. It prints what Lua gets, so that a run shows it.
package org.cocos2dx.lib;

public class Cocos2dxLuaJavaBridge {

	public static void callLuaFunctionWithString(int luaFunctionId, String value) {
		System.out.println("lua[" + luaFunctionId + "] <- " + value);
	}
}
