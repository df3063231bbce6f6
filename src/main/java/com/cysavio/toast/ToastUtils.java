/*
 * Queues prompt requests and shows them one at a time on Unity's current activity. Each toast()
 * call appends a ToastInfo and then calls showToast. Type 1 is a one-button prompt and type 2 is a
 * two-button prompt. While isShowOne is set, showToast schedules no further UI-thread run. That
 * run takes the head of the queue and shows the matching dialog. The dialog's dismiss listener
 * clears the flag and calls showToast again, so the next queued prompt appears only after the
 * previous one closes.
 */
package com.cysavio.toast;

import android.content.DialogInterface;

import com.unity3d.player.UnityPlayer;

import java.util.LinkedList;

// 弹窗队列，同一时间只显示一个弹窗
public class ToastUtils {
    /**
     * FIFO of pending prompts. isShowOne is true while a dialog is on screen or a UI-thread run is
     * scheduled. Both are touched only under the class lock, from the engine and the UI thread.
     */
    private static LinkedList<ToastInfo> infos = new LinkedList<ToastInfo>();
    private static boolean isShowOne = false;

    public synchronized static void toast(String titleName, String content , ToastCallback onOK) {
        ToastInfo info = new ToastInfo();
        // showToast maps type 1 to the single-button ToastDialogA.
        info.setType(1);
        info.setTitleName(titleName);
        info.setContent(content);
        info.setOnOK(onOK);
        infos.addLast(info);

        ToastUtils.showToast();
    }

    public synchronized static void toast(String titleName, String content , ToastCallback onOK ,ToastCallback onCancel) {
        ToastInfo info = new ToastInfo();
        // showToast maps type 2 to the two-button ToastDialog, which uses both callbacks.
        info.setType(2);
        info.setTitleName(titleName);
        info.setContent(content);
        info.setOnOK(onOK);
        info.setOnCancel(onCancel);
        infos.addLast(info);

        ToastUtils.showToast();
    }

    /**
     * A call made while a prompt is up only leaves its entry queued. For example, three quick
     * calls show the first prompt, then the second once the first is dismissed, then the third.
     */
    synchronized private static void showToast() {
        if (isShowOne) {
            return;
        }
        isShowOne = true;
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An empty queue ends the chain. Clearing the flag lets the next toast() schedule
                // a run again; the lock keeps a prompt from being queued between the two.
                ToastInfo info;
                synchronized (ToastUtils.class) {
                    if (infos.size() <= 0) {
                        isShowOne = false;
                        return;
                    }
                    info = infos.removeFirst();
                }
                // The dialog is built on UI thread outside the lock, so new toast() calls can
                // queue while it is being created.
                if (info.getType() == 1) {
                    ToastDialogA dialog = new ToastDialogA(UnityPlayer.currentActivity);
                    dialog.setTitle(info.getTitleName());
                    dialog.setContent(info.getContent());
                    dialog.setClickListener(info.getOnOK());
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            // The flag must be cleared before calling showToast, or the guard at
                            // its top would return and the queue would stall.
                            isShowOne = false;
                            ToastUtils.showToast();
                        }
                    });
                    dialog.show();
                } else if (info.getType() == 2) {
                    final ToastDialog dialog = new ToastDialog(UnityPlayer.currentActivity);
                    dialog.setTitle(info.getTitleName());
                    dialog.setContent(info.getContent());
                    dialog.setClickListeners(info.getOnOK(), info.getOnCancel());
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            // Same hand-off as the single-button path: clear the flag, then
                            // schedule the next queued prompt.
                            isShowOne = false;
                            ToastUtils.showToast();
                        }
                    });

                    dialog.show();
                }
            }
        });
    }
}
