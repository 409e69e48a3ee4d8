/*
 * Sign-up screen. It builds a new ParseUser from the user name, email and password fields and
 * signs it up in the background. On success it syncs favourites through Coma4FavManager for the
 * newly signed-up user, toasts and leaves. On failure it shows ParseUtil's error text and stays.
 * NAV works as on the login screen.
 */
package com.torsavia.hijikatakun.Users;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;
import com.torsavia.hijikatakun.BaseActivity;
import com.torsavia.hijikatakun.Libraries.Coma4FavManager;
import com.torsavia.hijikatakun.Libraries.ParseUtil;
import com.torsavia.hijikatakun.MainMenuActivity;
import com.torsavia.hijikatakun.R;

/**
 * Sign-up with user name, email and password, followed by the first favourite upload.
 * NAV false (from the intro) leads to the main menu on leaving.
 */
public class UserRegistActivity extends BaseActivity {
    boolean isNav;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_regist);
        isNav = getIntent().getBooleanExtra("NAV", true);
        ((TextView) findViewById(R.id.navBarTitle)).setText("新規登録");
        ((Button) findViewById(R.id.backButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leave();
            }
        });
        findViewById(R.id.bt_regist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                regist();
            }
        });
    }

    void regist() {
        ParseUser user = new ParseUser();
        user.setUsername(((EditText) findViewById(R.id.username)).getText().toString());
        user.setEmail(((EditText) findViewById(R.id.email)).getText().toString());
        user.setPassword(((EditText) findViewById(R.id.password)).getText().toString());
        // The fields are read when the button is pressed. A failed sign-up leaves them filled, so
        // the user can correct them and press again.
        user.signUpInBackground(new SignUpCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    // Once sign-up has succeeded, ParseUser.getCurrentUser() is the user just
                    // created, and that user is passed to syncFav.
                    new Coma4FavManager().syncFav("UserRegist.syncFav", ParseUser.getCurrentUser());
                    showToast("登録しました", Toast.LENGTH_SHORT, UserRegistActivity.this);
                    leave();
                } else {
                    showToast(ParseUtil.getErrorMessage(e), Toast.LENGTH_LONG, UserRegistActivity.this);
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
