package com.fensaria;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.cocos.lib.GlobalObject;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.assetpacks.AssetPackException;
import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.model.AssetPackErrorCode;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

// =============================================================================
// Pack State Bridge  (Google Play Asset Delivery)
//
//   * State(name): "present" + filesystem path once ready, else "absent" /
//     "pending".
//   * Fetch(name): begin downloading `name` from Google Play; progress and
//     the outcome are reported as events.
//   * Release(name): remove the pack from disk.
//   * Cancel(name): cancel the pack's fetch.
//   * Installer(): the package name of the store that installed the app
//     ("" when unknown).
//
//   Every event is sent through JsCall as PatchStoreBridge.OnEvent(json):
//
//   {"n":name,"e":"progress","d":doneBytes,"t":totalBytes,"c":0,"p":null}
//   {"n":name,"e":"done","d":doneBytes,"t":totalBytes,"c":0,"p":path}
//   {"n":name,"e":"error","d":doneBytes,"t":totalBytes,"c":code,"p":null}
//
//   code:
//     0  ok
//     1  invalid pack
//     2  out of space
//     3  exceeds size
//     4  not owned
//     5  api unavailable
//     6  cancelled
//     7  other
// =============================================================================
public class StorePack
{
    /**
     * Shared per-pack state lives in the sets and maps below; every access to them is under the
     * StorePack.class lock, the same monitor that Manager() holds as a static synchronized method.
     */
    private static final String TAG = "[StorePack]";

    /**
     * These numbers are the "c" field of error events and must stay in step with the code table in
     * the header.
     */
    private static final int CODE_OK                = 0;
    private static final int CODE_INVALID_PACK      = 1;
    private static final int CODE_OUT_OF_SPACE      = 2;
    private static final int CODE_EXCEEDS_SIZE      = 3;
    private static final int CODE_NOT_OWNED         = 4;
    private static final int CODE_API_UNAVAILABLE   = 5;
    private static final int CODE_CANCELLED         = 6;
    private static final int CODE_OTHER             = 7;

    /**
     * Minimum gap between progress events for one pack. For example, updates at 0, 100 and 300 ms
     * send events at 0 and 300 ms only.
     */
    private static final long PROGRESS_INTERVAL_MS  = 250;

    private static final String EVENT_PROGRESS = "progress";
    private static final String EVENT_DONE     = "done";
    private static final String EVENT_ERROR    = "error";

    private static final String STATE_PRESENT = "present";
    private static final String STATE_PENDING = "pending";
    private static final String STATE_ABSENT  = "absent";

    // The manager is built once; the same listener serves every pack and is
    // never unregistered.
    private static AssetPackManager              s_manager;
    private static AssetPackStateUpdateListener  s_listener;

    // Guarded by the class lock: packs with a fetch in flight, packs already
    // prompted for cellular data, each pack's latest reported status, and the
    // time of the last progress event sent per pack.
    private static final Set<String>  s_fetching = new HashSet<>();
    private static final Set<String>  s_cellularAsked = new HashSet<>();
    private static final Map<String, Integer>  s_status = new HashMap<>();
    private static final Map<String, Long>     s_lastProgress = new HashMap<>();

    // ========== 状態の取得 ==========

    // The pack's present/absent state plus its filesystem path once present.
    //   {"s":"present","p":path}
    public static String State(String name)
    {
        try
        {
            AssetPackManager manager = Manager();
            // A null manager falls through to the bookkeeping check, so State still answers
            // without the library.
            if (manager != null)
            {
                AssetPackLocation loc = manager.getPackLocation(name);

                // A location without an assets path is treated as not present.
                if (loc != null && loc.assetsPath() != null)
                {
                    return "{\"" + "s" + "\":\"" + STATE_PRESENT + "\","
                        + "\"" + "p" + "\":" + Quote(loc.assetsPath()) + "}";
                }
            }
        } catch (Exception ex)
        {
            Log.w(TAG, "State " + name + ": " + ex.getMessage());
        }

        // Not present: pending while a fetch is in flight or the last reported
        // status is still on its way, else absent.
        synchronized (StorePack.class)
        {
            // s_status keeps the last status until Finish removes it, so a finished or failed pack
            // reads as absent again.
            Integer lastStatus = s_status.get(name);
            boolean pending = s_fetching.contains(name)
                || lastStatus != null
                   && (lastStatus == AssetPackStatus.PENDING
                    || lastStatus == AssetPackStatus.DOWNLOADING
                    || lastStatus == AssetPackStatus.TRANSFERRING
                    || lastStatus == AssetPackStatus.WAITING_FOR_WIFI
                    || lastStatus == AssetPackStatus.REQUIRES_USER_CONFIRMATION);

            return "{\"" + "s" + "\":\"" + (pending ? STATE_PENDING : STATE_ABSENT) + "\"}";
        }
    }

