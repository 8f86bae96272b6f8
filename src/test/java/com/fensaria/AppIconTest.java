package com.fensaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cocos.game.AppActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppIconTest
{
    @Test
    public void listsAliasesAndSwitchesToOne() throws Exception
    {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        JSONArray icons = new JSONArray(AppIcon.GetIcons());
        assertEquals(2, icons.length());
        JSONObject def = icons.getJSONObject(0), gold = icons.getJSONObject(1);
        assertEquals("Default", def.getString("Name"));
        assertEquals(true, def.getBoolean("InUse"));
        assertEquals("Gold", gold.getString("Name"));
        assertEquals(false, gold.getBoolean("InUse"));
        Bitmap a = BitmapFactory.decodeFile(def.getString("ImagePath")), b = BitmapFactory.decodeFile(gold.getString("ImagePath"));
        assertNotEquals(a.getPixel(a.getWidth() / 2, a.getHeight() / 2), b.getPixel(b.getWidth() / 2, b.getHeight() / 2));

        AppIcon.SetName("Gold");
        PackageManager pm = activity.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(new ComponentName(activity, "com.cocos.game.AppIconGold")));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(new ComponentName(activity, "com.cocos.game.AppIconDefault")));
        icons = new JSONArray(AppIcon.GetIcons());
        assertEquals(false, icons.getJSONObject(0).getBoolean("InUse"));
        assertEquals(true, icons.getJSONObject(1).getBoolean("InUse"));
    }
}
