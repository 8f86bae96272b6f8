/*
 * Checks AppIcon's JSON list of launcher aliases. Each entry carries Name, InUse and an ImagePath
 * readable as a bitmap. Default starts in use, and SetName("Gold") moves InUse to Gold.
 */
package com.fensaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppIconTest
{
    @Test
    public void listsAliasesAndSwitchesToOne() throws Exception
    {
        Engine.Start();
        JSONArray icons = new JSONArray(AppIcon.GetIcons());
        assertEquals("Default true, Gold false", Names(icons));
        Bitmap def = BitmapFactory.decodeFile(icons.getJSONObject(0).getString("ImagePath"));
        Bitmap gold = BitmapFactory.decodeFile(icons.getJSONObject(1).getString("ImagePath"));
        // The centre pixels differ, so the two entries point at different images.
        assertNotEquals(def.getPixel(def.getWidth() / 2, def.getHeight() / 2), gold.getPixel(gold.getWidth() / 2, gold.getHeight() / 2));

        AppIcon.SetName("Gold");
        assertEquals("Default false, Gold true", Names(new JSONArray(AppIcon.GetIcons())));
    }

    private static String Names(JSONArray icons) throws Exception
    {
        StringBuilder out = new StringBuilder();
        // Joins entries in list order, giving for example "Default true, Gold false".
        for (int i = 0; i < icons.length(); i++)
            out.append(i > 0 ? ", " : "").append(icons.getJSONObject(i).getString("Name")).append(' ').append(icons.getJSONObject(i).getBoolean("InUse"));
        return out.toString();
    }
}
