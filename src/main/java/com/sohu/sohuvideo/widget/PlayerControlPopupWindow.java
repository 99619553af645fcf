/*
 * Popup holding one DLNA button that starts a renderer search, allowed only on Wi-Fi, and then
 * lets the user pick a device to play on. Code that calls DlnaControl runs on threads named
 * "dlna", and only messages to the handler cross back to the UI, which reaches this popup through
 * its package-private fields and static helpers. A search sends 3 before its thread starts, then 2
 * carrying the device list, then 0 or 1 depending on whether anything was found. Choosing a device
 * sends 4 with the renderer's reply.
 */
package com.sohu.sohuvideo.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.sohu.app.widgetHelper.ToastTools;
import com.sohu.tvpay1828.R;

import java.util.ArrayList;
import java.util.List;

import dlna.DlnaControl;

/**
 * 播放控制浮层：DLNA按钮搜索设备，在选中的设备上播放。
 * 搜索和播放在后台线程进行，结果通过PlayerControlHandler的消息（what 0-5）回到主线程。
 */
public class PlayerControlPopupWindow extends PopupWindow {

    /**
     * Kept for the dialogs, the toasts and the connectivity service; the PopupWindow superclass
     * only needs a Context.
     */
    final Activity playActivity;

    /**
     * Backing list of dlnaAdapter, so a row index in the device dialog maps straight to an entry
     * here. PlayActivityTest expects it to hold each found name once, in the order found, and to
     * be replaced rather than appended to on each search.
     */
    final List<String> deviceNames = new ArrayList<String>();

    final ArrayAdapter<String> dlnaAdapter;

    /**
     * Cleared by each new searching dialog and set when the user cancels it; PlayActivityTest
     * expects the results of a cancelled search to show nothing.
     */
    boolean isCancelSearch;

    private final PlayerControlHandler handler = new PlayerControlHandler(this);

    private AlertDialog searchDialog;

    public PlayerControlPopupWindow(Activity activity) {
        super(activity);
        playActivity = activity;
        dlnaAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, deviceNames);
        Button dlnaButton = new Button(activity);
        dlnaButton.setText(R.string.dlna);
        dlnaButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                searchDevices();
            }
        });
        setContentView(dlnaButton);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * A missing active network gives null and is handled like mobile or any other non-Wi-Fi type:
     * message 5, which PlayActivityTest expects to end in the dlna_wifi toast with no search.
     */
    private void searchDevices() {
        NetworkInfo network = ((ConnectivityManager) playActivity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || network.getType() != ConnectivityManager.TYPE_WIFI) {
            handler.sendEmptyMessage(5);
            return;
        }
        // Sent before the thread starts, so the searching dialog is queued ahead of any result the
        // thread can post.
        handler.sendEmptyMessage(3);
        // The thread name matters: PlayActivityTest waits for threads named "dlna" before checking
        // results.
        new Thread("dlna") {
            public void run() {
                ArrayList<String> devices = DlnaControl.searchRenderers();
                // The list travels in the message's Bundle, so the worker thread writes no field
                // of this popup.
                Message message = handler.obtainMessage(2);
                message.getData().putStringArrayList("devices", devices);
                handler.sendMessage(message);
                // Sent after message 2, so the list is filled before 0 opens the device dialog or
                // 1 reports that nothing was found.
                handler.sendEmptyMessage(devices.isEmpty() ? 1 : 0);
            }
        }.start();
    }

    /**
     * Each call replaces searchDialog, so only the latest searching dialog can be closed through
     * dismissSearchDialog.
     */
    void showSearchDeviceDialog() {
        isCancelSearch = false;
        searchDialog = new AlertDialog.Builder(playActivity)
                .setMessage(R.string.dlna_searching)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        isCancelSearch = true;
                    }
                })
                .show();
    }

    /**
     * Requires showSearchDeviceDialog to have run first. Static and package-private, so other
     * classes in this package can call it with a popup.
     */
    static void dismissSearchDialog(PlayerControlPopupWindow popup) {
        popup.searchDialog.dismiss();
    }

    /**
     * The click listener runs on the main thread and plays on the name at the clicked row; this
     * matches what the user saw because the adapter displays deviceNames itself.
     */
    static void showDeviceListDialog(final PlayerControlPopupWindow popup) {
        new AlertDialog.Builder(popup.playActivity)
                .setAdapter(popup.dlnaAdapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        popup.playOn(popup.deviceNames.get(which));
                    }
                })
                .show();
    }

    /**
     * setDuration replaces the short length that ToastTools sets, so duration is the caller's
     * choice of Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
     */
    static void showToast(PlayerControlPopupWindow popup, String text, int duration) {
        Toast toast = ToastTools.getToast(popup.playActivity, text);
        toast.setDuration(duration);
        toast.show();
    }

    /**
     * Message 4 carries DlnaControl.play's reply under "msg"; PlayActivityTest expects a blank
     * reply to show no toast and any other reply to become the toast text.
     */
    private void playOn(final String device) {
        new Thread("dlna") {
            public void run() {
                Message message = handler.obtainMessage(4);
                message.getData().putString("msg", DlnaControl.play(device));
                handler.sendMessage(message);
            }
        }.start();
    }
}
