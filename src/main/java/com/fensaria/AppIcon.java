/*
 * Lists and switches launcher icons implemented as activity aliases whose class names start with
 * ALIAS_PREFIX. GetIcons returns a JSON array giving, for each alias, its name suffix, whether it
 * is the enabled one, and the path of a PNG rendered into the cache. SetName enables one alias and
 * disables all others, so the enabled one is found again by GetIcons.
 */
package com.fensaria;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.cocos.lib.GlobalObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 应用图标
 */
public class AppIcon
{
    private static final String TAG = "AppIcon";

    /**
     * The part after this prefix is the icon name exchanged with JS; an alias ending in Gold is
     * reported and set as Gold.
     */
    private static final String ALIAS_PREFIX = "com.cocos.game.AppIcon";
    private static final String FILE_PREFIX = "AppIcon";
    private static final String IMAGE_DIR = "AppIcon";

    /**
     * 匯出圖片
     */
    private static String ExportImage(String alias)
    {
        Context context = GlobalObject.getContext();
        PackageManager pm = context.getPackageManager();
        try
        {
            // 載入圖片
            ActivityInfo info = pm.getActivityInfo(new ComponentName(context, alias), PackageManager.MATCH_DISABLED_COMPONENTS);
            Drawable drawable = info.loadIcon(pm);

            // 繪製圖片
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // The bitmap is square, sized to the larger of the icon's intrinsic width and the
            // launcher's large icon size.
            int size = Math.max(drawable.getIntrinsicWidth(), manager.getLauncherLargeIconSize());
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, size, size);
            Canvas canvas = new Canvas(bitmap);
            drawable.draw(canvas);

            // 匯出圖片
            File dir = new File(context.getCacheDir(), IMAGE_DIR);
            dir.mkdirs();
            // Each export overwrites AppIcon<name>.png in the cache subdirectory.
            File file = new File(dir, FILE_PREFIX + alias.substring(ALIAS_PREFIX.length()) + ".png");
            try (FileOutputStream fos = new FileOutputStream(file))
            {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            return file.getAbsolutePath();
        }
        catch (PackageManager.NameNotFoundException | IOException e)
        {
            Log.e(TAG, "ExportImage " + alias + " failed", e);
            // An empty path tells JS that no image is available for this alias.
            return "";
        }
    }

    /**
     * 取得图标
     */
    public static String GetIcons()
    {
        // With flags 0 only enabled aliases are returned, and the first is taken as the icon
        // currently in use.
        String current = QueryIconAliases(0).get(0);
        JSONArray array = new JSONArray();
        // MATCH_DISABLED_COMPONENTS also includes the disabled aliases, so every alternative icon
        // is listed.
        for (String alias : QueryIconAliases(PackageManager.MATCH_DISABLED_COMPONENTS))
        {
            Map<String, Object> data = new HashMap<>();
            data.put("Name", alias.substring(ALIAS_PREFIX.length()));
            data.put("InUse", alias.equals(current));
            data.put("ImagePath", ExportImage(alias));
            array.put(new JSONObject(data));
        }

        return array.toString();
    }

    /**
     * 查詢圖標
     */
    private static List<String> QueryIconAliases(int flags)
    {
        Context context = GlobalObject.getContext();
        Intent intent = new Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(context.getPackageName());

        List<String> aliases = new ArrayList<>();
        List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(intent, flags);
        for (ResolveInfo info : resolveInfos)
        {
            // Only launcher activities whose name starts with the prefix count as icons.
            if (info.activityInfo.name.startsWith(ALIAS_PREFIX))
            {
                aliases.add(info.activityInfo.name);
            }
        }
        return aliases;
    }

    /**
     * 设置名称
     */
    public static void SetName(String name)
    {
        Context context = GlobalObject.getContext();
        PackageManager pm = context.getPackageManager();

        String new_alias = ALIAS_PREFIX + name;
        try
        {
            // 启用新的图标
            pm.setComponentEnabledSetting(new ComponentName(context, new_alias),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);

            // 禁用其他图标
            for (String alias : QueryIconAliases(PackageManager.MATCH_DISABLED_COMPONENTS))
            {
                if (!alias.equals(new_alias))
                    pm.setComponentEnabledSetting(new ComponentName(context, alias),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
            }
        }
        catch (IllegalArgumentException e)
        {
            Log.e(TAG, "SetName " + name + " failed", e);
        }
    }
}
