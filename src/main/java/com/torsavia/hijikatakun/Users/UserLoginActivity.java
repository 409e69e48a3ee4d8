/*
 * Account screen with two panels that showState switches between. When Parse has no current user
 * it shows the login form; otherwise it shows the user panel with the name, Twitter link and
 * logout. Login and Twitter linking run in the background through Parse, report through toasts
 * and, after a login, refresh the panels. The NAV extra, true by default, decides whether leaving
 * only finishes or starts the main menu first.
 */
package com.torsavia.hijikatakun.Users;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.torsavia.hijikatakun.BaseActivity;
import com.torsavia.hijikatakun.Libraries.ParseUtil;
import com.torsavia.hijikatakun.MainMenuActivity;
import com.torsavia.hijikatakun.PrefManager;
import com.torsavia.hijikatakun.R;

/**
 * Login when no user is logged in; otherwise the user's name, Twitter link and logout.
 * NAV false (from the intro) leads to the main menu on leaving.
 */
public class UserLoginActivity extends BaseActivity {
    /**
     * Set from the NAV extra. When it is false, leave starts MainMenuActivity before finishing.
     */
    boolean isNav;
    EditText userName;
    EditText password;
    TextView loggedInName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_login);
        isNav = getIntent().getBooleanExtra("NAV", true);
        ((TextView) findViewById(R.id.navBarTitle)).setText("アカウント");
        ((Button) findViewById(R.id.backButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leave();
            }
        });
        userName = (EditText) findViewById(R.id.username);
        password = (EditText) findViewById(R.id.password);
        loggedInName = (TextView) findViewById(R.id.logged_in_name);
        findViewById(R.id.bt_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        findViewById(R.id.bt_twitter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                linkTwitter();
            }
        });
        findViewById(R.id.bt_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logging out clears Parse's current user, so showState switches back to the login
                // form.
                ParseUser.logOut();
                showState();
            }
        });
        showState();
    }

    /**
     * Reads the current user on each call, so it reflects logins and logouts made since the last
     * call. It needs the views found in onCreate.
     */
    void showState() {
        ParseUser user = ParseUser.getCurrentUser();
        findViewById(R.id.login_form).setVisibility(user == null ? View.VISIBLE : View.GONE);
        findViewById(R.id.user_form).setVisibility(user == null ? View.GONE : View.VISIBLE);
        if (user != null) {
            loggedInName.setText(user.getUsername());
        }
    }

    void login() {
        // Sends the typed name and password. The callback runs later. On success it pulls the
        // user's preferences with syncUserPref(false), toasts and shows the user panel. On failure
        // ParseUtil turns the exception into the text of a long toast, and the form stays as
        // typed.
        ParseUser.logInInBackground(userName.getText().toString(), password.getText().toString(), new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                if (e == null) {
                    new PrefManager().syncUserPref(false);
                    showToast("ログインしました", Toast.LENGTH_SHORT, UserLoginActivity.this);
                    showState();
                } else {
                    showToast(ParseUtil.getErrorMessage(e), Toast.LENGTH_LONG, UserLoginActivity.this);
                }
            }
        });
    }

    void linkTwitter() {
        // Links Parse's current user to Twitter. The button sits in the user panel, which
        // showState shows only while a user is logged in.
        ParseTwitterUtils.link(ParseUser.getCurrentUser(), this, new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    showToast("Twitter連携しました", Toast.LENGTH_SHORT, UserLoginActivity.this);
                } else {
                    showToast(ParseUtil.getErrorMessage(e), Toast.LENGTH_LONG, UserLoginActivity.this);
                }
            }
        });
    }

    void leave() {
        if (!isNav) {
            startActivity(new Intent(getApplicationContext(), MainMenuActivity.class));
        }
        finish();
    }
}
