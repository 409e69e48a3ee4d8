/*
 * Exercises favourite sync between the local comic database and a Parse favs row owned by the
 * signed-in user. Each test starts with sample set 1 and a new user. The syncFav helper runs
 * Coma4FavManager.syncFav, waits for the first RequestFavEvent on the default EventBus, and
 * returns its state, which tells which way the favourites moved. ComicDbManager.syncFavNonBlocking
 * reports through a listener instead. On the server, favourites are stored as episode numbers, so
 * post 103 appears as 3.
 */
package com.torsavia.hijikatakun.Libraries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.torsavia.hijikatakun.AppTestCase;
import com.torsavia.hijikatakun.DbManagers.ComicDbManager;
import com.torsavia.hijikatakun.PrefManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class FavSyncTest extends AppTestCase {

    /**
     * EventBus picks up onEvent by name and parameter type, so this collector gets every
     * RequestFavEvent posted while it is registered.
     */
    public static class Events {
        public final List<RequestFavEvent> got = new ArrayList<RequestFavEvent>();

        public void onEvent(RequestFavEvent event) {
            got.add(event);
        }
    }

    ParseUser user;
    final PrefManager pref = new PrefManager();

    @Before
    public void userWithComics() throws Exception {
        loadSample(1);
        user = signUpNewUser();
    }

    /**
     * Saves a favs row for the user with the given episode numbers and lastUpdate. Only the
     * non-blocking test needs it, because the first blocking sync creates its own row.
     */
    ParseObject serverFavs(Date lastUpdate, Integer... favs) throws ParseException {
        ParseObject row = new ParseObject("favs");
        row.put("user", user);
        row.put("favs", Arrays.asList(favs));
        row.put("lastUpdate", lastUpdate);
        row.save();
        return row;
    }

    /**
     * getFirst reads a single row, and the tests keep one favs row per user.
     */
    List<Object> favsOnServer() throws ParseException {
        return ParseQuery.getQuery("favs").whereEqualTo("user", user).getFirst().getList("favs");
    }

    /**
     * Drops the milliseconds, so 1234567 ms becomes 1234000 ms and the later equality with the
     * stamp read back from preferences compares whole seconds.
     */
    static Date seconds(long millis) {
        return new Date(millis / 1000 * 1000);
    }

    int syncFav() {
        Events events = new Events();
        EventBus.getDefault().register(events);
        new Coma4FavManager().syncFav("test", user);
        waitFor("the fav sync", () -> !events.got.isEmpty());
        // Only the first event is checked, and it must carry no exception.
        assertEquals(null, events.got.get(0).exception);
        return events.got.get(0).state;
    }

    @Test
    public void firstSyncUploadsAndThenTheNewerSideWinsOutsideFiveSeconds() throws Exception {
        // With no row on the server yet, the first sync uploads the local list, and post 103 goes
        // up as 3.
        new ComicDbManager().updateLocalFav(103, true);
        assertEquals(Coma4FavManager.FavState_FIRST_UPLOAD_FAVS, syncFav());
        assertEquals(Arrays.asList(3), favsOnServer());

        // local 8 s newer than the server: uploaded
        ParseObject row = ParseQuery.getQuery("favs").whereEqualTo("user", user).getFirst();
        // The server stamp is set a minute back and the local stamp 8 s after it. That gap lies
        // outside the 5 s window, so the local list [5, 3] replaces the server's.
        Date server = seconds(System.currentTimeMillis() - 60000);
        row.put("lastUpdate", server);
        row.save();
        new ComicDbManager().updateLocalFav(105, true);
        pref.setFavUpdateNow(new Date(server.getTime() + 8000));
        assertEquals(Coma4FavManager.FavState_UPLOAD_FAVS, syncFav());
        assertEquals(Arrays.asList(5, 3), favsOnServer());

        // within 5 s either way: in sync, nothing moves
        pref.setFavUpdateNow(new Date(server.getTime() + 4000));
        row = ParseQuery.getQuery("favs").whereEqualTo("user", user).getFirst();
        row.put("lastUpdate", server);
        // The server list is changed to [1] while the stamps differ by only 4 s. COMPLETE, with
        // 105 still a favourite, shows nothing was downloaded.
        row.put("favs", Arrays.asList(1));
        row.save();
        assertEquals(Coma4FavManager.FavState_COMPLETE, syncFav());
        assertTrue(new ComicDbManager().getComicData(105).fav);

        // server 8 s newer: local favourites replaced, with the server's date
        pref.setFavUpdateNow(new Date(server.getTime() - 8000));
        // The local stamp is now 8 s older, so the server's [1] replaces the local favourites. 101
        // is set, 103 is cleared, and the local stamp takes the server's exact second.
        assertEquals(Coma4FavManager.FavState_DOWNLOAD_FAVS, syncFav());
        assertTrue(new ComicDbManager().getComicData(101).fav);
        assertFalse(new ComicDbManager().getComicData(103).fav);
        assertEquals(server, pref.getFavUpdateDate());
    }

    @Test
    public void withoutAUserTheSyncCompletesAtOnce() {
        Events events = new Events();
        EventBus.getDefault().register(events);
        // With a null user the event is posted before syncFav returns, so no wait is needed.
        new Coma4FavManager().syncFav("test", null);
        assertEquals(Coma4FavManager.FavState_COMPLETE, events.got.get(0).state);
    }

    @Test
    public void nonBlockingSyncComparesWithTheRowsUpdateTime() throws Exception {
        ComicDbManager comics = new ComicDbManager();
        final int[] done = new int[1];
        // done counts completions. Either error callback sets it to -1, after which neither wait
        // condition can be met.
        ComicDbManager.ComicDbManagerListener listener = new ComicDbManager.ComicDbManagerListener() {
            public void onFavSyncCountError(ParseException e) {
                done[0] = -1;
            }

            public void onFavSyncComplete() {
                done[0]++;
            }

            public void onFavSyncError(ParseException e) {
                done[0] = -1;
            }
        };
        // The row is stamped with the current time and holds 2 and 4. The local stamp is still its
        // default, so the server side is newer.
        ParseObject row = serverFavs(new Date(), 2, 4);
        // server newer than the local stamp (2015): local replaced
        comics.syncFavNonBlocking(listener);
        waitFor("the download", () -> done[0] == 1);
        assertTrue(comics.getComicData(102).fav && comics.getComicData(104).fav);

        // local a minute newer than the row's update: uploaded
        comics.updateLocalFav(104, false);
        // The non-blocking path compares against the row's getUpdatedAt, not its lastUpdate field.
        // A local stamp 60 s later uploads the local list, which is now just [2] because 104 was
        // unfavourited.
        pref.setFavUpdateNow(new Date(row.getUpdatedAt().getTime() + 60000));
        comics.syncFavNonBlocking(listener);
        waitFor("the upload", () -> {
            try {
                // ParseException is checked, so it is rethrown unchecked to fit inside the lambda.
                return done[0] == 2 && favsOnServer().equals(Arrays.asList(2));
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        });
    }
}
