// Stand-in for the cocos2d-x engine's bridge into Lua, which this project does not hold.
// It only logs what it is given, so that a run shows the call and the release.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {
    private static final String TAG = "Cocos2dxLuaJavaBridge";

    public static void callLuaFunctionWithString(int luaFunctionId, String value) {
        Log.d(TAG, "callLuaFunctionWithString " + luaFunctionId + " " + value);
    }

    public static void releaseLuaFunction(int luaFunctionId) {
        Log.d(TAG, "releaseLuaFunction " + luaFunctionId);
    }
}
