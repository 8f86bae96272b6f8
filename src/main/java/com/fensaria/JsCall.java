/*
 * Static helpers that hop threads: RunOnUI posts to the current Cocos activity's UI thread, while
 * RunOnGL and EvalString queue work on the game thread.
 */
package com.fensaria;

import com.cocos.game.AppActivity;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.cocos.lib.GlobalObject;

/**
 * Runs work on the engine's threads and sends JavaScript to the engine.
 */
public class JsCall
{
    public interface GLCallback
    {
        void Run(AppActivity activity);
    }

    public static void RunOnUI(Runnable runnable)
    {
        GlobalObject.getActivity().runOnUiThread(runnable);
    }

    public static void RunOnGL(final GLCallback callback)
    {
        // The activity is read when the task runs, not when it is queued, and it must be an
        // AppActivity for the cast to succeed.
        CocosHelper.runOnGameThread(() -> callback.Run((AppActivity) GlobalObject.getActivity()));
    }

    public static void EvalString(final String js)
    {
        CocosHelper.runOnGameThread(() -> CocosJavascriptJavaBridge.evalString(js));
    }
}
