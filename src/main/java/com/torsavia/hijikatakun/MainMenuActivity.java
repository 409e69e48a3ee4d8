/*
 * Entry menu. On the first run it clears the first-run flag, starts FirstrunActivity and finishes
 * without building the menu. Otherwise it shows five buttons, and onClick starts the list,
 * settings or credit screen that matches the button pressed.
 */
package com.torsavia.hijikatakun;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torsavia.hijikatakun.Books.BookListActivity;
import com.torsavia.hijikatakun.Characters.CharacterListActivity;
import com.torsavia.hijikatakun.Coma4s.ComicListActivity;
import com.torsavia.hijikatakun.FirstRuns.FirstrunActivity;
import com.torsavia.hijikatakun.MiscActivities.CreditActivity;
import com.torsavia.hijikatakun.MiscActivities.SettingsActivity;

/**
 * Main menu; on the first run it opens the intro instead, whose exits lead back here.
 */
public class MainMenuActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrefManager prefManager = new PrefManager();
        if (prefManager.isFirstRun()) {
            // The flag is cleared before the intro starts, so the intro appears only once even if
            // the user backs out of it.
            prefManager.setFirstRun(false);
            startActivity(new Intent(getApplicationContext(), FirstrunActivity.class));
            // The return keeps setContentView and the listeners from running on an activity that
            // is finishing.
            finish();
            return;
        }
        setContentView(R.layout.activity_main_menu);
        findViewById(R.id.bt_coma4).setOnClickListener(this);
        findViewById(R.id.bt_chara).setOnClickListener(this);
        findViewById(R.id.bt_book).setOnClickListener(this);
        findViewById(R.id.bt_settings).setOnClickListener(this);
        findViewById(R.id.bt_credit).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Maps the clicked button's id to the screen class to start. The five ids here are the
        // five registered in onCreate.
        Class<?> screen = null;
        switch (view.getId()) {
            case R.id.bt_coma4:
                screen = ComicListActivity.class;
                break;
            case R.id.bt_chara:
                screen = CharacterListActivity.class;
                break;
            case R.id.bt_book:
                screen = BookListActivity.class;
                break;
            case R.id.bt_settings:
                screen = SettingsActivity.class;
                break;
            case R.id.bt_credit:
                screen = CreditActivity.class;
                break;
        }
        startActivity(new Intent(getApplicationContext(), screen));
    }
}
