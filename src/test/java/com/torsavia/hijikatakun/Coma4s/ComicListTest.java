/*
 * Covers the four-panel comic list with its 12 sample episodes: newest-first order, dimmed locked
 * rows, the favourite and unread filters, and mark-as-read before and after the unlock pref. It
 * also covers opening a free episode, the purchase offer for a locked one, the result the page
 * screen hands back, refresh and deletion in developer mode. Purchases go through the IabHelper
 * stub, which cancels them here.
 */
package com.torsavia.hijikatakun.Coma4s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.torsavia.hijikatakun.AppTestCase;
import com.torsavia.hijikatakun.DbManagers.ComicDbManager;
import com.torsavia.hijikatakun.PrefManager;
import com.torsavia.hijikatakun.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ComicListTest extends AppTestCase {

    static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.listview);
    }

    /**
     * Alpha of a row's status view. In these tests locked rows show 0.2 and free ones 1.0.
     */
    static float alphaOfRow(ListView list, int position) {
        return list.getAdapter().getView(position, null, list).findViewById(R.id.status).getAlpha();
    }

    @Test
    public void listShowsNewestFirstDimsLockedEpisodesAndFilters() throws Exception {
        loadSample(1);
        new ComicDbManager().updateLocalFav(105, true);
        ComicListActivity activity = Robolectric.setupActivity(ComicListActivity.class);
        ListView list = list(activity);
        // Positions count down from 12話 at 0, so position p holds episode 12 - p. Position 2 is
        // 10話 (post 110) and position 7 is 5話 (post 105).
        assertEquals(12, list.getAdapter().getCount());
        assertEquals("12話 大掃除", ((ComicListData) list.getItemAtPosition(0)).getTitle());
        assertEquals(0.2f, alphaOfRow(list, 0), 0.001);   // 12話, locked
        assertEquals(1.0f, alphaOfRow(list, 2), 0.001);   // 10話, free
        View row = list.getAdapter().getView(7, null, list);   // 5話: unread and fav
        assertEquals(View.VISIBLE, row.findViewById(R.id.fav).getVisibility());

        // With the favourite filter on, only post 105 is left.
        activity.findViewById(R.id.buttonFav).performClick();
        assertEquals(1, list(activity).getAdapter().getCount());

        // While the comics are locked, mark-as-read stops at the last free episode, 10話. The
        // buttons' text colours are checked afterwards.
        activity.findViewById(R.id.bt_readed).performClick();
        assertEquals("10話まで既読にしました", ShadowToast.getTextOfLatestToast());
        assertEquals(Color.WHITE, ((Button) activity.findViewById(R.id.buttonAll)).getCurrentTextColor());
        assertEquals(Color.argb(255, 240, 125, 45), ((Button) activity.findViewById(R.id.buttonFav)).getCurrentTextColor());
        activity.findViewById(R.id.buttonUnread).performClick();
        // Unread then leaves the two locked episodes, 11話 and 12話.
        assertEquals(2, list(activity).getAdapter().getCount());

        // Once the unlock pref is set, every episode can be marked read, so the unread filter ends
        // up empty.
        new PrefManager().set4ComaUnLock(true, false);
        activity.findViewById(R.id.bt_readed).performClick();
        assertEquals("全て既読にしました", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.buttonUnread).performClick();
        assertEquals(0, list(activity).getAdapter().getCount());
    }

    @Test
    public void tappingAFreeEpisodeOpensItAndALockedOneOffersThePurchaseThatStaysUnpaid() throws Exception {
        loadSample(1);
        ComicListActivity activity = Robolectric.setupActivity(ComicListActivity.class);
        ListView list = list(activity);
        list.performItemClick(null, 2, 0);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(ComicPageViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(110L, page.getSerializableExtra("POSTID"));

        // The test waits for itemDetail to load so that the offer can carry the price, here ¥240.
        waitFor("the item's price", () -> activity.itemDetail != null);
        list.performItemClick(null, 0, 0);
        AlertDialog offer = waitForDialog();
        assertTrue(messageOf(offer).contains("¥240"));
        press(offer, DialogInterface.BUTTON_POSITIVE);
        // Waits for a dialog other than the offer, which is the stub purchase's cancel answer.
        waitFor("the purchase's answer", () -> !waitForDialog().equals(offer));
        assertEquals("処理がキャンセルされました", messageOf(waitForDialog()));
        // The unlock stays false after the cancelled purchase.
        assertFalse(new PrefManager().checkDefaultContentsUnlock(false));
    }

    @Test
    public void thePageHandsBillBackAndTheListThenOffersThePurchase() throws Exception {
        loadSample(1);
        ActivityController<ComicListActivity> controller = Robolectric.buildActivity(ComicListActivity.class).setup();
        ComicListActivity activity = controller.get();
        waitFor("the item's price", () -> activity.itemDetail != null);
        list(activity).performItemClick(null, 2, 0);
        Intent page = shadowOf(activity).getNextStartedActivity();
        // The list is paused and stopped before the result is delivered and restarted after it, as
        // on return from the page screen. The bill extra makes the list ask for payment.
        controller.pause().stop();
        shadowOf(activity).receiveResult(page, Activity.RESULT_OK, new Intent().putExtra("key.fromComa4PageBillSelect", "bill"));
        controller.restart().resume();
        assertEquals("課金が必要です", shadowOf(waitForDialog()).getTitle().toString());
    }

    @Test
    public void pullToRefreshStoresNewItemsAndToastsTheirCount() {
        ComicListActivity activity = Robolectric.setupActivity(ComicListActivity.class);
        assertEquals(0, list(activity).getAdapter().getCount());
        // Starting from an empty database, the refresh stores all 12 episodes. The row count is
        // checked once the favourite sync that follows has finished.
        activity.requestData(true);
        assertEquals("12 コ更新キターッ！！", waitForToast());
        waitFor("the list after the fav sync", () -> list(activity).getAdapter().getCount() == 12);
    }

    @Test
    public void developerModeDeletesAnEpisodeOnLongPress() throws Exception {
        loadSample(1);
        signUpNewUser("developermode", true);
        ComicListActivity activity = Robolectric.setupActivity(ComicListActivity.class);
        ListView list = list(activity);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        press(waitForDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(11, list(activity).getAdapter().getCount());
        // Deleting row 0 (12話) leaves 11 as the last content number.
        assertEquals(11, new ComicDbManager().getLastContentNumber());
    }
}
