/*
 * Activity that shows the DLNA control popup at the bottom of its window.
 */
package com.sohu.sohuvideo;

import android.app.Activity;
import android.view.Gravity;

import com.sohu.sohuvideo.widget.PlayerControlPopupWindow;

/**
 * 播放页：窗口就绪后显示播放控制浮层
 */
public class PlayActivity extends Activity {

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // showAtLocation needs the decor view's window token, which exists only once the window is
        // attached.
        new PlayerControlPopupWindow(this).showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }
}
