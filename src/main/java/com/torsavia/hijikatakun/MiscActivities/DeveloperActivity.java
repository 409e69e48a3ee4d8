/*
 * Gives a debug screen with four checkboxes that mirror flags kept by PrefManager and write them
 * back when tapped. It also has four text views showing stored refresh and favourite-update times.
 * onCreate loads every box before attaching the click listeners. Each listener builds its own
 * PrefManager and writes only its own flag. Ticking the isExiteUser box also clears the lock box
 * on screen.
 */
package com.torsavia.hijikatakun.MiscActivities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.torsavia.hijikatakun.BaseActivity;
import com.torsavia.hijikatakun.PrefManager;
import com.torsavia.hijikatakun.R;

import java.text.SimpleDateFormat;

public class DeveloperActivity extends BaseActivity {
    /**
     * These are null until onCreate binds them, and the isExiteUser listener reaches the lock box
     * through this field.
     */
    CheckBox is4ComaLock =null;
    CheckBox isExiteUser = null;
    CheckBox isFirstRun = null;
    CheckBox isDeveloper = null;
    TextView date4coma = null;
    TextView dateChara = null;
    TextView dateWall = null;
    TextView dateFav = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_developer);
        TextView nav = (TextView) findViewById(R.id.navBarTitle);
        nav.setText("開発");
        Button buttonBack = (Button) findViewById(R.id.backButton);
        buttonBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        is4ComaLock = (CheckBox)findViewById(R.id.is4ComaLock);
        isExiteUser = (CheckBox)findViewById(R.id.isExiteUser);
        isFirstRun = (CheckBox)findViewById(R.id.isFirstRun);
        isDeveloper = (CheckBox)findViewById(R.id.isDev);
        date4coma = (TextView) findViewById(R.id.date_4coma);
        dateChara = (TextView) findViewById(R.id.date_chara);
        dateWall = (TextView) findViewById(R.id.date_wall);
        dateFav = (TextView) findViewById(R.id.date_fav);
        PrefManager pm = new PrefManager();
        // The box shows the lock, so it is the inverse of the unlock check: when unlocked is true,
        // the box is unchecked.
        is4ComaLock.setChecked(!(pm.checkDefaultContentsUnlock(false)));
        isExiteUser.setChecked(pm.checkExiteUser(false));
        isFirstRun.setChecked(pm.isFirstRun());
        isDeveloper.setChecked(pm.isDeveloperMode());

        is4ComaLock.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                boolean checked = ((CheckBox)view).isChecked();
                PrefManager pm = new PrefManager();
                // This is inverted like the initial state. Ticking the box stores unlock=false,
                // and clearing it stores unlock=true.
                if(checked){
                    pm.set4ComaUnLock(false, false);
                }else{
                    pm.set4ComaUnLock(true, false);
                }
            }
        });

        isExiteUser.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                boolean checked = ((CheckBox)view).isChecked();
                PrefManager pm = new PrefManager();
                pm.setExiteUser(checked, false);
                if(checked){
                    // setChecked does not call the OnClickListener, so this only changes what the
                    // lock box shows and writes no unlock flag. Unticking leaves the lock box
                    // untouched.
                    is4ComaLock.setChecked(false);
                }
            }
        });

        isFirstRun.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                boolean checked = ((CheckBox)view).isChecked();
                PrefManager pm = new PrefManager();
                pm.setFirstRun(checked);

            }
        });
        isDeveloper.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                boolean checked = ((CheckBox)view).isChecked();
                PrefManager pm = new PrefManager();
                // CreditActivity reads this flag in onCreate, so the change shows there the next
                // time that screen is created.
                pm.setDeveloperMode(checked);

            }
        });

        // 日付表示
        // SimpleDateFormat uses the device's default time zone and locale, so the same stored time
        // can print differently across devices.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        // This reuses the PrefManager from the initial load. The argument selects which refresh
        // record fills each row: 1 for date4coma, 2 for dateChara, 3 for dateWall.
        date4coma.setText(sdf.format(pm.lastRefreshDate(1)));
        dateChara.setText(sdf.format(pm.lastRefreshDate(2)));
        dateWall.setText(sdf.format(pm.lastRefreshDate(3)));
        dateFav.setText(sdf.format(pm.getFavUpdateDate()));
    }
}
