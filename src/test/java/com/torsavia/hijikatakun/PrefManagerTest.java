/*
 * Checks PrefManager flags that live both in default SharedPreferences and on the Parse user: the
 * comic unlock, existing user and developer mode, plus first run and refresh dates. local reads a
 * boolean straight from default preferences, so tests see what PrefManager wrote without going
 * through it. One test starts MainActivity to see the user's flags copied to the device and the
 * installation saved.
 */
package com.torsavia.hijikatakun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PrefManagerTest extends AppTestCase {

    final PrefManager pref = new PrefManager();

    static boolean local(String key) {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean(key, false);
    }

    @Test
    public void unlockIsKeptInStepWithTheUsersLockFlag() throws Exception {
        // Passing false reads only the device flag, which is false by default and true after a
        // local unlock. setDefaultContentslock resets it before any user exists.
        assertFalse(pref.checkDefaultContentsUnlock(false));
        assertTrue(pref.set4ComaUnLock(true, false));
        assertTrue(pref.checkDefaultContentsUnlock(false));
        pref.setDefaultContentslock();

        ParseUser user = signUpNewUser();
        // A new user starts locked, and a check with true follows the user.
        assertTrue(user.getBoolean("is4ComaLock"));
        assertFalse(pref.checkDefaultContentsUnlock(true));

        // unlocked on the server: copied to the device
        user.put("is4ComaLock", false);
        user.save();
        // Once the saved user has is4ComaLock false, the check returns true and also writes
        // isUnlock on the device.
        assertTrue(pref.checkDefaultContentsUnlock(true));
        assertTrue(local("isUnlock"));

        // locking again reaches the server only in developer mode
        pref.set4ComaUnLock(false, true);
        // fetch reloads the user, so the assertion sees what set4ComaUnLock actually saved on the
        // server.
        user.fetch();
        assertFalse(user.getBoolean("is4ComaLock"));
        // developermode is only put on the local user object, yet the next set4ComaUnLock already
        // sees it.
        user.put("developermode", true);
        pref.set4ComaUnLock(false, true);
        user.fetch();
        assertTrue(user.getBoolean("is4ComaLock"));

        // a device unlock is pushed to the server
        pref.set4ComaUnLock(true, true);
        user.fetch();
        assertFalse(user.getBoolean("is4ComaLock"));
    }

    @Test
    public void existingUserAndDeveloperModeFollowTheServer() throws Exception {
        pref.setDeveloperMode(true);
        // With no user, setDeveloperMode(true) doesn't make isDeveloperMode true.
        assertFalse(pref.isDeveloperMode());
        assertFalse(pref.checkExiteUser(false));

        ParseUser user = signUpNewUser("isExiteUser", true);
        assertTrue(pref.checkExiteUser(true));
        assertTrue(local("isExiteUser"));
        // isDeveloperMode follows the user's current, unsaved value on each call, and a true value
        // is copied into the local preference.
        user.put("developermode", true);
        assertTrue(pref.isDeveloperMode());
        assertTrue(local("developermode"));
        user.put("developermode", false);
        assertFalse(pref.isDeveloperMode());
    }

    @Test
    public void startWithAUserSyncsItsFlagsAndSavesTheInstallation() throws Exception {
        ParseUser user = signUpNewUser("isExiteUser", true);
        user.put("is4ComaLock", false);
        user.save();
        // Building MainActivity copies isExiteUser and the unlock from the user, then saves the
        // installation with the username in the background. waitForStarted expects MainActivity to
        // launch a next screen.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(local("isExiteUser"));
        assertTrue(local("isUnlock"));
        waitFor("the installation", () -> ParseInstallation.getCurrentInstallation().getObjectId() != null);
        assertEquals(user.getUsername(), ParseInstallation.getCurrentInstallation().getString("username"));
        assertNotNull(waitForStarted(activity));
    }

    @Test
    public void aRefreshDateThatCannotBeReadAsksForARefresh() {
        pref.setRefreshDate(1);
        assertFalse(pref.isRefreshNeeded(1));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("lastrefresh_comic", "2016年3月1日").commit();
        assertTrue(pref.isRefreshNeeded(1));
    }

    @Test
    public void firstRunFlagHoldsUntilCleared() {
        // Reading the flag twice shows that reading alone doesn't clear it.
        assertTrue(pref.isFirstRun());
        assertTrue(pref.isFirstRun());
        pref.setFirstRun(false);
        assertFalse(pref.isFirstRun());
    }
}