    // ========== 配信 ==========

    // Begin the delivery. The outcome arrives as an event.
    public static void Fetch(String name)
    {
        AssetPackManager manager = Manager();

        if (manager == null)
        {
            Emit(name, EVENT_ERROR, 0, 0, CODE_API_UNAVAILABLE, null);
            return;
        }

        try
        {
            // May throw before the name is marked as fetching: the catch below still reports it.
            AssetPackLocation loc = manager.getPackLocation(name);

            // A pack already on disk is answered at once.
            if (loc != null && loc.assetsPath() != null)
            {
                Emit(name, EVENT_DONE, 0, 0, CODE_OK, loc.assetsPath());
                return;
            }

            synchronized (StorePack.class)
            {
                // A second Fetch while one is in flight returns silently; the first fetch's events
                // serve both callers.
                if (s_fetching.contains(name)) return;

                s_fetching.add(name);
                s_cellularAsked.remove(name);    // a fresh fetch may ask afresh
                s_lastProgress.remove(name);
            }

            // A request that fails to start is reported here; everything else
            // arrives through OnStateUpdate.
            manager.fetch(Collections.singletonList(name))
                .addOnFailureListener(new OnFailureListener()
                {
                    @Override
                    public void onFailure(Exception ex)
                    {
                        Log.w(TAG, "fetch " + name + " failed: " + ex.getMessage());
                        // Failures that are not AssetPackException carry no library code and are
                        // reported as api unavailable.
                        Fail(name, (ex instanceof AssetPackException)
                            ? MapError(((AssetPackException) ex).getErrorCode()) : CODE_API_UNAVAILABLE);
                    }
                });
        } catch (Exception ex)
        {
            Log.w(TAG, "Fetch " + name + ": " + ex.getMessage());
            // One error event, whether or not the name was already marked as fetching.
            Finish(name);
            Emit(name, EVENT_ERROR, 0, 0, CODE_API_UNAVAILABLE, null);
        }
    }

    // Remove a pack from disk. Errors are only logged.
    public static void Release(String name)
    {
        AssetPackManager manager = Manager();

        if (manager == null) return;

        try
        {
            // Only the files are removed; the pack's status and fetch bookkeeping are left as they
            // are.
            manager.removePack(name);
        } catch (Exception ex)
        {
            Log.w(TAG, "Release " + name + ": " + ex.getMessage());
        }
    }

    // Cancel the pack's fetch; if the request throws, the fetch is reported
    // as cancelled.
    public static void Cancel(String name)
    {
        AssetPackManager manager = Manager();

        if (manager == null) return;

        try
        {
            // Success is not reported here; a CANCELED update through OnStateUpdate sends the
            // cancelled event.
            manager.cancel(Collections.singletonList(name));
        } catch (Exception ex)
        {
            Log.w(TAG, "Cancel " + name + ": " + ex.getMessage());
            Fail(name, CODE_CANCELLED);
        }
    }

    // The package that installed the app, or "" when unknown.
    public static String Installer()
    {
        try
        {
            Activity act = GlobalObject.getActivity();
            PackageManager pm = act.getPackageManager();
            String installer;

            // Build 30 is where getInstallSourceInfo becomes available; older releases only have
            // getInstallerPackageName.
            if (Build.VERSION.SDK_INT >= 30)
            {
                installer = pm.getInstallSourceInfo(act.getPackageName()).getInstallingPackageName();
            } else
            {
                installer = pm.getInstallerPackageName(act.getPackageName());
            }

            return (installer == null) ? "" : installer;
        } catch (Exception ex)
        {
            Log.w(TAG, "Installer: " + ex.getMessage());
            return "";
        }
    }

    // ========== Internal ==========

    // Built lazily on first use; null when the library cannot be initialised.
    private static synchronized AssetPackManager Manager()
    {
        // Success is cached. After a failure s_manager stays null, so the next call tries to build
        // it again.
        if (s_manager != null) return s_manager;

        try
        {
            // Throwable is caught so that a missing or broken library class also yields null
            // instead of crashing.
            AssetPackManager manager = AssetPackManagerFactory.getInstance(GlobalObject.getActivity());

            s_listener = new AssetPackStateUpdateListener()
            {
                @Override
                public void onStateUpdate(AssetPackState state)
                {
                    OnStateUpdate(state);
                }
            };

            // The listener is registered before the manager is published, so no update from a
            // fetch started through it is missed.
            manager.registerListener(s_listener);
            s_manager = manager;
        } catch (Throwable ex)
        {
            Log.w(TAG, "AssetPackManager unavailable: " + ex.getMessage());
            s_manager = null;
        }

        return s_manager;
    }

