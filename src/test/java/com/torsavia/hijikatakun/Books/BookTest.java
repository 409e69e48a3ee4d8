/*
 * Exercises the book list and detail screens against the stub content server. It covers the list
 * rows and the refresh toast, the status shown for each volume, purchases with and without a
 * logged-in user, and a download into the books folder. Bill status is set directly through
 * BookDbManager.setBillStatus. In these tests 0 shows a purchase button, 1 is what a stored
 * purchase leaves, and 2 shows as paid with the button disabled.
 */
package com.torsavia.hijikatakun.Books;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.torsavia.hijikatakun.AppTestCase;
import com.torsavia.hijikatakun.DbManagers.BookDbManager;
import com.torsavia.hijikatakun.Libraries.FileManager;
import com.torsavia.hijikatakun.R;
import com.torsavia.hijikatakun.util.IabHelper;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class BookTest extends AppTestCase {

    /**
     * Passes the post id in the POSTID extra. setup creates, starts and resumes the screen.
     */
    static BookDetailActivity open(int postId) {
        return Robolectric.buildActivity(BookDetailActivity.class, new Intent().putExtra("POSTID", postId)).setup().get();
    }

    static String status(BookDetailActivity detail) {
        return ((Button) detail.findViewById(R.id.bt_status)).getText().toString();
    }

    @Test
    public void listShowsVolumeAndStatusRefreshesAndOpensTheDetail() throws Exception {
        BookListActivity activity = Robolectric.setupActivity(BookListActivity.class);
        // true asks the server for fresh items. The toast names the count of items stored, here
        // the three sample books.
        activity.requestData(true);
        assertEquals("3 コ更新キター！！", waitForToast());
        new BookDbManager().setBillStatus(403, 2);
        // findData reloads rows from the database, so the status just set appears in row 2, which
        // is Vol.3 (post 403).
        activity.findData();
        ListView list = (ListView) activity.findViewById(R.id.listView);
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("Vol.3", ((TextView) row.findViewById(R.id.content_number)).getText().toString());
        assertEquals("課金済み", ((TextView) row.findViewById(R.id.price)).getText().toString());
        assertEquals("ダウンロード可", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.price)).getText().toString());

        list.performItemClick(null, 0, 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Row 0 is post 401.
        assertEquals(401, detail.getSerializableExtra("POSTID"));
    }

    @Test
    public void purchaseNeedsALoginAndStaysUnpaid() throws Exception {
        loadSample(4);
        new BookDbManager().setBillStatus(402, 0);
        BookDetailActivity detail = open(402);
        assertEquals("Vol.2", ((TextView) detail.findViewById(R.id.content_number)).getText().toString());
        assertTrue(status(detail).startsWith("購入する"));
        detail.findViewById(R.id.bt_status).performClick();
        // With no user logged in, the purchase stops at a login dialog.
        assertEquals("要ログイン", shadowOf(waitForDialog()).getTitle().toString());

        signUpNewUser();
        detail.findViewById(R.id.bt_status).performClick();
        // After reset, the IabHelper stub fails purchases unless nextPurchaseSucceeds is set. The
        // answer dialog therefore reports a cancel and the status stays 0.
        waitFor("the purchase's answer", () -> "課金検証結果".equals(shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
        assertEquals("処理がキャンセルされました", messageOf(waitForDialog()));
        assertEquals(0, new BookDbManager().getBillStatus(402));
    }

    @Test
    public void aPurchaseThatTheTestLetsSucceedMarksTheBookDownloadable() throws Exception {
        loadSample(4);
        new BookDbManager().setBillStatus(402, 0);
        signUpNewUser();
        BookDetailActivity detail = open(402);
        // Set before the click so the stub purchase succeeds. The test then waits for status 1 in
        // the database.
        IabHelper.nextPurchaseSucceeds = true;
        detail.findViewById(R.id.bt_status).performClick();
        waitFor("the purchase to be stored", () -> new BookDbManager().getBillStatus(402) == 1);
    }

    @Test
    public void downloadStoresTheBookInTheBooksFolderAndPaidBooksAreDone() throws Exception {
        loadSample(4);
        BookDetailActivity detail = open(401);
        assertEquals("ダウンロード可", status(detail));
        detail.findViewById(R.id.bt_status).performClick();
        File book = new File(FileManager.getBooksDir() + "vol1.zip");
        // The end of the download is marked by the progress dialog closing. The stored file must
        // then match the stub file's size.
        waitFor("the download", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(new File("stubs/content-server/files/books/vol1.zip").length(), book.length());

        new BookDbManager().setBillStatus(403, 2);
        BookDetailActivity paid = open(403);
        assertEquals("課金済み", status(paid));
        assertFalse(paid.findViewById(R.id.bt_status).isEnabled());
    }
}
