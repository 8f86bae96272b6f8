package com.fensaria.utility;

import static org.junit.Assert.fail;

import android.Manifest;
import android.content.Intent;

import androidx.core.content.FileProvider;

import com.fensaria.gtmobile.GameActivity;

import org.cocos2dx.lib.NativeCalls;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

// For the tests: program B started as the Cocos2d-x engine starts it, and calls made from the game's own thread.
class ProgramB
{
	static ActivityController<GameActivity> start()
	{
		return start(null);
	}

	// Started by the given intent (null: the launcher's).
	static ActivityController<GameActivity> start(Intent intent)
	{
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		NativeCalls.CALLS.clear();
		// As in a fresh process: FileProvider keeps each authority's folders process-wide, and each test has its own.
		try
		{
			Field cache = FileProvider.class.getDeclaredField("sCache");
			cache.setAccessible(true);
			((Map<?, ?>) cache.get(null)).clear();
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
		return Robolectric.buildActivity(GameActivity.class, intent).setup();
	}

	// Waits (up to 10 s, the main looper running meanwhile) until done holds.
	static void await(BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 500; i++)
		{
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		fail("timed out");
	}

	// What the game thread's call answers, the main looper running meanwhile.
	static <T> T fromGameThread(Callable<T> call) throws Exception
	{
		FutureTask<T> task = new FutureTask<>(call);
		new Thread(task).start();
		while (!task.isDone())
		{
			ShadowLooper.idleMainLooper();
			Thread.sleep(5);
		}
		return task.get();
	}
}