    // Maps a library error code to a bridge code; anything unlisted is
    // CODE_OTHER.
    private static int MapError(int code)
    {
        switch (code)
        {
            case AssetPackErrorCode.NO_ERROR:
                return CODE_OK;

            case AssetPackErrorCode.API_NOT_AVAILABLE:
                return CODE_API_UNAVAILABLE;

            case AssetPackErrorCode.INSUFFICIENT_STORAGE:
                return CODE_OUT_OF_SPACE;

            // Raw values are matched alongside the named constants and map as shown.
            case -13:
                return CODE_NOT_OWNED;

            case AssetPackErrorCode.PACK_UNAVAILABLE:
            case -3:
                return CODE_INVALID_PACK;

            default:
                return CODE_OTHER;
        }
    }

    // Clears the pack's bookkeeping; true if a fetch was in flight.
    private static boolean Finish(String name)
    {
        synchronized (StorePack.class)
        {
            s_cellularAsked.remove(name);
            s_lastProgress.remove(name);          // a later fetch starts clean
            s_status.remove(name);
            // The return value tells the caller whether this call ended the fetch. A second Finish
            // returns false, so each fetch reports its end at most once.
            return s_fetching.remove(name);
        }
    }

    private static void Fail(String name, int code)
    {
        // No event unless a fetch was in flight. A late FAILED or CANCELED after completion, or a
        // repeated Fail, stays silent.
        if (Finish(name)) Emit(name, EVENT_ERROR, 0, 0, code, null);
    }

    // ========== Delivery State Listener ==========

    private static void OnStateUpdate(AssetPackState state)
    {
        String name = state.name();
        int status = state.status();
        boolean ours;

        synchronized (StorePack.class)
        {
            // The status is stored for every pack, including ones not fetched here, so State can
            // report them as pending.
            s_status.put(name, status);
            // ours is read under the lock but acted on after it is released. Fail rechecks through
            // Finish, so a race yields at most one event.
            ours = s_fetching.contains(name);
        }

        switch (status)
        {
            // COMPLETED is reported even when this class did not start the fetch.
            case AssetPackStatus.COMPLETED:
            {
                String path = null;

                try
                {
                    AssetPackLocation loc = (s_manager == null) ? null : s_manager.getPackLocation(name);

                    if (loc != null) path = loc.assetsPath();
                } catch (Exception ex)
                {
                    Log.w(TAG, "location " + name + ": " + ex.getMessage());
                }

                // Bookkeeping is cleared before the event is sent.
                Finish(name);

                // A completed pack with no readable location is reported as error code 7 (other).
                if (path == null)
                {
                    Emit(name, EVENT_ERROR, state.bytesDownloaded(), state.totalBytesToDownload(), CODE_OTHER, null);
                } else
                {
                    Emit(name, EVENT_DONE, state.bytesDownloaded(), state.totalBytesToDownload(), CODE_OK, path);
                }

                break;
            }

            case AssetPackStatus.FAILED:
                if (ours) Fail(name, MapError(state.errorCode()));
                break;

            case AssetPackStatus.CANCELED:
                if (ours) Fail(name, CODE_CANCELLED);
                break;

            case AssetPackStatus.UNKNOWN:
            case AssetPackStatus.NOT_INSTALLED:
                if (ours) Fail(name, CODE_OTHER);
                break;

            case AssetPackStatus.WAITING_FOR_WIFI:
            case AssetPackStatus.REQUIRES_USER_CONFIRMATION:
                // Ask the user whether to download over cellular data.
                if (ours) AskCellular(name);
                break;

            case AssetPackStatus.DOWNLOADING:
            case AssetPackStatus.TRANSFERRING:
                if (ours) Progress(name, state.bytesDownloaded(), state.totalBytesToDownload());
                break;

            default:
                break;
        }
    }

    // Sends progress at most once per PROGRESS_INTERVAL_MS per pack.
    private static void Progress(String name, long done, long total)
    {
        // elapsedRealtime is monotonic, so wall-clock changes cannot stall or burst the throttle.
        long now = SystemClock.elapsedRealtime();

        synchronized (StorePack.class)
        {
            Long last = s_lastProgress.get(name);

            if (last != null && now - last < PROGRESS_INTERVAL_MS) return;

            s_lastProgress.put(name, now);
        }
        Emit(name, EVENT_PROGRESS, done, total, CODE_OK, null);
    }

