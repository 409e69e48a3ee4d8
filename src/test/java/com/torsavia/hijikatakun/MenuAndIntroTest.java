/*
 * Covers the main menu's first-run redirect, its buttons, and the three exits on the intro's last
 * page. The first launch of MainMenuActivity hands over to FirstrunActivity and clears the
 * first-run flag, so a second launch in the same test shows the menu itself. lastIntroPage builds
 * a fresh intro scrolled to its final page for each exit.
 */
package com.torsavia.hijikatakun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.torsavia.hijikatakun.Books.BookListActivity;
import com.torsavia.hijikatakun.Characters.CharacterListActivity;
import com.torsavia.hijikatakun.Coma4s.ComicListActivity;
import com.torsavia.hijikatakun.FirstRuns.FirstrunActivity;
import com.torsavia.hijikatakun.MiscActivities.CreditActivity;
import com.torsavia.hijikatakun.MiscActivities.SettingsActivity;
import com.torsavia.hijikatakun.Users.UserLoginActivity;
import com.torsavia.hijikatakun.Users.UserRegistActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MenuAndIntroTest extends AppTestCase {

    @Test
    public void firstRunShowsTheIntroOnceThenTheMenuOpensEachScreen() {
        // The flag is already false although the intro was never built here, so this menu launch
        // is what clears it.
        MainMenuActivity first = Robolectric.setupActivity(MainMenuActivity.class);
        assertEquals(FirstrunActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());
        assertFalse(new PrefManager().isFirstRun());

        MainMenuActivity menu = Robolectric.setupActivity(MainMenuActivity.class);
        // buttons and screens are parallel arrays. getNextStartedActivity removes the intent it
        // returns, so each iteration sees only its own click.
        int[] buttons = {R.id.bt_coma4, R.id.bt_chara, R.id.bt_book, R.id.bt_settings, R.id.bt_credit};
        Class<?>[] screens = {ComicListActivity.class, CharacterListActivity.class, BookListActivity.class,
                SettingsActivity.class, CreditActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            menu.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /**
     * The pager has four pages, so index 3 is the last one. Idling the main looper lets that
     * page's views exist before tests look them up.
     */
    private static FirstrunActivity lastIntroPage() {
        FirstrunActivity intro = Robolectric.setupActivity(FirstrunActivity.class);
        ViewPager pager = (ViewPager) intro.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        pager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        return intro;
    }

    @Test
    public void introPagesUseTheBundledFontAndTheLastOffersRegisterLoginAndCancel() {
        FirstrunActivity intro = lastIntroPage();
        TextView title = (TextView) intro.findViewById(R.id.title);
        // This only checks that the title has a typeface set.
        assertNotNull(title.getTypeface());
        assertTrue(((TextView) intro.findViewById(R.id.descText)).getText().toString().contains("お気に入りバックアップ"));

        // Register and login both open with NAV false, unlike the settings and tweet paths, which
        // pass true. Register also finishes the intro.
        intro.findViewById(R.id.bt_newuser).performClick();
        Intent regist = shadowOf(intro).getNextStartedActivity();
        assertEquals(UserRegistActivity.class.getName(), regist.getComponent().getClassName());
        assertFalse(regist.getBooleanExtra("NAV", true));
        assertTrue(intro.isFinishing());

        // A new intro is needed because the register click already finished the first one.
        FirstrunActivity again = lastIntroPage();
        again.findViewById(R.id.bt_login).performClick();
        Intent login = shadowOf(again).getNextStartedActivity();
        assertEquals(UserLoginActivity.class.getName(), login.getComponent().getClassName());
        assertFalse(login.getBooleanExtra("NAV", true));

        FirstrunActivity third = lastIntroPage();
        // Cancel returns to the main menu.
        third.findViewById(R.id.bt_cancel).performClick();
        assertEquals(MainMenuActivity.class.getName(), shadowOf(third).getNextStartedActivity().getComponent().getClassName());
    }
}
