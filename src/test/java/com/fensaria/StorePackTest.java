/*
 * Fetches asset packs from a local folder named by the assetpacks.dir property. Two packs of four
 * 1000-byte files each are copied into files/assetpacks/<name>. Progress, done and error events
 * come back as PatchStoreBridge scripts in Engine.JS, and State answers with JSON holding s and,
 * when present, p. The test covers a repeated fetch, a pack already present, an unknown pack,
 * cancel and release.
 */
package com.fensaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cocos.game.AppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StorePackTest
{
    private static String Event(String name, String event, long done, long total, int code, String path)
    {
        // Builds the expected escaped JSON: n is the name, e the event, d the bytes done, t the
        // total, c the code, and p the path or JSON null; e.g. Event("level9", "error", 0, 0, 1,
        // null).
        return "PatchStoreBridge.OnEvent('{\"n\":\"" + name + "\",\"e\":\"" + event + "\",\"d\":" + done + ",\"t\":" + total
            + ",\"c\":" + code + ",\"p\":" + (path == null ? "null" : "\"" + path + "\"") + "}')";
    }

    @Test
    public void fetchesStatesCancelsAndReleasesPacks() throws Exception
    {
        File store = Files.createTempDirectory("store").toFile();
        for (String pack : new String[]{"level2", "level3"})
        {
            new File(store, pack + "/tables").mkdirs();
            // Four files of 1000 bytes make a 4000-byte total, with one progress event per file
            // (1000, 2000, 3000, 4000).
            for (int i = 0; i < 4; i++) Files.write(new File(store, pack + "/tables/t" + i + ".bin").toPath(), new byte[1000]);
        }
        System.setProperty("assetpacks.dir", store.getPath());
        try
        {
            AppActivity activity = Engine.Start();
            // Releasing a pack that isn't there yet posts nothing, as the event list shows.
            StorePack.Release("level2");
            StorePack.Fetch("level2");
            // The second Fetch while the first is pending adds no events; the list holds a single
            // done.
            StorePack.Fetch("level2");
            assertEquals("{\"s\":\"pending\"}", StorePack.State("level2"));
            // Two seconds of looper time let the copy and its posted events run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            String path = new File(activity.getFilesDir(), "assetpacks/level2").getPath();
            assertEquals(Arrays.asList(Event("level2", "progress", 1000, 4000, 0, null), Event("level2", "progress", 2000, 4000, 0, null),
                Event("level2", "progress", 3000, 4000, 0, null), Event("level2", "progress", 4000, 4000, 0, null),
                Event("level2", "done", 4000, 4000, 0, path)), Engine.JS);
            assertEquals("{\"s\":\"present\",\"p\":\"" + path + "\"}", StorePack.State("level2"));
            assertTrue(new File(path, "tables/t3.bin").isFile());
            StorePack.Release(""); // an empty name is no pack
            assertEquals("{\"s\":\"absent\"}", StorePack.State(""));
            // The empty-name Release leaves level2's files in place.
            assertTrue(new File(path, "tables/t3.bin").isFile());

            Engine.JS.clear();
            // A pack already present reports done at once with 0 done and 0 total; an unknown pack
            // gives error code 1, and a cancelled fetch error code 6.
            StorePack.Fetch("level2");
            StorePack.Fetch("level9");
            StorePack.Fetch("level3");
            StorePack.Cancel("level3");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(Arrays.asList(Event("level2", "done", 0, 0, 0, path), Event("level9", "error", 0, 0, 1, null),
                Event("level3", "error", 0, 0, 6, null)), Engine.JS);
            assertEquals("{\"s\":\"absent\"}", StorePack.State("level3"));

            StorePack.Release("level2");
            // Release deletes the copied folder as well as resetting the state to absent.
            assertFalse(new File(path).exists());
            assertEquals("{\"s\":\"absent\"}", StorePack.State("level2"));
            assertEquals("", StorePack.Installer());
        }
        finally
        {
            System.clearProperty("assetpacks.dir");
        }
    }
}
