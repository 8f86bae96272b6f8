package com.fensaria;

import com.cocos.game.AppActivity;
import com.cocos.lib.CocosJavascriptJavaBridge;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.function.BooleanSupplier;

// The engine's side in program A's tests: starts AppActivity and waits for what comes back.
final class Engine
{
    static final List<String> JS = CocosJavascriptJavaBridge.EVALUATED;

    static AppActivity Start()
    {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        JS.clear();
        return activity;
    }

    // Runs the main looper until done (work on other threads posts back to it), at most 3 s.
    static void Await(BooleanSupplier done) throws InterruptedException
    {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++)
        {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
    }
}
