package com.fensaria;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.fensaria.mjstar31.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * AppsFlyer outbound event bridge.
 * Rules:
 * 1. All events share one currency code.
 * 2. The SDK starts only after both Enable() and its session-ready callback.
 * 3. The dev key comes from strings.xml; a missing/empty value disables the SDK.
 */
public class AppsFlyerManager {

    /**
     * Set on the SDK once in Prepare() and applied to every logged revenue value.
     */
    private static final String CURRENCY_CODE = "TWD";

    // Event value key, written alongside af_revenue.
    private static final String EVENT_VALUE_KEY = "eventValue";

    // Purchase metadata keys.
    private static final String PURCHASE_DEVICE_MODEL_KEY = "Device_Mode";
    private static final String PURCHASE_ACCOUNT_ID_KEY   = "AccountId";
    private static final String PURCHASE_PRODUCT_VALUE_KEY = "ProductValue";

    // Runtime state.
    private static final String TAG     = "AppsFlyerManager";
    private static final Object s_lock  = new Object();
    private static boolean s_prepared  = false;   // Prepare() was called (single-shot)
    private static boolean s_configured = false;  // SDK init() was called
    private static boolean s_enabled    = false;  // Enable() was called
    private static boolean s_hasStartedOnce = false; // SDK start() was called at least once
    private static boolean s_sessionReady  = false;      // onSessionReady() fired
    private static Context s_context = null;             // application context used for logEvent
    private static final List<Runnable> s_pendingActions = new ArrayList<>(); // logEvent deferred until first start

    private AppsFlyerManager() {
        // Private constructor: AppsFlyerManager is a static-only helper.
    }

    /**
     * Enables the SDK start sequence. Start still waits for session-ready.
     */
    public static void Enable() {
        synchronized (s_lock) {
            // Before a successful Prepare(), this is ignored and s_enabled stays false, so
            // Enable() must be called again afterwards.
            if (!s_configured) {
                return;
            }
            s_enabled = true;
            TryStartLocked();
        }
    }

    /**
     * Queues event actions until the first SDK start has happened. Drops actions before configure/enable.
     */
    private static void EnqueueOrRun(Runnable action) {
        synchronized (s_lock) {
            // Actions arriving before Prepare() succeeded and Enable() was called are discarded,
            // not queued.
            if (!s_configured || !s_enabled) {
                return;
            }
            if (!s_hasStartedOnce) {
                s_pendingActions.add(action);
                return;
            }
        }
        // Runs outside s_lock once the SDK has started.
        action.run();
    }

    /**
     * Reads the in-house test environment flag.
     */
    private static boolean IsTestEnvironment(Activity activity) {
        return activity.getResources().getBoolean(R.bool.isInHouse);
    }

    private static String NonNullString(String value) {
        return value != null ? value : "";
    }

    /**
     * Configures AppsFlyer with the dev key from strings.xml. Starting still waits for
     * Enable() and the SDK session-ready callback.
     */
    public static void Prepare(Activity activity) {
        synchronized (s_lock) {
            // The flag is set before the dev key is read, so a missing key disables AppsFlyer for
            // the process and a later Prepare() won't retry.
            if (s_prepared) {
                return; // single-shot
            }
            s_prepared = true;
        }

        String dev_key = activity.getString(R.string.appsflyer_dev_key);
        if (dev_key == null || dev_key.trim().isEmpty()) {
            Log.e(TAG, "Prepare: appsflyer_dev_key not configured in strings.xml, AppsFlyer disabled");
            return;
        }

        Context appContext = activity.getApplicationContext();
        AppsFlyerLib sdk = AppsFlyerLib.getInstance();

        sdk.setDebugLog(IsTestEnvironment(activity));

        // The key is passed trimmed, and the conversion-listener argument is null.
        sdk.init(dev_key.trim(), null, appContext);
        sdk.setCurrencyCode(CURRENCY_CODE);

        synchronized (s_lock) {
            s_configured = true;
            // Written under the lock because queued actions read s_context.
            s_context = appContext;
        }

        // start() is called from the session-ready callback once Enable() has been called.
        sdk.registerSessionReadyListener(() -> {
            synchronized (s_lock) {
                s_sessionReady = true;
                // Session-ready may fire before Enable(). The flag is kept so a later Enable() can
                // still start.
                TryStartLocked();
            }
        });
    }

    /**
     * Sends an event. The value is written to both af_revenue and eventValue.
     */
    public static void SendEvent(String event_name, String event_value) {
        final String name  = NonNullString(event_name);
        final String value = NonNullString(event_value);
        EnqueueOrRun(() -> {
            Map<String, Object> values = new HashMap<>();
            values.put(EVENT_VALUE_KEY, value);
            // The same string goes under both keys. For example, "30" yields eventValue=30 and
            // af_revenue=30.
            values.put(AFInAppEventParameterName.REVENUE,    value);
            AppsFlyerLib.getInstance().logEvent(s_context, name, values);
        });
    }

    /**
     * Sends af_purchase. The product value is also written to af_revenue.
     */
    public static void SendPurchase(String device_mode, String account_id, String product_value) {
        final String mode    = NonNullString(device_mode);
        final String acct    = NonNullString(account_id);
        final String product = NonNullString(product_value);
        EnqueueOrRun(() -> {
            Map<String, Object> values = new HashMap<>();
            values.put(PURCHASE_DEVICE_MODEL_KEY, mode);
            values.put(PURCHASE_ACCOUNT_ID_KEY,   acct);
            values.put(PURCHASE_PRODUCT_VALUE_KEY, product);
            values.put(AFInAppEventParameterName.REVENUE, product);
            AppsFlyerLib.getInstance().logEvent(s_context, AFInAppEventType.PURCHASE, values);
        });
    }

    /**
     * Sends an event without values and logs success/error.
     */
    public static void SendTestEvent(String event_name) {
        final String name = NonNullString(event_name);
        EnqueueOrRun(() -> AppsFlyerLib.getInstance().logEvent(
            s_context,
            name,
            null,
            new TestEventListener(name)
        ));
    }

    /**
     * Sets the AppsFlyer customer user ID.
     */
    public static void SetUserId(String user_id) {
        synchronized (s_lock) {
            // Ignored before configuration. Unlike events, this does not require Enable().
            if (!s_configured) {
                return;
            }
        }
        AppsFlyerLib.getInstance().setCustomerUserId(NonNullString(user_id));
    }

    /**
     * Calls start() only when configure + enable + session-ready are all true. Pending actions run after the first start.
     */
    private static void TryStartLocked() {
        // Caller must hold s_lock.
        if (!s_configured || !s_enabled || !s_sessionReady) {
            return;
        }

        AppsFlyerLib.getInstance().start();
        // Each start() consumes one session-ready signal.
        s_sessionReady = false; // wait for the next session-ready callback before starting again
        if (!s_hasStartedOnce) {
            s_hasStartedOnce = true;
            for (Runnable action : s_pendingActions) {
                // Runs while s_lock is still held, in enqueue order.
                action.run(); // queued events flush right after start()
            }
            s_pendingActions.clear();
        }
    }
}
