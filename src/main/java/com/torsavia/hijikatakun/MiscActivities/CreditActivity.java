/*
 * Shows the credits screen: the back button closes it, three credit entries open web pages through
 * ACTION_VIEW, and a button leads to DeveloperActivity. That button is visible only when a Parse
 * user is signed in and the developer flag read through PrefManager is set. setDeveloperMode
 * changes the flag and the button together. FLAG_SECURE is added before the layout is set.
 */
package com.torsavia.hijikatakun.MiscActivities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.torsavia.hijikatakun.BaseActivity;
import com.torsavia.hijikatakun.PrefManager;
import com.torsavia.hijikatakun.R;
import com.parse.ParseUser;

public class CreditActivity extends BaseActivity {
    /**
     * Bound in onCreate, so calling setDeveloperMode before onCreate has run would dereference
     * null.
     */
    Button btDev;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = this.getWindow();
        // FLAG_SECURE keeps the window's content out of screenshots and non-secure displays.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_credit);
        TextView nav = (TextView) findViewById(R.id.navBarTitle);
        nav.setText("クレジット");
        Button buttonBack = (Button) findViewById(R.id.backButton);
        buttonBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // BG

        TextView th_1 = (TextView) findViewById(R.id.th_1);
        TextView td_1 = (TextView) findViewById(R.id.td_1);
        td_1.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Uri uri = Uri.parse("http://bg-provider.example/");
                // The system picks an app to open the URI, and startActivity throws
                // ActivityNotFoundException if none can. The two entries below repeat this
                // pattern.
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
            }
        });
        // BGM
        TextView th_2 = (TextView) findViewById(R.id.th_2);
        TextView td_2 = (TextView) findViewById(R.id.td_2); // BGM
        td_2.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Uri uri = Uri.parse("http://studio.example/");
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
            }
        });
        // キャラクター
        TextView th_3 = (TextView) findViewById(R.id.th_3);
        TextView td_3 = (TextView) findViewById(R.id.td_3);
        td_3.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Uri uri = Uri.parse("http://studio.example/character/hijikata-kun");
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
            }
        });
        // 4コマ原作
        TextView th_4 = (TextView) findViewById(R.id.th_4);
        TextView td_4 = (TextView) findViewById(R.id.td_4); // 原作
        // プログラム
        TextView th_5 = (TextView) findViewById(R.id.th_5);
        TextView td_5 = (TextView) findViewById(R.id.td_5); // プログラム
        //Dev
        btDev = (Button)findViewById(R.id.bt_dev);
        btDev.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(),DeveloperActivity.class);
                startActivity(intent);
            }
        });
        TextView tv = (TextView)findViewById(R.id.contactText);
        // Both conditions must hold, so with no signed-in Parse user the button stays hidden even
        // when the stored flag is true. INVISIBLE rather than GONE keeps its space in the layout.
        if(ParseUser.getCurrentUser()!=null && isDeveloper()) {
            btDev.setVisibility(View.VISIBLE);
        }else{
            btDev.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Stores the flag first and then syncs the button: true makes it VISIBLE, false makes it
     * INVISIBLE. Unlike onCreate, this skips the signed-in-user check.
     */
    public void setDeveloperMode(boolean isdev){
        PrefManager pm = new PrefManager();
        if(isdev){
            pm.setDeveloperMode(true);
            btDev.setVisibility(View.VISIBLE);
        }else{
            pm.setDeveloperMode(false);
            btDev.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds a new PrefManager on every call and reads the flag through it.
     */
    public boolean isDeveloper(){
        PrefManager pm = new PrefManager();
        return pm.isDeveloperMode();
    }
}
