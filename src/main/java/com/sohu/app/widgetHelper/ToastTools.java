/*
 * Builds a short-duration toast without showing it, so callers can still change it first.
 */
package com.sohu.app.widgetHelper;

import android.content.Context;
import android.widget.Toast;

public class ToastTools {

    public static Toast getToast(Context context, String text) {
        return Toast.makeText(context, text, Toast.LENGTH_SHORT);
    }
}
