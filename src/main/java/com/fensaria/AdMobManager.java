/*
 * Bridges Google Mobile Ads rewarded ads to the Cocos JavaScript side, reporting every outcome by
 * evaluating AdMobBridge.* calls through JsCall. Initialize starts the SDK on its own thread.
 * LoadRewardedAd reserves a slot and loads on the UI thread into a bounded queue. ShowRewardedAd
 * takes the oldest unexpired ad and presents it, tracking it until it closes or fails. The queue,
 * counters and flags are shared under s_lock. SDK load and init callbacks compare the generation
 * they captured with s_generation, so work started before Reset() is dropped.
 */
package com.fensaria;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.cocos.lib.GlobalObject;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.fensaria.mjstar31.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Google AdMob Android bridge.
 *
 * Rules:
 * 1. Queue capacity is fixed at 3 loaded rewarded ads.
 * 2. Each loaded ad is considered expired after 55 minutes.
 */
public class AdMobManager
{
    private static final String TAG = "AdMobManager";
    private static final String AD_UNIT_ID_DEMO = "ca-app-pub-3940256099942544/5224354917";
    private static final String APP_ID_DEMO = "ca-app-pub-3940256099942544~3347511713";
    /**
     * Queued ads and in-flight requests count together against this cap; with 2 queued and 1
     * loading, LoadRewardedAd returns without requesting anything.
     */
    private static final int REWARDED_AD_QUEUE_MAX = 3;
    /**
     * 55 × 60 × 1000 = 3,300,000 ms, compared against SystemClock.elapsedRealtime, so wall-clock
     * changes do not affect expiry.
     */
    private static final long REWARDED_AD_EXPIRY_MS = 55L * 60L * 1000L;
    // Error code reported to JS for failures detected on the native side.
    private static final int NATIVE_ERROR_CODE = -1;

    /**
     * Guards every mutable s_ field below, which are touched from caller threads, the init thread
     * and SDK callbacks.
     */
    private static final Object s_lock = new Object();
    /**
     * Only Reset() increments this; async work records the value at start and discards its
     * callback if it has changed since.
     */
    private static int s_generation = 0;
    private static boolean s_sdkReady = false;
    /**
     * Set before the init thread starts, so overlapping Initialize calls start the SDK only once;
     * Reset clears it only while s_sdkReady is still false.
     */
    private static boolean s_initRequested = false;
    /**
     * Requests issued but not yet answered; Reset zeroes it, and stale callbacks return before
     * decrementing, so it cannot go negative.
     */
    private static int s_loadingCount = 0;
    private static final List<RewardedAdEntry> s_rewardedAdQueue = new ArrayList<>();
    /**
     * Non-null from the moment an ad leaves the queue until its dismissed or failed-to-show
     * callback, blocking a second show in between.
     */
    private static RewardedAd s_presentingAd = null;

    private AdMobManager()
    {
        // Private constructor: AdMobManager is a static-only helper.
    }

    /**
     * Escapes user-facing SDK error strings before inserting them into JavaScript string literals.
     */
    private static String EscapeJs(String value)
    {
        // A null message becomes an empty JS literal ''.
        if (value == null)
        {
            return "";
        }

        // Backslashes are doubled first; doing it later would also double the ones just added
        // before quotes. For example, it's becomes it\'s, safe inside the single-quoted literal
        // the Notify methods build.
        return value
            .replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\n", "\\n")
            .replace("\r", "\\r");
    }

    /**
     * Expired entries are pruned before counting; loads still in flight are not included.
     */
    public static int GetRewardedAdQueueCount()
    {
        synchronized (s_lock)
        {
            PruneExpiredAdsLocked();
            return s_rewardedAdQueue.size();
        }
    }

