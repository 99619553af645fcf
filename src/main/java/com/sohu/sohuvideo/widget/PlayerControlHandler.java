/*
 * Turns numbered messages into device-search UI updates on a PlayerControlPopupWindow: it closes
 * the search dialog and then shows the device list or a not-found toast, merges found names into
 * the shared deviceNames list behind dlnaAdapter, restarts a search, or shows toasts that are
 * skipped once the activity is finishing.
 */
package com.sohu.sohuvideo.widget;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.sohu.app.widgetHelper.ToastTools;
import com.sohu.tvpay1828.R;

final class PlayerControlHandler extends Handler
{

    final PlayerControlPopupWindow popupWindow;

    PlayerControlHandler(PlayerControlPopupWindow popupWindow)
    {
        // The no-argument Handler binds to the constructing thread's Looper, so every case runs on
        // that thread.
        super();
        this.popupWindow = popupWindow;
    }

    @Override
    public final void handleMessage(Message message)
    {
        switch(message.what)
        {
        case 0:
            PlayerControlPopupWindow.dismissSearchDialog(popupWindow);
            // The device list appears only if the user did not cancel the search.
            if(!popupWindow.isCancelSearch)
                PlayerControlPopupWindow.showDeviceListDialog(popupWindow);
            break;

        case 1:
            PlayerControlPopupWindow.dismissSearchDialog(popupWindow);
            if(popupWindow.deviceNames.size() == 0 && !popupWindow.isCancelSearch && !popupWindow.playActivity.isFinishing())
                PlayerControlPopupWindow.showToast(popupWindow, popupWindow.playActivity.getResources().getString(R.string.deviceNotFound), Toast.LENGTH_LONG);
            break;

        case 2:
        {
            // Add newly discovered devices and refresh the list only if something changed
            boolean changed = false;
            // Expects a string list under "devices"; for example ["A","B"] merged into ["A"] adds
            // only B.
            for(String device : message.getData().getStringArrayList("devices"))
            {
                if(!popupWindow.deviceNames.contains(device))
                {
                    popupWindow.deviceNames.add(device);
                    changed = true;
                }
            }
            if(changed)
                popupWindow.dlnaAdapter.notifyDataSetChanged();
            break;
        }

        case 3:
            // Clears old names before a fresh search so stale devices never show.
            popupWindow.deviceNames.clear();
            popupWindow.dlnaAdapter.notifyDataSetChanged();
            popupWindow.showSearchDeviceDialog();
            break;

        case 4:
        {
            String msg = message.getData().getString("msg");
            // Null, empty or whitespace-only text shows nothing.
            if(msg != null && !"".equals(msg.trim()) && !popupWindow.playActivity.isFinishing())
                ToastTools.getToast(popupWindow.playActivity, msg).show();
            break;
        }

        case 5:
            if(!popupWindow.playActivity.isFinishing())
                ToastTools.getToast(popupWindow.playActivity, popupWindow.playActivity.getString(R.string.dlna_wifi)).show();
            break;

        default:
            break;
        }
    }
}
