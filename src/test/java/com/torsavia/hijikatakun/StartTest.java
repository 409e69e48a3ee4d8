/*
 * Drives MainActivity, the splash screen, through its start-up paths under Robolectric and checks
 * that each path ends by starting MainMenuActivity. Online, it fills the comic, character and
 * wallpaper tables. Offline, it skips fetching. On a refused connection or a page that is not the
 * content list, it shows an error toast. When a user is logged in, it does not hold the splash
 * until Parse answers. The answering helper runs a local HTTP server whose replies wait on a
 * latch, so tests control what the network returns and when.
 */
package com.torsavia.hijikatakun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.parse.Parse;
import com.parse.ParseUser;
import com.sun.net.httpserver.HttpServer;
import com.torsavia.hijikatakun.Characters.CharacterDbManager;
import com.torsavia.hijikatakun.DbManagers.ComicDbManager;
import com.torsavia.hijikatakun.DbManagers.WallpaperDbManager;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTestCase {

    @Test
    public void onlineStartFetchesEachContentIntoTheDatabaseThenOpensTheMenu() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("1.2.0(12)", ((TextView) activity.findViewById(R.id.version)).getText().toString());
        // The counts below are read right after the menu is started, so the content must already
        // be stored before the splash moves on.
        assertEquals(MainMenuActivity.class.getName(), waitForStarted(activity).getComponent().getClassName());
        assertEquals(12, new ComicDbManager().getComics("all").size());
        assertEquals(3, new CharacterDbManager().getCharacters().size());
        assertEquals(2, new WallpaperDbManager().getWallpapers().size());
        assertEquals("android", PreferenceManager.getDefaultSharedPreferences(activity).getString("appos", null));
        assertTrue(activity.isFinishing());

        // a second start finds nothing new and keeps what the first stored
        MainActivity again = Robolectric.setupActivity(MainActivity.class);
        waitForStarted(again);
        // Still 12, so fetching again neither duplicates nor drops rows.
        assertEquals(12, new ComicDbManager().getComics("all").size());
    }

    @Test
    public void offlineStartOpensTheMenuAtOnce() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // This is read at once, not through waitForStarted, so the menu must already be started
        // when setupActivity returns.
        assertEquals(MainMenuActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, new ComicDbManager().getComics("all").size());
        // Some toast was shown; its text is not checked here.
        assertTrue(ShadowToast.getLatestToast() != null);
    }

    /** A server on this machine that answers every request with this status and body once let go, or after 20 s. */
    static HttpServer answering(int status, String body, CountDownLatch letGo, AtomicBoolean gaveUp) throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each held request needs its own thread; on the server's default dispatch thread, one
        // waiting handler would stall every other request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                // await returns false when 20 s pass without letGo reaching zero; gaveUp records
                // that, and the reply still goes out. A latch of 0 answers at once.
                if (!letGo.await(20, TimeUnit.SECONDS)) {
                    gaveUp.set(true);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length counts UTF-8 bytes, not characters: the maintenance page below is 20
            // characters but 34 bytes, as each of its 7 Japanese characters takes 3.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void fetchErrorShowsAToastAndOpensTheMenu() throws Exception {
        String port = System.getProperty("http.proxyPort");
        // nothing listening, then a page that is not the content list
        HttpServer page = answering(200, "<html>メンテナンス中</html>", new CountDownLatch(0), new AtomicBoolean());
        try {
            // Requests are routed through the port in http.proxyPort. Port 9, where nothing
            // listens, gives a failed connection, and the page server gives HTML instead of the
            // content list.
            for (String to : new String[]{"9", String.valueOf(page.getAddress().getPort())}) {
                System.setProperty("http.proxyPort", to);
                // Cleared each round so the first round's toast can't satisfy the second.
                ShadowToast.reset();
                MainActivity activity = Robolectric.setupActivity(MainActivity.class);
                assertEquals(MainMenuActivity.class.getName(), waitForStarted(activity).getComponent().getClassName());
                assertEquals("コンテンツ取得エラー", ShadowToast.getTextOfLatestToast());
            }
        } finally {
            System.setProperty("http.proxyPort", port);
            page.stop(0);
        }
    }

    @Test
    public void aLoggedInStartDoesNotWaitForParseToAnswer() throws Exception {
        // This leaves a user logged in; the finally block logs it out so later tests start without
        // one.
        signUpNewUser();
        CountDownLatch letGo = new CountDownLatch(1);
        AtomicBoolean gaveUp = new AtomicBoolean();
        HttpServer slow = answering(404, "{\"code\":101,\"error\":\"Object not found.\"}", letGo, gaveUp);
        // Parse again, at a server that holds its answers
        destroyParse();
        Context app = RuntimeEnvironment.getApplication();
        Parse.initialize(new Parse.Configuration.Builder(app).applicationId(app.getString(R.string.parse_application_id))
                .clientKey(app.getString(R.string.parse_client_key)).server("http://127.0.0.1:" + slow.getAddress().getPort() + "/parse/").build());
        try {
            MainActivity activity = Robolectric.setupActivity(MainActivity.class);
            // the splash is up while Parse has not answered
            assertFalse(gaveUp.get());
            letGo.countDown();
            // Once released, Parse's error 101 reaches the user as a toast with the code in
            // parentheses.
            assertEquals("ユーザー登録/取得できませんでした(101)", waitForToast());
            waitForStarted(activity);
        } finally {
            ParseUser.logOut();
            slow.stop(0);
        }
    }
}
