/*
 * Shows native alert dialogs for JavaScript and reports the chosen action back through
 * NativeAlert.OnResult(handle, action). Show returns a handle at once while the dialog is built
 * later on the UI thread. s_dialogs maps each handle to its dialog until a button, the back key or
 * Dismiss removes it.
 */
package com.fensaria;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.util.SparseArray;
import android.view.Window;
import android.view.WindowManager;

import com.cocos.lib.GlobalObject;

/**
 * 原生Alert类
 */
public class Alert
{
    // 点击事件
    private static final int ACTION_POSITIVE = 0; // 肯定事件
    private static final int ACTION_NEGATIVE = 1; // 否定事件
    private static final int ACTION_BACK = 2; // 返回键

    /**
     * Incremented on the calling thread before any UI work, so the first handle is 1.
     */
    private static int s_serial;

    private static final SparseArray<AlertDialog> s_dialogs = new SparseArray<AlertDialog>();

    /**
     * 销毁
     * @param handle 要销毁的句柄
     */
    public static void Dismiss(final int handle)
    {
        JsCall.RunOnUI(() -> {
            // An unknown or already finished handle does nothing; dismissing does not cancel, so
            // no OnResult is sent.
            Dialog dialog = s_dialogs.get(handle);
            if (dialog != null)
            {
                s_dialogs.remove(handle);
                dialog.dismiss();
            }
        });
    }

    /**
     * 触发事件回调JS
     * @param handle 句柄
     * @param action 事件类型
     */
    private static void OnAction(int handle, int action)
    {
        // Removes the mapping first, so a later Dismiss with this handle is a no-op.
        s_dialogs.remove(handle);
        JsCall.EvalString("NativeAlert.OnResult(" + handle + "," + action + ");");
    }

    /**
     * 显示
     * @param message 提示信息
     * @param positiveText 肯定事件按钮文本
     * @param negativeText 否定事件按钮文本，为null不显示
     * @return 句柄
     */
    public static int Show(final String message, final String positiveText, final String negativeText)
    {
        final int serial = ++s_serial;
        JsCall.RunOnUI(() -> {
            Activity activity = GlobalObject.getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                .setMessage(message)
                .setPositiveButton(positiveText, (dialog, which) -> OnAction(serial, ACTION_POSITIVE))
                .setOnCancelListener((dialog) -> OnAction(serial, ACTION_BACK));

            if (negativeText != null)
                builder.setNegativeButton(negativeText, (dialog, which) -> OnAction(serial, ACTION_NEGATIVE));

            final AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            s_dialogs.put(serial, dialog);
            ShowImmersive(dialog, activity);
        });

        return serial;
    }

    /**
     * 设置沉浸模式
     */
    private static void ShowImmersive(AlertDialog dialog, Activity activity)
    {
        final Window window = dialog.getWindow();
        // The window is shown unfocusable, given the activity's system UI visibility, then made
        // focusable again, so showing the dialog keeps the activity's immersive bar state.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.show();
        window.getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }
}
