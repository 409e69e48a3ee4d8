/*
 * Base for the app's Robolectric tests. Its helpers pump the main looper until an asynchronous
 * result appears: a toast, a started activity, a dialog or any condition. Others create Parse
 * users and fill the local database from the stub JSON files. The @After hook tears down library
 * statics so they do not carry into the next test, where the application's onCreate sets them up
 * again: Parse, ParseTwitterUtils, EventBus, the image loader, IabHelper and RequestManager's
 * queue.
 */
package com.torsavia.hijikatakun;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.Parse;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;
import com.torsavia.hijikatakun.util.IabHelper;

import com.torsavia.hijikatakun.Libraries.RequestManager;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app under Robolectric against the servers that run-with-servers.sh starts, and
 * clears the libraries' process-wide state after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /** Runs the main looper until the condition holds, while background work goes on. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // Allows 30 seconds in all. Each round idles the main looper so posted callbacks run,
        // checks the condition, then sleeps 20 ms so background threads can progress. On timeout,
        // assertTrue(false) fails the test with the message.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out waiting for " + what, false);
    }

    public static String waitForToast() {
        // Returns as soon as any toast has been shown in this test, which may be an earlier toast
        // rather than a new one.
        waitFor("a toast", () -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    public static Intent waitForStarted(Activity activity) {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the array keeps it from the
        // call that found it.
        waitFor("a started activity", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    public static AlertDialog waitForDialog() {
        // The dialog must be an AlertDialog and must be showing, so an earlier dialog that has
        // been dismissed does not count.
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a dialog's button; its listener runs through the main looper. */
    public static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling runs the work the click posted, so the caller sees its effect as soon as press
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String messageOf(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Signs up a new user on parse-server and leaves it logged in. */
    public static ParseUser signUpNewUser() throws Exception {
        ParseUser user = new ParseUser();
        // A random eight-character suffix keeps user names unique across tests that share the same
        // server.
        String name = "user" + UUID.randomUUID().toString().substring(0, 8);
        user.setUsername(name);
        user.setPassword("secret");
        user.setEmail(name + "@example.com");
        user.signUp();
        return user;
    }

    /** Stores the content server's sample items of one type (1 4コマ, 2 キャラ, 3 壁紙, 4 漫画). */
    public static int loadSample(int type) throws Exception {
        // The type picks the file by position: 1 coma4, 2 chara, 3 wall, 4 book. Any other type
        // throws ArrayIndexOutOfBoundsException. The count returned is whatever updateDatabase
        // returns for the parsed array.
        String name = new String[]{"coma4", "chara", "wall", "book"}[type - 1];
        String json = new String(Files.readAllBytes(Paths.get("stubs/content-server/data/" + name + ".json")), StandardCharsets.UTF_8);
        return new RequestManager().updateDatabase(type, new JSONArray(json));
    }

    /** Signs up a new user whose Parse row has these fields set. */
    public static ParseUser signUpNewUser(String key, Object value) throws Exception {
        // Saving again after put stores the field on the server before the test relies on it.
        ParseUser user = signUpNewUser();
        user.put(key, value);
        user.save();
        return user;
    }

    /** Ends Parse, so that it can be set up again. */
    public static void destroyParse() throws Exception {
        setStatic(Parse.class, "eventuallyQueue", null);
        Method destroy = Parse.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
    }

    @After
    public void resetLibraries() throws Exception {
        // Logout runs first, while Parse is still set up.
        ParseUser.logOut();
        destroyParse();
        setStatic(ParseTwitterUtils.class, "isInitialized", false);
        // With defaultInstance null, EventBus.getDefault builds a new bus, so subscribers left
        // registered by activities that were never paused are dropped.
        setStatic(EventBus.class, "defaultInstance", null);
        ImageLoader.getInstance().destroy();
        IabHelper.owned.clear();
        IabHelper.nextPurchaseSucceeds = false;
        // Pending requests are cancelled and the queue is stopped. The static field is then set to
        // null so a later test does not find the stopped queue.
        RequestManager.reqCancel();
        Field queue = RequestManager.class.getDeclaredField("queue");
        queue.setAccessible(true);
        if (queue.get(null) != null) {
            ((RequestQueue) queue.get(null)).stop();
        }
        queue.set(null, null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
