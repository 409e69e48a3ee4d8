/*
 * Checks the credit screen's link rows and its developer entry, and that each DeveloperActivity
 * checkbox writes its setting. The developer button and screen depend on a user created with
 * developermode true through signUpNewUser.
 */
package com.torsavia.hijikatakun.MiscActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.parse.ParseUser;
import com.torsavia.hijikatakun.AppTestCase;
import com.torsavia.hijikatakun.PrefManager;
import com.torsavia.hijikatakun.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CreditAndDeveloperTest extends AppTestCase {

    @Test
    public void creditValuesOpenTheirLinksAndTheDeveloperButtonNeedsADeveloper() throws Exception {
        CreditActivity credit = Robolectric.setupActivity(CreditActivity.class);
        // td_2 opens its link with ACTION_VIEW. Without a developer user, bt_dev is INVISIBLE, so
        // it still takes up its layout space.
        credit.findViewById(R.id.td_2).performClick();
        Intent link = shadowOf(credit).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://studio.example/", link.getDataString());
        assertEquals(View.INVISIBLE, credit.findViewById(R.id.bt_dev).getVisibility());

        signUpNewUser("developermode", true);
        // A new CreditActivity is built after sign-up so the button is read with a developer user
        // present.
        CreditActivity developer = Robolectric.setupActivity(CreditActivity.class);
        assertEquals(View.VISIBLE, developer.findViewById(R.id.bt_dev).getVisibility());
        developer.findViewById(R.id.bt_dev).performClick();
        assertEquals(DeveloperActivity.class.getName(), shadowOf(developer).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void developerBoxesWriteTheirPreferencesAndTheUser() throws Exception {
        ParseUser user = signUpNewUser("developermode", true);
        // The comic refresh date (type 1) goes in through stringToDate and is shown back in the
        // same format.
        new PrefManager().setRefreshWithDate(1, new PrefManager().stringToDate("2016/02/03 04:05:06"));
        DeveloperActivity developer = Robolectric.setupActivity(DeveloperActivity.class);
        assertEquals("2016/02/03 04:05:06", ((TextView) developer.findViewById(R.id.date_4coma)).getText().toString());
        CheckBox lock = (CheckBox) developer.findViewById(R.id.is4ComaLock);
        // The lock box starts checked while locked. One click writes isUnlock on the device and
        // clears is4ComaLock on the user.
        assertTrue(lock.isChecked());
        lock.performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(developer).getBoolean("isUnlock", false));
        assertFalse(user.getBoolean("is4ComaLock"));

        // The remaining boxes toggle three flags: isExiteUser on the user, the local first-run
        // flag, and developermode on the user.
        developer.findViewById(R.id.isExiteUser).performClick();
        assertTrue(user.getBoolean("isExiteUser"));
        developer.findViewById(R.id.isFirstRun).performClick();
        assertFalse(new PrefManager().isFirstRun());
        developer.findViewById(R.id.isDev).performClick();
        assertFalse(user.getBoolean("developermode"));
    }
}