    /**
     * Initializes the SDK once. Repeated calls are ignored intentionally.
     */
    public static void Initialize()
    {
        Activity activity = GlobalObject.getActivity();
        // Without an activity, failure is reported at once and s_initRequested stays false, so a
        // later call can still start initialization.
        if (activity == null)
        {
            NotifyAdMobInitialized(false);
            return;
        }

        int generation;
        synchronized (s_lock)
        {
            // A repeat call, whether init is pending or finished, returns without notifying JS.
            if (s_initRequested)
            {
                return;
            }

            s_initRequested = true;
            generation = s_generation;
        }

        Context appContext = activity.getApplicationContext();
        // Outside in-house builds, an App ID resource still equal to the demo ID is only logged;
        // initialization continues.
        if (!IsTestEnvironment(activity) && AdMobManager.APP_ID_DEMO.equals(activity.getString(R.string.admob_app_id)))
        {
            Log.e(TAG, "admob_app_id is still the Google sample App ID. Replace it with this Android app's AdMob App ID before release.");
        }

        Thread initThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                MobileAds.initialize(appContext, new OnInitializationCompleteListener()
                {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus)
                    {
                        synchronized (s_lock)
                        {
                            // A completion arriving after Reset() leaves s_sdkReady false and
                            // sends no JS notification.
                            if (generation != s_generation)
                            {
                                Log.i(TAG, "Stale init callback ignored (generation mismatch)");
                                return;
                            }

                            s_sdkReady = true;
                        }

                        Log.i(TAG, "MobileAds initialized: " + initializationStatus.getAdapterStatusMap().keySet());
                        // Called outside the lock so JS evaluation never runs while s_lock is
                        // held.
                        NotifyAdMobInitialized(true);
                    }
                });
            }
        }, "AdMobInit");
        initThread.start();
    }

    /**
     * Returns whether SDK initialization already completed.
     */
    public static boolean IsReady()
    {
        synchronized (s_lock)
        {
            return s_sdkReady;
        }
    }

    /**
     * Returns whether the first loaded, non-expired rewarded ad can be presented.
     */
    public static boolean IsRewardedAdReady()
    {
        synchronized (s_lock)
        {
            PruneExpiredAdsLocked();
            return !s_rewardedAdQueue.isEmpty();
        }
    }

    /**
     * The in-house flag picks the demo ad unit in ResolveAdUnitId and suppresses the App ID
     * warning in Initialize.
     */
    private static boolean IsTestEnvironment(Activity activity)
    {
        return activity.getResources().getBoolean(R.bool.isInHouse);
    }

    /**
     * Loads a rewarded ad if queue capacity allows another request.
     */
    public static void LoadRewardedAd()
    {
        final Activity activity = GlobalObject.getActivity();
        if (activity == null)
        {
            NotifyRewardedAdLoadResult(false, NATIVE_ERROR_CODE, "Activity is not available");
            return;
        }

        final String adUnitId = ResolveAdUnitId(activity);
        // Empty when the production resource is blank or only whitespace, since ResolveAdUnitId
        // trims it.
        if (adUnitId.isEmpty())
        {
            NotifyRewardedAdLoadResult(false, NATIVE_ERROR_CODE, "Rewarded ad unit ID is not configured");
            return;
        }

        int generation;
        synchronized (s_lock)
        {
            PruneExpiredAdsLocked();
            // At capacity the call returns silently with no load-result callback to JS.
            if (s_rewardedAdQueue.size() + s_loadingCount >= REWARDED_AD_QUEUE_MAX)
            {
                return;
            }

            generation = s_generation;
            // The slot is reserved under the lock before the async load, so parallel calls cannot
            // overshoot the cap.
            s_loadingCount++;
        }

        final Context appContext = activity.getApplicationContext();
        // The load request is issued from the UI thread.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AdRequest adRequest = new AdRequest.Builder().build();
                RewardedAd.load(appContext, adUnitId, adRequest, new RewardedAdLoadCallback()
                {
                    @Override
                    public void onAdLoaded(RewardedAd rewardedAd)
                    {
                        // Ignore callbacks of requests made before the last Reset().
                        synchronized (s_lock)
                        {
                            // Stale result: Reset already zeroed s_loadingCount and cleared the
                            // queue, so this ad is dropped without any JS notification.
                            if (generation != s_generation)
                            {
                                return;
                            }

                            s_loadingCount--;
                            // Appended with its load time; ShowRewardedAdOnUi takes index 0, so
                            // ads are shown oldest first.
                            s_rewardedAdQueue.add(new RewardedAdEntry(rewardedAd));
                        }

                        NotifyRewardedAdLoadResult(true, 0, "");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError)
                    {
                        synchronized (s_lock)
                        {
                            if (generation != s_generation)
                            {
                                return;
                            }

                            // Frees the reserved slot so a later LoadRewardedAd can retry.
                            s_loadingCount--;
                        }

                        NotifyRewardedAdLoadResult(
                            false,
                            loadAdError != null ? loadAdError.getCode() : NATIVE_ERROR_CODE,
                            loadAdError != null ? loadAdError.getMessage() : "Rewarded ad failed to load"
                        );
                    }
                });
            }
        });
    }

    private static void NotifyAdMobInitialized(boolean success)
    {
        JsCall.EvalString(
            "AdMobBridge.NotifyAdMobInitialized(" + (success ? "true" : "false") + ");"
        );
    }

    private static void NotifyRewardedAdClosed()
    {
        JsCall.EvalString("AdMobBridge.NotifyRewardedAdClosed();");
    }

    private static void NotifyRewardedAdFailedToShow(int native_error_code, String error_message)
    {
        JsCall.EvalString(
            "AdMobBridge.NotifyRewardedAdFailedToShow("
                + native_error_code
                + ",'"
                + EscapeJs(error_message)
                + "');"
        );
    }

    /**
     * A successful load, for instance, evaluates
     * AdMobBridge.NotifyRewardedAdLoadResult(true,0,'').
     */
    private static void NotifyRewardedAdLoadResult(boolean is_success, int native_error_code, String error_message)
    {
        JsCall.EvalString(
            "AdMobBridge.NotifyRewardedAdLoadResult("
                + (is_success ? "true" : "false")
                + ","
                + native_error_code
                + ",'"
                + EscapeJs(error_message)
                + "');"
        );
    }

    private static void NotifyRewardedAdOpened()
    {
        JsCall.EvalString("AdMobBridge.NotifyRewardedAdOpened();");
    }

    private static void NotifyRewardedAdReward(String reward_type, int reward_amount)
    {
        JsCall.EvalString(
            "AdMobBridge.NotifyRewardedAdReward('"
                + EscapeJs(reward_type)
                + "',"
                + reward_amount
                + ");"
        );
    }

    /**
     * Caller must hold s_lock; removal goes through the iterator so the list can be modified while
     * being walked.
     */
    private static void PruneExpiredAdsLocked()
    {
        Iterator<RewardedAdEntry> iterator = s_rewardedAdQueue.iterator();
        while (iterator.hasNext())
        {
            RewardedAdEntry entry = iterator.next();
            if (entry.isExpired())
            {
                iterator.remove();
            }
        }
    }

    /**
     * Clears lifecycle state. Older callbacks are ignored through generation checks.
     */
    public static void Reset()
    {
        synchronized (s_lock)
        {
            // Invalidates every pending init and load callback.
            s_generation++;
            s_loadingCount = 0;
            // s_presentingAd is left as is; the presented ad's own callbacks, which check no
            // generation, still clear it.
            s_rewardedAdQueue.clear();

            // Once init has completed, Initialize stays a no-op after Reset.
            if (!s_sdkReady)
            {
                // Allow a future init request if initialization had not finished yet.
                s_initRequested = false;
            }
        }
    }

    /**
     * In-house builds always get the demo unit; otherwise the trimmed production resource is
     * returned, possibly empty.
     */
    private static String ResolveAdUnitId(Activity activity)
    {
        if (IsTestEnvironment(activity))
        {
            Log.i(TAG, "LoadRewardedAd: using demo test unit ID: " + AD_UNIT_ID_DEMO);
            return AD_UNIT_ID_DEMO;
        }

        String real_ad_unit_id = activity.getString(R.string.admob_rewarded_ad_unit_id);
        if (real_ad_unit_id == null)
        {
            real_ad_unit_id = "";
        }

        real_ad_unit_id = real_ad_unit_id.trim();
        Log.i(TAG, "LoadRewardedAd: using production unit ID: " + real_ad_unit_id);
        return real_ad_unit_id;
    }

    /**
     * Shows the first loaded rewarded ad on the UI thread.
     */
    public static void ShowRewardedAd()
    {
        final Activity activity = GlobalObject.getActivity();
        if (activity == null)
        {
            NotifyRewardedAdFailedToShow(NATIVE_ERROR_CODE, "Activity is not available");
            return;
        }

        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                ShowRewardedAdOnUi(activity);
            }
        });
    }

    /**
     * Runs on the UI thread, because ShowRewardedAd posts it there.
     */
    private static void ShowRewardedAdOnUi(Activity activity)
    {
        RewardedAd rewardedAd;
        synchronized (s_lock)
        {
            // Refuses while another ad is on screen; the queue is left untouched.
            if (s_presentingAd != null)
            {
                NotifyRewardedAdFailedToShow(NATIVE_ERROR_CODE, "Another rewarded ad is being presented");
                return;
            }

            PruneExpiredAdsLocked();
            if (s_rewardedAdQueue.isEmpty())
            {
                NotifyRewardedAdFailedToShow(NATIVE_ERROR_CODE, "No rewarded ad available in queue");
                return;
            }

            // The ad leaves the queue before it is shown, so a failed show does not return it to
            // the queue.
            rewardedAd = s_rewardedAdQueue.remove(0).ad;
            s_presentingAd = rewardedAd;
        }

        // The content callback is attached before show() so that no opened, closed or failure
        // event is missed.
        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback()
        {
            @Override
            public void onAdDismissedFullScreenContent()
            {
                // Clearing this is what allows the next ShowRewardedAd to proceed.
                synchronized (s_lock)
                {
                    s_presentingAd = null;
                }

                NotifyRewardedAdClosed();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError)
            {
                synchronized (s_lock)
                {
                    s_presentingAd = null;
                }

                NotifyRewardedAdFailedToShow(
                    adError != null ? adError.getCode() : NATIVE_ERROR_CODE,
                    adError != null ? adError.getMessage() : "Rewarded ad failed to show"
                );
            }

            @Override
            public void onAdShowedFullScreenContent()
            {
                // Opening leaves s_presentingAd set; only dismissal or failure clears it.
                NotifyRewardedAdOpened();
            }
        });

        // The reward callback is separate from the close callback; JS receives the reward type and
        // amount as given by the SDK.
        rewardedAd.show(activity, new OnUserEarnedRewardListener()
        {
            @Override
            public void onUserEarnedReward(RewardItem rewardItem)
            {
                NotifyRewardedAdReward(rewardItem.getType(), rewardItem.getAmount());
            }
        });
    }

    /**
     * Pairs a loaded ad with the elapsedRealtime at which its load callback ran.
     */
    private static final class RewardedAdEntry
    {
        final RewardedAd ad;
        final long loadedAtMs;

        RewardedAdEntry(RewardedAd ad)
        {
            this.ad = ad;
            this.loadedAtMs = SystemClock.elapsedRealtime();
        }

        boolean isExpired()
        {
            // For example, an ad loaded at 1,000,000 ms is expired once elapsedRealtime reaches
            // 4,300,000 ms.
            return SystemClock.elapsedRealtime() - loadedAtMs >= REWARDED_AD_EXPIRY_MS;
        }
    }
}
