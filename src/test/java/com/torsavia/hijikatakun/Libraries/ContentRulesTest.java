/*
 * Checks how server JSON items become database rows and how the request layer behaves. The item
 * helper builds one published content item, and the first test feeds arrays of them to the comic,
 * character and wallpaper managers. Other tests cover four things: book status across reloads of a
 * sample set, marking all episodes read under the lock, sharing of Volley worker threads, and
 * RequestManager's error texts and URIs.
 */
package com.torsavia.hijikatakun.Libraries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkDispatcher;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.torsavia.hijikatakun.AppTestCase;
import com.torsavia.hijikatakun.Characters.CharacterDbManager;
import com.torsavia.hijikatakun.DataContainer.Book;
import com.torsavia.hijikatakun.DataContainer.Comic;
import com.torsavia.hijikatakun.DbManagers.BookDbManager;
import com.torsavia.hijikatakun.DbManagers.ComicDbManager;
import com.torsavia.hijikatakun.DbManagers.WallpaperDbManager;

import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ContentRulesTest extends AppTestCase {

    /**
     * Builds the fields the db managers read from one server item: identity, status, publish and
     * modified times, number, title, order and a one-element images array. Callers add extra keys,
     * such as info for characters.
     */
    public static JSONObject item(int postId, int number, String title) throws Exception {
        return new JSONObject().put("postId", postId).put("publishStatus", "publish")
                .put("timePublish", "2016-03-01T10:00:00+09:00").put("timeModified", "2016-03-02T10:00:00+09:00")
                .put("contentNumber", number).put("title", title).put("order", 1)
                .put("images", new JSONArray().put(new JSONObject().put("title", title).put("content", "http://content.example/images/coma4.png").put("order", 1)));
    }

    @Test
    public void jsonItemsBecomeRowsAndOnlyInsertsCountAsNew() throws Exception {
        ComicDbManager comics = new ComicDbManager();
        // The return value counts inserted rows, so two unseen postIds give 2.
        assertEquals(2, comics.jsonArrayToDataBase(new JSONArray().put(item(1, 1, "a")).put(item(2, 2, "b"))));
        comics.setUnreadStatus(2, false);
        // Of postIds 1, 2 and 3 only 3 is new, so the count is 1 even though 1 and 2 are rewritten
        // with new titles.
        assertEquals(1, comics.jsonArrayToDataBase(new JSONArray().put(item(1, 1, "a2")).put(item(2, 2, "b2")).put(item(3, 3, "c"))));
        // an update keeps a read episode read
        assertFalse(comics.getComicData(2).unread);
        Comic updated = comics.getComicData(1);
        assertEquals("a2", updated.title);
        // Episode 1 was never read, so it stays unread after the update.
        assertTrue(updated.unread);
        // The +09:00 offset in timePublish is honoured, giving 1456794000 epoch seconds.
        // timeModified plays no part, and the last publish date is the same instant because every
        // item shares it.
        assertEquals(1456794000L * 1000, updated.date_publish.getMillis());
        assertEquals("http://content.example/images/coma4.png", updated.images.get(0).content);
        assertEquals(1456794000L * 1000, comics.getLastPublishDate().getTime());
        // A non-object element makes the call report -1, and the three rows already stored remain.
        assertEquals(-1, comics.jsonArrayToDataBase(new JSONArray().put("not an item")));
        assertEquals(3, comics.getComics("all").size());

        CharacterDbManager characters = new CharacterDbManager();
        // Characters and wallpapers accept the same item shape, and characters also keep the extra
        // info field.
        characters.jsonArrayToDataBase(new JSONArray().put(item(7, 1, "chara").put("info", "info text")));
        assertEquals("info text", characters.getItem(7).getInfo());
        WallpaperDbManager wallpapers = new WallpaperDbManager();
        wallpapers.jsonArrayToDataBase(new JSONArray().put(item(8, 1, "wall")));
        assertEquals("wall", wallpapers.getWallpaperWithPostId(8).getTitle());
    }

    @Test
    public void booksStartDownloadableAndAnUpdateKeepsTheirStatus() throws Exception {
        // Sample set 4 holds three books, all of them new on the first load.
        assertEquals(3, loadSample(4));
        BookDbManager books = new BookDbManager();
        Book book = books.getItem(402);
        assertEquals(1, book.local_status);
        assertEquals("vol2.zip", book.filepath);
        assertEquals("com.torsavia.hijikatakun.book_vol2", book.getSkuGoogleplay());
        // After bill status 2 is set on 402, reloading the same set inserts nothing and leaves
        // that status in place.
        books.setBillStatus(402, 2);
        assertEquals(0, loadSample(4));
        assertEquals(2, books.getBillStatus(402));
    }

    @Test
    public void readAllStopsAtEpisodeTenWhileLocked() throws Exception {
        loadSample(1);
        ComicDbManager comics = new ComicDbManager();
        // With false, marking read stops at post 110 and 111 stays unread. With true, the rest are
        // marked as well and the unread list is empty.
        comics.allReaded(false);
        assertFalse(comics.getComicData(110).unread);
        assertTrue(comics.getComicData(111).unread);
        comics.allReaded(true);
        assertFalse(comics.getComicData(112).unread);
        assertEquals(Collections.emptyList(), comics.getComics("unread"));
    }

    @Test
    public void repeatedRequestsShareOneQueueOfWorkers() {
        // Three managers each send one request. Volley starts four dispatcher threads per queue by
        // default, so at most 4 new threads means they share one queue.
        int before = dispatchers();
        for (int type = 1; type <= 3; type++) {
            RequestManager manager = new RequestManager();
            manager.requestServer("ContentRulesTest", type, manager.buildUri(type, new Date()));
        }
        assertTrue(dispatchers() - before <= 4);
    }

    /**
     * Counts live NetworkDispatcher threads across the whole JVM, which includes workers left
     * running by earlier tests.
     */
    static int dispatchers() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof NetworkDispatcher && thread.isAlive()) count++;
        }
        return count;
    }

    /**
     * Wraps an empty-body response with the given status so volleyRequestErrorMessage has a status
     * code to read.
     */
    static VolleyError error(int status) {
        return new VolleyError(new NetworkResponse(status, new byte[0], false, 0, Collections.emptyList()));
    }

    @Test
    public void requestErrorsNameTheirStatus() {
        RequestManager manager = new RequestManager();
        // An error without a response gets the plain network text. 503, 404 and 408 get their own
        // text with the code appended, and 500 falls back to the plain text without a code.
        assertEquals("ネットワークエラー", manager.volleyRequestErrorMessage(new VolleyError()));
        assertEquals("サーバーなまら混み中..(503)", manager.volleyRequestErrorMessage(error(503)));
        assertEquals("ネットワークエラー(404)", manager.volleyRequestErrorMessage(error(404)));
        assertEquals("タイムアウトエラー(408)", manager.volleyRequestErrorMessage(error(408)));
        assertEquals("ネットワークエラー", manager.volleyRequestErrorMessage(error(500)));
        // Type 4 requests books, and the default last refresh date is URL-encoded into
        // lastDatetime with its slashes, space and colons escaped.
        assertEquals("http://content.example/system/v6/book/?lastDatetime=2015%2F01%2F01%2000%3A00%3A00",
                manager.buildUri(4, new com.torsavia.hijikatakun.PrefManager().lastRefreshDate(4)));
    }
}
