/*
 * Checks the character list: rows built from the three sample characters plus one extra character
 * whose image array is empty, the blink of a tapped thumbnail, and, for a user with developermode
 * set, a refresh from the server followed by deletion through a long press and a confirm dialog.
 */
package com.torsavia.hijikatakun.Characters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torsavia.hijikatakun.AppTestCase;
import com.torsavia.hijikatakun.Libraries.ContentRulesTest;
import com.torsavia.hijikatakun.R;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

public class CharacterListTest extends AppTestCase {

    @Test
    public void rowsShowEachCharacterAndATappedThumbnailBlinks() throws Exception {
        loadSample(2);
        // Adds one more character, titled 画像なし, through ContentRulesTest.item. Its images array is
        // replaced by an empty one.
        new CharacterDbManager().jsonArrayToDataBase(new JSONArray().put(ContentRulesTest.item(9, 9, "画像なし").put("images", new JSONArray())));
        CharacterListActivity activity = Robolectric.setupActivity(CharacterListActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.listView);
        // 4 rows: 3 sample characters plus the added one.
        assertEquals(4, list.getAdapter().getCount());
        // a character with no image still gets its row
        assertEquals("画像なし", ((TextView) list.getAdapter().getView(3, null, list).findViewById(R.id.status)).getText().toString());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("羊飼いしゃん", ((TextView) row.findViewById(R.id.status)).getText().toString());
        assertEquals("ヒジカタ君の飼い主", ((TextView) row.findViewById(R.id.info)).getText().toString());

        CharaImageView image = (CharaImageView) row.findViewById(R.id.image1);
        image.performClick();
        // The thumbnail turns INVISIBLE and then VISIBLE again. Waiting for each state in turn
        // checks the whole blink.
        waitFor("the thumbnail to blink off", () -> image.getVisibility() == View.INVISIBLE);
        waitFor("the thumbnail to show again", () -> image.getVisibility() == View.VISIBLE);
    }

    @Test
    public void pullToRefreshFetchesAndDeveloperModeDeletesOnLongPress() throws Exception {
        // The developermode field on the Parse user is what the delete-on-long-press path
        // requires.
        signUpNewUser("developermode", true);
        CharacterListActivity activity = Robolectric.setupActivity(CharacterListActivity.class);
        activity.requestData(true);
        assertEquals("3 コ更新キター！！", waitForToast());
        ListView list = (ListView) activity.findViewById(R.id.listView);
        assertEquals(3, list.getAdapter().getCount());
        // Calls the listener directly for position 0. The confirm dialog's positive button deletes
        // the character, after which both the list and the database hold 2.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        press(waitForDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount());
        assertTrue(new CharacterDbManager().getCharacters().size() == 2);
    }
}
