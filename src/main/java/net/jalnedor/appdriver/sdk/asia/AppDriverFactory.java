/*
 * Holds string key constants and looks up promotion activity classes by name at runtime.
 * getPromotionOptionInstance returns a new option object on each call, and the two lookup methods
 * load their class through the application context's class loader, returning null when it can't be
 * found.
 */
package net.jalnedor.appdriver.sdk.asia;

import android.content.Context;

import net.jalnedor.appdriver.sdk.asia.compress.p;

public class AppDriverFactory {
    public static final String CROSS_MEDIA_ID = "CROSS_MEDIA_ID";

    public static final String MEDIA_ID = "MEDIA_ID";

    public static final String CLICK_PROMOTION = "CLICK_PROMOTION";

    public static final String PROMOTION_ID = "PROMOTION_ID";

    public static final String IDENTIFIER = "IDENTIFIER";

    public static final String IS_CROSSWALL = "IS_CROSSWALL";

    public static final String IS_INTERSTITIAL = "IS_INTERSTITIAL";

    public static final String ORIENTATION = "ORIENTATION";

    public static final String ITEM_IMAGE = "ITEM_IMAGE";

    public static final String ITEM_NAME = "ITEM_NAME";

    public static final String ITEM_IDENTIFIER = "ITEM_IDENTIFIER";

    public static final String ITEM_PRICE = "ITEM_PRICE";

    /**
     * LANDSCAPE and PORTRAIT are lowercase literal values, unlike the keys above, which equal
     * their own names.
     */
    public static final String LANDSCAPE = "landscape";

    public static final String PORTRAIT = "portrait";

    public static AppDriverPromotionOption getPromotionOptionInstance() {
        return new AppDriverPromotionOption();
    }

    public static Class getPromotionClass(final Context context) {
        // Using the application context's class loader resolves the class the same way whichever
        // activity or service context the caller passes in.
        final Context ctx = context.getApplicationContext();
        Class<?> cls = null;
        try {
            // The true argument runs the class's static initialisers during the lookup, not on
            // first use.
            cls = Class.forName("net.jalnedor.appdriver.sdk.asia.AppDriverPromotionActivity",
                    true,
                    ctx.getClassLoader());
        } catch (final ClassNotFoundException e) {
            // On ClassNotFoundException the exception goes to p.a and cls stays null, so callers
            // must check the result for null before using it.
            p.a("AppDriverFactory", "getPromotionClass", e);
        }

        return cls;
    }

    public static Class getCrossPromotionClass(final Context context) {
        final Context ctx = context.getApplicationContext();
        Class<?> cls = null;
        try {
            cls = Class.forName("net.jalnedor.appdriver.sdk.asia.AppDriverCrossPromotionActivity",
                    true,
                    ctx.getClassLoader());
        } catch (final ClassNotFoundException e) {
            p.a("AppDriverFactory", "getPromotionClass", e);
        }

        return cls;
    }
}
