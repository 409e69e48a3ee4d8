/*
 * Drives the comic page screen under Robolectric against sample episodes and checks what the
 * reader sees along with what lands in the comic database and preferences. Every test builds its
 * page through open, and text reads a view's text for the assertions. The tests cover four areas:
 * the image load marking an episode read, the favourite toggle, next and previous stopping at the
 * lock after episode ten, and the tweet flow's dialogs and character counter.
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
import android.os.Looper;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torsavia.hijikatakun.AppTestCase;
import com.torsavia.hijikatakun.DbManagers.ComicDbManager;
import com.torsavia.hijikatakun.MiscActivities.SettingsActivity;
import com.torsavia.hijikatakun.PrefManager;
import com.torsavia.hijikatakun.R;
import com.torsavia.hijikatakun.Users.UserLoginActivity;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ComicPageTest extends AppTestCase {

    /**
     * postId is widened to long, which matches the 108L the first test passes when it builds a
     * page by hand. The live activity is returned so tests can click its views.
     */
    static ComicPageViewActivity open(long postId) {
        Intent intent = new Intent().putExtra("POSTID", postId);
        // the window gaining focus is what starts the page
        return Robolectric.buildActivity(ComicPageViewActivity.class, intent).setup().windowFocusChanged(true).get();
    }

    /**
     * The cast is unchecked, so id must name a TextView in the activity's layout; any other view
     * type fails the test with ClassCastException.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void pageLoadsItsImageMarksItReadAndTogglesTheFavourite() throws Exception {
        // In sample set 1, post id minus 100 is the episode number: post 109 shows episode 9 and
        // post 110 shows episode 10.
        loadSample(1);
        ComicPageViewActivity page = open(109);
        assertEquals("第9話", text(page, R.id.navBarTitle));
        assertEquals("『お花見』", text(page, R.id.title));
        // Each poll asks a fresh ComicDbManager, so it reads the stored row rather than a Comic
        // loaded before the image finished.
        waitFor("the image to load and the episode to be read", () -> !new ComicDbManager().getComicData(109).unread);

        // The stamp is captured before the click because Date.after is strict. An unchanged stamp
        // would fail, so this proves a favourite toggle writes a later time.
        Date before = new PrefManager().getFavUpdateDate();
        page.findViewById(R.id.buttonFav).performClick();
        assertTrue(new ComicDbManager().getComicData(109).fav);
        assertTrue(new PrefManager().getFavUpdateDate().after(before));
        // A second click must clear the flag, so the button toggles rather than only sets.
        page.findViewById(R.id.buttonFav).performClick();
        assertFalse(new ComicDbManager().getComicData(109).fav);

        // leaving while the image still loads, then opening the episode again
        ImageLoader.getInstance().pause();
        // Pausing the shared ImageLoader keeps the load for 108 pending while this page goes
        // through its whole lifecycle to destroy. After resuming, a new page for 108 must still
        // load and clear the unread flag.
        Robolectric.buildActivity(ComicPageViewActivity.class, new Intent().putExtra("POSTID", 108L))
                .setup().windowFocusChanged(true).pause().stop().destroy();
        ImageLoader.getInstance().resume();
        open(108);
        waitFor("the episode to be read", () -> !new ComicDbManager().getComicData(108).unread);
    }

    @Test
    public void nextAndPreviousStopAtTheLockPastEpisodeTen() throws Exception {
        loadSample(1);
        ComicPageViewActivity page = open(109);
        // Next goes from 109 to 110. Prev and next return to 110, and the last next is refused, so
        // the title stays at episode 10 and the lock dialog appears.
        page.findViewById(R.id.buttonNext).performClick();
        assertEquals("第10話", text(page, R.id.navBarTitle));
        page.findViewById(R.id.buttonPrev).performClick();
        page.findViewById(R.id.buttonNext).performClick();
        page.findViewById(R.id.buttonNext).performClick();
        assertEquals("第10話", text(page, R.id.navBarTitle));
        AlertDialog locked = waitForDialog();
        assertEquals("未課金です", shadowOf(locked).getTitle().toString());
        // The negative button keeps the page on 110. The favourite click proves this by marking
        // 110 and not 111.
        press(locked, DialogInterface.BUTTON_NEGATIVE);
        page.findViewById(R.id.buttonFav).performClick();
        assertTrue(new ComicDbManager().getComicData(110).fav);
        assertFalse(new ComicDbManager().getComicData(111).fav);
        page.findViewById(R.id.buttonNext).performClick();
        // The positive button finishes the page with a result whose key.fromComa4PageBillSelect
        // extra is bill.
        press(waitForDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(page.isFinishing());
        assertEquals("bill", shadowOf(page).getResultIntent().getStringExtra("key.fromComa4PageBillSelect"));

        // The unlock is set only on the device, and a newly opened page is then able to step past
        // episode ten.
        new PrefManager().set4ComaUnLock(true, false);
        ComicPageViewActivity unlocked = open(110);
        unlocked.findViewById(R.id.buttonNext).performClick();
        assertEquals("第11話", text(unlocked, R.id.navBarTitle));
    }

    @Test
    public void tweetAsksForAUserThenForTheTwitterLink() throws Exception {
        loadSample(1);
        ComicPageViewActivity page = open(101);
        // With no user signed in, the dialog's positive button sends the reader to
        // SettingsActivity.
        page.findViewById(R.id.bt_tweet).performClick();
        press(waitForDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(SettingsActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        // Once a user exists without a Twitter link, the tweet button asks for linking instead.
        // Accepting opens UserLoginActivity with NAV set to true.
        signUpNewUser();
        page.findViewById(R.id.bt_tweet).performClick();
        AlertDialog link = waitForDialog();
        assertEquals("Twitter連携が必要です", shadowOf(link).getTitle().toString());
        press(link, DialogInterface.BUTTON_POSITIVE);
        Intent login = shadowOf(page).getNextStartedActivity();
        assertEquals(UserLoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("NAV", false));
    }

    @Test
    public void tweetDialogCountsDownFrom140AndToastsThePostsResult() throws Exception {
        loadSample(1);
        ComicPageViewActivity page = open(101);
        // Calling showTweetDialog directly skips the user and link checks behind bt_tweet. Idling
        // the main looper lets the dialog show before getLatestDialog reads it.
        page.showTweetDialog();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView count = (TextView) dialog.findViewById(R.id.count);
        // The counter shows 140 minus the editor's length, so 131 means the editor opens with nine
        // characters. Replacing them with 141 characters gives 140 - 141 = -1, drawn in red.
        assertEquals("131", count.getText().toString());
        ((TextView) dialog.findViewById(R.id.editor)).setText(new String(new char[141]).replace('\0', 'あ'));
        assertEquals("-1", count.getText().toString());
        assertEquals(Color.RED, count.getCurrentTextColor());
        // Posting fails in the test environment, and the failure surfaces as a toast.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("ツイート失敗..", waitForToast());
    }
}
