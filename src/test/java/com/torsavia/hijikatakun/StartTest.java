package com.torsavia.hijikatakun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.torsavia.hijikatakun.Characters.CharacterDbManager;
import com.torsavia.hijikatakun.DbManagers.ComicDbManager;
import com.torsavia.hijikatakun.DbManagers.WallpaperDbManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTestCase {

    @Test
    public void onlineStartFetchesEachContentIntoTheDatabaseThenOpensTheMenu() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("1.2.0(12)", ((TextView) activity.findViewById(R.id.version)).getText().toString());
        assertEquals(MainMenuActivity.class.getName(), waitForStarted(activity).getComponent().getClassName());
        assertEquals(12, new ComicDbManager().getComics("all").size());
        assertEquals(3, new CharacterDbManager().getCharacters().size());
        assertEquals(2, new WallpaperDbManager().getWallpapers().size());
        assertEquals("android", PreferenceManager.getDefaultSharedPreferences(activity).getString("appos", null));
        assertTrue(activity.isFinishing());

        // a second start finds nothing new and keeps what the first stored
        MainActivity again = Robolectric.setupActivity(MainActivity.class);
        waitForStarted(again);
        assertEquals(12, new ComicDbManager().getComics("all").size());
    }

    @Test
    public void offlineStartOpensTheMenuAtOnce() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(MainMenuActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, new ComicDbManager().getComics("all").size());
        assertTrue(ShadowToast.getLatestToast() != null);
    }

    @Test
    public void fetchErrorShowsAToastAndOpensTheMenu() {
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "9");
        try {
            MainActivity activity = Robolectric.setupActivity(MainActivity.class);
            assertEquals(MainMenuActivity.class.getName(), waitForStarted(activity).getComponent().getClassName());
            assertEquals("コンテンツ取得エラー", ShadowToast.getTextOfLatestToast());
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }
}
