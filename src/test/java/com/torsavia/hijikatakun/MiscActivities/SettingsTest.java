/*
 * Tests the settings screen's entries and the billed-items screen. Preference taps go through
 * click, which finds the entry's position on the root PreferenceScreen and calls onItemClick as a
 * list tap would, so each entry's own click handling runs. The tests cover the account entry with
 * and without a user, content and purchase restore, and the billed list.
 */
package com.torsavia.hijikatakun.MiscActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseUser;
import com.torsavia.hijikatakun.AppTestCase;
import com.torsavia.hijikatakun.BilledItems.BilledItemActivity;
import com.torsavia.hijikatakun.BilledItems.BilledItem;
import com.torsavia.hijikatakun.Characters.CharacterDbManager;
import com.torsavia.hijikatakun.DbManagers.ComicDbManager;
import com.torsavia.hijikatakun.R;
import com.torsavia.hijikatakun.Users.UserLoginActivity;
import com.torsavia.hijikatakun.Users.UserRegistActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestCase {

    /**
     * Matches by identity among top-level entries only. A key inside a category or sub-screen is
     * never matched, and the call then does nothing.
     */
    static void click(SettingsActivity settings, String key) {
        PreferenceScreen screen = settings.getPreferenceScreen();
        Preference preference = settings.findPreference(key);
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            if (screen.getPreference(i) == preference) {
                screen.onItemClick((ListView) settings.findViewById(android.R.id.list), null, i, 0);
            }
        }
    }

    @Test
    public void accountEntryOffersLoginOrSignUpAndShowsTheUser() throws Exception {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        assertEquals("設定", ((TextView) settings.findViewById(R.id.navBarTitle)).getText().toString());
        // Without a user, the account summary shows the not-logged-in text.
        assertEquals("未ログイン", settings.findPreference("account").getSummary().toString());
        assertEquals("Ver:1.2.0(12)", settings.findPreference("version").getSummary().toString());
        click(settings, "account");
        AlertDialog choice = waitForDialog();
        // With no user the account entry shows a choice first, and its negative button leads to
        // registration with NAV true.
        press(choice, DialogInterface.BUTTON_NEGATIVE);
        Intent regist = shadowOf(settings).getNextStartedActivity();
        assertEquals(UserRegistActivity.class.getName(), regist.getComponent().getClassName());
        assertTrue(regist.getBooleanExtra("NAV", false));

        ParseUser user = signUpNewUser();
        // This screen is opened after sign-up. Its summary fills in later, so it is polled until
        // it starts with the username.
        SettingsActivity again = Robolectric.setupActivity(SettingsActivity.class);
        waitFor("the user's name", () -> again.findPreference("account").getSummary().toString().startsWith(user.getUsername()));
        // With a user present, account goes straight to UserLoginActivity without a dialog, and
        // billed opens BilledItemActivity.
        click(again, "account");
        assertEquals(UserLoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        click(again, "billed");
        assertEquals(BilledItemActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void contentRestoreFetchesEverythingSince2015AndPurchaseRestoreFindsNothingBought() throws Exception {
        signUpNewUser();
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        // The restore refetches the content types, and the wait ends once 3 characters and 12
        // comics are stored.
        click(settings, "contents_restore");
        waitFor("the restore", () -> new CharacterDbManager().getCharacters().size() == 3
                && new ComicDbManager().getComics("all").size() == 12);
        assertEquals("リストア完了！", waitForToast());
        // Clearing the recorded toasts makes the next check see only the purchase restore's toast.
        ShadowToast.reset();
        click(settings, "purchase_restore");
        assertEquals("未購入のようです", waitForToast());
    }

    @Test
    public void billedItemsShowTheComicUnlockAndRestoreQueriesTheStore() {
        BilledItemActivity billed = Robolectric.setupActivity(BilledItemActivity.class);
        ListView list = (ListView) billed.findViewById(R.id.listView);
        // The first row is the comic unlock item with status 1. bt_restore queries the store and
        // shows a toast when done.
        BilledItem item = (BilledItem) list.getItemAtPosition(0);
        assertEquals("4コマ11話〜", item.title);
        assertEquals(1, item.status);
        billed.findViewById(R.id.bt_restore).performClick();
        assertEquals("更新完了", waitForToast());
    }
}
