/*
 * Drives PlayActivity under Robolectric through the popup it shows, with DlnaControl's renderers
 * and replies set by system properties. Each test clicks the DLNA button, waits for the worker
 * threads, then runs the main looper to check dialogs, toasts and deviceNames.
 */
package com.sohu.sohuvideo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.Looper;

import com.sohu.sohuvideo.PlayActivity;
import com.sohu.tvpay1828.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {

    private PlayActivity activity;
    private PlayerControlPopupWindow popup;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(PlayActivity.class).setup().get();
        // Found through the application's shadow, since the activity keeps no reference to the
        // popup.
        popup = (PlayerControlPopupWindow) shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
    }

    @After
    public void clearRenderers() {
        // System properties outlive a test, so they are cleared to keep one test's renderers and
        // replies from leaking into the next.
        System.clearProperty("dlna.renderers");
        System.clearProperty("dlna.reply.TV");
    }

    private void wifi() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Gives the popup's network check a connected Wi-Fi network; without it a click only sends
        // message 5.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, State.CONNECTED));
    }

    /** Clicks the DLNA button and returns the searching dialog. */
    private Dialog search(String renderers) {
        System.setProperty("dlna.renderers", renderers);
        wifi();
        popup.getContentView().performClick();
        // runOneTask handles only the first queued message, the searching dialog from message 3,
        // so the dialog can be checked before any result is handled.
        shadowOf(Looper.getMainLooper()).runOneTask();
        Dialog searching = ShadowDialog.getLatestDialog();
        assertTrue(searching.isShowing());
        return searching;
    }

    /** Waits for the DLNA threads, then runs what they sent to the main thread. */
    private static void finish() throws InterruptedException {
        // Joins every live thread named "dlna", so if those threads were renamed, the checks could
        // run before the results are posted; idle then runs the posted messages in order.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if ("dlna".equals(thread.getName()))
                thread.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void searchListsEachRendererOnce() throws InterruptedException {
        // "TV, Box" yields two trimmed names, and the searching dialog is closed once the results
        // are handled.
        Dialog searching = search("TV, Box");
        finish();
        assertEquals(Arrays.asList("TV", "Box"), popup.deviceNames);
        assertFalse(searching.isShowing());

        // A second search replaces the list instead of appending to it, and the repeated Box
        // appears once.
        search("Box,Box");
        finish();
        assertEquals(Arrays.asList("Box"), popup.deviceNames);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(list.isShowing());
        assertEquals(1, shadowOf(list).getAdapter().getCount());
        // Finding devices shows no toast.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void nothingFoundShowsToast() throws InterruptedException {
        // An empty property gives no renderers, so message 1 closes the dialog and toasts
        // deviceNotFound.
        Dialog searching = search("");
        finish();
        assertFalse(searching.isShowing());
        assertEquals(activity.getString(R.string.deviceNotFound), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelledSearchOrFinishingActivityShowsNothing() throws InterruptedException {
        Dialog searching = search("TV");
        // Dialog.cancel() runs its listener through the main looper, after results already sent
        // there; the user's cancel is taken here as coming first.
        shadowOf(searching).getOnCancelListener().onCancel(searching);
        searching.dismiss();
        finish();
        // The latest dialog is still the searching one, so no device list opened after the cancel.
        assertSame(searching, ShadowDialog.getLatestDialog());

        search("");
        // Finishing the activity before the results are handled suppresses the not-found toast.
        activity.finish();
        finish();
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void withoutWifiShowsToastAndDoesNotSearch() {
        // wifi() is not called here, so the popup's network check fails before any search.
        System.setProperty("dlna.renderers", "TV");
        popup.getContentView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.dlna_wifi), ShadowToast.getTextOfLatestToast());
        // No searching dialog and an empty list show that the search never started.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(popup.deviceNames.isEmpty());
    }

    @Test
    public void castsToChosenDeviceAndToastsItsReplyUnlessBlank() throws InterruptedException {
        // Only TV has a reply, so Box's reply is blank. Row 0 is Box because the list keeps the
        // order found.
        System.setProperty("dlna.reply.TV", "Playing on TV");
        search("Box,TV");
        finish();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(list).clickOnItem(0);
        finish();
        // Box's blank reply shows no toast.
        assertNull(ShadowToast.getLatestToast());

        shadowOf(list).clickOnItem(1);
        finish();
        // TV's reply becomes the toast text.
        assertEquals("Playing on TV", ShadowToast.getTextOfLatestToast());
    }
}