    // Shows the cellular-data prompt at most once per fetch of a pack.
    private static void AskCellular(String name)
    {
        synchronized (StorePack.class)
        {
            // Both WAITING_FOR_WIFI and REQUIRES_USER_CONFIRMATION may repeat; this set keeps it
            // to one prompt until Fetch or Finish clears the name.
            if (s_cellularAsked.contains(name)) return;

            s_cellularAsked.add(name);
        }

        final AssetPackManager manager = s_manager;

        if (manager == null) return;
        // The confirmation dialog needs the activity, so it is shown from the UI thread.
        JsCall.RunOnUI(new CellularPrompt(manager, name));
    }

    // Shows the cellular-data confirmation; a failure to show it fails the fetch.
    private static class CellularPrompt implements Runnable
    {
        final AssetPackManager manager;
        final String name;

        CellularPrompt(AssetPackManager manager, String name)
        {
            this.manager = manager;
            this.name = name;
        }

        @Override
        public void run()
        {
            try
            {
                Activity act = GlobalObject.getActivity();

                manager.showCellularDataConfirmation(act)
                    .addOnCompleteListener(new ConfirmListener(this));
            } catch (Exception ex)
            {
                Log.w(TAG, "cellular confirmation " + name + ": " + ex.getMessage());
                Fail(name, CODE_OTHER);
            }
        }
    }

    // Cancels the fetch unless the user accepted the cellular download.
    private static class ConfirmListener implements OnCompleteListener
    {
        final CellularPrompt prompt;

        ConfirmListener(CellularPrompt prompt)
        {
            this.prompt = prompt;
        }

        @Override
        public void onComplete(Task task)
        {
            // RESULT_OK means the user accepted. A failed task, a null result or any other result
            // is treated as a refusal.
            if (task.isSuccessful()
                && task.getResult() != null
                && (Integer) task.getResult() == Activity.RESULT_OK)
            {
                return;    // the user accepted
            }

            Log.w(TAG, "cellular confirmation " + prompt.name
                + (task.isSuccessful() ? " declined" : " failed"));

            try
            {
                // A cancel error is only logged; the fetch is failed below either way.
                prompt.manager.cancel(Collections.singletonList(prompt.name));
            } catch (Exception cancelEx)
            {
                Log.w(TAG, "cancel " + prompt.name + ": " + cancelEx.getMessage());
            }

            // If the cancel later produces a CANCELED update, Finish has already cleared the name
            // and no second error is sent.
            Fail(prompt.name, CODE_CANCELLED);
        }
    }

    // ========== コールバック送出 ==========

    // Sends one event to PatchStoreBridge.OnEvent.
    private static void Emit(String name, String event, long done, long total, int code, String path)
    {
        // Two escape layers: Quote makes JSON strings, then EscapeJs embeds the whole JSON in a
        // single-quoted JS literal. A path holding a double quote becomes \" in JSON and \\" in
        // the script. Locale.US keeps the %d digits ASCII.
        final String script = "PatchStoreBridge.OnEvent('" + EscapeJs(String.format(Locale.US,
            "{\"n\":%s,\"e\":\"%s\",\"d\":%d,\"t\":%d,\"c\":%d,\"p\":%s}",
            Quote(name), event, done, total, code,
            (path == null) ? "null" : Quote(path))) + "')";

        JsCall.EvalString(script);
    }

    // Escape a string for a single-quoted JS literal.
    private static String EscapeJs(String value)
    {
        StringBuilder out = new StringBuilder();

        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);

            switch (c)
            {
                case '\\':
                    out.append("\\\\");
                    break;

                case '\'':
                    out.append("\\'");
                    break;

                case '\n':
                    out.append("\\n");
                    break;

                case '\r':
                    out.append("\\r");
                    break;

                // U+2028 and U+2029 end a line inside older JS string literals, so they are
                // escaped too.
                case '\u2028':
                    out.append("\\u2028");
                    break;

                case '\u2029':
                    out.append("\\u2029");
                    break;

                default:
                    out.append(c);
            }
        }

        return out.toString();
    }

    // Quote a string as a JSON string literal.
    private static String Quote(String value)
    {
        // value must not be null; a null name or path throws here.
        StringBuilder out = new StringBuilder("\"");

        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);

            switch (c)
            {
                case '"':
                    out.append("\\\"");
                    break;

                case '\\':
                    out.append("\\\\");
                    break;

                case '\n':
                    out.append("\\n");
                    break;

                case '\r':
                    out.append("\\r");
                    break;

                case '\t':
                    out.append("\\t");
                    break;

                default:
                    if (c < 0x20)
                    {
                        out.append(String.format(Locale.US, "\\u%04x", (int) c));
                    } else
                    {
                        out.append(c);
                    }
            }
        }

        return out.append('"').toString();
    }
}
