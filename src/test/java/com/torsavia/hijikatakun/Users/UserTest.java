/*
 * Checks the account screens against Parse under Robolectric. The login test walks
 * UserLoginActivity through empty-name and wrong-password errors, then a login, a Twitter link
 * attempt, logout and the back button. The sign-up test marks two local favourites, registers
 * through UserRegistActivity and polls Parse until those favourites are uploaded. Results reach
 * the user as toasts, with errors ending in the Parse code in parentheses, so each step clears the
 * recorded toasts before clicking and then waits for the next one.
 */
package com.torsavia.hijikatakun.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.torsavia.hijikatakun.AppTestCase;
import com.torsavia.hijikatakun.DbManagers.ComicDbManager;
import com.torsavia.hijikatakun.MainMenuActivity;
import com.torsavia.hijikatakun.R;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class UserTest extends AppTestCase {

    /**
     * Sets the field's text directly rather than typing it.
     */
    static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Clearing Robolectric's recorded toasts first means only a toast shown after this call can be
     * returned.
     */
    static String nextToast() {
        ShadowToast.reset();
        return waitForToast();
    }

    @Test
    public void loginShowsParseErrorsThenLogsInLinksAndLogsOut() throws Exception {
        ParseUser user = signUpNewUser();
        String name = user.getUsername();
        ParseUser.logOut();
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class,
                new Intent().putExtra("NAV", false)).setup().get();
        // No user is logged in, so the login form shows.
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());

        ShadowToast.reset();
        login.findViewById(R.id.bt_login).performClick();
        // An empty name is rejected with Parse code 200.
        assertEquals("アカウント名は必須です(200)", waitForToast());

        type(login, R.id.username, name);
        type(login, R.id.password, "wrong");
        ShadowToast.reset();
        login.findViewById(R.id.bt_login).performClick();
        assertEquals("ユーザー登録/取得できませんでした(101)", waitForToast());

        // Logging in with "secret" succeeds, so signUpNewUser must have set that password.
        type(login, R.id.password, "secret");
        ShadowToast.reset();
        login.findViewById(R.id.bt_login).performClick();
        assertEquals("ログインしました", waitForToast());
        assertEquals(name, ((TextView) login.findViewById(R.id.logged_in_name)).getText().toString());
        assertEquals(View.VISIBLE, login.findViewById(R.id.user_form).getVisibility());

        ShadowToast.reset();
        login.findViewById(R.id.bt_twitter).performClick();
        // The Twitter link is expected to fail here, and only the shape of the error toast is
        // checked: any text ending in a code in parentheses, such as "(101)" or "(-1)".
        assertTrue(waitForToast().matches(".*\\(-?\\d+\\)"));

        login.findViewById(R.id.bt_logout).performClick();
        assertNull(ParseUser.getCurrentUser());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
        login.findViewById(R.id.backButton).performClick();
        assertEquals(MainMenuActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signUpUploadsTheFirstFavourites() throws Exception {
        loadSample(1);
        // Comics 103 and 107 from the sample set are marked as favourites locally before any user
        // exists.
        new ComicDbManager().updateLocalFav(103, true);
        new ComicDbManager().updateLocalFav(107, true);
        UserRegistActivity regist = Robolectric.setupActivity(UserRegistActivity.class);
        String name = "user" + UUID.randomUUID().toString().substring(0, 8);
        type(regist, R.id.username, name);
        type(regist, R.id.email, "not-an-email");
        type(regist, R.id.password, "secret");
        ShadowToast.reset();
        regist.findViewById(R.id.bt_regist).performClick();
        // Parse rejects the malformed address with code 125.
        assertEquals("無効なEMailアドレスです(125)", waitForToast());

        type(regist, R.id.email, name + "@example.com");
        ShadowToast.reset();
        regist.findViewById(R.id.bt_regist).performClick();
        assertEquals("登録しました", waitForToast());
        assertTrue(regist.isFinishing());
        ParseUser user = ParseUser.getCurrentUser();
        assertEquals(name, user.getUsername());
        // A one-element array lets the lambda below hand its query result back.
        List<ParseObject>[] favs = new List[1];
        // The upload happens after registration finishes, so the test polls Parse until exactly
        // one favs row for the user exists.
        waitFor("the first favourite upload", () -> {
            try {
                favs[0] = ParseQuery.getQuery("favs").whereEqualTo("user", user).find();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return favs[0].size() == 1;
        });
        // Favourites 103 and 107 are expected to arrive as the list [7, 3]; List equality compares
        // by position, so the order is checked too.
        assertEquals(Arrays.asList(7, 3), favs[0].get(0).getList("favs"));
        assertNotNull(favs[0].get(0).getDate("lastUpdate"));
    }
}
